package fr.dratatec.tropgene;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import javax.servlet.http.HttpServlet;
import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The web application as the tests see it: a copy of src/test/webapp in target/test-webapp,
 * ModuleListManager initialised on it, and the test module's tables loaded into MariaDB.
 */
final class TestWebapp
{
	static final String MODULE = "ESSAI";
	static File root, moduleFolder;
	private static MockServletContext context;

	static synchronized void init() throws Exception
	{
		if (context != null)
			return;
		root = new File("target/test-webapp").getAbsoluteFile();
		if (root.exists())
			try (Stream<Path> paths = Files.walk(root.toPath())) {
				paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		Path source = Paths.get("src/test/webapp");
		try (Stream<Path> paths = Files.walk(source)) {
			for (Path p : (Iterable<Path>) paths::iterator)
				Files.copy(p, root.toPath().resolve(source.relativize(p).toString()));
		}
		Path images = root.toPath().resolve("images/modules/" + MODULE + "/illustrations");
		Files.createDirectories(images);
		Files.write(images.resolve("nip.png"), "nip".getBytes());
		Files.write(images.resolve("musa.png"), "musa".getBytes());

		context = new MockServletContext("file:" + root.getPath());
		new ModuleListManager().init(new MockServletConfig(context));
		moduleFolder = new File(ModuleListManager.getModuleConfigPath(MODULE));

		sql(new String(Files.readAllBytes(Paths.get("src/test/resources/essai.sql")), StandardCharsets.UTF_8).split(";"));
	}

	/** Runs the statements on the test module's database. */
	static void sql(String... statements) throws Exception
	{
		try (Connection cnx = SearchServlet.getConnectionPoolForTab(MODULE, 0).getConnection(); Statement st = cnx.createStatement()) {
			for (String sql : statements)
				if (sql.trim().length() > 0)
					st.execute(sql);
		}
	}

	static MockHttpServletRequest post(String... namesAndValues)
	{
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/");
		req.addParameter("module", MODULE);
		for (int i = 0; i < namesAndValues.length; i += 2)
			req.addParameter(namesAndValues[i], namesAndValues[i + 1]);
		return req;
	}

	/** Initialises the servlet on the test context, as the container does, then serves the request. */
	static MockHttpServletResponse call(HttpServlet servlet, MockHttpServletRequest req) throws Exception
	{
		servlet.init(new MockServletConfig(context));
		MockHttpServletResponse res = new MockHttpServletResponse();
		servlet.service(req, res);
		return res;
	}

	static File file(String name)
	{
		return new File(moduleFolder, name);
	}

	static String read(File f) throws Exception
	{
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
	}

	static void write(String name, String content) throws Exception
	{
		Files.write(file(name).toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
	}

	/** The text of each node. */
	static List<String> texts(NodeList nodes)
	{
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < nodes.getLength(); i++)
			texts.add(nodes.item(i).getTextContent());
		return texts;
	}

	static Document xml(String s) throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(s.getBytes(StandardCharsets.ISO_8859_1)));
	}
}
