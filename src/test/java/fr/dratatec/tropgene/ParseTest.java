package fr.dratatec.tropgene;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParseTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Parse parse(String sDatabase) throws Exception
	{
		File f = folder.newFile();
		Files.write(f.toPath(), ("<connexion><driver_SGBD>com.mysql.jdbc.Driver</driver_SGBD><driver>jdbc:mysql:</driver><domaine>127.0.0.1:3307</domaine>"
				+ sDatabase + "<login>search</login><password>search</password></connexion>").getBytes());
		return new Parse(f);
	}

	@Test
	public void readsTheConnectionFile() throws Exception
	{
		Parse p = parse("<base_de_donnees>search_test</base_de_donnees>");
		assertEquals(asList("com.mysql.jdbc.Driver", "jdbc:mysql:", "127.0.0.1:3307", "search_test", "search", "search"),
				asList(p.getDriverSGBD(), p.getDriver(), p.getDomain(), p.getDatatabase(), p.getLogin(), p.getPassword()));
		assertNull(parse("").getDatatabase());
	}

	@Test(expected = IllegalArgumentException.class)
	public void aFileWithoutTheConnectionTagsIsRefused() throws Exception
	{
		File f = folder.newFile();
		Files.write(f.toPath(), "<connexion/>".getBytes());
		new Parse(f);
	}
}
