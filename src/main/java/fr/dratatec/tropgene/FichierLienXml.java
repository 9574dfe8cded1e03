package fr.dratatec.tropgene;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Cette classe a deux roles :
 * 
 * 1) Elle permet de generer un fichier lien.xml a partir du fichier criteres.xml qui contiendra la liste des
 *  resultats (champs) permettant de generer des fiches detaillees avec la liste de tous les champs a interroger
 * 
 * 2) Elle permet de lire des donnees du fichier lien.xml pour un module et pour la possition donnee.
 *
 */

public class FichierLienXml extends HttpServlet
{
	private static final Logger LOG = Logger.getLogger(FichierLienXml.class);
	
	Vector <String> balise_table_champ = new Vector<String>();
	Vector <String> balise_nom_champ = new Vector<String>();
	Vector <String> table_nom = new Vector<String>();
	Vector <String> hypertexte = new Vector<String>();
	Vector <String> table_jointure = new Vector<String>();
	Vector <String> champ_jointure1 = new Vector<String>();
	Vector <String> champ_jointure2 = new Vector<String>();
	Vector <String> _table_jointure = new Vector<String>();
	Vector <String> tjointure = new Vector<String>();
	Vector <String> _tjointure = new Vector<String>();
	String clauseOn="";
	String nom_sign="";
	String nom_onglet="";
	NodeList balise_champ_result;
	
	/**
	 * Constructeur par default ne faisant rien
	 */
	public FichierLienXml(){}
	
	/**
	 * Constructeur principal qui lit les donnees du fichier lien.xml pour un module particulier a une position donnee
	 * @param module nom du module courant
	 * @param _onglet nom de l'onglet courant
	 * @param table nom de la table du champ selectionne
	 * @param champ nom du champ selectionne
	 * @throws ParserConfigurationException erreur de configuration du parseur XML
	 * @throws Exception erreur de lecture du fichier XML
	 * @throws IOException erreur d'acces au fichier XML
	 */
	public FichierLienXml(String module, String _onglet,String table,String champ) throws ParserConfigurationException, Exception, IOException
	{
		NodeList onglet;
		Element _element;
		String attribute;
		Document document;
		
		final DocumentBuilderFactory fabrique = DocumentBuilderFactory.newInstance();
		DocumentBuilder constructeur = fabrique.newDocumentBuilder();
		File xml = new File(ModuleListManager.getModuleConfigPath(module)+File.separator+"lien.xml");
		document = constructeur.parse(xml);
		Element racine = document.getDocumentElement();
		onglet = racine.getElementsByTagName("onglet");
		
		for (int _i=0; _i<onglet.getLength(); _i++)
		{
			_element = (Element) onglet.item(_i);
			
			if (_element.hasAttribute("nom"))
			{
				this.nom_onglet = _element.getAttribute("nom");
			}	
			if (nom_onglet.compareToIgnoreCase(_onglet) == 0)
			{
				balise_champ_result = _element.getElementsByTagName("champ_selected");
			}
		}
				
		for (int i=0; balise_champ_result != null && i<balise_champ_result.getLength(); i++)
		{
			_element = (Element) balise_champ_result.item(i);
			
			if (_element.hasAttribute("nom_table") && _element.getAttribute("nom_table").compareToIgnoreCase(table) == 0 && _element.getAttribute("nom_champ").compareToIgnoreCase(champ) == 0)
			{
				this.nom_sign = _element.getAttribute("nom_significatif");
		
				NodeList balise_table = _element.getElementsByTagName("table");
				for (int j=0; j<balise_table.getLength(); j++)
				{
					Element element = (Element) balise_table.item(j);
					
					if (element.hasAttribute("nom"))
					{
						String tabnom = element.getAttribute("nom");
				
						table_nom.add(tabnom);
						NodeList liste_balise_table = element.getChildNodes();
						if (liste_balise_table.getLength() != 0 )
						{
							for (int k=0; k<liste_balise_table.getLength(); k++)
							{
								Node node = liste_balise_table.item(k);
								if (node.getNodeName().compareToIgnoreCase("champ")== 0)
								{
									Element champs = (Element) node;
									if (node.hasAttributes())
									{
										if (champs.hasAttribute("lien_hypertexte"))
										{
											this.hypertexte.add(champs.getAttribute("lien_hypertexte"));
										}
										else
											this.hypertexte.add("");
										
									
										this.balise_nom_champ.add(champs.getAttribute("nom_significatif"));
									}
											
									attribute = champs.getTextContent();
									this.balise_table_champ.add(tabnom+"."+attribute);
								}
							}
						}
						else	// no field given: all the fields of the table
							this.balise_table_champ.add(tabnom + ".*");
					}
				}
					
				NodeList balise_jointure = _element.getElementsByTagName("jointure");
					
				if (balise_jointure.getLength() !=0)
				{
					for (int k=0; k<balise_jointure.getLength(); k++)
					{
						Element element = (Element) balise_jointure.item(k);
						table_jointure.add(element.getAttribute("table_jointure1"));
						table_jointure.add(element.getAttribute("table_jointure2"));
						champ_jointure1.add(element.getAttribute("champ_jointure1"));
						champ_jointure2.add(element.getAttribute("champ_jointure2"));
						tjointure.add(element.getAttribute("table_jointure1"));
						tjointure.add(element.getAttribute("table_jointure2"));
						this.clauseOn = clauseOn + (element.getAttribute("table_jointure1") + "." + element.getAttribute("champ_jointure1"));
						if (k == balise_jointure.getLength()-1)
							this.clauseOn = clauseOn + (" = " + element.getAttribute("table_jointure2") + "." + element.getAttribute("champ_jointure2"));
						else
							this.clauseOn = clauseOn + (" = " + element.getAttribute("table_jointure2") + "." + element.getAttribute("champ_jointure2") + " and ");
					}
					_table_jointure.add(table_jointure.get(0));
					for (int n=1; n<table_jointure.size(); n++)
					{
						int j=0;
						Boolean trouve = false;
							
						while  (j<_table_jointure.size())
						{
							if (_table_jointure.get(j).equalsIgnoreCase(table_jointure.get(n)) )
								trouve = true;
							j++;
						}
						if (!trouve)
							_table_jointure.add(table_jointure.get(n));
					}
					_tjointure.add(tjointure.get(0));
					for (int n=1; n<tjointure.size(); n++)
					{
						int j=0;
						Boolean trouve = false;
							
						while  (j<_tjointure.size())
						{
							if (_tjointure.get(j).equalsIgnoreCase(tjointure.get(n)) )
								trouve = true;
							j++;
						}
						if (!trouve)
							_tjointure.add(tjointure.get(n));
					}
				}
			}
		}
	}
    
