package fr.dratatec.tropgene;

import static fr.dratatec.tropgene.TestWebapp.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

public class AutoCompletionServletTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		TestWebapp.init();
		call(new ModuleListManager(), post("action", "generateOuput"));
	}

	private static MockHttpServletResponse complete(String sPrefix) throws Exception
	{
		return call(new AutoCompletionServlet(), post("table", "espece", "champ", "nom_latin", "parametre", sPrefix));
	}

	private static List<String> options(String sPrefix) throws Exception
	{
		return texts(xml(complete(sPrefix).getContentAsString()).getElementsByTagName("option"));
	}

	@Test
	public void valuesStartingWithThePrefixCaseIgnored() throws Exception
	{
		assertEquals(Arrays.asList("Musa acuminata", "Musa balbisiana"), options("mUSA"));
		assertEquals(Arrays.asList(), options("acuminata"));
	}

	@Test
	public void anEmptyPrefixGetsNoAnswer() throws Exception
	{
		assertEquals("", complete("").getContentAsString());
	}
}
