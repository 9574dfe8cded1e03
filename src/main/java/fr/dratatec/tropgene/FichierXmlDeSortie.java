/*
 * Builds an XML description of the search fields for each tab of a module and writes it to a file
 * in ISO-8859-1. The main create method walks the tabs, tables and fields of a criteria XML file,
 * runs a distinct-values SQL query per field, and emits one "champ" element per field holding one
 * "valeur" element per value found. An optional dependency XML file adds attributes to each value
 * that name the parent values it goes with. Those attributes are built by looking up parent fields
 * already emitted into the same output tab, so each parent field must come before its children in
 * the criteria file. The helpers below only read the criteria and dependency documents and read or
 * update the output DOM under construction.
 */
package fr.dratatec.tropgene;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * All members are static, so no state is kept between calls; each call builds and writes a new
 * document.
 */
public class FichierXmlDeSortie
{
	
	private static final Logger LOG = Logger.getLogger(FichierXmlDeSortie.class);
	
	/**
	 * séparateur utilisé lorsqu'un attribut de dépendance comporte plusieurs valeurs
	 */
	public static final String DEPENDENCY_FILTER_VALUE_SEPARATOR = ",,,";
	
	/**
	 * Runs the full build with no dependency file, so no dependency attributes are added and every
	 * field is marked removable.
	 */
	public static void create(String fichierXmlConfig, String fichierXmlDeSortie) throws Exception
	{
		create(fichierXmlConfig, fichierXmlDeSortie, null);
	}
	
