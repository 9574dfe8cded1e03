/*
 * Answers a search form: reads the chosen tab of the module's criteres.xml (and, if present,
 * dependances.xml), turns the request parameters into one SELECT DISTINCT with joins, a where
 * clause, an optional order and a page limit, and builds an XML document with one champ element
 * per result column holding one valeur per row. The user's comparison values never enter the SQL
 * text: parameter() appends each to a list in the order of the "?" placeholders, and
 * prepareQuery() binds that list in the same order. Static maps shared by all requests cache image
 * file names per module, table and record id, primary key column names per table, and connection
 * pools per module and tab. Once the document is built, it is streamed back as XML and also saved
 * to the module's result_data.xml, or exported as tab-separated text, an Excel sheet or a matrix
 * export.
 */
package fr.dratatec.tropgene;

import com.mysql.jdbc.exceptions.MySQLSyntaxErrorException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.commons.dbcp.BasicDataSourceFactory;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *
 * Gives the result belonging to the search form
 */
public class SearchServlet extends HttpServlet
{
    private static final Logger LOG = Logger.getLogger(SearchServlet.class);
    
    /**
     * Module name, then table name, then record id, then the image file names for that record;
     * each module's entry is filled once, from the whole image table, on its first search.
     */
    private static Map<String, Map<String, Map<Long, List<String>>>> m_dbImagesByModule = Collections.synchronizedMap(new HashMap<String, Map<String, Map<Long, List<String>>>>());
    /**
     * Primary key column per table name; an empty string records that no single-column key was
     * found, so the metadata lookup is not repeated for that table.
     */
    private static Map<String, String> m_pkColNamesByTable = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * Keyed by module + "_" + tab index; a plain HashMap, touched only inside the synchronized
     * getConnectionPoolForTab.
     */
    private static Map<String, DataSource> m_connectionPools = new HashMap<String, DataSource>();
    /** The operators that a criterion may compare with, and those that join the criteria */
    private static final String COMPARISON_OPERATORS = "(?i)=|<>|!=|<|>|<=|>=|(not )?like|(not )?regexp|0|1", AND_OR = "(?i)and|or";
    
