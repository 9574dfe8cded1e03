package fr.dratatec.tropgene;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Servlet de l'autocompletion
 * Cette servlet permet de completer automatiquement les differentes valeurs possibles pour un champs aui a un parametre donne
 *
 */


public class AutoCompletionServlet extends HttpServlet 
{

	private static final Logger LOG = Logger.getLogger(AutoCompletionServlet.class);
	
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		doPost(request, response);
		
	}

	public void doPost (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		String param="", champ="", table="";
		ElementDocumentXml edx;   
		NodeList champs, maListe=null;
		Document doc;
		Element root;
		
		//Fichier XML qui contient tous les restrictions possibles les champs autocomplétés
		edx = new ElementDocumentXml(ModuleListManager.getModuleConfigPath(request.getParameter("module"))+File.separator+"sortie.xml");
		
		//List des champs qui ont des restrictions possibles
		champs = edx.racine.getElementsByTagName("champ");
		
		try{ 		
			//Création du fichier XML que la servlet renvoi
    		doc=DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    		
			//Définition d'une balise principal options
    		root=doc.createElement("options");
    		doc.appendChild(root);
    	}
    	catch(ParserConfigurationException pce)
    	{
    		response.getWriter().write(pce.getClass().getName()+" : "+pce.getMessage());
    		return;
    	}
		
    	//Récupération des paramètres du formulaire
		param=request.getParameter("parametre");
		champ=request.getParameter("champ");
		table=request.getParameter("table");
		
		if ( param != null && champ != null && table != null && !(param.equals("") || champ.equals("") || table.equals("")) )
		{
			for(int i=0; i<champs.getLength(); i++)
			{
				//On seléctionne la liste des valeurs possibles pour le champ qu'on étudi
				Element e=(Element)champs.item(i);
				if ( e.getAttribute("id").equals(champ) && e.getAttribute("table").equals(table) )
				{
					maListe=e.getElementsByTagName("valeur");			
					break;
				}
			}

			if(maListe!=null)
			{
				//Vérification du parametre avec les différentes possibilités
				for(int i=0;i<maListe.getLength();i++)
				{	
					Element option=doc.createElement("option");
					Element e=(Element)maListe.item(i);
					if ( e.getTextContent().length()>=param.length() && e.getTextContent().toUpperCase().startsWith(param.toUpperCase()) )
					{
						option.setTextContent(e.getTextContent());
						root.appendChild(option);	
					}
				}
					
				//Récupération & renvoi du fichier XML
				StreamResult result=null;
				String xmlOut;
					
				result=new StreamResult(response.getWriter()); 
					
				try{
					response.setHeader("Content-Type","text/xml");
					Transformer trans=TransformerFactory.newInstance().newTransformer();
					trans.setOutputProperty(OutputKeys.INDENT, "yes");
					trans.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
					trans.transform(new DOMSource(doc),result);
						
				}
				catch(Exception e){
					LOG.error(e);
					xmlOut=doc.getDocumentElement().getTextContent();
					response.getWriter().write(xmlOut);
					
				}		
			}
			return;
		}
	}	
}
