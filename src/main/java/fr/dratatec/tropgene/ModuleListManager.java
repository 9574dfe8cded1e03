package fr.dratatec.tropgene;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ModuleListManager extends HttpServlet
{
	private static final Logger LOG = Logger.getLogger(ModuleListManager.class);

	private static LinkedHashMap<String, String> m_moduleFolders = new LinkedHashMap<String, String>();
	 
	public static final String	ACTION_VIEW_CRITERIA = "viewCriteria", ACTION_VIEW_OUTPUT = "viewOutput", ACTION_EMPTY_CRITERIA = "emptyCriteria",
   								ACTION_GENERATE_OUTPUT = "generateOuput", ACTION_CHECK_OUTPUT_DATE = "checkOuputDate", MODULE_FOLDER_NAME = "modules";
	private static String m_sWebInfPath = null;
	
	@Override
	public void init(ServletConfig sc) throws ServletException
	{
		super.init(sc);
	
		m_sWebInfPath = getServletContext().getRealPath("WEB-INF");
		File moduleListFolder = new File(m_sWebInfPath + File.separator + MODULE_FOLDER_NAME);
		if (moduleListFolder.exists() || moduleListFolder.mkdirs())
		{	// obtain names of all available modules based on sub-directories of the 'modules' folder in WEB-INF
			File[] fileArray = moduleListFolder.listFiles();
			Arrays.sort(fileArray, new Comparator<File>() {
				@Override
				public int compare(File o1, File o2)
				{
					return o1.getName().compareTo(o2.getName());
				}
			});
			
			for (File f : fileArray)
				if (f.isDirectory())
					m_moduleFolders.put(f.getName().toUpperCase(), f.getPath());
		}
		else
			LOG.error("Could not find nor create folder 'WEB-INF" + File.separator + MODULE_FOLDER_NAME + "'");
	}
	
	public static String[] getAvailableModules()
	{
		return m_moduleFolders.keySet().toArray(new String[m_moduleFolders.size()]);
	}
	
	public static String getModuleConfigPath(String sModuleName)
	{
		return m_moduleFolders.get(sModuleName);
	}
	
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		doPost(req, res);
	}
	
	public void doPost(HttpServletRequest req, HttpServletResponse response) throws ServletException, IOException
	{
		String sModule = req.getParameter("module");
		String sModuleFolder = m_moduleFolders.get(sModule);
		if (sModuleFolder == null)
			throw new ServletException("Unknown module : '" + sModule + "'");

		String sAction = req.getParameter("action");		
		if (ACTION_VIEW_CRITERIA.equals(sAction) || ACTION_VIEW_OUTPUT.equals(sAction))
		{
	        response.setHeader("Content-Type", "text/xml");
			String sFileNameWithPath = sModuleFolder + File.separator + (ACTION_VIEW_OUTPUT.equals(sAction) ? "sortie" : "criteres") + ".xml";
			InputStream inputStream = null;
			
			SecurityContext sc = SecurityContextHolder.getContext();
	        if (sc.getAuthentication() instanceof AnonymousAuthenticationToken && ACTION_VIEW_CRITERIA.equals(sAction))
	        {	// not logged in yet => strip connection details from criteria
	        	try {
		        	Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(sFileNameWithPath);
		        	NodeList onglets = doc.getDocumentElement().getElementsByTagName("onglet");
		        	for (int l=0 ; l<onglets.getLength() ; l++)
		        	{
		        		Element ongletElement = (Element) onglets.item(l);
		        		NodeList domaines = ongletElement.getElementsByTagName("domaine");
		        		if (domaines.getLength() > 0)
		        			ongletElement.removeChild(domaines.item(0));
		        		NodeList db = ongletElement.getElementsByTagName("base_de_donnees");
		        		if (db.getLength() > 0)
		        			ongletElement.removeChild(db.item(0));
		        		NodeList login = ongletElement.getElementsByTagName("login");
		        		if (login.getLength() > 0)
		        			ongletElement.removeChild(login.item(0));
		        		NodeList pwd = ongletElement.getElementsByTagName("password");
		        		if (pwd.getLength() > 0)
		        			ongletElement.removeChild(pwd.item(0));

		        		StringWriter xmlAsWriter = new StringWriter();		        		
		        		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(xmlAsWriter));
		        		inputStream = new ByteArrayInputStream(xmlAsWriter.toString().getBytes("UTF-8"));		        		
		        	}
	        	}
	        	catch (Exception e) {
					LOG.error(e);
				}
	        }
	        else
		        inputStream = new FileInputStream(new File(sFileNameWithPath));
			
	        if (inputStream != null)
	        {
		        ServletOutputStream outputStream = response.getOutputStream();
		        byte[] buf = new byte[1024];
		        int i = 0;
		        while ((i = inputStream.read(buf)) != -1)
		            outputStream.write(buf, 0, i);
		        inputStream.close();
		        outputStream.close();
	        }
		}
		else if (ACTION_EMPTY_CRITERIA.equals(sAction))
		{
			File f = new File(sModuleFolder + File.separator + "criteres.xml");
			File bak = new File(sModuleFolder + File.separator + "criteres.xml.bak");
			if (bak.exists())
				bak.delete();

			f.renameTo(bak);
			FileWriter writer = new FileWriter(f);
			writer.write("<?xml version='1.0' encoding='ISO-8859-1'?><document></document>");
			writer.close();
		}
		else if (ACTION_GENERATE_OUTPUT.equals(sAction))
		{
			File f = new File(sModuleFolder + File.separator + "sortie.xml");
			File bak = new File(sModuleFolder + File.separator + "sortie.xml.bak");
			if (bak.exists())
				bak.delete();
			f.renameTo(bak);
			
			try
			{
				File dependencies = new File(sModuleFolder + File.separator + "dependances.xml");
				FichierXmlDeSortie.create(sModuleFolder + File.separator + "criteres.xml", sModuleFolder + File.separator + "sortie.xml", dependencies.exists() ? dependencies.getPath() : null);				
			}
			catch (Exception e)
			{
				LOG.error("Could not generate sortie.xml", e);
				bak.renameTo(new File(sModuleFolder + File.separator + "sortie.xml"));
				response.getWriter().write(e.getMessage());
	        }
		}
		else if (ACTION_CHECK_OUTPUT_DATE.equals(sAction))
		{
	        response.setHeader("Content-Type", "text/plain");
			
			File sortie = new File(sModuleFolder + File.separator + "sortie.xml");
			File criteres = new File(sModuleFolder + File.separator + "criteres.xml");
			
			response.getWriter().write(!sortie.exists() ? "search interface file is missing" : (criteres.exists() && sortie.lastModified() < criteres.lastModified()) ? "search interface file is out of date" : " ");
	    }
	}
	
	public static String getWebInfPath()
	{
		return m_sWebInfPath;
	}
}
