package fr.dratatec.tropgene;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Parse {

	Element root;
	Document document;
    String onglet, Sgbd, driver, domain, database, login, password, value_onglet, value_Sgbd, value_driver, value_domain, value_database=null, value_login, value_password;
	NodeList balise_document;
	NodeList name_node=null;
	public Parse (File fichier)
	{
		// recuperer les parametres de connexion a la DB
		try
		{
			// Creation du constructeur de factory DOM
	       DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
	       DocumentBuilder constructeur = dbfac.newDocumentBuilder();
	       Document document = constructeur.parse(fichier);
	       // L'élèment Racine
	       root = document.getDocumentElement();
	       value_Sgbd=root.getElementsByTagName("driver_SGBD").item(0).getTextContent();
	       value_driver=root.getElementsByTagName("driver").item(0).getTextContent();
	       value_domain=root.getElementsByTagName("domaine").item(0).getTextContent();
	       value_login=root.getElementsByTagName("login").item(0).getTextContent();
	       value_password=root.getElementsByTagName("password").item(0).getTextContent();
	       balise_document=root.getChildNodes();
	       if (((Node) balise_document).hasChildNodes()){
				name_node=((Node) balise_document).getChildNodes();
				for(int a=0;a<name_node.getLength();a++){
					String node=name_node.item(a).getNodeName();
					if (node.compareToIgnoreCase("base_de_donnees")==0)
					{
						value_database=root.getElementsByTagName("base_de_donnees").item(0).getTextContent();
					}
				}
			}
		}
		catch(Exception e)
		{
			throw new IllegalArgumentException("Unable to read the connection settings of " + fichier, e);
		}
	}
	
	public String getDriverSGBD()
	{
		return value_Sgbd;
	}
	
	public String getDriver()
	{
		return value_driver;
	}
	
	public String getDomain()
	{
		return value_domain;
	}
	
	public String getDatatabase()
	{
		return value_database;
	}
	
	public String getLogin()
	{
		return value_login;
	}
	
	public String getPassword()
	{
		return value_password;
	}
}
