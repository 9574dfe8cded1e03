package fr.dratatec.tropgene;

import java.io.BufferedWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServletResponse;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MatrixExport
{
	private String m_traitOrMarkerFieldName, m_sTabName;
	private ArrayList<String> m_columnFieldNames = new ArrayList<String>(), m_valueFieldNames = new ArrayList<String>(), m_traitsOrMarkers = new ArrayList<String>(), m_keysBuiltWithStaticColumns = new ArrayList<String>();
	private HashMap<String, HashMap<String, ArrayList<String>>> data = new HashMap<String, HashMap<String, ArrayList<String>>>();
	
	private MatrixExport()
	{
		// just to prevent people from instantiating this
	}
	
	/**
	 * 
	 * @param sTabName name of tab in xls output
	 * @param columnFieldNames names of the output columns that will be used to build the matrix columns (in addition to the trait or marker name)
	 * @param traitOrMarkerFieldName name of the column that contains trait or marker names
	 * @param valueFieldNames names of the columns containing the various values for each column (genotypes, individuals...)
	 */
	public MatrixExport(String sTabName, String[] columnFieldNames, String traitOrMarkerFieldName, String[] valueFieldNames)
	{
		m_sTabName = sTabName;
		for (String columnFieldName : columnFieldNames)
			m_columnFieldNames.add(columnFieldName);
		m_traitOrMarkerFieldName = traitOrMarkerFieldName;
		for (String valueFieldName : valueFieldNames)
			m_valueFieldNames.add(valueFieldName);
	}

	private void addEntry(String[] staticColumnValues, String sTraitOrMarker, String sValue) throws Exception
	{
		if (staticColumnValues.length != m_columnFieldNames.size())
			throw new Exception("staticColumnValues must have the same size as the columnFieldNames you provided to the constructor!");

		HashMap<String, ArrayList<String>> valuesForTrait = data.get(sTraitOrMarker);
		if (valuesForTrait == null)
			data.put(sTraitOrMarker, valuesForTrait = new HashMap<String, ArrayList<String>>());
		
		String sKey = "";
		for (int i=0 ; i<staticColumnValues.length ; i++)
			sKey += (i == 0 ? "" : ";;") + staticColumnValues[i];
		if (!m_keysBuiltWithStaticColumns.contains(sKey))
			m_keysBuiltWithStaticColumns.add(sKey);

		ArrayList<String> values = valuesForTrait.get(sKey);
		if (values == null)
			valuesForTrait.put(sKey, values = new ArrayList<String>());
		values.add(sValue);
		
		if (!m_traitsOrMarkers.contains(sTraitOrMarker))
			m_traitsOrMarkers.add(sTraitOrMarker);
	}	
	
	/**
	 * 
	 * @return an ArrayList containing the names of the static columns, and a column of values for each trait/marker
	 */
	private ArrayList<ArrayList<String>> getSortedDataAsMatrix()
	{
		int nStaticColumnCount = m_columnFieldNames.size();
		ArrayList<ArrayList<String>> result = new ArrayList<ArrayList<String>>();
		
		String[] keysBuiltWithStaticColumns = m_keysBuiltWithStaticColumns.toArray(new String[m_keysBuiltWithStaticColumns.size()]);
		Arrays.sort(keysBuiltWithStaticColumns);
		
		for (int i=0 ; i<nStaticColumnCount ; i++)	// build the static column names / values
		{	
			ArrayList<String> aColumn = new ArrayList<String>();
			aColumn.add(m_columnFieldNames.get(i));
			for (String sKey : keysBuiltWithStaticColumns)
				aColumn.add(sKey.split(";;", -1)[i]);
			result.add(aColumn);
		}
		
		for (String sTraitOrMarker : data.keySet())
		{	// loop over each trait or marker
			HashMap<String, ArrayList<String>> valuesForTraitOrMarker = data.get(sTraitOrMarker);
			ArrayList<ArrayList<String>> colsForTraitOrMarker = new ArrayList<ArrayList<String>>();	// there may still be several columns for this trait/marker if we have multiple values for some key
			for (int i=0 ; i<keysBuiltWithStaticColumns.length ; i++)
			{
				ArrayList<String> values = valuesForTraitOrMarker.get(keysBuiltWithStaticColumns[i]);
				if (values == null)
					values = new ArrayList<String>();
	
				while (colsForTraitOrMarker.size() < values.size())
				{	// if we don't have all the required columns yet, create them
					ArrayList<String> aColForTraitOrMarker = new ArrayList<String>();
					aColForTraitOrMarker.add(sTraitOrMarker);	// first one is the trait/marker
					colsForTraitOrMarker.add(aColForTraitOrMarker);
					result.add(aColForTraitOrMarker);
				}
				
				for (String sValue : values)
				{
					for (ArrayList<String> aColForTraitOrMarker : colsForTraitOrMarker)
					{  // add the value to the first available column
						if (aColForTraitOrMarker.size()-1 > i)
							continue;
						while (aColForTraitOrMarker.size()-1 < i)
							aColForTraitOrMarker.add("");	// insert empty string before reaching the one we're interested in
						aColForTraitOrMarker.add(sValue);
						break;
					}
				}
			}
		}
		
		if (m_sTabName.toLowerCase().startsWith("genotype"))
		{	// FIXME: this block of code is useful in genotype export, but it is too specific to this particular example (names assumed)
			for (int i=nStaticColumnCount+1 ; i<result.size() ; i++)
			{	// check if we have more than one column per marker
				ArrayList<String> previousCol = result.get(i-1), currentCol = result.get(i), nextCol = i+1 < result.size() ? result.get(i+1) : null;
				if (previousCol.get(0).equals(currentCol.get(0)) && (nextCol == null || !nextCol.get(0).equals(currentCol.get(0))))
				{	// if we do then fill the empty cells of the last column with the previous column's values
					for (int j=0 ; j<previousCol.size() ; j++)
					{
						if (currentCol.size() < j + 1)
							currentCol.add("");
						if (currentCol.get(j).length() == 0)
							currentCol.set(j, previousCol.get(j));
					}
				}
			}
		}
		
		return result;
	}

	public void excelExport(HttpServletResponse response, Document document) throws Exception
	{
		Element root = document.getDocumentElement();
		
		// Lancement du workbook
		WritableWorkbook documentExcel = Workbook.createWorkbook(response.getOutputStream());
		
		// Creation des feuilles de calcul
		WritableSheet sheet = documentExcel.createSheet("Classeur1", 0);

		
		WritableFont font = new WritableFont(WritableFont.TIMES, 14, WritableFont.BOLD, true);
		WritableCellFormat format = new WritableCellFormat(font);
		
		// Ecriture des entetes: informations générales
		Label cellule0 = new Label(0, 1, "TropGene DB", format);
		sheet.addCell(cellule0);
		Label cellule0bis = new Label(2, 1, m_sTabName, format);
		sheet.addCell(cellule0bis);
		Date date = new Date();
		SimpleDateFormat simpleFormat = new SimpleDateFormat("dd/MM/yyyy");

		Label cellule1 = new Label(0, 2, simpleFormat.format(date), format);
		sheet.addCell(cellule1);

		Label cellule2 = new Label(2, 2, date.toString().substring(11, 19), format);
		sheet.addCell(cellule2);

		NodeList champListe = root.getElementsByTagName("champ");
		
		ArrayList<Element> columnFields = new ArrayList<Element>();
		Element traitOrMarkerField = null;
		ArrayList<NodeList> valueFieldLists = new ArrayList<NodeList>();
		for (int i=0 ; i<champListe.getLength() ; i++)
		{	// loop over all fields (to do: add filtering parameter?)
			Element champ = (Element) champListe.item(i);	// current field
			String sFieldName = champ.getAttribute("nom");
			if (m_columnFieldNames.contains(sFieldName))
				columnFields.add(champ);
			else if (m_traitOrMarkerFieldName.equals(sFieldName))
				traitOrMarkerField = champ;
			else if (m_valueFieldNames.contains(sFieldName))
				valueFieldLists.add(champ.getElementsByTagName("valeur"));
		}
		
		if (columnFields.size() == 0)
			throw new Exception("Could not find fields matching columnFieldNames in the result data.");
		else if (traitOrMarkerField == null)
			throw new Exception("Could not find a trait or marker field named '" + m_traitOrMarkerFieldName + "' in the result data.");
		else if (valueFieldLists.size() == 0)
			throw new Exception("Could not find fields matching valueFieldNames in the result data.");
		
		NodeList traitOrMarkerList = traitOrMarkerField.getElementsByTagName("valeur");	// list of all values for this field
		for (int i=0 ; i<traitOrMarkerList.getLength() ; i++)
		{
			String sTraitOrMarker = traitOrMarkerList.item(i).getTextContent();
			String[] columnValues = new String[m_columnFieldNames.size()];
			for (int j=0 ; j<columnFields.size() ; j++)
			{
				NodeList columnValueList = columnFields.get(j).getElementsByTagName("valeur");	// list of all values for this field
				columnValues[j] = columnValueList.item(i).getTextContent();				
			}
			
			for (NodeList valueFieldList : valueFieldLists)
			{
				String sValue = valueFieldList.item(i).getTextContent();
				if (sValue != null && sValue.length() > 0)
				{
					addEntry(columnValues, sTraitOrMarker, sValue);
					break;
				}
			}
		}
		
		WritableCellFormat boldFormat = new WritableCellFormat(new WritableFont(WritableFont.TIMES, 12, WritableFont.BOLD, false));
		WritableCellFormat plainFormat = new WritableCellFormat(new WritableFont(WritableFont.TIMES, 12, WritableFont.NO_BOLD, false));

		ArrayList<ArrayList<String>> dataMatrix = getSortedDataAsMatrix();
		
		for (int j=0 ; j<dataMatrix.size() ; j++)
			for (int i=0 ; i<dataMatrix.get(j).size() ; i++)
			{
				Label dataCell = new Label(j, i + 4, dataMatrix.get(j).get(i), (i == 0 || j == 0) ? boldFormat : plainFormat);
				sheet.addCell(dataCell);
			}
		
        response.setContentType("application/vnd.ms-excel; charset=ISO-8859-1;");
        response.setHeader("Content-Disposition", "inline; filename=\"result_data.xls\"");

		// Ecriture
		documentExcel.write();
		documentExcel.close();
	}
	
	public void textExport (HttpServletResponse response, Document document) throws Exception
	{	
		response.setContentType("application/csv-tab-delimited-table; charset=ISO-8859-1;");
		response.setHeader("Content-Disposition", "inline; filename=\"result_data.txt\"");
        
		PrintWriter ecriture = null;
		Element root = document.getDocumentElement();
		
	    ecriture = new PrintWriter(new BufferedWriter(response.getWriter()));

		SimpleDateFormat simpleFormat = new SimpleDateFormat("dd/MM/yyyy");
		
		Date date = new Date();

		// Entete
		ecriture.println("   ");
		ecriture.println("TropGene DB\t" + m_sTabName);
		ecriture.println("   ");
		ecriture.write(simpleFormat.format(date));
		ecriture.write("  ");
		ecriture.write(date.toString().substring(11, 19));
		ecriture.println("   ");
		ecriture.println("   ");

		NodeList champListe = root.getElementsByTagName("champ");
		
		ArrayList<Element> columnFields = new ArrayList<Element>();
		Element traitOrMarkerField = null;
		ArrayList<NodeList> valueFieldLists = new ArrayList<NodeList>();
		for (int i=0 ; i<champListe.getLength() ; i++)
		{	// loop over all fields (to do: add filtering parameter?)
			Element champ = (Element) champListe.item(i);	// current field
			String sFieldName = champ.getAttribute("nom");
			if (m_columnFieldNames.contains(sFieldName))
				columnFields.add(champ);
			else if (m_traitOrMarkerFieldName.equals(sFieldName))
				traitOrMarkerField = champ;
			else if (m_valueFieldNames.contains(sFieldName))
				valueFieldLists.add(champ.getElementsByTagName("valeur"));
		}
		
		if (columnFields.size() == 0)
			throw new Exception("Could not find fields matching columnFieldNames in the result data.");
		else if (traitOrMarkerField == null)
			throw new Exception("Could not find a trait or marker field named '" + m_traitOrMarkerFieldName + "' in the result data.");
		else if (valueFieldLists.size() == 0)
			throw new Exception("Could not find fields matching valueFieldNames in the result data.");
		
		NodeList traitOrMarkerList = traitOrMarkerField.getElementsByTagName("valeur");	// list of all values for this field
		for (int i=0 ; i<traitOrMarkerList.getLength() ; i++)
		{
			String sTraitOrMarker = traitOrMarkerList.item(i).getTextContent();
			String[] columnValues = new String[m_columnFieldNames.size()];
			for (int j=0 ; j<columnFields.size() ; j++)
			{
				NodeList columnValueList = columnFields.get(j).getElementsByTagName("valeur");	// list of all values for this field
				columnValues[j] = columnValueList.item(i).getTextContent();				
			}
			
			for (NodeList valueFieldList : valueFieldLists)
			{
				String sValue = valueFieldList.item(i).getTextContent();
				if (sValue != null && sValue.length() > 0)
					addEntry(columnValues, sTraitOrMarker, sValue);
			}
		}
		
		ArrayList<ArrayList<String>> dataMatrix = getSortedDataAsMatrix();
		if (dataMatrix.size() > 0) // Else only headers
		{
			for (int i=0 ; i<dataMatrix.get(0).size() ; i++)
			{
				for (int j=0 ; j<dataMatrix.size() ; j++)
				{
					if (dataMatrix.get(j).size() > i)
					{
						String sVal = dataMatrix.get(j).get(i);
						ecriture.write(sVal == null ? "" : sVal);						
					}
					ecriture.write("\t");
				}
				ecriture.write("\n");
			}
		}
		
		ecriture.flush();
		ecriture.close();
	}
}