	/**
	 * Cette fonction retourne un vecteur de noms des tables et champs associés pour un element selectionne dans le resultat
	 * @return le vecteur indique
	 */
	public Vector <String>  GetTableChamp()
	{
		return this.balise_table_champ;
	}
	
	/**
	 * Cette fonction retourne un vecteur de noms des tables a joindre
	 * et a utiliser dans l'instruction FROM de la requete
	 * @return le vecteur indique
	 */	
	public Vector<String> GetTable_jointure()
	{
		return this._table_jointure;
	}
	
	/**
	 * Cette fonction retourne l'instruction ON de la requete qui correspond a toutes les clauses de jointures
	 * @return l'instruction en question
	 */
	public String _clauseOn()
	{
		return this.clauseOn;
	}

	/**
	 * Cette fonction retourne la liste des champs de la table 1 a joindre
	 * @return le vecteur indique
	 */	
	public Vector <String> GetChampJointure1()
	{
		return this.champ_jointure1;
	}
	
	/**
	 * Cette fonction retourne la liste des champs de la table 2 a joindre
	 * @return le vecteur indique
	 */	
	public Vector <String> GetChampJointure2()
	{
		return this.champ_jointure2;
	}
	
	/**
	 * Cette fonction retourne la liste des noms des tables interrogees pour l'element selectionne
	 * @return le vecteur indique
	 */
	public Vector <String> GetTable()
	{
		return this.table_nom;
	}
	
	/**
	 * Cette fonction retourne la liste des noms significatifs 
	 * des champs interroges pour l'element selectionne
	 * @return le vecteur indique
	 */
	public Vector <String> GetChampNomSign()
	{
		return this.balise_nom_champ;
	}
	
	/**
	 * Cette fonction retourne le nom significatif du champ selectionne 
	 * @return le nom significatif du champ selectionne 
	 */
	public String GetNomSign()
	{
		return this.nom_sign;
	}
	
	/**
	 * Cette fonction retourne la liste des liens hypertextes associes aux champs interroges
	 * @return le vecteur indique
	 */
	public Vector <String> GetHypertexte()
	{
		return this.hypertexte;
	}
	
