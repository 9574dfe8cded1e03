package fr.dratatec.tropgene;

import static fr.dratatec.tropgene.TestWebapp.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SearchServletTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		TestWebapp.init();
	}

	/** A criterion as the search form sends it: table alias, field, sign, selected value, typed text. */
	private static String[] criterion(String sAlias, String sField, String sSign, String sSelect, String sText)
	{
		return new String[] {sAlias, sField, sSign, sSelect, sText};
	}

	private static MockHttpServletResponse search(String[][] criteria, String... namesAndValues) throws Exception
	{
		MockHttpServletRequest req = post(namesAndValues);
		req.addParameter("numOnglet", "0");
		for (String[] c : criteria)
			addCriterion(req, c);
		addCriterion(req, criterion("", "", "", "", "")); // the form's last, empty line
		req.addParameter("checkBox", "");
		return call(new SearchServlet(), req);
	}

	private static void addCriterion(MockHttpServletRequest req, String[] c)
	{
		String[] names = {"table", "champ", "selectSigne", "select", "champ_texte"};
		for (int i = 0; i < names.length; i++)
			req.addParameter(names[i], c[i]);
	}

	/** The values of each result column named sName. */
	private static List<List<String>> columns(Document doc, String sName)
	{
		List<List<String>> columns = new ArrayList<List<String>>();
		NodeList champs = doc.getElementsByTagName("champ");
		for (int i = 0; i < champs.getLength(); i++)
			if (sName.equals(((Element) champs.item(i)).getAttribute("nom")))
				columns.add(texts(((Element) champs.item(i)).getElementsByTagName("valeur")));
		return columns;
	}

	private static List<String> column(Document doc, String sName)
	{
		return columns(doc, sName).get(0);
	}

	private static List<String> accessions(MockHttpServletResponse res) throws Exception
	{
		return accessions(xml(res.getContentAsString()));
	}

	/** The Accession column, checked against the result count. */
	private static List<String> accessions(Document doc)
	{
		List<String> accessions = column(doc, "Accession");
		assertEquals(String.valueOf(accessions.size()), ((Element) doc.getElementsByTagName("resultcount").item(0)).getAttribute("total"));
		return accessions;
	}

	private static HashSet<String> set(String... values)
	{
		return new HashSet<String>(asList(values));
	}

	@Test
	public void criteriaAreCombinedWithTheChosenOperator() throws Exception
	{
		String[][] musaAndCultivated = {criterion("e", "genre", "", "Musa", ""), criterion("a", "statut", "", "cultive", "")};
		Document doc = xml(search(musaAndCultivated, "choix_operateur", "and").getContentAsString());
		assertEquals(set("Pisang Mas", "Grande Naine"), new HashSet<String>(accessions(doc)));
		assertEquals(set("Pisang Mas", "Grande Naine", "Pisang Klutuk", "Enset noir"), new HashSet<String>(accessions(search(musaAndCultivated, "choix_operateur", "or"))));
		assertEquals(asList("Musa acuminata", "Musa acuminata"), column(doc, "Espece"));
		assertEquals(set("Malaisie", "Cameroun"), new HashSet<String>(column(doc, "Pays")));
	}

	@Test
	public void likeSignAndWildcardsMatchParts() throws Exception
	{
		assertEquals(set("Pisang Mas", "Grande Naine"), new HashSet<String>(accessions(search(new String[][] {criterion("e", "nom_latin", "like", "", "acum")}))));
		assertEquals(set("Pisang Mas", "Pisang Klutuk"), new HashSet<String>(accessions(search(new String[][] {criterion("a", "nom", "", "", "Pisang*")}))));
		assertEquals(asList(), accessions(search(new String[][] {criterion("a", "nom", "", "", "Pisang")})));
	}

	@Test
	public void multipleSelectAndCheckBoxGroupsMatchAnyOfTheirValues() throws Exception
	{
		assertEquals(set("Enset noir", "Ensete sauvage"), new HashSet<String>(accessions(search(new String[0][], "selectMultiple0", "Genre,,,Ensete;;;Nothing"))));
		assertEquals(set("Grande Naine", "Enset noir", "Ensete sauvage"), new HashSet<String>(accessions(search(new String[0][],
				"checkBox", "Cameroun", "checkBox", "Ethiopie", "checkBox", "", "checkBox", "a", "checkBox", "pays"))));
	}

	@Test
	public void resultsAreSortedAndPaged() throws Exception
	{
		String[][] all = {criterion("a", "nom", "", "", "*")};
		assertEquals(asList("Pisang Mas", "Pisang Klutuk", "Grande Naine", "Ensete sauvage", "Enset noir"), accessions(search(all, "sortby", "Accession", "sortdesc", "true")));

		Document page = xml(search(all, "sortby", "Accession", "sortdesc", "true", "pageSize", "2", "pageIndex", "2").getContentAsString());
		assertEquals(asList("Grande Naine", "Ensete sauvage"), column(page, "Accession"));
		assertEquals("5", ((Element) page.getElementsByTagName("resultcount").item(0)).getAttribute("total"));
		assertEquals(asList("Enset noir", "Ensete sauvage", "Grande Naine", "Pisang Klutuk", "Pisang Mas"), accessions(search(all, "sortby", "Accession")));
	}

	@Test
	public void imageColumnsListTheImagesOfEachJoinedRow() throws Exception
	{
		Document doc = xml(search(new String[][] {criterion("a", "nom", "", "", "*")}).getContentAsString());
		List<String> accessions = column(doc, "Accession"), accessionImages = new ArrayList<String>(), especeImages = new ArrayList<String>();
		for (String sAccession : accessions)
		{
			accessionImages.add(sAccession.equals("Pisang Mas") ? "../images/modules/ESSAI/illustrations/nip.png" : "");
			especeImages.add(sAccession.startsWith("Ense") ? "../images/modules/ESSAI/illustrations/musa.png" : "");
		}
		assertEquals(new HashSet<List<String>>(asList(accessionImages, especeImages)), new HashSet<List<String>>(columns(doc, "")));
	}

	@Test
	public void valuesWithAnApostropheAreSearchedAsText() throws Exception
	{
		assertEquals(asList(), accessions(search(new String[][] {criterion("a", "pays", "", "Cote d'Ivoire", "")})));
		assertEquals(asList("Grande Naine"), accessions(search(new String[0][], "checkBox", "Cameroun", "checkBox", "Cote d'Ivoire", "checkBox", "", "checkBox", "a", "checkBox", "pays")));
	}

	@Test
	public void aSearchWithoutCriteriaListsEveryRow() throws Exception
	{
		assertEquals(5, accessions(search(new String[0][])).size());
	}

	@Test
	public void aCriterionThatCannotBeReadFailsTheSearch() throws Exception
	{
		MockHttpServletRequest req = post("numOnglet", "0", "choix_operateur", "and", "checkBox", "");
		for (String[] c : new String[][] {criterion("e", "genre", "", "", "Musa"), criterion("a", "statut", "", "", "cultive"), criterion("", "", "", "", "")})
			addCriterion(req, c);
		req.setParameter("champ_texte", "Musa"); // the typed text of the other lines is missing
		Document doc = xml(call(new SearchServlet(), req).getContentAsString());
		assertEquals(0, doc.getElementsByTagName("resultcount").getLength());
		assertEquals(1, doc.getElementsByTagName("error").getLength());
	}

	@Test(timeout = 60000)
	public void aHierarchicalSelectAlsoMatchesTheValuesBelowTheChosenOne() throws Exception
	{
		String criteres = read(file("criteres.xml")), dependances = read(file("dependances.xml"));
		try {
			// the species table is its own alias, and a species may stand below another one
			write("criteres.xml", criteres.replace("alias=\"e\"", "alias=\"espece\"").replace("alias_jointure1=\"e\"", "alias_jointure1=\"espece\"").replace("style=\"Text box\" autocompletion=\"1\"", "style=\"Select box\" size=\"3\""));
			write("dependances.xml", dependances.replace("</onglet>", "<dependance type=\"cleEtrangere\" tableEnfant=\"espece\" nomSignificatifChampEnfantAffiche=\"Espece\" champLienEnfant=\"parent_id\" tableParent=\"espece\" champLienParent=\"id\" nomSignificatifChampParentAffiche=\"Espece\"/></onglet>"));
			// below Musa acuminata: Musa balbisiana, below which stands Musa acuminata again, and a name with an apostrophe
			sql("UPDATE espece SET parent_id = 1 WHERE id = 2", "UPDATE espece SET parent_id = 2 WHERE id = 1", "INSERT INTO espece VALUES (4, 'Musa ''Pisang''', 'Musa', 1)");
			assertEquals(set("Pisang Mas", "Grande Naine", "Pisang Klutuk"), new HashSet<String>(accessions(search(new String[0][], "selectMultiple0", "Espece,,,Musa acuminata"))));
		}
		finally {
			sql("UPDATE espece SET parent_id = NULL", "DELETE FROM espece WHERE id = 4");
			write("criteres.xml", criteres);
			write("dependances.xml", dependances);
		}
	}

	@Test
	public void aRowWithoutAJoinedRecordHasNoImageForIt() throws Exception
	{
		String criteres = read(file("criteres.xml"));
		try {
			// no accession has the id of a species
			write("criteres.xml", criteres.replace("inner join", "left join").replace("champ_jointure2=\"espece_id\"", "champ_jointure2=\"id\""));
			Document doc = xml(search(new String[][] {criterion("e", "genre", "", "Ensete", "")}).getContentAsString());
			assertEquals(asList(""), accessions(doc));
			assertEquals(new HashSet<List<String>>(asList(asList(""), asList("../images/modules/ESSAI/illustrations/musa.png"))), new HashSet<List<String>>(columns(doc, "")));
		}
		finally {
			write("criteres.xml", criteres);
		}
	}

	private static MockHttpServletResponse export(String sFormat) throws Exception
	{
		return search(new String[][] {criterion("e", "genre", "", "Musa", "")}, "exportTo", sFormat, "sortby", "Accession", "sortdesc", "false");
	}

	@Test
	public void exportsListEveryRow() throws Exception
	{
		String text = export("text").getContentAsString();
		assertTrue(text.contains("TropGene DB\tAccessions"));
		assertTrue(text.contains("Espece\tAccession\tPays\t"));
		assertTrue(text.contains("\nMusa acuminata\tGrande Naine\tCameroun\t\t\t\nMusa balbisiana\tPisang Klutuk\tIndonesie\t"));

		Sheet sheet = Workbook.getWorkbook(new ByteArrayInputStream(export("excel").getContentAsByteArray())).getSheet(0);
		assertEquals("Accessions", sheet.getCell(2, 1).getContents());
		assertEquals(asList("Accession", "Grande Naine", "Pisang Klutuk", "Pisang Mas"), asList(sheet.getCell(1, 4).getContents(), sheet.getCell(1, 5).getContents(), sheet.getCell(1, 6).getContents(), sheet.getCell(1, 7).getContents()));
	}

	@Test
	public void matrixExportsHaveAColumnPerTrait() throws Exception
	{
		String text = export("textM").getContentAsString();
		assertTrue(text, text.endsWith("Accession\tMusa acuminata\tMusa balbisiana\t\nGrande Naine\tCameroun\t\t\nPisang Klutuk\t\tIndonesie\t\nPisang Mas\tMalaisie\t\t\n"));

		Sheet sheet = Workbook.getWorkbook(new ByteArrayInputStream(export("excelM").getContentAsByteArray())).getSheet(0);
		assertEquals(asList("Accession", "Musa acuminata", "Musa balbisiana"), asList(sheet.getCell(0, 4).getContents(), sheet.getCell(1, 4).getContents(), sheet.getCell(2, 4).getContents()));
		assertEquals(asList("Pisang Klutuk", "", "Indonesie"), asList(sheet.getCell(0, 6).getContents(), sheet.getCell(1, 6).getContents(), sheet.getCell(2, 6).getContents()));
	}

	@Test
	public void aMatrixExportOfATabWithoutItsSettingsAnswersAnError() throws Exception
	{
		String criteres = read(file("criteres.xml"));
		try {
			write("criteres.xml", criteres.replace("<onglet nom=\"Accessions\">", "<onglet nom=\"Autres\">"));
			assertEquals(500, export("textM").getStatus());
		}
		finally {
			write("criteres.xml", criteres);
		}
	}
}
