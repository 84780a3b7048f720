/*
 * Holds one animal record as text fields, most of them paired with a Date of their last update,
 * plus an optional list of custom lifetime values, and builds such records from two sources.
 * LoadFromXML streams an XML file of ads:animal elements and appends each finished record to the
 * given list when its closing tag is reached. setFromCsvFields fills an existing record from one
 * already split CSV row by fixed column positions. Only the identifiers (animal id, tag, EID,
 * regional and alternate id) have no update date.
 */
package com.mellarel.am.ggl_device;

import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class AnimalData {
	/**
	 * Text fields default to the empty string, so an element or column that never arrives leaves
	 * them empty rather than null; the setters still store null if given it.
	 */
	private String m_animalId = "";
	private String m_tag = "";
	private String m_eid = "";
	private String m_regionalId = "";
	private String m_alternateId = "";
	private String m_group = "";
	private String m_sex = "";
	private String m_dob = "";
	private String m_breed = "";
	private String m_colour = "";
	private String m_sire = "";
	private String m_dam = "";
	private String m_originalTag = "";
	private String m_originalLocationId = "";
	private String m_locationFarm = "";
	private String m_locationProperty = "";
	private String m_locationArea = "";
	private String m_donorDam = "";
	private String m_animalNote = "";
	private String m_status = "";
	/**
	 * Update dates stay null until set; of the two loaders only setFromCsvFields fills them, so
	 * records built by LoadFromXML keep null dates.
	 */
	private Date m_groupDateUpdated;
	private Date m_sexDateUpdated;
	private Date m_dobDateUpdated;
	private Date m_breedDateUpdated;
	private Date m_colourDateUpdated;
	private Date m_sireDateUpdated;
	private Date m_damDateUpdated;
	private Date m_originalTagDateUpdated;
	private Date m_originalLocationIdDateUpdated;
	private Date m_locationFarmDateUpdated;
	private Date m_locationPropertyDateUpdated;
	private Date m_locationAreaDateUpdated;
	private Date m_donorDamDateUpdated;
	private Date m_animalNoteDateUpdated;
	private Date m_statusDateUpdated;
	/**
	 * Null until an XML customLifeTimeData block closes or setFromCsvFields runs; both create it
	 * on first use and then append, so repeated loads add to it rather than replace it.
	 */
	private List<CustomSessionData> m_customLifeTimeData;
	/**
	 * Equals the count of fixed CSV columns that setFromCsvFields reads, indices 0 to 28; the
	 * custom columns begin later, at 39.
	 */
	public static final int ANIMAL_FIXED_COLUMN_NUMBER = 29;
	
	public String GetAnimalId() { return m_animalId; }
	public String GetAnimalTag() { return m_tag; }
	public String GetEid() { return m_eid; }
	public String GetRegionalId() { return m_regionalId; }
	public String GetAlternateId() { return m_alternateId; }
	public String GetGroup() { return m_group; }
	public String GetSex() { return m_sex; }
	public String GetDob() { return m_dob; }
	public String GetBreed() { return m_breed; }
	public String GetColour() { return m_colour; }
	public String GetSire() { return m_sire; }
	public String GetDam() { return m_dam; }
	public String GetOriginalTag() { return m_originalTag; }
	public String GetOriginalLocationId() { return m_originalLocationId; }
	public String GetLocationFarm() { return m_locationFarm; }
	public String GetLocationProperty() { return m_locationProperty; }
	public String GetLocationArea() { return m_locationArea; }
	public String GetDonorDam() { return m_donorDam; }
	public String GetAnimalNote() { return m_animalNote; }
	public String GetStatus() { return m_status; }
	
	public Date GetGroupDateUpdated() { return m_groupDateUpdated; }
	public Date GetSexDateUpdated() { return m_sexDateUpdated; }
	public Date GetDobDateUpdated() { return m_dobDateUpdated; }
	public Date GetBreedDateUpdated() { return m_breedDateUpdated; }
	public Date GetColourDateUpdated() { return m_colourDateUpdated; }
	public Date GetSireDateUpdated() { return m_sireDateUpdated; }
	public Date GetDamDateUpdated() { return m_damDateUpdated; }
	public Date GetOriginalTagDateUpdated() { return m_originalTagDateUpdated; }
	public Date GetOriginalLocationIdDateUpdated() { return m_originalLocationIdDateUpdated; }
	public Date GetLocationFarmDateUpdated() { return m_locationFarmDateUpdated; }
	public Date GetLocationPropertyDateUpdated() { return m_locationPropertyDateUpdated; }
	public Date GetLocationAreaDateUpdated() { return m_locationAreaDateUpdated; }
	public Date GetDonorDamDateUpdated() { return m_donorDamDateUpdated; }
	public Date GetAnimalNoteDateUpdated() { return m_animalNoteDateUpdated; }
	public Date GetStatusDateUpdated() { return m_statusDateUpdated; }
	
	/**
	 * Returns the stored list itself, which may be null, so callers must check for null, and edits
	 * made through it change this record.
	 */
	public List<CustomSessionData> GetCustomLifeTimeData() { return m_customLifeTimeData; }
	
	public void SetAnimalId(String value) { m_animalId = value; }
	public void SetAnimalTag(String value) { m_tag = value; }
	public void SetEid(String value) { m_eid = value; }
	public void SetRegionalId(String value) { m_regionalId = value; }
	public void SetAlternateId(String value) { m_alternateId = value; }
	public void SetGroup(String value) { m_group = value; }
	public void SetSex(String value) { m_sex = value; }
	public void SetDob(String value) { m_dob = value; }
	public void SetBreed(String value) { m_breed = value; }
	public void SetColour(String value) { m_colour = value; }
	public void SetSire(String value) { m_sire = value; }
	public void SetDam(String value) { m_dam = value; }
	public void SetOriginalTag(String value) { m_originalTag = value; }
	public void SetOriginalLocationId(String value) { m_originalLocationId = value; }
	public void SetLocationFarm(String value) { m_locationFarm = value; }
	public void SetLocationProperty(String value) { m_locationProperty = value; }
	public void SetLocationArea(String value) { m_locationArea = value; }
	public void SetDonorDam(String value) { m_donorDam = value; }
	public void SetAnimalNote(String value) { m_animalNote = value; }
	public void SetStatus(String value) { m_status = value; }
	
	public void SetGroupDateUpdated(Date value) { m_groupDateUpdated = value; }
	public void SetSexDateUpdated(Date value) {	m_sexDateUpdated = value; }
	public void SetDobDateUpdated(Date value) { m_dobDateUpdated = value; }
	public void SetBreedDateUpdated(Date value) { m_breedDateUpdated = value; }
	public void SetColourDateUpdated(Date value) { m_colourDateUpdated = value; }
	public void SetSireDateUpdated(Date value) { m_sireDateUpdated = value; }
	public void SetDamDateUpdated(Date value) { m_damDateUpdated = value; }
	public void SetOriginalTagDateUpdated(Date value) { m_originalTagDateUpdated = value; }
	public void SetOriginalLocationIdDateUpdated(Date value) { m_originalLocationIdDateUpdated = value; }
	public void SetLocationFarmDateUpdated(Date value) { m_locationFarmDateUpdated = value; }
	public void SetLocationPropertyDateUpdated(Date value) { m_locationPropertyDateUpdated = value; }
	public void SetLocationAreaDateUpdated(Date value) { m_locationAreaDateUpdated = value; }
	public void SetDonorDamDateUpdated(Date value) { m_donorDamDateUpdated = value; }
	public void SetAnimalNoteDateUpdated(Date value) { m_animalNoteDateUpdated = value; }
	public void SetStatusDateUpdated(Date value) { m_statusDateUpdated = value; }
	
	/**
	 * Replaces the list reference; a later XML block or CSV load appends to whatever list was
	 * stored here.
	 */
	public void SetCustomLifeTimeData(List<CustomSessionData> value) { m_customLifeTimeData = value; }
	
	/**
	 * Returns true when the whole file parsed and false on any exception, for example a missing
	 * file or a field tag met before any ads:animal start, which throws on the null current
	 * record; animals appended before the failure stay in the list.
	 */
	public static boolean LoadFromXML(String filepath, ArrayList<AnimalData> animals) {
		
		XmlPullParser parser;
		FileInputStream fs = null;
		try {
			if (animals == null)
				animals = new ArrayList<AnimalData>();
			parser = Xml.newPullParser();
			File xmlfile = new File(filepath);
			fs = new FileInputStream(xmlfile);
			// With namespace processing off, getName returns the raw qualified name, so every
			// match below includes the literal ads: prefix and a file using another prefix matches
			// nothing.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(fs, null);
			AnimalData current_animal = null;
			CustomSessionData current_custom = null;
			int eventType = parser.getEventType();
			// True between the opening and closing ads:customLifeTimeData tags, so ads:name and
			// ads:value are only read inside such a block.
			boolean atLifetimeData = false;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if (name.compareTo("ads:animals") == 0) {
						if (animals == null) {
							animals = new ArrayList<AnimalData>();
						}
					}
					else if (name.compareTo("ads:animal") == 0) {
						// A fresh record for each ads:animal; the field branches below write into
						// it until its closing tag appends it.
						current_animal = new AnimalData();
					}
					else if (name.compareTo("ads:animal_id") == 0) {
						// nextText reads the element's text and leaves the parser on that
						// element's END_TAG, so simple field elements never reach the END_TAG case
						// below; the same holds for every field branch.
						current_animal.SetAnimalId(parser.nextText());
					}
					else if (name.compareTo("ads:tag") == 0) {
						current_animal.SetAnimalTag(parser.nextText());
					}
					else if (name.compareTo("ads:eid") == 0) {
						current_animal.SetEid(parser.nextText());
					}
					else if (name.compareTo("ads:regionalId") == 0) {
						current_animal.SetRegionalId(parser.nextText());
					}
					else if (name.compareTo("ads:alternateId") == 0) {
						current_animal.SetAlternateId(parser.nextText());
					}
					else if (name.compareTo("ads:group") == 0) {
						current_animal.SetGroup(parser.nextText());
					}
					else if (name.compareTo("ads:sex") == 0) {
						current_animal.SetSex(parser.nextText());
					}
					else if (name.compareTo("ads:dob") == 0) {
						current_animal.SetDob(parser.nextText());
					}
					else if (name.compareTo("ads:breed") == 0) {
						current_animal.SetBreed(parser.nextText());
					}
					else if (name.compareTo("ads:colour") == 0) {
						current_animal.SetColour(parser.nextText());
					}
					else if (name.compareTo("ads:sire") == 0) {
						current_animal.SetSire(parser.nextText());
					}
					else if (name.compareTo("ads:dam") == 0) {
						current_animal.SetDam(parser.nextText());
					}
					else if (name.compareTo("ads:originalLocationId") == 0) {
						current_animal.SetOriginalLocationId(parser.nextText());
					}
					else if (name.compareTo("ads:locationFarm") == 0) {
						current_animal.SetLocationFarm(parser.nextText());
					}
					else if (name.compareTo("ads:locationProperty") == 0) {
						current_animal.SetLocationProperty(parser.nextText());
					}
					else if (name.compareTo("ads:locationArea") == 0) {
						current_animal.SetLocationArea(parser.nextText());
					}
					else if (name.compareTo("ads:status") == 0) {
						current_animal.SetStatus(parser.nextText());
					}
					else if (name.compareTo("ads:customLifeTimeData") == 0) {
						atLifetimeData = true;
					}
					else if (atLifetimeData && name.compareTo("ads:name") == 0) {
						// Each ads:name starts a new entry; if one block holds several names, only
						// the entry from the last name is appended when the block closes.
						current_custom = new CustomSessionData(parser.nextText());
					}
					else if (atLifetimeData && name.compareTo("ads:value") == 0) {
						// current_custom is not reset between blocks, so a value is dropped only
						// when no ads:name has appeared anywhere earlier in the file.
						if (current_custom != null)
							current_custom.setValue(parser.nextText());
					}
					break;
				case XmlPullParser.END_TAG:
					name = parser.getName();
					if (name.compareTo("ads:animal") == 0) {
						// The record is added only at its closing tag, so the child elements of an
						// animal may come in any order.
						animals.add(current_animal);
					}
					else if (atLifetimeData && name.compareTo("ads:customLifeTimeData") == 0) {
						if (current_animal.m_customLifeTimeData == null) {
							current_animal.m_customLifeTimeData = new ArrayList<CustomSessionData>();
						}
						// Each block adds exactly one entry, the one most recently built from an
						// ads:name.
						current_animal.m_customLifeTimeData.add(current_custom);
						atLifetimeData = false;
					}
					break;
				}
				eventType = parser.next();
			}
			// The stream is closed here on success, and through DeviceUtils.close in the catch on
			// failure.
			fs.close();
		}
		catch (Exception e) {
			DeviceUtils.LogMsg(Log.VERBOSE, "Animal LoadXML ERROR", e.getMessage());
			DeviceUtils.close(fs);
			return false;
		}
		return true;
	}
	
	/**
	 * Expects a row with at least 29 tokens, otherwise indexing throws, and customHeaders must
	 * hold a name for each custom column read. The column order differs from the XML order: EID
	 * comes at index 1 before the tag at 2, and from index 5 on each value column is followed by
	 * its update-date column.
	 */
	public void setFromCsvFields(String[] csvTokens, List<String> customHeaders, int customHeaderCount) {
		SetAnimalId(csvTokens[0]);
		SetEid(csvTokens[1]);
		SetAnimalTag(csvTokens[2]);
		SetRegionalId(csvTokens[3]);
		SetAlternateId(csvTokens[4]);
		SetGroup(csvTokens[5]);
		// Date columns go through SessionData.parseDate, and whatever it returns for blank or
		// malformed text is stored as the update date.
		SetGroupDateUpdated(SessionData.parseDate(csvTokens[6]));
		SetSex(csvTokens[7]);
		SetSexDateUpdated(SessionData.parseDate(csvTokens[8]));
		SetDob(csvTokens[9]);
		SetDobDateUpdated(SessionData.parseDate(csvTokens[10]));
		SetBreed(csvTokens[11]);
		SetBreedDateUpdated(SessionData.parseDate(csvTokens[12]));
		SetColour(csvTokens[13]);
		SetColourDateUpdated(SessionData.parseDate(csvTokens[14]));
		SetSire(csvTokens[15]);
		SetSireDateUpdated(SessionData.parseDate(csvTokens[16]));
		SetDam(csvTokens[17]);
		SetDamDateUpdated(SessionData.parseDate(csvTokens[18]));
		SetOriginalLocationId(csvTokens[19]);
		SetOriginalLocationIdDateUpdated(SessionData.parseDate(csvTokens[20]));
		SetLocationFarm(csvTokens[21]);
		SetLocationFarmDateUpdated(SessionData.parseDate(csvTokens[22]));
		SetLocationProperty(csvTokens[23]);
		SetLocationPropertyDateUpdated(SessionData.parseDate(csvTokens[24]));
		SetLocationArea(csvTokens[25]);
		SetLocationAreaDateUpdated(SessionData.parseDate(csvTokens[26]));
		SetStatus(csvTokens[27]);
		SetStatusDateUpdated(SessionData.parseDate(csvTokens[28]));
		// Created only when absent, so calling this twice on one record appends a second copy of
		// the custom values.
		if (m_customLifeTimeData == null)
			m_customLifeTimeData = new ArrayList<CustomSessionData>();
		// Custom lifetime columns start at column 39
		for (int tokenIndex = 39; tokenIndex < 39 + customHeaderCount && tokenIndex < csvTokens.length; tokenIndex++) {
			// Header i names column 39 + i, and the loop stops after customHeaderCount columns or
			// at the end of the row, whichever comes first; for example, 42 tokens with 5 headers
			// read columns 39, 40 and 41 under headers 0, 1 and 2.
			m_customLifeTimeData.add(new CustomSessionData(customHeaders.get(tokenIndex - 39), csvTokens[tokenIndex]));
		}
	}
}