	/**
	 * Cette fonction retourne la liste des noms des tables a joindre 
	 * et a utiliser dans les instructions de jointures de la requete 
	 * @return le vecteur indique
	 */
	public Vector <String> GetTjointure()
	{
		return this._tjointure;
	}
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{   
        this.doPost(request,response);
	}
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		String sModule = request.getParameter("module"), sComment = "Ce fichier permet de faire des fiches détaillées à partir des resultats affichés dans l'interface de requêtes\n\n" +
				"Les balises onglet permettent d'indiquer l'onglet qui a été interooger dans l'interface de requete.\n" +
				"La valeur de l'attribut nom de cette balise doit etre la meme que celle du fichier critères.xml\n\n\n" +
				"Attribut obligatoire :\n\n" +
				"-l' attribut champ_selected est l'element selectionne dans le tableau de résultat.Il represente la clause 'where'.\n" +
				"-L'attribut nom significatif est le nom de la colonne qui apparaitra dans la fiche detaillée.\n\n" +
				"dans la balise <tables> sont indiqués toutes les tables et champs à interrogés pour un element selectionné.\n\n\n" +
				"Attribut facultatif :\n\n" + 
				"Dans le cas ou on veut faire une nouvelle requete a partir d'une page de resultat, \n" +
				"il suffit d'ajouter l'attribut hypertexte au champ selectionne, de mettre dans la meme balise onglet une nouvelle balise champ_result contenant le nom de la table," +
				"du champ ainsi que le nom significatif du champ selectionne.\n" +
				"exemple:\n" +
				"<onglet nom=''>\n" +
				"<champ_selected nom_table='table1' nom_champ='champ1' nom_significatif='xxxx' >\t\n" +
				"\t\t\t<tables>\n" +
				"\t\t \t\t<table nom='table2'>\n" +
				"\t\t \t\t<champ nom_significatif='yyyyyy' hypertexte='oui'>ppppppp</champ>\n" +
				"\t\t        \t<champ nom_significatif='zzzzzzzzzz'  >qqqqqqqq</champ>\n" +
				"\t\t    \t</table>     \n" +
				"\t\t\t</tables>\n" +
				"</champ_selected>\n\n" +
				"<champ_selected nom_table='table2' nom_champ='ppppppp' nom_significatif='yyyyyy(ou un autre)'>\n" +
				"\t\t\t<tables>\n" +
				"\t\t \t\t<table nom='table3'>\n" +
				"\t\t \t\t<champ nom_significatif='aaaaaa' >bbbbbbb</champ>\n" +
				"\t\t        \t<champ nom_significatif='ccccccc'  >ddddddd</champ>\n" +
				"\t\t    \t</table>     \n" +
				"\t\t\t</tables>\n" +
				"</champ_selected>\n" +
				"</onglet>\n\n" +
				"Dans le cas ou tous les champs d'une meme table sont interrogés pour un element selectionne, il n'est pas utile de les indiquer," +
				"la syntaxe sera la suivante\n" +
				"exemple:\n" +
				"<champ_selected nom_table='' nom_champ='' nom_significatif='' >\t\n" +
				"\t\t\t<tables>\n" +
				"\t\t \t\t<table nom=''>\n" +
				"\t\t \t\t\n" +
				"\t\t    \t</table>     \n" +
				"\t\t \t</tables>\n" +
				"\t\t</champ_selected>\n" +
				"\t\t\n" +
				"\t\t\n" +
				"Important:\n\n" +
				"N'ajouter l'attribut hypertexte qu'a des elements associés à un lien hypertexte.\n" +
				"Si aucune jointure n'est necessaire, les balise jointures et jointure ne doivent pas apparaitre.";
		
