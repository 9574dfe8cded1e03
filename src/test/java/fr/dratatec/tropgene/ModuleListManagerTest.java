package fr.dratatec.tropgene;

import static fr.dratatec.tropgene.TestWebapp.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ModuleListManagerTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		TestWebapp.init();
	}

	@After
	public void signOut()
	{
		SecurityContextHolder.clearContext();
	}

	private static MockHttpServletResponse action(String sAction) throws Exception
	{
		return call(new ModuleListManager(), post("action", sAction));
	}

	@Test
	public void initFindsModuleFoldersUnderUpperCasedNames()
	{
		assertEquals(Arrays.asList(MODULE), Arrays.asList(ModuleListManager.getAvailableModules()));
		assertEquals(new File(root, "WEB-INF/modules/essai").getPath(), ModuleListManager.getModuleConfigPath(MODULE));
	}

	@Test
	public void viewCriteriaHidesTheConnectionFromAnonymousCallersOnly() throws Exception
	{
		SecurityContextHolder.getContext().setAuthentication(new AnonymousAuthenticationToken("key", "anonymousUser", AuthorityUtils.createAuthorityList("ROLE_ANONYMOUS")));
		String anonymous = action("viewCriteria").getContentAsString();
		assertTrue(anonymous.contains("<driver_SGBD nom=\"com.mysql.jdbc.Driver\"/>"));
		for (String sHidden : new String[] {"domaine", "base_de_donnees", "login", "password"})
			assertFalse(sHidden, anonymous.contains(sHidden));

		SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("admin", "secret", AuthorityUtils.createAuthorityList("ROLE_USER")));
		assertEquals(read(file("criteres.xml")), action("viewCriteria").getContentAsString());
	}

	@Test
	public void viewOutputStreamsSortieXml() throws Exception
	{
		write("sortie.xml", "<root>sortie</root>");
		MockHttpServletResponse res = action("viewOutput");
		assertEquals("text/xml", res.getHeader("Content-Type"));
		assertEquals("<root>sortie</root>", res.getContentAsString());
	}

	@Test
	public void emptyCriteriaKeepsTheOldFileAsBak() throws Exception
	{
		String criteres = read(file("criteres.xml"));
		try {
			action("emptyCriteria");
			assertEquals(criteres, read(file("criteres.xml.bak")));
			assertEquals("<?xml version='1.0' encoding='ISO-8859-1'?><document></document>", read(file("criteres.xml")));
		}
		finally {
			write("criteres.xml", criteres);
		}
	}

	/** Each field of sortie.xml as "name: value[attributes], ...". */
	private static List<String> fields(File sortie) throws Exception
	{
		List<String> fields = new ArrayList<String>();
		NodeList champs = xml(read(sortie)).getElementsByTagName("champ");
		for (int i = 0; i < champs.getLength(); i++)
		{
			String sField = ((Element) champs.item(i)).getAttribute("nom") + ":";
			NodeList valeurs = ((Element) champs.item(i)).getElementsByTagName("valeur");
			for (int j = 0; j < valeurs.getLength(); j++)
			{
				Element valeur = (Element) valeurs.item(j);
				sField += " " + valeur.getTextContent() + (valeur.hasAttribute("espece.Espece") ? "[" + valeur.getAttribute("espece.Espece") + "]" : "");
			}
			fields.add(sField);
		}
		return fields;
	}

	@Test
	public void generateOutputListsTheValuesOfEachField() throws Exception
	{
		assertEquals("", action("generateOuput").getContentAsString());
		assertEquals(Arrays.asList("Genre: Ensete Musa",
				"Espece: Ensete ventricosum Musa acuminata Musa balbisiana",
				"Accession: Enset noir[Ensete ventricosum] Ensete sauvage[Ensete ventricosum] Grande Naine[Musa acuminata] Pisang Klutuk[Musa balbisiana] Pisang Mas[Musa acuminata]",
				"Statut: sauvage cultive",
				"Pays: Cameroun Ethiopie Malaisie"), fields(file("sortie.xml")));
	}

	private static final String FOREIGN_KEY = "<dependance type=\"cleEtrangere\" tableEnfant=\"accession\" nomSignificatifChampEnfantAffiche=\"Accession\" champLienEnfant=\"espece_id\" tableParent=\"espece\" champLienParent=\"id\" nomSignificatifChampParentAffiche=\"Espece\"/>";

	/** Generates sortie.xml with these dependencies of the tab in place of those of dependances.xml, and reads it. */
	private static Document generateWith(String sDependencies) throws Exception
	{
		String dependances = read(file("dependances.xml"));
		try {
			write("dependances.xml", "<document><onglet nom=\"Accessions\">" + sDependencies + "</onglet></document>");
			assertEquals("", action("generateOuput").getContentAsString());
			return xml(read(file("sortie.xml")));
		}
		finally {
			write("dependances.xml", dependances);
		}
	}

	@Test
	public void dependenciesThatCannotBeLookedUpAreLeftOut() throws Exception
	{
		action("generateOuput");
		List<String> expected = fields(file("sortie.xml"));
		generateWith("<dependance type=\"tableDeLien\" tableEnfant=\"accession\" nomSignificatifChampEnfantAffiche=\"Accession\" champLienEnfant=\"nom\" tableLien=\"image\" tableParent=\"espece\" champLienParent=\"id\" nomSignificatifChampParentAffiche=\"Espece\"/>" // links the field by itself
				+ FOREIGN_KEY.replace("tableParent=\"espece\"", "") + FOREIGN_KEY);
		assertEquals(expected, fields(file("sortie.xml")));
	}

	@Test
	public void transitiveDependenciesAlsoTakeTheFiltersOfTheParentValues() throws Exception
	{
		NodeList valeurs = generateWith("<dependance type=\"champTexteLocal\" tableEnfant=\"espece\" nomSignificatifChampEnfantAffiche=\"Espece\" nomSignificatifChampDeTri=\"Genre\"/>"
				+ FOREIGN_KEY.replace("type=", "transitive=\"oui\" type=")).getElementsByTagName("valeur");
		List<String> pisangMas = new ArrayList<String>();
		for (int i = 0; i < valeurs.getLength(); i++)
			if ("Pisang Mas".equals(valeurs.item(i).getTextContent()))
				pisangMas.addAll(Arrays.asList(((Element) valeurs.item(i)).getAttribute("espece.Espece"), ((Element) valeurs.item(i)).getAttribute("espece.Genre")));
		assertEquals(Arrays.asList("Musa acuminata", "Musa"), pisangMas);
	}

	@Test
	public void generateOutputKeepsThePreviousFileWhenAQueryFails() throws Exception
	{
		String criteres = read(file("criteres.xml"));
		write("sortie.xml", "<root>previous</root>");
		try {
			write("criteres.xml", criteres.replace(">pays<", ">no_such_column<"));
			assertTrue(action("generateOuput").getContentAsString().startsWith("Unknown column 'no_such_column'"));
			assertEquals("<root>previous</root>", read(file("sortie.xml")));
		}
		finally {
			write("criteres.xml", criteres);
		}
	}

	@Test
	public void checkOutputDateComparesSortieWithCriteres() throws Exception
	{
		write("sortie.xml", "<root/>");
		assertTrue(file("sortie.xml").setLastModified(file("criteres.xml").lastModified() - 60000));
		assertEquals("search interface file is out of date", action("checkOuputDate").getContentAsString());

		assertTrue(file("sortie.xml").setLastModified(file("criteres.xml").lastModified() + 60000));
		assertEquals(" ", action("checkOuputDate").getContentAsString());

		assertTrue(file("sortie.xml").delete());
		assertEquals("search interface file is missing", action("checkOuputDate").getContentAsString());
	}

	@Test(expected = ServletException.class)
	public void anUnknownModuleIsRefused() throws Exception
	{
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/ModuleListManager");
		req.addParameter("module", "essai"); // modules are known by their upper-cased name
		req.addParameter("action", "viewCriteria");
		call(new ModuleListManager(), req);
	}
}
