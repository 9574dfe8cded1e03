package fr.dratatec.tropgene;

import static org.junit.Assert.*;

import org.junit.Test;

public class ValidatorCriteresXmlTest
{
	private static String check(String sTab, String sChamps) throws Exception
	{
		String sXml = "<document><onglet nom=\"" + sTab + "\"><table><nom alias=\"t\">t</nom><champs>" + sChamps + "</champs></table></onglet></document>";
		return new ValidatorCriteresXml(TestWebapp.xml(sXml), sTab).Erreur();
	}

	@Test
	public void aValidTabGivesZero() throws Exception
	{
		TestWebapp.init();
		assertEquals("0", new ValidatorCriteresXml(TestWebapp.xml(TestWebapp.read(TestWebapp.file("criteres.xml"))), "Accessions").Erreur());
	}

	@Test
	public void faultsGiveOne() throws Exception
	{
		assertEquals("1", check("Mes accessions", "<champ nom_significatif=\"A\">a</champ>"));
		assertEquals("1", check("Accessions", "<champ nom_significatif=\"Nom\">a</champ><champ nom_significatif=\"NOM\">b</champ>"));
		assertEquals("1", check("Accessions", "<champ nom_significatif=\"A\" couleur=\"bleu\">a</champ>"));
	}

	@Test
	public void noMatchingTabGivesNull() throws Exception
	{
		assertNull(new ValidatorCriteresXml(TestWebapp.xml("<document><onglet nom=\"Accessions\"/></document>"), "Especes").Erreur());
	}
}
