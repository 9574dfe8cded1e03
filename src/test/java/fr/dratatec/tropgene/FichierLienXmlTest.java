package fr.dratatec.tropgene;

import static fr.dratatec.tropgene.TestWebapp.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class FichierLienXmlTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		TestWebapp.init();
	}

	@Test
	public void postWritesLienXmlThatTheReadingConstructorGivesBack() throws Exception
	{
		String[] params = {
				"linkTable_0_0", "accession", "linkField_0_0", "nom", "title_0_0", "Accession",
				"detailTable_0_0_0", "espece",
				"detailTableField_0_0_0_0", "nom_latin", "label_0_0_0_0", "Espece", "detailTableFieldLink_0_0_0_0", "http://localhost/espece",
				"detailTableField_0_0_0_1", "genre", "label_0_0_0_1", "Genre", "detailTableFieldLink_0_0_0_1", "",
				"joinTableFrom_0_0_0", "accession", "joinFieldFrom_0_0_0", "espece_id", "joinTableTo_0_0_0", "espece", "joinFieldTo_0_0_0", "id",
				"joinTableFrom_0_0_1", "espece", "joinFieldFrom_0_0_1", "id", "joinTableTo_0_0_1", "image", "joinFieldTo_0_0_1", "id"};
		assertEquals("JSP/choix_criteres.jsp", call(new FichierLienXml(), post(params)).getRedirectedUrl());

		FichierLienXml lien = new FichierLienXml(MODULE, "accessions", "ACCESSION", "nom");
		assertEquals("Accession", lien.GetNomSign());
		assertEquals(asList("espece"), lien.GetTable());
		assertEquals(asList("espece.nom_latin", "espece.genre"), lien.GetTableChamp());
		assertEquals(asList("Espece", "Genre"), lien.GetChampNomSign());
		assertEquals(asList("http://localhost/espece", ""), lien.GetHypertexte());
		assertEquals(asList("accession", "espece", "image"), lien.GetTable_jointure());
		assertEquals("accession.espece_id = espece.id and espece.id = image.id", lien._clauseOn());
	}

	@Test
	public void aTableWithoutFieldsGivesAllItsFieldsAndAnUnknownTabNone() throws Exception
	{
		call(new FichierLienXml(), post("linkTable_0_0", "accession", "linkField_0_0", "nom", "title_0_0", "Accession", "detailTable_0_0_0", "espece",
				"detailTable_0_0_1", "accession", "detailTableField_0_0_1_0", "pays", "label_0_0_1_0", "Pays", "detailTableFieldLink_0_0_1_0", ""));
		FichierLienXml lien = new FichierLienXml(MODULE, "Accessions", "accession", "nom");
		assertEquals(asList("espece.*", "accession.pays"), lien.GetTableChamp());
		assertEquals(asList("Pays"), lien.GetChampNomSign());
		assertEquals(asList(), new FichierLienXml(MODULE, "Especes", "accession", "nom").GetTableChamp());
	}
}
