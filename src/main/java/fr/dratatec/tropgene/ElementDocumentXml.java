package fr.dratatec.tropgene;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 *  Classe qui permet de travailler avec les données d'un fichier XML
 *
 */
public class ElementDocumentXml {

	private static final Logger LOG = Logger.getLogger(ElementDocumentXml.class);
	
    Document document=null;
    /**
     * L'element principal du document XML
     */
    public Element racine;

    /**
     * Constructeur qui charge le document XML
     * @param fichierXmlConfig le chemin d'acces complet au fichier XML
     */
    public ElementDocumentXml(String fichierXmlConfig)
        {
            final DocumentBuilderFactory fabrique = DocumentBuilderFactory.newInstance();
            try
            {
                final DocumentBuilder constructeur = fabrique.newDocumentBuilder();
                this.document = constructeur.parse(fichierXmlConfig);
            }
            catch(Exception e)
            {
                LOG.error("Erreur : "+e.getMessage());
                throw new IllegalArgumentException("Erreur : " + e.getMessage(), e);
            }
            this.racine = this.document.getDocumentElement();
        }

    /**
     * Obtient une liste de balises à l'interieur d'une balise particulière
     * @param balise le nom de la balise dont on veut obtenir la liste
     * @param e l'element XML
     * @return la liste de balises demandée
     */
    public NodeList maList(String balise, Element e)
    {
        return e.getElementsByTagName(balise);
    }
    
    /**
     * Donne le nom de la table (contenu de la premiere balise nom de l'element)
     * @param e l'element soumis
     * @return le nom de la table
     */
    public static String tableName(Element e)
    {    	
    	return e.getElementsByTagName("nom").item(0).getTextContent();
    }
    
    /**
     * Obtient le paramètre de connexion en position courante au sein de l'arborescence
     * @param nomBalise le nom des balises a parcourir
     * @param nomAttribut le nom de l'attribut recherche
     * @param element l'element dans lequel chercher
     * @return la valeur du premier attribut trouve, ou null
     */
    public String paramDeConnexion(String nomBalise, String nomAttribut, Element element)
    {
    	final NodeList list = element.getElementsByTagName(nomBalise);
    	
    	for (int i=0; i<list.getLength(); i++) 
    	{
    		final Element e = (Element) list.item(i);
    		if( e.hasAttribute(nomAttribut))
    		{
    			return e.getAttribute(nomAttribut);
    		}
    	}
    	return null;
    }

    List <String> nom_onglet = new ArrayList <String> ();
    public List <String> nomOnglets()
    {
    	nom_onglet.clear();
    	final NodeList onglet = this.racine.getElementsByTagName("onglet");
    	for (int i=0; i<onglet.getLength(); i++)
        {
            final Element e = (Element) onglet.item(i);
            if(e.hasAttribute("nom"))
            {
            	nom_onglet.add(e.getAttribute("nom"));
            }
        }
    	return nom_onglet;
    }
}
