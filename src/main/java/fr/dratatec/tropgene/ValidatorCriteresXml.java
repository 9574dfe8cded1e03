/*
 * Checks the part of a criteres XML document that belongs to one named tab and records a pass/fail
 * code. The constructor does all the work. It finds each onglet element whose nom equals the given
 * tab name and walks its table, champs and champ children. From each champ it collects the
 * nom_significatif and every attribute name into instance lists. It then flags a tab name
 * containing a space, any two significant names that are equal ignoring case, and any attribute
 * outside a fixed whitelist, logging each problem. Callers construct the object and then read the
 * result through Erreur(); nothing is rechecked afterwards.
 */
package fr.dratatec.tropgene;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class ValidatorCriteresXml {
	
    private final static org.apache.log4j.Logger LOG = org.apache.log4j.Logger.getLogger(ValidatorCriteresXml.class);
	String message_erreur = null;
	/**
	 * Significant names of the matching champ elements, kept in document order so pairs can be
	 * compared later.
	 */
	List<String> nom_sign_list=new ArrayList<String>();
	List<String> list_attribute=new ArrayList<String>();
	/**
	 * Every attribute name of every collected champ, with repeats, checked against list_attribute
	 * at the end of the constructor.
	 */
	List<String> list_attribute_fichier=new ArrayList<String>();

        public ValidatorCriteresXml(Document document, String onglet) { 
        
        // Whitelist of attribute names a champ element may carry; any collected name that matches
        // none of these entries marks the tab as invalid.
        this.list_attribute.add("nom_significatif");
        this.list_attribute.add("signe");
        this.list_attribute.add("size");
        this.list_attribute.add("taille");
        this.list_attribute.add("style");
        this.list_attribute.add("valeur_selection");
        this.list_attribute.add("valeur_selection2");
        this.list_attribute.add("visible");
        this.list_attribute.add("selection");
        this.list_attribute.add("selection2");
        this.list_attribute.add("table_jointure");
        this.list_attribute.add("cle_etrangere");
        this.list_attribute.add("local_join_field");
        this.list_attribute.add("valeurs");
        this.list_attribute.add("autocompletion");
        Element racine=document.getDocumentElement();
        // Searches all descendants rather than only the root's children, so nested onglet elements
        // are also considered, in document order.
        NodeList balise_onglet=racine.getElementsByTagName("onglet");
        for (int i=0; i<balise_onglet.getLength();i++)
        {
            Element element=(Element)balise_onglet.item(i);
            if (element.hasAttribute("nom"))
            {
                String attribute=element.getAttribute("nom");
                // Only the argument is trimmed; the nom attribute must equal it exactly, so a nom
                // with leading or trailing spaces never matches.
                String onglet2=onglet.trim();
                // The tab name is matched whole, as literal text.
                Pattern onglet_ = Pattern.compile("^" + Pattern.quote(onglet2) + "$");
                Matcher motif;
                motif = onglet_.matcher(attribute);
                if (motif.find())
                { 
                    // Because nom equals the trimmed tab name, a space found here can only be an
                    // inner one, e.g. tab "mes champs" gives code "1".
                    if (attribute.indexOf(" ")==-1) {
                        message_erreur="0";
                    }else{
                        LOG.error("Erreur : le fichier critere.xml contient un onglet (" + attribute + ")avec un nom d'espace");
                        message_erreur="1";
                    }
                    // From here only direct children are walked, level by level; text and comment
                    // nodes report names such as #text and fall through the name comparisons.
                    NodeList list_element_onglet = balise_onglet.item(i).getChildNodes(); 
                    for(int j=0; j<list_element_onglet.getLength(); j++){
                        String nom_noeud = list_element_onglet.item(j).getNodeName(); 
                        if(nom_noeud.compareTo("table")==0)
                        {
                            NodeList list_element_table = list_element_onglet.item(j).getChildNodes();
                            for(int k=0; k<list_element_table.getLength();k++)
                            {
                                String champs=list_element_table.item(k).getNodeName();
                                if(champs.compareTo("champs")==0)
                                {
                                    NodeList list_element_champs = list_element_table.item(k).getChildNodes();
                                    for(int l=0; l<list_element_champs.getLength();l++)
                                    {
                                        String champ=list_element_champs.item(l).getNodeName();
                                        if(champ.compareTo("champ")==0)
                                        {
                                            Element attribut_champs = (Element)list_element_champs.item(l);
                                            if(attribut_champs.hasAttribute("nom_significatif"))
                                            {
                                                String nom_sign=attribut_champs.getAttribute("nom_significatif");
                                                // Names accumulate over every matching tab, so
                                                // duplicates are detected across tabs sharing the
                                                // same nom, not only within one table.
                                                nom_sign_list.add(nom_sign);
                                            }
                                            NamedNodeMap attribut=attribut_champs.getAttributes();
                                            int nombre_attribut= attribut.getLength();
                                            for(int m=0; m<nombre_attribut; m++)
                                            {
                                                String nom_attribut=attribut.item(m).getNodeName();
                                                // One entry is added per attribute per champ, so an
                                                // invalid attribute is reported once for each champ
                                                // that uses it.
                                                this.list_attribute_fichier.add(nom_attribut);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Compares each pair once, since w starts after n, and ignores case: "Nom" and "nom"
        // clash. A name present three times logs three pairs.
        for (int n=0; n<this.nom_sign_list.size();n++)  {
            for (int w=n+1; w<this.nom_sign_list.size();w++){
                if (this.nom_sign_list.get(n).compareToIgnoreCase(this.nom_sign_list.get(w))==0)
                {
                    LOG.error("Erreur: Le criteres.xml contient un onglet : "+onglet+" possedant deux champs ayant le même nom significatif "+this.nom_sign_list.get(w));
                    this.message_erreur="1";
                }
            }
        }  
        for (int p=0; p<list_attribute_fichier.size();p++){
            // Counts whitelist entries matching the attribute name through an anchored pattern;
            // zero means the name is not allowed, e.g. couleur.
            int trouve=0;
            for(int q=0; q<this.list_attribute.size();q++){
                String attribut=this.list_attribute.get(q).trim();
                Pattern onglet_attribut = Pattern.compile("^" + attribut + "$");
                Matcher motif;
                motif = onglet_attribut.matcher(this.list_attribute_fichier.get(p));
                if (motif.find()){
                    trouve++;
                }
            }
            if (trouve==0) {
                LOG.error("Erreur:Le fichier criteres.xml contient un attribut non valide :"+this.list_attribute_fichier.get(p));
                // These final checks only ever set the code to "1", so they cannot clear a failure
                // found earlier.
                this.message_erreur="1";
            }
        }
    }
	// "0" when valid, "1" on error, null when no matching tab was found
	public String Erreur() {
		return this.message_erreur;
         }
}
