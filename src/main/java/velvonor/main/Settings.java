/*
 * Keeps the app's user, web server, animal, country, logging and address book settings in memory
 * and persists them to a text file named settings.file under the data path from AppFiles. Each
 * line is a key and a value split by '|', and address book lines carry a name and a value.
 * LoadSettings resets every field to its default, creates the address book list, then overwrites
 * fields from matching lines, while SaveSettings writes them all back. Because the address book
 * list only exists after LoadSettings, LoadSettings must run before SaveSettings or
 * GetMappingValue.
 */
package velvonor.main;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class Settings
{
	/**
	 * The text is what gets saved to the settings file, so changing it makes previously saved
	 * files fail to match in fromString.
	 */
	public enum Country
	{
		NEW_ZEALAND("NZ"),
		AUSTRAILIA("Australia"),
		OTHER("Other");
		
		private String text;
		private Country(String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}
		
		/**
		 * Matches saved text ignoring case, so "nz" gives NEW_ZEALAND; empty, null or unknown text
		 * gives null.
		 */
		public static Country fromString(String text)
		{
		    if (TextUtils.isEmpty(text))
		    	return null;
		    
		    for (Country c : Country.values())
		        if (c.text.equalsIgnoreCase(text))
		            return c;
		    
		    return null;
		}
	}
	
	/**
	 * One address book entry, a display name and its value, as stored on an AddressBook line.
	 */
	public static class Mapping
	{
		private String m_Name = "";
		private String m_Value = "";
		
		public String GetName() { return m_Name; }
		public String GetValue() { return m_Value; }
		public void SetName(String name) { m_Name = name; }
		public void SetValue(String value) { m_Value = value; }
		public static Mapping AddNew() { return new Mapping(); }
	}
	
	private String m_UserName = "";
	private String m_Password = "";
	private String m_WebServerURI = "";
	private String m_WebServerUserName = "";
	private String m_WebServerPassword = "";
	private String m_AnimalType = "C";
	private String m_SpeciesType = "";
	private String m_ProductionType = "D";
	/**
	 * Null until LoadSettings runs, which defaults it to NEW_ZEALAND.
	 */
	private Country m_Country = null;
	private String m_FirstTime = "";
	private boolean m_Logging = false;
	private boolean m_OverwriteSessionOnUpload = false;
	/**
	 * Null until LoadSettings creates it.
	 */
	private List<Mapping> m_AddressBook;

	public String GetIsFirstTime() {return m_FirstTime;}

	public String GetUserName() {return m_UserName;}
	public String GetPassword() {return m_Password;}
	public String GetAnimalType() {return m_AnimalType;}
	public String GetSpeciesType() {return m_SpeciesType;}
	public String GetProductionType() {return m_ProductionType;}
	public Country GetCountry() {return m_Country;}
	public String GetWebServerURI() {return m_WebServerURI;}
	public String GetWebServerUsername() {return m_WebServerUserName;}
	public String GetWebServerPassword() {return m_WebServerPassword;}
	public boolean GetLogging() { return m_Logging; }
	public boolean GetOverwriteSessionOnUpload() { return m_OverwriteSessionOnUpload; }
	/**
	 * Returns the list itself, so entries added or removed through it are written by the next
	 * SaveSettings.
	 */
	public List<Mapping> GetAddressBook() { return m_AddressBook; }
	
	public void SetIsFirstTime(String isFirstTime) { m_FirstTime = isFirstTime; }

	public void SetUserName(String userName) { m_UserName = userName; }
	public void SetPassword(String password) { m_Password = password; }
	public void SetAnimalType(String animalType) { m_AnimalType = animalType; }
	public void SetSpeciesType(String speciesType) { m_SpeciesType = speciesType; }
	public void SetProductionType(String productionType) { m_ProductionType = productionType; }
	public void SetCountry(Country country) { m_Country = country; }
	public void SetWebServerURI(String webServerURI) { this.m_WebServerURI = webServerURI; }
	public void SetWebServerUsername(String webServerUserName) { this.m_WebServerUserName = webServerUserName; }
	public void SetWebServerPassword(String webServerPassword) { this.m_WebServerPassword = webServerPassword; }
	public void SetLogging(boolean debug) { this.m_Logging = debug; }
	public void SetOverwriteSessionOnUpload(boolean overwriteSessionOnUpload) { this.m_OverwriteSessionOnUpload = overwriteSessionOnUpload; }
	
	/**
	 * Returns true when the file is missing (defaults kept) or read to the end, and false if any
	 * exception occurs while reading.
	 */
	public boolean LoadSettings()
	{
		m_UserName = "";
		m_Password = "";
		m_WebServerURI = "";
		m_WebServerUserName = "";
		m_WebServerPassword = "";
		m_AnimalType = "C";
		m_SpeciesType = "";
		m_ProductionType = "D";
		m_Country = Country.NEW_ZEALAND;
		m_Logging = false;
		m_FirstTime = "";
		m_OverwriteSessionOnUpload = false;
	
		m_AddressBook = new ArrayList<Mapping>();
		
        try 
        {
        	File settingsFile = new File(AppFiles.getDataPath(false),"settings.file");
        	// A missing file is not an error, and the defaults set above stay in place.
        	if(!settingsFile.exists()) return true;

        	FileInputStream fstream = new FileInputStream(settingsFile);
        	BufferedReader br = new BufferedReader(new InputStreamReader(fstream));

        	String strLine;

        	// SaveSettings ends lines with "\n\r", which readLine sees as two terminators, so an
        	// empty line follows each entry; it matches no key and is skipped.
        	while ((strLine = br.readLine()) != null)
        	{
        		if(strLine.startsWith("UserName"))
        		{
                	// split drops trailing empty strings, so "UserName|" yields one element and
                	// keeps the default, and a value containing '|' gives more than two elements
                	// and is ignored.
                	String [] arrStr = strLine.split("[|]");
        			if(arrStr.length==2) m_UserName = arrStr[1];
        		}
        		else if(strLine.startsWith("Password"))
        		{
                	String [] arrStr = strLine.split("[|]");
        			if(arrStr.length==2) m_Password = arrStr[1];
        		}
        		else if(strLine.startsWith("AnimalType"))
        		{
                	String [] arrStr = strLine.split("[|]");
        			if(arrStr.length==2) m_AnimalType = arrStr[1];
        		}
        		else if(strLine.startsWith("SpeciesType"))
        		{
                	String [] arrStr = strLine.split("[|]");
        			if(arrStr.length==2) m_SpeciesType = arrStr[1];
        		}
        		else if(strLine.startsWith("ProductionType"))
        		{
                	String [] arrStr = strLine.split("[|]");
        			if(arrStr.length==2) m_ProductionType = arrStr[1];
        		}
        		else if(strLine.startsWith("WebServerURI"))
        		{
                	String [] arrStr = strLine.split("[|]");
        			if(arrStr.length==2) m_WebServerURI = arrStr[1];
        		}
        		else if(strLine.startsWith("Country"))
        		{
                	String [] arrStr = strLine.split("[|]");
        			if(arrStr.length==2)
        			{
        				Country c = Country.fromString(arrStr[1]);
        				// Unknown names leave the NEW_ZEALAND default, including the "null"
        				// written when no country was set.
        				if(c==null)
        				{
        					// older settings files may still name Canada
        					if(arrStr[1].equalsIgnoreCase("Canada")) m_Country = Country.OTHER;
        				}
        				else m_Country = c;
        			}
        		}
        		else if(strLine.startsWith("WebServerUserName"))
        		{
                	String [] arrStr = strLine.split("[|]");
        			if(arrStr.length==2) m_WebServerUserName = arrStr[1];
        		}
        		else if(strLine.startsWith("WebServerPassword"))
        		{
                	String [] arrStr = strLine.split("[|]");
        			if(arrStr.length==2) m_WebServerPassword = arrStr[1];
        		}
        		else if(strLine.startsWith("Logging"))
        		{
                	String [] arrStr = strLine.split("[|]");
        			// Only the exact lowercase "true" enables it, and anything else sets false.
        			if(arrStr.length==2) m_Logging = arrStr[1].equals("true");
        		}
        		else if(strLine.startsWith("OverwriteSessionOnUpload"))
        		{
                	String [] arrStr = strLine.split("[|]");
        			if(arrStr.length==2) m_OverwriteSessionOnUpload = arrStr[1].equals("true");
        		}
        		else if(strLine.startsWith("FirstTime"))
        		{
                	String [] arrStr = strLine.split("[|]");
        			if(arrStr.length==2) m_FirstTime = arrStr[1];
        		}
        		else if(strLine.startsWith("AddressBook"))
        		{
                	String [] arrStr = strLine.split("[|]");
        			// Needs exactly a name and a value, so "AddressBook|Home|abc" adds name Home
        			// with value abc, while an entry with an empty value or an extra '|' is
        			// dropped.
        			if(arrStr.length==3)
        			{
        				Mapping map = new Mapping();
        				map.SetName(arrStr[1]);
        				map.SetValue(arrStr[2]);
        				m_AddressBook.add(map);
        			}        			
        		}
        	}

        	br.close();
        	fstream.close();
        } 
        catch (Exception ex) 
        { 
        	return false;
        }
		return true;
	}
	
	/**
	 * Rewrites the whole file from the current fields, and returns false if LoadSettings has not
	 * created the address book or any write fails.
	 */
	public boolean SaveSettings()
	{
		// Checked before the file is opened, which would empty it.
		if(m_AddressBook == null) return false;
        try 
        {
			File settingsFile = new File(AppFiles.getDataPath(false),"settings.file");
		    if(!settingsFile.exists()) settingsFile.createNewFile();
		    FileWriter fstream = new FileWriter(settingsFile.getAbsoluteFile());
		    BufferedWriter out = new BufferedWriter(fstream);

		    out.write("UserName|" + m_UserName + "\n\r");
		    out.write("Password|" + m_Password + "\n\r");
		    out.write("AnimalType|" + m_AnimalType + "\n\r");
		    out.write("SpeciesType|" + m_SpeciesType + "\n\r");
		    out.write("ProductionType|" + m_ProductionType + "\n\r");
		    // Written through toString, e.g. "Country|NZ", which fromString reads back; a null
		    // country writes "null".
		    out.write("Country|" + m_Country + "\n\r");
		    out.write("WebServerURI|" + m_WebServerURI + "\n\r");
		    out.write("WebServerUserName|" + m_WebServerUserName + "\n\r");
		    out.write("WebServerPassword|" + m_WebServerPassword + "\n\r");
		    out.write("FirstTime|" + m_FirstTime + "\n\r");
		    
			// The Logging and OverwriteSessionOnUpload lines appear only when true, and on load
			// their absence means the false default.
			if(m_Logging) out.write("Logging|true\n\r");
			
			for(Mapping map : m_AddressBook)
				out.write("AddressBook|" + map.GetName() + "|" + map.GetValue() + "\n\r");

			if(m_OverwriteSessionOnUpload) out.write("OverwriteSessionOnUpload|true\n\r");
			
			
		    out.close();
        }
        catch (Exception ex) 
        { 
        	return false;
        }
		return true;
	}
	
	// Resolves an address book entry shown as "name (value)" to its value; other text is returned unchanged.
	public String GetMappingValue(String name)
	{
		// Compares "name (value)" ignoring case, so with entry Home/123 the input "home (123)"
		// returns "123"; the first match wins.
		for(Mapping map : m_AddressBook)
		{
			String search = map.m_Name + " (" + map.m_Value + ")";
			if(search.toLowerCase().compareTo(name.toLowerCase()) == 0)
			{
				name = map.m_Value;
				break;
			}
		}
		return name;
	}
}
