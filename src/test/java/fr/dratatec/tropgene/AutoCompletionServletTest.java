package fr.dratatec.tropgene;

import static fr.dratatec.tropgene.TestWebapp.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.w3c.dom.NodeList;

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
		List<String> options = new ArrayList<String>();
		NodeList nodes = xml(complete(sPrefix).getContentAsString()).getElementsByTagName("option");
		for (int i = 0; i < nodes.getLength(); i++)
			options.add(nodes.item(i).getTextContent());
		return options;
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