	/**
	 * GET requests get exactly the same handling as POST.
	 */
	public void doGet( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
	{
		doPost( request, response );
	}
	 
	 
	@SuppressWarnings("unchecked")
	public void doPost( HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// Must run before the first getParameter call, because the container decodes the
		// parameters only once.
		request.setCharacterEncoding( "ISO-8859-1" );
		
		// Maps "alias.column" to the column's display label; used later to turn the sortby label
		// back into a column reference.
		HashMap<String, String> fieldNamesToAliases = new HashMap<String, String>();
		
		// Ouverture du fichier de configuration
		
		String sModule =  request.getParameter("module");
		
		// Every onglet element in this file is one search tab, with its tables, search fields,
		// result fields, joins and connection settings.
		ElementDocumentXml criteresXML =  new ElementDocumentXml( ModuleListManager.getModuleConfigPath(sModule) + File.separator + "criteres.xml" );
		ElementDocumentXml dependances = null;
		try
		{
			// Optional: if it cannot be loaded, dependances stays null and multiple selections are
			// never expanded to descendant values.
			dependances = new ElementDocumentXml(ModuleListManager.getModuleConfigPath(sModule) + File.separator + "dependances.xml");
		}
		catch (Exception e)
		{}
		
		String clauseSelect = "", clauseFrom = "";
		NodeList jointures = null;
		// These seven vectors are parallel: index j in each one describes the same join element.
		Vector<String> listeTablesJointure1 = new Vector <String>();
		Vector<String> listeTablesJointure2 = new Vector <String>();
		Vector<String> listeAliasJointure1 = new Vector <String>();
		Vector<String> listeAliasJointure2 = new Vector <String>();
		Vector<String> listeChampsJointure1 = new Vector <String>();
		Vector<String> listeChampsJointure2 = new Vector <String>();
		Vector<String> listeTypesJointure = new Vector <String>();
		
		NodeList results = null;
		int numOnglet = -1;
		
		String operateurAndOr = "";
		// listeLink, listeType, listeLink2, listeType2, listelinkhypertext, listeTable and
		// listeChamps each get one entry per result column, so index i-1 matches result column i.
		Vector<String> listeLink = new Vector <String>();
		Vector<String> listeType = new Vector <String>();

		Vector<String> listeLink2 = new Vector <String>();
		Vector<String> listeType2 = new Vector <String>();
		
		Vector<String> listelinkhypertext = new Vector <String>();
		Vector<String> listeTable = new Vector <String>();
		Vector<String> listeChamps = new Vector <String>();
		Vector<String> tables = new Vector <String>();
		Vector<String> champs = new Vector <String>();
		Vector<String> selectsSigne = new Vector <String>();
		Vector<String> selects = new Vector <String>();
		Vector<String> champsTexte = new Vector <String>();
		Vector<String> listeCheckBox = new Vector <String>();
		
		String tableName = "";
		String requeteSql = null;
		// Display label of a multiple select box, mapped to "alias.field" for use in the where
		// clause.
		HashMap<String, String> multipleSelectFieldsByLabel = new HashMap<String, String>();
		int nTotalRecords = -1;
		
		// Construction du fichier contenant les résultats de la recherche
		Document doc = null;
		Element root;
		try {
			// An empty document with a root element; if no parser can be configured, the response
			// is only the error text.
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			root = doc.createElement("root");
			doc.appendChild(root);
		}
		catch (ParserConfigurationException pce) {
			response.getWriter().write(pce.getClass().getName() + " : " + pce.getMessage());
			return;
		}

		Connection mainConnection = null;
		// Any non-empty exportTo value switches the final output from XML to an export and also
		// turns off paging.
		String sExportFormat = request.getParameter("exportTo");
		boolean fExporting = sExportFormat != null && sExportFormat.length() > 0;
        
		try
		{
			// Zero-based index of the onglet element the form was built from.
			numOnglet = Integer.parseInt(request.getParameter("numOnglet"));
			
			// Recherche des résultats attendus
			listeLink.clear(); listeType.clear(); listelinkhypertext.clear();
			
			String alias = "";
			String link_url = "";
			
			// The loop only reaches the tab at index numOnglet and breaks once it is handled.
			for (int k=0; k < criteresXML.racine.getElementsByTagName("onglet").getLength(); k++)
			{
				if (k == numOnglet)
				{	
					Element e = (Element) criteresXML.racine.getElementsByTagName("onglet").item(k);
					NodeList queryFields = e.getElementsByTagName("champ");
					for (int i=0; i<queryFields.getLength(); i++)
					{
						Element queryField = (Element) queryFields.item(i);
						// A select box whose size is above 1 allows multiple selection; its label
						// maps to the alias of the table element two levels up, plus the field
						// text, e.g. a champ "code" under a table whose nom has alias "t" gives
						// "t.code".
						if ("Select box".equals(queryField.getAttribute("style")))
						{
							int nSize = 1;
							try {
								// A missing or non-numeric size leaves nSize at 1, so the field is
								// treated as a single select.
								nSize = Integer.parseInt(queryField.getAttribute("size"));
							}
							catch (Exception ignored) {}
							
							if (nSize > 1)
							{
								Element tableNode = (Element) queryField.getParentNode().getParentNode();
								multipleSelectFieldsByLabel.put(queryField.getAttribute("nom_significatif"), ((Element) tableNode.getElementsByTagName("nom").item(0)).getAttribute("alias") + "." + queryField.getTextContent().trim());
							}
						}
					}
					
					// Both this loop and the SELECT clause built later go through champ_result
					// elements in document order, so entry j here describes result column j+1.
					results = e.getElementsByTagName("champ_result");
					for (int j=0; j<results.getLength(); j++)
					{
						Element _results = (Element) results.item(j);
						
						String nom_champ = _results.getTextContent();
						listeChamps.add(nom_champ);
						
						// The table element is two levels above champ_result; its nom child gives
						// the table name.
						Node balise_resultats = _results.getParentNode();
						Node balise_table = balise_resultats.getParentNode();
						NodeList nom_table = balise_table.getChildNodes();
						
						String balise_nom_table = null;
						 
						// One entry is added per nom child, so listeTable stays aligned with
						// listeChamps only when each table has exactly one nom.
						for (int s=0; s<nom_table.getLength();s++)
						{
							if (nom_table.item(s).getNodeName().compareToIgnoreCase("nom")==0)
							{
								balise_nom_table = nom_table.item(s).getTextContent();
								listeTable.add(balise_nom_table);
							}
						}
						// Missing attributes are stored as null, so every list still grows by one
						// entry per column; null later means that attribute is not written.
						String link=null,type=null,link2=null,type2=null,hypertexte=null;
						
						if(_results.hasAttribute("hypertexte"))
						{
							hypertexte = _results.getAttribute("hypertexte");
						}
						else{
							hypertexte = null;
						}
						
						if(_results.hasAttribute("lien_resultat"))
						{
							link = _results.getAttribute("lien_resultat");
							type = _results.getAttribute("tester_liens");
						}
						else 
						{
							link = null;
							type = null;
						}
						
						if(_results.hasAttribute("lien_resultat2"))
						{
							link2 = _results.getAttribute("lien_resultat2");
							type2 = _results.getAttribute("tester_liens2");
						}
						else{
							link2 = null;
							type2 = null;
						}
						
						
						listeLink.add(link);
						listeType.add(type);
						
						
						listeLink2.add(link2);
						listeType2.add(type2);
						listelinkhypertext.add(hypertexte);
					}
					break;
				}
			}

			
			// A tab with no result fields runs no query, and the response is the empty root.
			if(results.getLength() != 0)
			{
				// With no joins, the first result field's table and alias form the FROM clause,
				// e.g. nom "accession" with alias "a" gives "accession a".
				Element element = (Element) results.item(0);
				Node parent = element.getParentNode().getParentNode();
				element = (Element) parent;
				tableName = element.getElementsByTagName("nom").item(0).getTextContent();
				element = (Element) element.getElementsByTagName("nom").item(0);
				tableName += " " + element.getAttribute("alias");
				
				// Les différents attributs qui seront utilisés pour construire la clause where
		
				operateurAndOr = request.getParameter ("choix_operateur");
				// The operator goes into the SQL text as it is, so only "and" or "or" in any case
				// is accepted; a null operator passes this check.
				if (operateurAndOr != null && !operateurAndOr.matches(AND_OR))
					throw new Exception("Unknown operator : " + operateurAndOr);
		
				// The table, champ, selectSigne, select and champ_texte parameters are read as
				// parallel lists: index i in each describes one criterion. Table and field names
				// are quoted as identifiers.
				for (int i=0; i<request.getParameterValues("table").length; i++)
					tables.addElement (quoteIdentifier(URLDecoder.decode(request.getParameterValues("table")[i], "UTF-8")));
				for (int i=0; i<request.getParameterValues("champ").length; i++)
					champs.addElement (quoteIdentifier(URLDecoder.decode(request.getParameterValues("champ")[i], "UTF-8")));
		
				// String.matches needs the whole operator to match, so e.g. "not like" passes and
				// anything longer is rejected before it reaches the SQL text; an empty operator
				// means none was chosen.
				for (int i=0; i<request.getParameterValues("selectSigne").length; i++)
				{
					selectsSigne.addElement (URLDecoder.decode(request.getParameterValues("selectSigne")[i], "UTF-8"));
					if (selectsSigne.lastElement().length() > 0 && !selectsSigne.lastElement().matches(COMPARISON_OPERATORS))
						throw new Exception("Unknown operator : " + selectsSigne.lastElement());
				}
		
				for (int i=0; i<request.getParameterValues("select").length; i++)
					selects.addElement (URLDecoder.decode(request.getParameterValues("select")[i], "UTF-8"));
		
				for (int i=0; i<request.getParameterValues("champ_texte").length; i++)
					champsTexte.addElement (URLDecoder.decode(request.getParameterValues("champ_texte")[i], "UTF-8"));
				
				// The loop stops one short, so the last submitted checkBox value is never read.
				for (int i=0; i<(request.getParameterValues("checkBox").length -1); i++)
                {
                    listeCheckBox.addElement (URLDecoder.decode(request.getParameterValues("checkBox")[i], "UTF-8"));
                }
			
				// Construction des différentes clauses constituant la requête SQL
				
				DataSource cPool = getConnectionPoolForTab(sModule, numOnglet);
                // This connection serves every query of the request and is closed in the finally
                // block.
                mainConnection = cPool.getConnection();
                
                
                Map<String, Map<Long, List<String>>> dbImagesByTable = m_dbImagesByModule.get(sModule);
                // On a module's first search, every image row is grouped by table name, then by
                // record id.
                if (dbImagesByTable == null)
                {
                    dbImagesByTable = new HashMap<String, Map<Long, List<String>>>();
                    
                    try
                    {
                        ResultSet imageRS = mainConnection.createStatement().executeQuery("select table_name, id, file_name from image");
                        while (imageRS.next())
                        {
                            String sTableName = imageRS.getString("table_name");
                            Map<Long, List<String>> imagesForTable = dbImagesByTable.get(sTableName);
                            if (imagesForTable == null)
                            {
                                imagesForTable = new HashMap<Long, List<String>>();
                                dbImagesByTable.put(sTableName, imagesForTable);
                            }
                                
                            long idInTable = imageRS.getLong("id");
                            List<String> imagesForIdInTable = imagesForTable.get(idInTable);
                            if (imagesForIdInTable == null)
                            {
                                imagesForIdInTable = new ArrayList<String>();
                                imagesForTable.put(idInTable, imagesForIdInTable);
                            }
                            imagesForIdInTable.add(imageRS.getString("file_name"));
                        }
                    }
                    catch (MySQLSyntaxErrorException mssee)
                    {
                        // A missing image table only means the module has no images: an empty map
                        // is still cached, so the read is not tried again. Any other syntax error
                        // propagates.
                        if (!mssee.getMessage().endsWith(".image' doesn't exist"))
                            throw mssee;
                    }
                    m_dbImagesByModule.put(sModule, dbImagesByTable);	// once filled, so that other requests see all of it
                }
                
                List<String> params = new ArrayList<String>();	// the values of the where clause, in the order of its placeholders
								
				String requete = "";
				int nCheckBoxValueIndex=0;
				
				String tableCheckBox="";String champCheckBox="";
				
				// Becomes true once any clause is written, so each later clause is preceded by the
				// and/or operator and the first one is not.
				boolean operateur = false;
				
					// Each group is its checked values, then "", then the table name, then the
					// field name. When the loop meets a "", it writes the values from
					// nCheckBoxValueIndex up to that "" and moves the index past the table and
					// field. Example: [a, b, "", gene, type, c, "", acc, pays] with "and" gives
					// "(`gene`.`type` = ? or `gene`.`type` = ?) and (`acc`.`pays` = ?)", bound to
					// a, b, c.
					if (listeCheckBox.size() != 0)
					{
                        
                        for (int i=0;i<listeCheckBox.size();i++)
						{
							if(listeCheckBox.get(i).equals(""))
							{
								tableCheckBox=listeCheckBox.get(i+1);
								champCheckBox=listeCheckBox.get(i+2);
							}
							
							if(!(tableCheckBox.equals("")) && !(champCheckBox.equals(""))){
							String sClauseForThisCBGroup = "";
							while(!(listeCheckBox.get(nCheckBoxValueIndex)).equals(""))
							{
								sClauseForThisCBGroup += (sClauseForThisCBGroup.length() == 0 ? " " : " or ") + quoteIdentifier(tableCheckBox) + "." + quoteIdentifier(champCheckBox) + " = " + parameter(params, listeCheckBox.get(nCheckBoxValueIndex++));
							}
							
							if (sClauseForThisCBGroup.length() > 0)
							{
								requete += (operateur?" " + operateurAndOr + " ":"") + "(" + sClauseForThisCBGroup + ")";
								operateur = true;
							}
							if((listeCheckBox.get(nCheckBoxValueIndex)).equals(""))
							{
								nCheckBoxValueIndex=i+3;
							}
							tableCheckBox="";champCheckBox="";
							}
							
						}
					}
                    
                    /* Clauses for multiple-selection fields */
                    for (int mssInd=0; mssInd<1000; mssInd++)
                    {
                        // Reads selectMultiple0, selectMultiple1, and so on, stopping at the first
                        // missing index and never going past 999.
                        String msAnswerStr = request.getParameter("selectMultiple" + mssInd);
                        if (msAnswerStr == null)
                            break;
                        msAnswerStr = URLDecoder.decode(msAnswerStr, "UTF-8");
                        // The format is "label,,,value1;;;value2"; the label finds the field in
                        // multipleSelectFieldsByLabel. A value with no ",,," part adds nothing.
                        String[] labelAndValues = msAnswerStr.split(",,,");
                        if (labelAndValues.length > 1)
                        {
                            String[] values = labelAndValues[1].split(";;;");
                            String sClauseForThisSelect = "";
                            if (values != null)
                                for (String sVal : values)
                                {
                                    boolean fHierarchical = false;
                                    // Each value's placeholders are collected apart and added to
                                    // params only if the clause is written, so params and the "?"
                                    // count stay equal.
                                    List<String> valParams = new ArrayList<String>();
                                    String sValWithQuotes = parameter(valParams, sVal);
                                    if (dependances != null)
                                    {
                                        NodeList tabs = dependances.racine.getElementsByTagName("onglet");
                                        for (int k=0; k<tabs.getLength(); k++)
                                        {
                                            Element dependencyTab = (Element) tabs.item(k);
                                            // Only dependencies listed under the dependances tab
                                            // whose nom equals the current tab's nom are used.
                                            if (((Element) criteresXML.racine.getElementsByTagName("onglet").item(numOnglet)).getAttribute("nom").equals(dependencyTab.getAttribute("nom")))
                                            {
                                                NodeList dependencies = dependencyTab.getElementsByTagName("dependance");
                                                for (int l=0; l<dependencies.getLength(); l++)
                                                {
                                                    Element dependency = (Element) dependencies.item(l);
                                                    String sParentTable = dependency.getAttribute("tableParent"), sChildTable = dependency.getAttribute("tableEnfant");
                                                    // A value is expanded only for a foreign-key
                                                    // dependency whose displayed parent label is this
                                                    // select's label, whose parent and child tables are
                                                    // the same, and whose table equals the part of the
                                                    // mapped field before the dot.
                                                    if ("cleEtrangere".equals(dependency.getAttribute("type")) && labelAndValues[0].equals(dependency.getAttribute("nomSignificatifChampParentAffiche")) && sChildTable.equals(sParentTable) && sChildTable.equals(multipleSelectFieldsByLabel.get(labelAndValues[0]).substring(0, multipleSelectFieldsByLabel.get(labelAndValues[0]).indexOf('.'))))
                                                    {
                                                        fHierarchical = true;
                                                        // The subquery finds the link key of the row holding
                                                        // the value, and the outer query returns the direct
                                                        // children's values. Example: A has children B and
                                                        // C, and B has child D; this gives "in (?,?,?,?)"
                                                        // bound to A, B, D, C, in depth-first order.
                                                        String sQuery = "select distinct " + multipleSelectFieldsByLabel.get(labelAndValues[0]) + " from " + sParentTable + " where " + dependency.getAttribute("champLienEnfant") + " = (select " + dependency.getAttribute("champLienParent") + " from " + sParentTable + " where " + multipleSelectFieldsByLabel.get(labelAndValues[0]) + " = ?)";
                                                        for (String aDescendantValue : getDescendantValues(sQuery, sVal, mainConnection, new ArrayList<String>()))
                                                            sValWithQuotes += "," + parameter(valParams, aDescendantValue);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // An empty selected value writes nothing, and its collected
                                    // placeholders are dropped.
                                    if (sVal.length() > 0)
                                    {
                                        sClauseForThisSelect += (sClauseForThisSelect.length() == 0 ? " " : " or ") + multipleSelectFieldsByLabel.get(labelAndValues[0]) + " " + (fHierarchical ? "in" : "=") + " (" + sValWithQuotes + ")";
                                        params.addAll(valParams);
                                    }
                                }
                            if (sClauseForThisSelect.length() > 0)
                            {
                                requete += (operateur?" " + operateurAndOr + " ":"") + "(" + sClauseForThisSelect + ")";
                                operateur = true;
                            }
                        }
                    }
					
					// Every criterion but the last is handled in the first branch; the last one
					// follows different operator rules in the else branch.
					for (int i=0; i<tables.size(); i++)
					{
						if (i!= tables.size()-1)
						{
							// Stays empty until a clause has been written, so the first clause has
							// no leading and/or.
							operateurAndOr = !operateur?"":request.getParameter ("choix_operateur");
						
							if (!(selectsSigne.get(i)).equals ("") && !(selects.get(i)).equals("") )
							{
								// An operator ending in "regexp" gets the value between "[^a-z]"
								// and "[^a-z$]". One ending in "like" gets it between "%" signs,
								// e.g. "like" with "abc" binds "%abc%". Any other operator gets
								// the value as it is.
								if(selectsSigne.get(i).toLowerCase().endsWith("regexp") )
									requete += " " + operateurAndOr + " " + tables.get(i) + "." + champs.get(i) + " " + selectsSigne.get (i) + " " + parameter(params, "[^a-z]" + selects.get(i) + "[^a-z$]");
								else if(selectsSigne.get(i).toLowerCase().endsWith("like"))
									requete += " " + operateurAndOr + " " + tables.get(i) + "." + champs.get(i) + " " + selectsSigne.get (i) + " " + parameter(params, "%" + selects.get(i) + "%");
								else	
									requete += " " + operateurAndOr + " " + tables.get(i) + "." + champs.get(i) + " "  + selectsSigne.get (i) + " " + parameter(params, selects.get(i)) + " ";
											
								operateur = true;
						
						//On raisonne dans le cas où dans la select à choix exclusif l'utilisateur n'a rien choisi, et cela pour toutes les selects
							} else if ((selectsSigne.get(i)).equals ("") && !(selects.get(i)).equals("") && !(selects.get(i+1)).equals("")) {
									requete += " " + operateurAndOr + " " + tables.get(i) + "." + champs.get(i) + " = " + parameter(params, selects.get(i)) + " " ;
									operateur = true;
							} else if ((selectsSigne.get(i)).equals ("") && !(selects.get(i)).equals("") && (selects.get(i+1)).equals("")) {
									requete += " " + operateurAndOr + " " + tables.get(i) + "." + champs.get(i) + " = " + parameter(params, selects.get(i)) + " " ;
									operateur = true;
							
						// On s'occupe maintenant de la scission opérateur + table + champ + chaîne de caractère
							} else if (!(selectsSigne.get(i).equals("")) && !(champsTexte.get(i)).equals("")) {
									if(selectsSigne.get(i).toLowerCase().endsWith("regexp"))
										requete += " " + operateurAndOr + " " + tables.get(i) + "." + champs.get(i) + " " + selectsSigne.get (i) + " " + parameter(params, "[^a-z]" + champsTexte.get(i) + "[^a-z$]");
									else if(selectsSigne.get(i).toLowerCase().endsWith("like"))
										requete += " " + operateurAndOr + " " + tables.get(i) + "." + champs.get(i) + " " + selectsSigne.get (i) + " " + parameter(params, "%" + champsTexte.get(i) + "%");
									else	
										requete += " " + operateurAndOr + " " + tables.get(i) + "." + champs.get(i) + " "  + selectsSigne.get (i) + " " + parameter(params, champsTexte.get ( i )) + " ";
									operateur = true;

		//On raisonne dans le cas où l'utilisateur n'a pas sélectionné d'opérateur, mais a sélectionné simplement un des champs textes
							} else if (selectsSigne.get(i).equals("") && !(champsTexte.get(i)).equals("")) {
                                String sToSearch = champsTexte.get(i);
                                boolean fUsingWildcards = sToSearch.contains("*");
								requete += " " + operateurAndOr + " " + tables.get(i) + "." + champs.get(i) + " " + (fUsingWildcards ? "like":"=") + " " + parameter(params, fUsingWildcards ? sToSearch.replaceAll("\\*", "%") : sToSearch) + " "  ;
								operateur = true;
							}
							
						} else {
							// For the last criterion, "0" and "1" stand for LIKE and NOT LIKE with
							// "%value%", "like" and "not like" become REGEXP and NOT REGEXP with
							// the wrapped value, and other operators are used as typed. Only the
							// last of these branches sets operateur, and nothing after the loop
							// reads it.
							operateurAndOr = !operateur?"":request.getParameter ("choix_operateur");
						
							if (!(selectsSigne.get(i)).equals("") && !(selects.get(i)).equals(""))
							{
								if(selectsSigne.get(i).compareToIgnoreCase("0") !=0 && selectsSigne.get(i).compareToIgnoreCase ("1") !=0)
							    {
									if(selectsSigne.get(i).compareToIgnoreCase("like")!=0 && selectsSigne.get(i).compareToIgnoreCase("not like")!=0)
										requete += " " + operateurAndOr + " " + tables.get( i ) + "." + champs.get( i ) + " "  + selectsSigne.get( i ) + " " + parameter(params, selects.get( i ));
									else if(selectsSigne.get(i).compareToIgnoreCase("like")==0)
										requete += " " + operateurAndOr + " " + tables.get( i ) + "." + champs.get( i ) + "  REGEXP " + parameter(params, "[^a-z]" + selects.get(i) + "[^a-z$]");
									else
										requete += " " + operateurAndOr + " " + tables.get( i ) + "." + champs.get( i ) + " NOT REGEXP " + parameter(params, "[^a-z]" + selects.get( i ) + "[^a-z$]");
						        } else if(selectsSigne.get(i).compareToIgnoreCase("0") ==0) {
									requete += " " + operateurAndOr + " " + tables.get( i ) + "." + champs.get( i ) + "  LIKE " + parameter(params, "%" + selects.get(i) + "%");
								} else {
									requete += " " + operateurAndOr + " " + tables.get( i ) + "." + champs.get( i ) + " NOT LIKE " + parameter(params, "%" + selects.get( i ) + "%");
								
							    }
								
								
							//On raisonne dans le cas où dans la select à choix exclusif l'utilisateur n'a rien choisi, et cela pour toutes les selects
							} else if ( selectsSigne.get(i).equals("") && !(selects.get( i ).equals("")) ) {
								requete += " " + operateurAndOr + " " + tables.get( i ) + "." + champs.get( i ) + " = " + parameter(params, selects.get( i ));
							} else if ( !selectsSigne.get(i).equals ("") && !(champsTexte.get( i ).equals("")) ) {
								// Scission opérateur + table + champ + chaîne de caractère
								if(selectsSigne.get(i).compareToIgnoreCase("0") !=0 && selectsSigne.get(i).compareToIgnoreCase ("1") !=0)
									if(selectsSigne.get(i).compareToIgnoreCase("like")!=0 && selectsSigne.get(i).compareToIgnoreCase("not like")!=0)
										requete += " " + operateurAndOr + " " + tables.get( i ) + "." + champs.get( i ) + " " + selectsSigne.get( i ) + " " + parameter(params, champsTexte.get( i ));
									else if(selectsSigne.get(i).compareToIgnoreCase("like")==0)
										requete += " " + operateurAndOr + " " + tables.get( i ) + "." + champs.get( i ) + "  REGEXP " + parameter(params, "[^a-z]" + champsTexte.get( i ) + "[^a-z$]");
									else
										requete += " " + operateurAndOr + " " + tables.get( i ) + "." + champs.get( i ) + " NOT REGEXP " + parameter(params, "[^a-z]" + champsTexte.get( i ) + "[^a-z$]");
						        else if(selectsSigne.get(i).compareToIgnoreCase("0") ==0)
									requete += " " + operateurAndOr + " " + tables.get( i ) + "." + champs.get( i ) + "  LIKE " + parameter(params, "%" + champsTexte.get( i ) + "%");
								else
									requete += " " + operateurAndOr + " " + tables.get( i ) + "." + champs.get( i ) + " NOT LIKE " + parameter(params, "%" + champsTexte.get( i ) + "%");
								
								
						        // On raisonne dans le cas où l'utilisateur n'a pas sélectionné d'opérateur, mais a sélectionné simplement un des champs textes
							} else if(selectsSigne.get(i).equals("") && !(champsTexte.get(i).equals(""))) {
								String sToSearch = champsTexte.get(i);
                                boolean fUsingWildcards = sToSearch.contains("*");
								requete += " " + operateurAndOr + " " + tables.get( i ) + "." + champs.get( i ) + " " + (fUsingWildcards ? "like":"=") + " " + parameter(params, fUsingWildcards ? sToSearch.replaceAll("\\*", "%") : sToSearch) + " ";
								operateur = true;
							}
						}
					}
				
				// Construction de la clause select avec les alias
				
				for ( int i=0; i<criteresXML.racine.getElementsByTagName("onglet").getLength(); i++)
				{
					if ( numOnglet == i )
					{	Element onglet = (Element) criteresXML.racine.getElementsByTagName("onglet").item(i);
						NodeList tableNodes = onglet.getElementsByTagName("table"); 
				
						for ( int s=0; s<tableNodes.getLength();s++)
						{
							Element table = (Element) tableNodes.item(s);
							Element tab = (Element) table.getElementsByTagName("nom").item(0);
							String tabNom = tab.getTextContent();
							
							alias = tab.getAttribute("alias");
							
							NodeList champsResults = table.getElementsByTagName("champ_result");
							for (int j =0; j < champsResults.getLength(); j++ )
							{
								Element e = (Element) champsResults.item(j);
								// Each column becomes `alias`.`field` as 'label', with single
								// quotes in the label doubled, e.g. "Plant's" becomes 'Plant''s'.
								clauseSelect += "`" + alias + "`.`" + e.getTextContent() + "` as '" + e.getAttribute("nom_significatif").replaceAll("'", "''") + "',";
								fieldNamesToAliases.put(alias + "." + e.getTextContent(), e.getAttribute("nom_significatif"));
								LOG.debug("fieldNamesToAliases.put : " + alias + "." + e.getTextContent() + " , " + e.getAttribute("nom_significatif"));
							}
						}
					}
				}
	
				// Traitement du cas où il y a des jointures
				clauseSelect= clauseSelect.substring( 0, clauseSelect.length() -1 );
				
				// Reads the join elements of the same tab.
				for (int i=0; i<criteresXML.racine.getElementsByTagName("onglet").getLength(); i++)
				{
					if (numOnglet == i )
					{	
						Element onglet = (Element) criteresXML.racine.getElementsByTagName("onglet").item(i);
						jointures = onglet.getElementsByTagName("jointure"); } }
				
                
                Map<String, String> columnsAddedForImageSearchAliasToTableName = new HashMap<String, String>();                              // those columns are needed later to know which columns are our own and which ones the user has actually asked for
                List<String> tablesInFromClause = new ArrayList<String>();                              // tables already present in the from clause
				if (jointures.getLength() != 0)
				{
					for(int j=0; j<jointures.getLength();j++)
					{
						Element jointure = (Element) jointures.item(j);
						for(int k=0; k<jointure.getAttributes().getLength(); k++)
						{
							Node noeud = jointure.getAttributes().item(k);
							// Attribute names are compared on their first 15 characters, so every
							// attribute on a join element must be at least that long. The seven
							// names checked here are exactly 15.
							if (noeud.getNodeName().substring(0,15).equals( "types_jointures" ) )
								listeTypesJointure.addElement (noeud.getNodeValue());
							if (noeud.getNodeName().substring(0,15).equals( "table_jointure1" ) )
								listeTablesJointure1.addElement (noeud.getNodeValue());
							if (noeud.getNodeName().substring(0,15).equals( "table_jointure2" ) )
								listeTablesJointure2.addElement (noeud.getNodeValue());
							if (noeud.getNodeName().substring(0,15).equals( "alias_jointure1" ) )
								listeAliasJointure1.addElement (noeud.getNodeValue());
							if (noeud.getNodeName().substring(0,15).equals( "alias_jointure2" ) )
								listeAliasJointure2.addElement (noeud.getNodeValue());
							if (noeud.getNodeName().substring(0,15).equals( "champ_jointure1" ) )
								listeChampsJointure1.addElement (noeud.getNodeValue());
							if (noeud.getNodeName().substring(0,15).equals( "champ_jointure2" ) )
								listeChampsJointure2.addElement (noeud.getNodeValue());
						}
					}
										
				
					// Joins are processed in document order, and each one after the first must
					// name a table already in the FROM clause.
					if ((listeTablesJointure1.size() != 0) && (listeChampsJointure1.size() != 0) && (listeAliasJointure1.size() != 0))
					{
						for(int j=0; j<listeTablesJointure1.size(); j++)
						{
                            boolean table1Found = tablesInFromClause.contains(listeTablesJointure1.get(j)), table2Found = tablesInFromClause.contains(listeTablesJointure2.get(j));
							if (j > 0 && !table1Found && !table2Found)
								throw new Exception("Error creating table join number " + (j+1) + ": Unable to find " + listeTablesJointure1.get(j) + " or " + listeTablesJointure2.get(j) + " in previous table joins! Please check the order in which they were defined.");
							
                            // The table not yet in FROM is the one joined. For the first join
                            // neither table is found, so table 2 is joined onto table 1, e.g. "acc
                            // a inner join pays p ON a.x = p.y".
                            String sJoinTable = table2Found ? listeTablesJointure1.get(j) : listeTablesJointure2.get(j);
                            String sJoinAlias = table2Found ? listeAliasJointure1.get(j) : listeAliasJointure2.get(j);
                            String sFromJoinToOn = " " + listeTypesJointure.get(j) + " " + sJoinTable + " " + sJoinAlias + " ON ";
                         
                            Map<String, String> tableAliasesToSearchImagesFor = new HashMap<String, String>();
                            tableAliasesToSearchImagesFor.put(sJoinTable, sJoinAlias);
                            
                            if (j == 0)
                            {
                                // taking care of the first table in the from clause
                                String sMainTableName = table2Found ? listeTablesJointure2.get(j) : listeTablesJointure1.get(j);
                                String sMainTableAlias = table2Found ? listeAliasJointure2.get(j) : listeAliasJointure1.get(j);
                                tablesInFromClause.add(sMainTableName);
                                clauseFrom += sMainTableName + " " + sMainTableAlias;
                                tableAliasesToSearchImagesFor.put(sMainTableName, sMainTableAlias);
                            }

                            // If the same " type table alias ON " text is already present, the
                            // condition is appended with " and ", so two join elements on the same
                            // table give one ON with two conditions.
                            clauseFrom += (clauseFrom.contains(sFromJoinToOn) ? " and " : sFromJoinToOn) + listeAliasJointure1.get(j) + "." + listeChampsJointure1.get(j) + " = " + listeAliasJointure2.get(j) + "." + listeChampsJointure2.get(j) + " ";

                            tablesInFromClause.add(sJoinTable);
                            
                            // For each table just added, its primary key is added to SELECT only
                            // if the tab is listed in the module's _TabsWithAutoImageDisplay
                            // constant (separated by ";") and the image cache holds that table.
                            for (String sATableToSearchImagesFor : tableAliasesToSearchImagesFor.keySet())
                            {
                                Map<String, Map<Long, List<String>>> images = m_dbImagesByModule.get(sModule);
                                try
                                {
                                    String sTabName = ((Element) criteresXML.racine.getElementsByTagName("onglet").item(numOnglet)).getAttribute("nom");
                                    // A missing constant throws MissingResourceException, which
                                    // the empty catch below turns into "no image columns".
                                    if (Arrays.asList(TextConstants.get(sModule + "_TabsWithAutoImageDisplay").split(";")).contains(sTabName) && images != null && m_dbImagesByModule.get(sModule).keySet().contains(sATableToSearchImagesFor))
                                    {
                                        // find primary key column
                                        String sTableIdColName = m_pkColNamesByTable.get(sATableToSearchImagesFor);
                                        if (sTableIdColName == null)
                                        {                                    
                                            DatabaseMetaData dmd = mainConnection.getMetaData();
                                            // getPrimaryKeys returns one row per key column, so a
                                            // second row means a composite key, and no image link
                                            // is made.
                                            ResultSet rs = dmd.getPrimaryKeys(null, null, sATableToSearchImagesFor);
                                            ResultSetMetaData metaData = rs.getMetaData();

                                            if (rs.next())
                                                for (int i1=1; i1<= metaData.getColumnCount(); i1++)
                                                    if ("COLUMN_NAME".equals(metaData.getColumnName(i1)))
                                                    {
                                                        sTableIdColName = rs.getString(i1);
                                                        break;
                                                    }

                                            if (rs.next())
                                            {
                                                LOG.warn("Table " + sATableToSearchImagesFor + " seems to have composite primary keys and thus cannot be linked to images.");
                                                sTableIdColName = null;
                                            }
                                            m_pkColNamesByTable.put(sATableToSearchImagesFor, sTableIdColName == null ? "" : sTableIdColName);
                                        }

                                        if (sTableIdColName != null && sTableIdColName.length() > 0)
                                        {
                                            String sAlias = tableAliasesToSearchImagesFor.get(sATableToSearchImagesFor);
                                            // These id columns come after all the user's columns;
                                            // the output loop relies on that, treating the last
                                            // columns as image ids.
                                            clauseSelect += ", `" + sAlias + "`.`" + sTableIdColName + "`";
                                            columnsAddedForImageSearchAliasToTableName.put(sAlias, sATableToSearchImagesFor);
                                        }
                                    }
                                }
                                catch (MissingResourceException mre)
                                {}
                                
                            }
                            
                            
						}
							
					}
					// The where clause is left out when no criterion produced text.
					requeteSql = "select distinct " + clauseSelect + " from " + clauseFrom + (requete.length() == 0 ? "" : " where " + requete);
				} else {
					requeteSql = "select distinct " + clauseSelect + " from " + tableName + (requete.length() == 0 ? "" : " where " + requete);
				}
			
						
				/* Add Order by Check if exist GET vars */
				try{
					// sortby holds a display label, turned back into "alias.field". An unknown
					// label gives no order by; a missing sortby makes decode throw, which the
					// empty catch ignores.
					String sSortBy = getAliasFromFieldName(fieldNamesToAliases, URLDecoder.decode(request.getParameter("sortby"),"UTF-8"));
                    if (sSortBy != null)
                        requeteSql += " order by " + sSortBy
								+ ("true".equals(request.getParameter("sortdesc")) ? " desc" : "");
				} catch (Exception e){}
				LOG.info("SearchServlet query : " + requeteSql);
                
				
				long beforeQuery = new java.util.Date().getTime();
                // The full query runs once to count rows: after afterLast and previous, getRow is
                // the last row's number, or 0 when there are no rows.
                PreparedStatement st = prepareQuery(mainConnection, requeteSql, params);
                ResultSet rs = st.executeQuery ();
            	long nCountQueryDuration = new java.util.Date().getTime() - beforeQuery;
				rs.afterLast();
				rs.previous();
                nTotalRecords = rs.getRow();
                LOG.debug("COUNT query returned " + nTotalRecords + " (duration : " + nCountQueryDuration + " ms)");

                // Page size defaults to 50. pageIndex is 1-based in the request and defaults to
                // the first page, e.g. size 50 and index 3 give "limit 100,50".
                int nPageSize = 50;
                try { nPageSize = Integer.parseInt(request.getParameter("pageSize")); }
                catch (Exception ignored) {}
                
                int nPageIndex = 0;
                try { nPageIndex = Integer.parseInt(request.getParameter("pageIndex")) - 1; }
                catch (Exception ignored) {}
              
                // Exports get no limit, so they hold every matching row.
                if (!fExporting)
                	requeteSql += " limit " + (nPageSize * nPageIndex) + "," + nPageSize;
                
                rs.close();
                beforeQuery = new java.util.Date().getTime();
                // The same params are bound again; the limit added after the count holds no
                // placeholders, so they still fit the query.
                rs = prepareQuery(mainConnection, requeteSql, params).executeQuery ();
            	LOG.debug("ACTUAL query duration : " + (new java.util.Date().getTime() - beforeQuery) + " ms\r\n");
				
				ResultSetMetaData rsmd = rs.getMetaData();
				// Total matching rows, not just this page's.
				Element resultCount = doc.createElement("resultcount");
				resultCount.setAttribute("total", nTotalRecords + "");
				root.appendChild(resultCount);
				
				Element champ, valeur;
				String sVal;
                // Folder on disk where the module's image files are looked up.
                String sModuleImagePath = getServletContext().getRealPath("images") + File.separator + "modules" + File.separator + sModule + File.separator + "illustrations" + File.separator;
				// Columns form the outer loop and rows the inner one, so the result set is rewound
				// for each column and the document is column-major: one champ per column, one
				// valeur per row.
				for (int i=1; i<=rsmd.getColumnCount();i++)
                {
					champ = doc.createElement("champ");
                    // User columns use the per-column lists at index i-1; the added image id
                    // columns get an empty name instead.
                    if (i <= rsmd.getColumnCount() - columnsAddedForImageSearchAliasToTableName.size())
					{
                        champ.setAttribute("nom", rsmd.getColumnName(i));
						if(listelinkhypertext.get(i-1)!= null)
						{
							champ.setAttribute("hypertexte", listelinkhypertext.get(i-1));
						}
						else
						{
							champ.setAttribute("hypertexte", "");
						}
						
						if(listeLink.get(i-1) != null)
						{
							champ.setAttribute("lien_resultat", (listeLink.get(i-1)));
							if(listeType.get(i-1) != null)
							{
								champ.setAttribute("tester_liens", (listeType.get(i-1)));
								
								
							}
						}
						
							
						if(listeLink2.get(i-1) != null)
						{
							champ.setAttribute("lien_resultat2", (listeLink2.get(i-1)));
							if(listeType2.get(i-1) != null)
							{
								champ.setAttribute("tester_liens2",listeType2.get(i-1));
							}
						}
						
						champ.setAttribute("table", listeTable.get(i-1));
						champ.setAttribute("nom_champ", listeChamps.get(i-1));
					}
                    else // image
                    {
                        champ.setAttribute("nom", "");
                        champ.setAttribute("hypertexte", "");                            
                    }
					
					root.appendChild(champ);
					rs.beforeFirst();
					
					while (rs.next())
					{
						valeur = doc.createElement("valeur");
						sVal = rs.getString(i);
                        if (i > rsmd.getColumnCount() - columnsAddedForImageSearchAliasToTableName.size())
                        {   // this must be the id column for a table we're managing
                            // The column's table name from the metadata is looked up among the
                            // added aliases, then the record id in the image cache; a null id
                            // looks up the key null.
                            List<String> imagesForThisRecord = m_dbImagesByModule.get(sModule).get(columnsAddedForImageSearchAliasToTableName.get(rsmd.getTableName(i))).get(sVal == null ? null : Long.valueOf(sVal));
                            if (imagesForThisRecord != null)
                            {
                                String sImageCSV = "";
                                for (String sFileName : imagesForThisRecord)
                                {
                                    File f1 = new File(sModuleImagePath + sFileName);
                                    // Only files that exist and are not empty are listed, as
                                    // relative URLs joined by ";;;", e.g.
                                    // "../images/modules/M/illustrations/a.jpg;;;../images/modules/M/illustrations/b.jpg".
                                    // If no file is found the text is empty, and a record with no
                                    // images gets an empty valeur.
                                    if (f1.exists() && f1.length() > 0)
                                        sImageCSV += (sImageCSV.length() == 0 ? "" : ";;;") + "../images/modules/" + sModule + "/illustrations/" + sFileName;
                                }
                                valeur.setTextContent(sImageCSV);
                            }
                        }
                        else
						    valeur.setTextContent(sVal == null ? "" : sVal);
						champ.appendChild(valeur);
					}
                }
				rs.close();

			}
			
		} catch (Exception e) {
            LOG.error("requeteSql = " + requeteSql, e);
			// The error element is added only for a server name without a dot, such as localhost;
			// otherwise the error is only logged, and the client gets whatever was built.
			if (!request.getServerName().contains("."))
            {
    			Element errorMsg = doc.createElement("error");
    			errorMsg.setAttribute("msg", e.getClass().getName() + " : " + e.getMessage());
                errorMsg.setTextContent(getStackTraceString(e, "\n"));
    			root.appendChild(errorMsg);
            }
		} finally {
			// Envoi dans le flux du document XML ou écriture d'un fichier selon le mode d'affichage
			if (doc != null)
			{
			// Runs after both success and failure, so an export or an XML response is always
			// attempted.
			if (fExporting)
            {
                String sTabName = ((Element) criteresXML.racine.getElementsByTagName("onglet").item(numOnglet)).getAttribute("nom");
                try
                {
                    // Formats ending in "M" are matrix exports. Their text constant holds three
                    // ";" parts: the result columns, the trait or marker field, and the value
                    // fields, the first and third split on commas.
                    if (sExportFormat.endsWith("M"))
                    {
                        String[] matrixExportDetails = TextConstants.get(sModule + "_MatrixExport_" + sTabName).split(";");
                        if (matrixExportDetails.length < 3)
                            throw new ServletException("TextConstant for lookup ID '" + sModule + "_MatrixExport_" + sTabName + "' should contain a CSV field name list of size 3 : ResultColumn1[ResultColumn2,ResultColumn3...];Trait or Marker;Value[,AlternateValue1,AlternateValue2...]");                                
                        MatrixExport me = new MatrixExport(sTabName, matrixExportDetails[0].split(","), matrixExportDetails[1], matrixExportDetails[2].split(","));
                        if ("excelM".equals(sExportFormat))
                            me.excelExport(response, doc);
                        else
                            me.textExport(response, doc);
                    }
                    else if ("excel".equals(sExportFormat))
                        excelExport(sTabName, response, doc);
                    else
                        textExport(sTabName, response, doc);
                }
                catch (Exception e)
                {
                    LOG.error("export error", e);
                    // An error status can be sent only while nothing has been committed to the
                    // client.
                    if (!response.isCommitted())
                        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
                }
            }
            else
            {
                // The document is sent indented and declared as ISO-8859-1, then the writer is
                // closed.
                StreamResult  result = new StreamResult( response.getWriter());
                try { 
                    
                    response.setHeader("Content-Type", "text/xml");
                    Transformer trans = TransformerFactory.newInstance().newTransformer();
                    trans.setOutputProperty(OutputKeys.INDENT, "yes");
                    trans.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
                            
                    DOMSource source = new DOMSource(doc);
                    trans.transform(source, result); 
                    response.getWriter().close();
                    
                    // The same document is then saved as result_data.xml in the module's config
                    // folder, replacing the file left by the last XML search on that module.
                    File f = new File(ModuleListManager.getModuleConfigPath(sModule) + File.separator + "result_data.xml");
                    
                    if(f.exists()) f.delete();

                    PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(f)));
                    try {
                        result = new StreamResult(pw);
                        trans.setOutputProperty(OutputKeys.INDENT, "yes");
                        trans.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
                        source = new DOMSource(doc);
                        trans.transform(source, result);
                    }
                    finally {
                        pw.close();
                    }
                    
                } 
                       
                catch (Exception ioe) { 
                    LOG.error("Error", ioe);
                    // If sending or saving fails, the root's text is written: all valeur texts run
                    // together.
                    response.getWriter().write(doc.getDocumentElement().getTextContent());
                } 
            }
			}
            
            try
            {
                // Returns the connection to its pool whatever happened before.
                if (mainConnection != null) mainConnection.close();
            }
            catch (SQLException sqle)
            {
             	LOG.error("Error", sqle);
            }
		}
	}
	
	/**
	 * Reverse lookup: returns the "alias.field" key whose label equals sFieldName, or null if none
	 * does. With duplicate labels, the result is whichever key the HashMap yields first.
	 */
	private String getAliasFromFieldName(HashMap<String, String> fieldNamesToAliases, String sFieldName)
	{
		for (String sKey : fieldNamesToAliases.keySet().toArray(new String[0]))
			if (sFieldName.equals(fieldNamesToAliases.get(sKey)))
				return sKey;
		
		return null;
	}
	
	/**
	 * Adds to result the values below sVal, and the values below those, each once: a value met again
	 * (a cycle) is not followed twice. All the queries run on the given connection.
	 */
	private ArrayList<String> getDescendantValues(String sQuery, String sVal, Connection cnx, ArrayList<String> result) throws SQLException
	{
		PreparedStatement ps = cnx.prepareStatement(sQuery);
		try
		{
			// The query's single placeholder takes the parent value.
			ps.setObject(1, sVal);
			ResultSet rs = ps.executeQuery();
			while (rs.next())
			{
				String sAVal = rs.getString(1);
				// The check against result stops cycles, and each value is followed only once.
				// Recursion depth equals the depth of the hierarchy, with one open statement per
				// level until its children are read.
				if (!result.contains(sAVal))
				{
					result.add(sAVal);
					getDescendantValues(sQuery, sAVal, cnx, result);
				}
			}
		}
		finally
		{
			ps.close();
		}
		return result;
	}

	/** Quotes a table or field name that the request gives, so that it stands in the query as a name alone */
	private static String quoteIdentifier(String sName)
	{
		// Backquotes inside the name are doubled, e.g. a`b becomes `a``b`.
		return "`" + sName.replace("`", "``") + "`";
	}

	/** Adds the value to the query's parameters and returns its placeholder */
	private static String parameter(List<String> params, String sValue)
	{
		// Must be called in the same order as the "?" placeholders appear in the finished query,
		// since prepareQuery binds by position.
		params.add(sValue);
		return "?";
	}

	/** Prepares the query on a scrollable result set, with its parameters bound in order */
	private static PreparedStatement prepareQuery(Connection cnx, String sQuery, List<String> params) throws SQLException
	{
		// A scroll-insensitive result set lets doPost move to the last row to count, and rewind
		// once per column; every parameter is bound as a string.
		PreparedStatement ps = cnx.prepareStatement(sQuery, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		for (int i=0; i<params.size(); i++)
			ps.setString(i + 1, params.get(i));
		return ps;
	}
	
	/**
	 * Writes tab-separated text: a title, the date and time, a header line of column names, then
	 * one line per row.
	 */
	private void textExport (String sTabName, HttpServletResponse response, Document document) throws IOException, ServletException
	{
		
		//configuration du flux de sorti
		response.setContentType("application/csv-tab-delimited-table; charset=ISO-8859-1;");
		response.setHeader("Content-Disposition", "inline; filename=\"result_data.txt\"");
		
		//variables
		PrintWriter ecriture = null;
		Element root = document.getDocumentElement();
		NodeList champListe = root.getElementsByTagName("champ");
		// The row count is taken from the first column; every column has one valeur per row of the
		// same result set.
		Element champ = (Element) champListe.item(0);
		NodeList valeurListe = champ.getElementsByTagName("valeur");
		Element valeur;		
		String [][] mat;
		mat = new String [valeurListe.getLength()] [champListe.getLength()];
		
		//Création du flux d'écriture
			ecriture = new PrintWriter(new BufferedWriter(response.getWriter()));
		
		SimpleDateFormat sy;
		sy = new SimpleDateFormat("dd/MM/yyyy");				
		Date d;
		d = new Date();
		ecriture.println("   ");
		ecriture.println("TropGene DB\t" + sTabName);
		ecriture.println("   ");
		ecriture.write(sy.format(d));
		ecriture.write("  ");
		// Date.toString() has the form "EEE MMM dd HH:mm:ss zzz yyyy", so characters 11 to 18 are
		// the time HH:mm:ss.
		ecriture.write(d.toString().substring(11,19));
		ecriture.println("   ");
		ecriture.println("   ");
		
		//ecriture des entêtes de colones
		for(int i=0; i<champListe.getLength();i++)
		{
			champ = (Element) champListe.item(i);
			ecriture.write(champ.getAttribute("nom"));
			ecriture.write("\t");
		}
		ecriture.println("   ");
		
		// écriture des valeurs
		for(int i=0; i<champListe.getLength();i++)
		{
			champ = (Element) champListe.item(i);
			valeurListe = champ.getElementsByTagName("valeur");
			for(int j=0; j<valeurListe.getLength();j++)
			{
				valeur = (Element) valeurListe.item(j);
				// Transposes the column-major document into rows by columns.
				mat [j][i] = valeur.getTextContent();
			}
		}
		
		// Uses the last column's value list only for its length, which equals every other
		// column's.
		for(int j=0; j<valeurListe.getLength();j++)
		{
			ecriture.println("");
			for(int i=0; i<champListe.getLength();i++)
			{

				// A cell no column value filled is written as "null".
				if(mat [j][i] != null)
					ecriture.write(mat [j][i]);
				else
					ecriture.write("null");
				// Each cell, including the last on a line, is followed by a tab.
				ecriture.write("\t");
			}
		}
		ecriture.flush();
		ecriture.close();
	}
	
	
	private void excelExport(String sTabName, HttpServletResponse response, Document document) throws IOException, ServletException
	{
		try
		{
			Element root = document.getDocumentElement();
			
			// The workbook is built on the response's output stream and sent only when write()
			// runs.
			WritableWorkbook documentExcel = Workbook.createWorkbook(response.getOutputStream());
			WritableSheet sheet = documentExcel.createSheet("Classeur1", 0);
			WritableFont font = new WritableFont (WritableFont.TIMES, 14, WritableFont.BOLD, true);
			WritableCellFormat format = new WritableCellFormat(font);
			
			//écriture des deux premières lignes du tableaux
			sheet.addCell(new Label(0, 1, "TropGene DB", format));
			sheet.addCell(new Label(2, 1, sTabName, format));
			
			Date d = new Date();
			SimpleDateFormat sy = new SimpleDateFormat("dd/MM/yyyy");
			Label cellule1 = new Label (0, 2, sy.format(d), format);
			sheet.addCell (cellule1);
			Label cellule2 = new Label(2, 2, d.toString().substring(11, 19), format);
			sheet.addCell(cellule2);
			
			//prise en compte des champs
			NodeList champListe = root.getElementsByTagName("champ");
			for(int i=0; i<champListe.getLength(); i++)
			{
				Element champ = (Element) champListe.item(i);
				NodeList valeurListe = champ.getElementsByTagName("valeur");
				// A column with no values, as when no rows matched, gets no header either.
				if(valeurListe.getLength() != 0)
				{
					int lig = 4;
					font = new WritableFont(WritableFont.TIMES, 12, WritableFont.BOLD, false);
					format = new WritableCellFormat(font);
					Label cellule3;
					cellule3 = new Label (i,lig,champ.getAttribute("nom"),format);
					sheet.addCell(cellule3);
					
					//prise des valeurs
					font = new WritableFont(WritableFont.TIMES, 12, WritableFont.NO_BOLD, false);
					format = new WritableCellFormat (font);
					for(int j=0;j<valeurListe.getLength();j++)
					{
						lig++;
						Element valeur = (Element) valeurListe.item(j);
						Label cellule4;
						cellule4 = new Label (i,lig, valeur.getTextContent(), format);
						sheet.addCell(cellule4);
					}
				}
			}
			
			//Envoi dans le flux
			response.setContentType("application/vnd.ms-excel; charset=ISO-8859-1;");
			response.setHeader("Content-Disposition", "inline; filename=\"result_data.xls\"");
			
			//écriture et fermeture du fichier
			documentExcel.write();
			documentExcel.close();
		} 
		catch (IOException e)
		{
				throw e;
		}
		catch (Exception e)
		{
			// Other failures are wrapped with only their message kept.
			throw new ServletException(e.getMessage());
		}
	}

    public static synchronized DataSource getConnectionPoolForTab(String sModule, int nTabIndex) throws Exception
    {
    	DataSource cPool = m_connectionPools.get(sModule + "_" + nTabIndex);
    	if (cPool == null)
    	{
    	    /* Processing of criteres.xml file */
			ElementDocumentXml criteresXML =  new ElementDocumentXml(ModuleListManager.getModuleConfigPath(sModule) + File.separator + "criteres.xml");
            
            // The connection settings are read from attributes on the elements of the tab at
            // nTabIndex.
            Element onglet = (Element) criteresXML.racine.getElementsByTagName("onglet").item(nTabIndex);
            String driverSgbd = onglet.getElementsByTagName("driver_SGBD").item(0).getAttributes().getNamedItem("nom").getTextContent();
            String driver = onglet.getElementsByTagName("driver").item(0).getAttributes().getNamedItem("nom").getTextContent();
            String domaine = onglet.getElementsByTagName("domaine").item(0).getAttributes().getNamedItem("domain").getTextContent();
            String baseDeDonnees = onglet.getElementsByTagName("base_de_donnees").item(0).getAttributes().getNamedItem("base").getTextContent();
            String login = onglet.getElementsByTagName("login").item(0).getAttributes().getNamedItem("log").getTextContent();
            String pass = onglet.getElementsByTagName("password").item(0).getAttributes().getNamedItem("pass").getTextContent();
                        
            Properties properties = new Properties();
            properties.put("driverClassName", driverSgbd);
            properties.put("url", driver + "//" + domaine + "/" + baseDeDonnees);
            properties.put("username", login);
            properties.put("password", pass);
            properties.put("initialSize", 2);
            properties.put("maxActive", 10);
            // The pool runs this query to check a connection before handing it out.
            properties.put("validationQuery", "SELECT 1");
            cPool = BasicDataSourceFactory.createDataSource(properties);
            m_connectionPools.put(sModule + "_" + nTabIndex, cPool);
    	}
    	return cPool;
    } 
    
    /**
     * Prints every row with cells split by " | ", then rewinds, so it needs a scrollable result
     * set and leaves it readable from the start.
     */
    private static void printResultSet(ResultSet rs) throws SQLException
    {
        int numCols = rs.getMetaData().getColumnCount();
        String s = "";
        while (rs.next())
        {
            for (int i=1; i<=numCols; i++)
                s += rs.getString(i) + " | ";
            s += "\r\n";
        }
        rs.beforeFirst();
        
        System.out.println(s);
    }
    
    /**
     * get the stack trace as string
     * @param t the throwable object
     * @param sCarriageReturn the carriage return to be used
     * @return the message followed by one line per stack trace element
     */
    public static String getStackTraceString(Throwable t, String sCarriageReturn)
    {
    	StackTraceElement[] elements = t.getStackTrace();
    	
    	// The message comes first, then one line per frame, e.g. "x.Y.run [42]".
    	String s=t.getMessage()+sCarriageReturn;
    	for (int i=0; i<elements.length; i++) {
    		String sClassName = elements[i].getClassName();
    		s += sClassName+"."+elements[i].getMethodName()+" [" +elements[i].getLineNumber()+ "]"+sCarriageReturn;
    	}
    	return s;
    }
}