		try {
			
			final DocumentBuilderFactory factory =  DocumentBuilderFactory.newInstance();
			final DocumentBuilder docBuilder = factory.newDocumentBuilder();
			final Document doc = docBuilder.newDocument();
			
			Comment comment = doc.createComment(sComment);  
			doc.appendChild(comment);
			
			final Element root = doc.createElement("root");
			doc.appendChild(root);
		
			final NodeList onglets = new ElementDocumentXml(ModuleListManager.getModuleConfigPath(sModule)+File.separator+"criteres.xml").racine.getElementsByTagName("onglet");			
			
			for (int iOngletIndex=0; iOngletIndex<onglets.getLength(); iOngletIndex++)
			{
				final Element ongletChild = doc.createElement("onglet");
				ongletChild.setAttribute("nom", ((Element) onglets.item(iOngletIndex)).getAttribute("nom"));
				root.appendChild(ongletChild);
				
				int iChampSelectedIndex;
				for (iChampSelectedIndex=0; iChampSelectedIndex<1000; iChampSelectedIndex++)
				{
					final String sLinkTable = request.getParameter("linkTable_" + iOngletIndex + "_" + iChampSelectedIndex);
					if (sLinkTable == null)
						break;

					final String sLinkField = request.getParameter("linkField_" + iOngletIndex + "_" + iChampSelectedIndex), sTitle = request.getParameter("title_" + iOngletIndex + "_" + iChampSelectedIndex);
					
					final Element champSelectedChild = doc.createElement("champ_selected");
					champSelectedChild.setAttribute("nom_table",sLinkTable);
					champSelectedChild.setAttribute("nom_champ",sLinkField);
					champSelectedChild.setAttribute("nom_significatif",sTitle);
					ongletChild.appendChild(champSelectedChild);
					
					final Element tablesChild = doc.createElement("tables");	
					final Element jointuresChild = doc.createElement("jointures");
					champSelectedChild.appendChild(tablesChild);
					champSelectedChild.appendChild(jointuresChild);
					
					for (int iTableIndex=0; iTableIndex<1000; iTableIndex++)
					{
						final String sDetailTable = request.getParameter("detailTable_" + iOngletIndex + "_" + iChampSelectedIndex + "_" + iTableIndex);
						if (sDetailTable == null)
							break;
						
						final Element tableChild = doc.createElement("table");
						tableChild.setAttribute("nom",sDetailTable);
						tablesChild.appendChild(tableChild);
						
						for (int iChampIndex=0; iChampIndex<1000; iChampIndex++)
						{
							final String sDetailTableField = request.getParameter("detailTableField_" + iOngletIndex + "_" + iChampSelectedIndex + "_" + iTableIndex + "_" + iChampIndex);
							if (sDetailTableField == null)
								break;
							
							final String sLabel = request.getParameter("label_" + iOngletIndex + "_" + iChampSelectedIndex + "_" + iTableIndex + "_" + iChampIndex), sDetailTableFieldLink = request.getParameter("detailTableFieldLink_" + iOngletIndex + "_" + iChampSelectedIndex + "_" + iTableIndex + "_" + iChampIndex);
							final Element champChild = doc.createElement("champ");
							champChild.setAttribute("nom_significatif",sLabel);
							champChild.setAttribute("lien_hypertexte",sDetailTableFieldLink);
							champChild.setTextContent(sDetailTableField);
							tableChild.appendChild(champChild);
						}
					}
						
					for (int iJointureIndex=0; iJointureIndex<1000; iJointureIndex++)
					{
						final String sJoinTableFrom = request.getParameter("joinTableFrom_" + iOngletIndex + "_" + iChampSelectedIndex + "_" + iJointureIndex);
						if (sJoinTableFrom == null)
							break;
						
						final String sJoinFieldFrom = request.getParameter("joinFieldFrom_" + iOngletIndex + "_" + iChampSelectedIndex + "_" + iJointureIndex), sJoinTableTo = request.getParameter("joinTableTo_" + iOngletIndex + "_" + iChampSelectedIndex + "_" + iJointureIndex), sJoinFieldTo = request.getParameter("joinFieldTo_" + iOngletIndex + "_" + iChampSelectedIndex + "_" + iJointureIndex);
						final Element jointureChild = doc.createElement("jointure");
						jointureChild.setAttribute("table_jointure1",sJoinTableFrom);
						jointureChild.setAttribute("table_jointure2",sJoinTableTo);
						jointureChild.setAttribute("champ_jointure1",sJoinFieldFrom);
						jointureChild.setAttribute("champ_jointure2",sJoinFieldTo);
							
						jointuresChild.appendChild(jointureChild);
					} 
				}
			}
			final TransformerFactory transfac = TransformerFactory.newInstance();
			final Transformer trans = transfac.newTransformer();
			trans.setOutputProperty(OutputKeys.INDENT, "yes");
			trans.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
			
			OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(ModuleListManager.getModuleConfigPath(sModule)+File.separator+"lien.xml"), "ISO-8859-1");
			try {
				StreamResult result = new StreamResult(osw);
				DOMSource source = new DOMSource(doc);
				trans.transform(source, result);
			}
			finally {
				osw.close();
			}
		}
		 catch (Exception e) 
		{
			LOG.error(e);
			throw new ServletException(e);
		}
		response.sendRedirect("JSP/choix_criteres.jsp");
	}
}
