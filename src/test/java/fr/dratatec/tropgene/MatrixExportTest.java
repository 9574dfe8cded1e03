package fr.dratatec.tropgene;

import static org.junit.Assert.*;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

public class MatrixExportTest
{
	@Test
	public void anEmptyValueInTheLastStaticColumnKeepsItsCell() throws Exception
	{
		MockHttpServletResponse res = new MockHttpServletResponse();
		new MatrixExport("Accessions", new String[] {"Accession", "Pays"}, "Espece", new String[] {"Statut"}).textExport(res, TestWebapp.xml("<root>"
				+ "<champ nom=\"Accession\"><valeur>Pisang Mas</valeur></champ><champ nom=\"Pays\"><valeur/></champ>"
				+ "<champ nom=\"Espece\"><valeur>Musa acuminata</valeur></champ><champ nom=\"Statut\"><valeur>cultive</valeur></champ></root>"));
		assertTrue(res.getContentAsString().endsWith("Accession\tPays\tMusa acuminata\t\nPisang Mas\t\tcultive\t\n"));
	}
}