	/**
	 * Throws on any parse, SQL or lookup failure; the output file is opened only after every tab
	 * has been processed, so a failure leaves no output file written.
	 */
	public static void create(String fichierXmlConfig, String fichierXmlDeSortie, String fichierXmlDependances) throws Exception
	{
		// The output DOM; the helpers read the "champ" and "valeur" elements already appended to
		// it, so the order in which fields are appended matters.
		DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		Document doc = docBuilder.newDocument();
		
		ElementDocumentXml criteres = new ElementDocumentXml(fichierXmlConfig);
		// When no dependency file is given this stays null, and every dependency block below is
		// skipped.
		ElementDocumentXml dependances = (fichierXmlDependances == null ? null : new ElementDocumentXml(fichierXmlDependances));

		Element root = doc.createElement("root");
		doc.appendChild(root);
		
		// The position l of a tab in document order is passed to getConnectionPoolForTab, so a
		// tab's position in the criteria file decides which pool serves it.
		NodeList ongletList = criteres.racine.getElementsByTagName("onglet");
		
		for (int l = 0; l < ongletList.getLength(); l++) 
		{
			String requete = null;
			Element ongletElement = (Element) ongletList.item(l);
			// Two connections per tab: the main one runs the per-field query whose result set is
			// read row by row, while the secondary one runs the per-row parent lookups as that
			// result set is still open.
			Connection mainConnection = null, secondaryConnection = null;
			
			try
			{
				// The module name is the path segment that follows the module folder name and one
				// separator and ends at the last separator, upper-cased; for a path ending in that
				// folder, then "abc", then the file name, this gives "ABC".
				String sModule = fichierXmlConfig.substring(fichierXmlConfig.lastIndexOf(ModuleListManager.MODULE_FOLDER_NAME) + ModuleListManager.MODULE_FOLDER_NAME.length() + 1, fichierXmlConfig.lastIndexOf(File.separator)).toUpperCase();
				mainConnection = SearchServlet.getConnectionPoolForTab(sModule, l).getConnection();
				secondaryConnection = SearchServlet.getConnectionPoolForTab(sModule, l).getConnection();
							
				// One Statement serves every field of the tab; each executeQuery closes its
				// previous ResultSet, so rs is fully read within the field iteration that produced
				// it.
				Statement st = mainConnection.createStatement();
				ResultSet rs = null;
				
				Element ongletChild = doc.createElement("onglet");
				ongletChild.setAttribute("nom", ongletElement.getAttribute("nom"));
				root.appendChild(ongletChild);
							
				NodeList tables = criteres.maList("table", ongletElement);
				for (int i = 0; i < tables.getLength(); i++) 
				{
					Element table = (Element) tables.item(i);
					// Only the first "champs" element of each table is read.
					Element element = (Element) criteres.maList("champs", table).item(0);
					String sTableName = ElementDocumentXml.tableName(table);
					
					// Counts every descendant element of "champs" and uses that count as the
					// number of fields to visit.
					int nbrElementParChamps = element.getElementsByTagName("*").getLength();
					NodeList liste = element.getChildNodes();
									
					// k starts at 1 and grows by 2 per field because the child node list
					// alternates whitespace text and field elements: field j=0 is at k=1, j=1 at
					// k=3, and so on.
					int k = 1;
					for (int j = 0; j < nbrElementParChamps; j++) 
					{
						Element child1 = doc.createElement("champ");
						rs = null;	// no previous field's values if no query runs for this one
							
						Element el = (Element) liste.item(k);
						// The trimmed text of the field element is the column name used in the
						// queries and to read result set columns.
						String currentFieldName = el.getTextContent().trim();
						
						// When nom_significatif is missing or empty, "nom" stays unset,
						// getAttribute returns "", and the dependency match below cannot succeed
						// for this field.
						if(el.hasAttribute("nom_significatif") && !el.getAttribute("nom_significatif").equals(""))
							child1.setAttribute("nom", el.getAttribute("nom_significatif"));

						if (el.hasAttribute("signe") && !el.getAttribute("signe").equals(""))
							child1.setAttribute("signe", el.getAttribute("signe"));

						if (el.hasAttribute("taille") && !el.getAttribute("taille").equals(""))
							child1.setAttribute("taille", el.getAttribute("taille"));
												
						// These lists are read together by index z when values are emitted. Each
						// matched dependency adds one type and one query entry.
						ArrayList<String> sDependencyQueryArray = new ArrayList<String>(), sChildLinkFieldArray = new ArrayList<String>(), sLinkTypeArray = new ArrayList<String>(), sSignificantParentFieldNameArray = new ArrayList<String>();
						// One transitivity flag per matched dependency, read at the same index z
						// as the lists above.
						ArrayList<Boolean> transitivityArray = new ArrayList<Boolean>();
						if (dependances != null)
						{
							NodeList ongletsDependances = dependances.racine.getElementsByTagName("onglet");
							for (int m = 0; m < ongletsDependances.getLength(); m++)
							{
								Element dependTab = (Element) ongletsDependances.item(m);
								// Every dependency tab whose name equals the current tab's is
								// scanned, not only the first.
								if (ongletElement.getAttribute("nom").equals(dependTab.getAttribute("nom")))
								{
									NodeList dependencies = dependTab.getElementsByTagName("dependance");
									for (int n = 0; n < dependencies.getLength(); n++)
									{
										Element dependency = (Element) dependencies.item(n);
										// A dependency applies to this field only if its child
										// table is this table and, on the next line, its displayed
										// child field resolves to this column and carries this
										// field's significant name.
										if (sTableName.equals(dependency.getAttribute("tableEnfant")))
										{
											// champEnfantAffiche is null when no field of the
											// table has that significant name, and the equality
											// test on the next line then fails.
											String nomSignificatifChampEnfantAffiche = dependency.getAttribute("nomSignificatifChampEnfantAffiche"), champEnfantAffiche = getFieldNameFromSignificantName(criteres, ongletElement.getAttribute("nom"), sTableName, nomSignificatifChampEnfantAffiche);
											if (currentFieldName.equals(champEnfantAffiche) && child1.getAttribute("nom").equals(nomSignificatifChampEnfantAffiche))	// nous sommes en train de configurer le type de dépendance
											{
												sLinkTypeArray.add(dependency.getAttribute("type"));
												// Transitivity accepts "oui" in any case, unlike
												// ignorerSelectionParentDansLaRecherche, which needs
												// the exact lower-case "oui".
												transitivityArray.add("oui".equalsIgnoreCase(dependency.getAttribute("transitive")));
												String sSignificantNameForFieldToIgnoreWhileSearching = null;
												
												// Link-table case: for parent table P, parent link
												// field pid, link table L, child link field cid and
												// displayed parent column name, the query is select
												// `name` from P where pid in (SELECT pid FROM `L`
												// WHERE cid = ?); the parameter is bound per row to
												// the row's cid value.
												if ("tableDeLien".equals(sLinkTypeArray.get(sLinkTypeArray.size() - 1)))
												{
													// The child link field is added before the
													// attributes are checked, so it is present even if
													// the dependency is then rejected.
													sChildLinkFieldArray.add(dependency.getAttribute("champLienEnfant"));
													String sParentTable = dependency.getAttribute("tableParent"), sParentLinkField = dependency.getAttribute("champLienParent"), sLinkTable = dependency.getAttribute("tableLien"), nomSignificatifChampParentAffiche = dependency.getAttribute("nomSignificatifChampParentAffiche");
													// All five attributes must be non-empty; otherwise
													// no query is added and the alignment block below
													// fills the gap with null.
													if (sParentTable.length() > 0 && sParentLinkField.length() > 0 && sChildLinkFieldArray.get(sChildLinkFieldArray.size() - 1).length() > 0 && sLinkTable.length() > 0 && nomSignificatifChampParentAffiche.length() > 0)
													{
														String sDisplayedParentField = getFieldNameFromSignificantName(criteres, ongletElement.getAttribute("nom"), sParentTable, nomSignificatifChampParentAffiche);
														// Throwing here aborts the whole build; the finally
														// block still closes this tab's connections.
														if (sDisplayedParentField == null)
															throw new Exception("Unable to find field matching significant label \"" + nomSignificatifChampParentAffiche + "\"");
														sSignificantParentFieldNameArray.add(nomSignificatifChampParentAffiche);
														
														// When the displayed field is itself the link
														// column, an empty query is stored: its values get
														// no parent lookup, but the link column is still
														// selected with them.
														if (sChildLinkFieldArray.get(sChildLinkFieldArray.size() - 1).equals(currentFieldName))	// ignore the selection (children-wise) of fields used to select parent table
															sDependencyQueryArray.add("");
														else
														{
															LOG.debug(sTableName + " a une dependance a travers " + sLinkTable + " : " + sParentTable + "." + sParentLinkField + " ; " + sTableName + "." + sChildLinkFieldArray.get(sChildLinkFieldArray.size() - 1));
															sDependencyQueryArray.add("select `" + sDisplayedParentField + "` from " + sParentTable + " where " + sParentLinkField + " in (SELECT " + sParentLinkField + " FROM `" + sLinkTable + "` WHERE " + sChildLinkFieldArray.get(sChildLinkFieldArray.size() - 1) + " = ?);");
														}
	
														if ("oui".equals(dependency.getAttribute("ignorerSelectionParentDansLaRecherche")))
															sSignificantNameForFieldToIgnoreWhileSearching = nomSignificatifChampParentAffiche;
													}
												}
												else if ("champTexteLocal".equals(sLinkTypeArray.get(sLinkTypeArray.size() - 1)))
												{
													// Local text case: the parent value is another
													// column of the same table, selected next to the
													// field, so no lookup query is needed and an empty
													// query is stored.
													String nomSignificatifChampDeTri = dependency.getAttribute("nomSignificatifChampDeTri");
													if (nomSignificatifChampDeTri.length() > 0)
													{
														String sFilterField = getFieldNameFromSignificantName(criteres, ongletElement.getAttribute("nom"), sTableName, nomSignificatifChampDeTri);
														if (sFilterField == null)
															throw new Exception("impossible de trouver le champ correspondant au nom significatif \"" + nomSignificatifChampDeTri + "\"");
														// The filter column joins the select list in list
														// order; its value is later read from result column
														// z+2, since column 1 is the field itself (for a
														// single such dependency, z=0 reads column 2).
														sChildLinkFieldArray.add(sFilterField);
														sSignificantParentFieldNameArray.add(nomSignificatifChampDeTri);														
														LOG.debug(sTableName + " a une dependance sur son champ texte " + sFilterField);
														sDependencyQueryArray.add("");
														
														if ("oui".equals(dependency.getAttribute("ignorerSelectionParentDansLaRecherche")))
															sSignificantNameForFieldToIgnoreWhileSearching = nomSignificatifChampDeTri;
													}
												}
												else if ("cleEtrangere".equals(sLinkTypeArray.get(sLinkTypeArray.size() - 1)))
												{
													// Foreign-key case: the query is select `name` from
													// P where parentLink = ?, bound per row to the value
													// of the child link field.
													sChildLinkFieldArray.add(dependency.getAttribute("champLienEnfant"));
													String sParentTable = dependency.getAttribute("tableParent"), sParentLinkField = dependency.getAttribute("champLienParent"), nomSignificatifChampParentAffiche = dependency.getAttribute("nomSignificatifChampParentAffiche");
													if (sParentTable.length() > 0 && sChildLinkFieldArray.get(sChildLinkFieldArray.size() - 1).length() > 0 && nomSignificatifChampParentAffiche.length() > 0)
													{
														String sDisplayedParentField = getFieldNameFromSignificantName(criteres, ongletElement.getAttribute("nom"), sParentTable, nomSignificatifChampParentAffiche);
														if (sDisplayedParentField == null)
															throw new Exception("Unable to find field matching significant label \"" + nomSignificatifChampParentAffiche + "\"");
														sSignificantParentFieldNameArray.add(nomSignificatifChampParentAffiche);
														LOG.debug(sTableName + " a une dependance par la cle etrangere " + sChildLinkFieldArray.get(sChildLinkFieldArray.size() - 1) + " vers la table " + sParentTable + " pour laquelle on affiche le champ " + sDisplayedParentField);
														sDependencyQueryArray.add("select `" + sDisplayedParentField + "` from " + sParentTable + " where " + sParentLinkField + " = ?;");

														if ("oui".equals(dependency.getAttribute("ignorerSelectionParentDansLaRecherche")))
															sSignificantNameForFieldToIgnoreWhileSearching = nomSignificatifChampParentAffiche;
													}														
												}
												else
													LOG.warn("type de dependance inconnu : " + sLinkTypeArray.get(sLinkTypeArray.size() - 1));
												
												// If the type branch added no query, because
												// attributes were missing or the type was unknown, a
												// null keeps the query list index-aligned with the
												// type list, and so do the entries added to the link
												// field and parent name lists. The dependency is then
												// left out when the values are read.
												if (sLinkTypeArray.size() > sDependencyQueryArray.size())
												{
													sDependencyQueryArray.add(null);
													sSignificantParentFieldNameArray.add(null);
													// Only the local text and unknown types can leave
													// the link field list short, since the other two
													// types add their link field unconditionally.
													if (sChildLinkFieldArray.size() < sLinkTypeArray.size())
														sChildLinkFieldArray.add("");
													LOG.warn("impossible de prendre en compte une dependance de type " + sLinkTypeArray.get(sLinkTypeArray.size() - 1) + " sur " + sTableName + " car certains attributs manquent");													
												}
												else if (sSignificantNameForFieldToIgnoreWhileSearching != null)
												{
													// next line aims at targeting the right field and marking it to be ignored while searching
													markFieldAsIgnoredWhileSearching(ongletChild, sSignificantNameForFieldToIgnoreWhileSearching, ongletElement.getAttribute("nom") + "." + sTableName + "." + child1.getAttribute("nom").replaceAll(" ", "_"));
												}
											}
										}
									}
								}
							}
						}
			
						// The join form is used only when both table_jointure and cle_etrangere
						// are present.
						if (el.hasAttribute("table_jointure") && el.hasAttribute("cle_etrangere"))
						{
							if (el.hasAttribute("selection") && el.hasAttribute("valeur_selection")) 
							{
								String sSelectionValueSqlBit = "";
								String sPathToFieldName = el.getAttribute("table_jointure") + "." + el.getAttribute("selection");
								// Each ";;;"-separated value becomes one equality test OR'd with
								// the others; with join table J, selection "type" and values
								// "a;;;b" this gives " and (J.type='a' or J.type='b')".
								for (String sVal : el.getAttribute("valeur_selection").split(";;;"))
									sSelectionValueSqlBit += (sSelectionValueSqlBit.length() == 0 ? " and (" : " or ") + sPathToFieldName + "='" + sVal + "'";
								sSelectionValueSqlBit += (sSelectionValueSqlBit.length() > 0 ? ")" : "");

								String sSelectionValueSqlBit2 = "";
								if (el.hasAttribute("selection2") && el.hasAttribute("valeur_selection2")) 
								{
									sPathToFieldName = el.getAttribute("table_jointure") + "." + el.getAttribute("selection2");
									for (String sVal : el.getAttribute("valeur_selection2").split(";;;"))
										sSelectionValueSqlBit2 += (sSelectionValueSqlBit2.length() == 0 ? " and (" : " or ") + sPathToFieldName + "='" + sVal + "'";
									sSelectionValueSqlBit2 += (sSelectionValueSqlBit2.length() > 0 ? ")" : "");
								}

								// Reads the distinct non-null values of the column from the join
								// table itself, filtered by both selections and sorted; no link
								// columns are selected in this form.
								requete = "select distinct " + el.getAttribute("table_jointure") + ".`" + currentFieldName + "` from " + sTableName + " inner join " + el.getAttribute("table_jointure") + " on " + el.getAttribute("table_jointure") + "." + el.getAttribute("cle_etrangere") + " = " + sTableName + "." + el.getAttribute("cle_etrangere") + " where " + el.getAttribute("table_jointure") + ".`" + currentFieldName + "` is not null" + sSelectionValueSqlBit + sSelectionValueSqlBit2 + " order by " + el.getAttribute("table_jointure") + ".`" + currentFieldName + "`";
								LOG.debug("CREATION FICHIER SORTIE.XML : " + requete);
								rs = st.executeQuery(requete);
							} 
							else if (!el.hasAttribute("selection") && !el.hasAttribute("valeur_selection")) 
							{
								// Link columns are qualified with the child table's name, so they
								// refer to the child table's columns and not the join table's.
								String childLinkFieldSelectionBit = "";
								for (int z=0; z<sChildLinkFieldArray.size(); z++)
									if (sChildLinkFieldArray.get(z).length() > 0) {
										childLinkFieldSelectionBit += ", " + sTableName + "." + sChildLinkFieldArray.get(z);
									}
								String cle_etrangere = el.getAttribute("cle_etrangere");
								// local_join_field lets the local side of the join use a field other than cle_etrangere
								String local_join_field = el.getAttribute("local_join_field");
								if (local_join_field.length() == 0) {
									local_join_field = cle_etrangere;
								}
								// Reads the child table's own column, keeping only rows with a
								// match in the join table, and adds the link columns used by the
								// dependencies.
								requete = "select distinct " + sTableName + "." + liste.item(k).getTextContent() + childLinkFieldSelectionBit + " from " + sTableName + " inner join " + el.getAttribute("table_jointure") + " on " + el.getAttribute("table_jointure") + "." + cle_etrangere + " = " + sTableName + "." + local_join_field + " where " + sTableName + "." + liste.item(k).getTextContent() + " is not null " + " order by " + sTableName + "." + liste.item(k).getTextContent();
								LOG.debug("CREATION FICHIER SORTIE.XML : " + requete);
								rs = st.executeQuery(requete);
							}
						}
						else if ((!el.hasAttribute("table_jointure")) && (!el.hasAttribute("cle_etrangere")))
						{
							String childLinkFieldSelectionBit = "";
							for (int z=0; z<sChildLinkFieldArray.size(); z++)
								if (sChildLinkFieldArray.get(z).length() > 0) {
									childLinkFieldSelectionBit += ", " + sChildLinkFieldArray.get(z);
								}
							// valeur_selection without selection runs no query, so such a field
							// appears only through "valeurs".
							if (el.hasAttribute("valeur_selection")) 
							{
								String[] selectionValues = el.getAttribute("valeur_selection").split(";;;");
								if (el.hasAttribute("selection")) 
								{
									String sSelectionValueSqlBit = "";
									for (String sVal : selectionValues)
										sSelectionValueSqlBit += (sSelectionValueSqlBit.length() == 0 ? " and (" : " or ") + el.getAttribute("selection") + "='" + sVal + "'";
									sSelectionValueSqlBit += (sSelectionValueSqlBit.length() > 0 ? ")" : "");

									String sSelectionValueSqlBit2 = "";
									if (el.hasAttribute("selection2") && el.hasAttribute("valeur_selection2")) 
									{
										selectionValues = el.getAttribute("valeur_selection2").split(";;;");
										for (String sVal : selectionValues)
											sSelectionValueSqlBit2 += (sSelectionValueSqlBit2.length() == 0 ? " and (" : " or ") + el.getAttribute("selection2") + "='" + sVal + "'";
										sSelectionValueSqlBit2 += (sSelectionValueSqlBit2.length() > 0 ? ")" : "");
									}

									// Distinct non-null values of the column, plus any link
									// columns, filtered by the selection values and sorted.
									requete = "select distinct `" + currentFieldName + "`" + childLinkFieldSelectionBit + " from " + sTableName + " where `" + currentFieldName + "` is not null" + sSelectionValueSqlBit + sSelectionValueSqlBit2 + " order by `" + currentFieldName + "`";
									LOG.debug("CREATION FICHIER SORTIE.XML : " + requete);
									rs = st.executeQuery(requete);
								}
							} 
							else 
							{
								requete = "select distinct `" + currentFieldName + "`" + childLinkFieldSelectionBit + " from " + sTableName + " where `" + currentFieldName + "` is not null order by `" + currentFieldName + "`";
								LOG.debug("CREATION FICHIER SORTIE.XML : " + requete);
								rs = st.executeQuery(requete);
							}
						}
				
						if (el.hasAttribute("style") && (!el.getAttribute("style").equals("")))
						{
							child1.setAttribute("style", el.getAttribute("style"));
							// size is copied only for "Select box", and every "Text box" gets an
							// autocompletion attribute, "0" when none is configured.
							if (el.getAttribute("style").equals("Select box") && el.hasAttribute("size"))
								child1.setAttribute("size", el.getAttribute("size"));
							if (el.getAttribute("style").equals("Text box"))
							{
								if (el.hasAttribute("autocompletion"))
									child1.setAttribute("autocompletion", el.getAttribute("autocompletion"));
								else
									child1.setAttribute("autocompletion", "0");
							}
						}
						// Fields that take part in a dependency are forced visible and marked not
						// removable; all others are removable and keep their configured
						// visibility.
						if (dependances != null && isFieldInvolvedInDependencies(el, dependances))
						{
							child1.setAttribute("visible", "1");
							child1.setAttribute("suppressible", "0");
						}
						else
						{
							child1.setAttribute("suppressible", "1");
							if (el.hasAttribute("visible"))
								child1.setAttribute("visible", el.getAttribute("visible"));
						}
						// The table and nom attributes set here are what doesFieldContainValue and
						// inheritParentDependencies match on when later fields look up their
						// parents.
						child1.setAttribute("id", currentFieldName);
						child1.setAttribute("table", sTableName);
				
						// A fixed comma-separated "valeurs" list takes precedence over any query
						// result; "a,b" gives two "valeur" elements with no filtering or merging.
						if (el.hasAttribute("valeurs"))
						{
							ongletChild.appendChild(child1);
							String valeurs = el.getAttribute("valeurs");
							String[] valeur = valeurs.split(",");
							for (int valueIndex=0; valueIndex<valeur.length; valueIndex++) 
							{
								Element child2 = doc.createElement("valeur");
								child2.setTextContent(valeur[valueIndex]);
								child1.appendChild(child2);
							}
						}
						else if (rs != null && rs.first())
						{
							ongletChild.appendChild(child1);
							rs.previous();
							while (rs.next()) {
								// Null, empty and single-space values are skipped.
								if ((rs.getString(currentFieldName) != null) && (!rs.getString(currentFieldName).equals("")) && (!rs.getString(currentFieldName).equals(" "))) {
									Element child2 = doc.createElement("valeur");										
									child2.setTextContent(rs.getString(currentFieldName));
									// For each usable dependency z, adds one attribute naming the
									// parent values that go with this value.
									for (int z=0; z<sDependencyQueryArray.size(); z++) {
										if (sDependencyQueryArray.get(z) == null)
											continue;
										if (("tableDeLien".equals(sLinkTypeArray.get(z)) || "cleEtrangere".equals(sLinkTypeArray.get(z))) && sDependencyQueryArray.get(z).length() > 0)
										{
											// A new statement is prepared and run for each row and
											// each dependency, on the secondary connection.
											PreparedStatement st2 = secondaryConnection.prepareStatement(sDependencyQueryArray.get(z));
											st2.setObject(1, rs.getObject(sChildLinkFieldArray.get(z)));
											ResultSet rs2 = st2.executeQuery();
											String sParentValues = "";
											while (rs2.next()) {
												// the following test avoids adding attribute values which would lead to impossible search selections
												if (doesFieldContainValue(ongletChild, rs2.getMetaData().getTableName(1), sSignificantParentFieldNameArray.get(z), rs2.getString(1)))
													sParentValues += (sParentValues.length() == 0 ? "" : DEPENDENCY_FILTER_VALUE_SEPARATOR) + rs2.getString(1);
											}
											// The attribute name is the parent table from the
											// result metadata plus the parent's significant name
											// with underscores, e.g. "plant.Leaf_size", and its
											// value joins the kept parents with ",,,"; it is set
											// even when none were kept.
											child2.setAttribute(rs2.getMetaData().getTableName(1) + "." + sSignificantParentFieldNameArray.get(z).replaceAll(" ", "_"), sParentValues);
											st2.close();
										}
										else if ("champTexteLocal".equals(sLinkTypeArray.get(z)))
											child2.setAttribute(rs.getMetaData().getTableName(z + 2) + "." + sSignificantParentFieldNameArray.get(z).replaceAll(" ", "_"), rs.getString(z + 2));
										// For a transitive dependency, the parent values' own
										// dependency attributes are copied onto this value as
										// well.
										if (transitivityArray.get(z))
											inheritParentDependencies(child2, child1);
									}
																		
									// Rows differ by their link columns, so one displayed value
									// can occur several times; repeats are merged into the first
									// element with the same text instead of being added again.
									boolean fNodeAlreadyAdded = false;									
									for (int n=0; n<child1.getChildNodes().getLength(); n++)
									{
										// The cast holds because only "valeur" elements are
										// appended to child1.
										Element previousSibling = (Element) child1.getChildNodes().item(n);
										if (child2.getTextContent().equals(previousSibling.getTextContent()))
										{
											for (int m=0; m<child2.getAttributes().getLength(); m++)
											{
												Node child2Attr = child2.getAttributes().item(m);
												String filter = previousSibling.getAttribute(child2Attr.getNodeName());
												System.out.println(child2Attr.getNodeName() + ": " + filter + " ; " + child2Attr.getNodeValue());
												// Wrapping both sides in separators matches whole
												// entries only: with existing "a,,,b", the new value
												// "a" is found and skipped, while "c" gives
												// "a,,,b,,,c".
												if (!(DEPENDENCY_FILTER_VALUE_SEPARATOR + filter + DEPENDENCY_FILTER_VALUE_SEPARATOR).contains(DEPENDENCY_FILTER_VALUE_SEPARATOR + child2Attr.getNodeValue() + DEPENDENCY_FILTER_VALUE_SEPARATOR))
													previousSibling.setAttribute(child2Attr.getNodeName(), filter + DEPENDENCY_FILTER_VALUE_SEPARATOR + child2Attr.getNodeValue());
											}
											fNodeAlreadyAdded = true;
											break;
										}
									}
									if (!fNodeAlreadyAdded)
										child1.appendChild(child2);										
								}
							}
				    	}
						// Moves to the next field element, skipping the text node between them.
						k = k + 2;
					} //fin boucle sur les elements d'une table
				} // fin boucle sur les tables d'un onglet
			}
			finally {
				// Closes both connections whether the tab succeeded or threw, so pooled
				// connections go back to their pool.
				if (mainConnection != null)
					mainConnection.close();
				if (secondaryConnection != null)
					secondaryConnection.close();
			}
    	} // fin boucle sur les onglets

		TransformerFactory transfac = TransformerFactory.newInstance();
		Transformer trans = transfac.newTransformer();
		trans.setOutputProperty(OutputKeys.INDENT, "yes");
		// The same encoding is given to the transformer and to the writer below, so the declared
		// and the actual encoding of the file agree.
		trans.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");

		OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(fichierXmlDeSortie), "ISO-8859-1");
		StreamResult result = new StreamResult(osw);
	
		DOMSource source = new DOMSource(doc);
		trans.transform(source, result);
		osw.close();
	}
	
	/**
	 * Looks only at the fields already appended to the output tab; the first whose "nom" matches
	 * gets the id appended, joined with ",,," to any earlier id ("T.a.x" then "T.a.y" gives
	 * "T.a.x,,,T.a.y"), and nothing changes if none matches.
	 */
	private static void markFieldAsIgnoredWhileSearching(Element tabField, String sSignificantNameOfFieldToIgnoreWhileSearching, String sIdFieldThatNeedsToBeSelectedForTheOtherOneToBeIgnored)
	{
		NodeList fields = tabField.getChildNodes();
		for (int i=0; i<fields.getLength(); i++)
		{
			Element field = (Element) fields.item(i);
			if (sSignificantNameOfFieldToIgnoreWhileSearching.equals(field.getAttribute("nom"))) {
				String sCurrentAttribute = field.getAttribute("ignoreDansLaRechercheSiValeurDansChamp");
				field.setAttribute("ignoreDansLaRechercheSiValeurDansChamp", (sCurrentAttribute.length() == 0 ? "" : sCurrentAttribute + DEPENDENCY_FILTER_VALUE_SEPARATOR) + sIdFieldThatNeedsToBeSelectedForTheOtherOneToBeIgnored);
				return;
			}
		}
	}
	
	private static boolean isFieldInvolvedInDependencies(Element field, ElementDocumentXml dependances)
	{
		// Climbs from the criteria field to its table (two levels up) and its tab (three levels
		// up), so it expects field, champs, table and tab to be nested in that order.
		String sTableName = ElementDocumentXml.tableName((Element) field.getParentNode().getParentNode());
		String sTabName = ((Element) field.getParentNode().getParentNode().getParentNode()).getAttribute("nom");
		NodeList ongletsDependances = dependances.racine.getElementsByTagName("onglet");
		for (int m = 0; m < ongletsDependances.getLength(); m++)
		{
			Element dependTab = (Element) ongletsDependances.item(m);
			if (sTabName.equals(dependTab.getAttribute("nom")))
			{
				NodeList dependencies = dependTab.getElementsByTagName("dependance");
				for (int n = 0; n < dependencies.getLength(); n++)
				{
					Element dependency = (Element) dependencies.item(n);
					
					String nomSignificatifChampEnfantAffiche = dependency.getAttribute("nomSignificatifChampEnfantAffiche"), nomSignificatifChampParentAffiche = dependency.getAttribute("nomSignificatifChampParentAffiche"), nomSignificatifChampDeTri = dependency.getAttribute("nomSignificatifChampDeTri");

					// True when the field is the displayed child field or the sort field of a
					// dependency on its table as child, or the displayed parent field of a
					// dependency on its table as parent.
					if ((sTableName.equals(dependency.getAttribute("tableEnfant")) && (nomSignificatifChampEnfantAffiche.equals(field.getAttribute("nom_significatif")) || nomSignificatifChampDeTri.equals(field.getAttribute("nom_significatif")))) || (sTableName.equals(dependency.getAttribute("tableParent")) && nomSignificatifChampParentAffiche.equals(field.getAttribute("nom_significatif"))))
						return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Copies onto the given value of the given field the dependency attributes of the matching values of its parent fields
	 */
	private static void inheritParentDependencies(Element value, Element valueField)
	{
		// For each dependency attribute of the value, the name is split at the first dot into
		// table and significant name (underscores back to spaces), and the parent field is
		// searched among earlier siblings only; attributes of each parent value listed in the
		// attribute are gathered by name without duplicates and then set on the value, replacing
		// any attribute with the same name.
		HashMap<String, ArrayList<String>> attributeMap = new HashMap<String, ArrayList<String>>();
		NamedNodeMap attributes = value.getAttributes();
		for (int i=0; i<attributes.getLength(); i++)
		{
			Attr attr = (Attr) attributes.item(i);
			String sParentTable = attr.getName().substring(0, attr.getName().indexOf('.')), sParentName = attr.getName().substring(attr.getName().indexOf('.') + 1).replaceAll("_", " ");
			// For "a,,,b" this gives the parent values a and b, whose own attributes are then
			// merged.
			String[] parentValues = attr.getValue().split(DEPENDENCY_FILTER_VALUE_SEPARATOR);
			Element field = valueField;
			while (field.getPreviousSibling() != null)
			{
				field = (Element) field.getPreviousSibling();
				if (sParentTable.equals(field.getAttribute("table")) && sParentName.equals(field.getAttribute("nom")))
				{
					NodeList parentFieldValues = field.getChildNodes();
					for (int j=0; j<parentFieldValues.getLength(); j++)
					{
						Element aParentFieldValue = (Element) parentFieldValues.item(j);
						for (String sParentValue : parentValues)
						{
							if (sParentValue.equals(aParentFieldValue.getTextContent()))
							{
								NamedNodeMap aParentFieldValueAttributes = aParentFieldValue.getAttributes();
								for (int k=0; k<aParentFieldValueAttributes.getLength(); k++)
								{
									ArrayList<String> values = attributeMap.get(aParentFieldValueAttributes.item(k).getNodeName());
									if (values == null)
									{
										values = new ArrayList<String>();
										attributeMap.put(aParentFieldValueAttributes.item(k).getNodeName(), values);
									}
									if (!values.contains(aParentFieldValueAttributes.item(k).getNodeValue()))
										values.add(aParentFieldValueAttributes.item(k).getNodeValue());
								}
							}
						}
					}
				}
			}
		}
		
		for (String sKey : attributeMap.keySet())
		{
			String sValues = "";
			for (String sValue : attributeMap.get(sKey))
				sValues += (sValues.length() == 0 ? "" : DEPENDENCY_FILTER_VALUE_SEPARATOR) + sValue;				
			value.setAttribute(sKey, sValues);
		}
	}
	
	/**
	 * Returns the text content of the first "champ" whose nom_significatif matches within the
	 * named tab and table, or null when the tab, table or field is not found.
	 */
	private static String getFieldNameFromSignificantName(ElementDocumentXml criteres, String sTabName, String sTableName, String sNomSignificatif)
	{
		NodeList ongletList = criteres.racine.getElementsByTagName("onglet");
		for (int l = 0; l < ongletList.getLength(); l++) 
		{
			Element ongletElement = (Element) ongletList.item(l);
			String sATabName = ongletElement.getAttribute("nom");
			if (sTabName.equals(sATabName))
			{
				NodeList tableList = ongletElement.getElementsByTagName("table");
				for (int m = 0; m < tableList.getLength(); m++) 
				{
					Element table = (Element) tableList.item(m);
					String sATableName = ElementDocumentXml.tableName(table);
					if (sTableName.equals(sATableName))
					{
						NodeList fieldList = table.getElementsByTagName("champ");
						for (int n = 0; n < fieldList.getLength(); n++) 
						{
							Element field = (Element) fieldList.item(n);
							if (sNomSignificatif.equals(field.getAttribute("nom_significatif")))
								return field.getTextContent();
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Indique si le champ spécifié de l'onglet comporte la valeur fournie.
	 */
	private static boolean doesFieldContainValue(Element tabElement, String sTableName, String sFieldName, String sValue)
	{
		// The first field matching both table and name decides: true when one of its values equals
		// sValue, or when sValue is null and the field has at least one value; false when it has
		// no values or no field matches.
		NodeList fields = tabElement.getElementsByTagName("champ");
		for (int i=0; i<fields.getLength(); i++)
		{
			Element field = (Element) fields.item(i);
			if (sTableName.equals(field.getAttribute("table")) && sFieldName.equals(field.getAttribute("nom")))
			{
				NodeList values = field.getElementsByTagName("valeur");
				for (int j=0; j<values.getLength(); j++)
					if ((values.item(j) == null) || (sValue == null) || sValue.equals(values.item(j).getTextContent()))
						return true;
				return false;
			}
		}
		return false;
	}
}
