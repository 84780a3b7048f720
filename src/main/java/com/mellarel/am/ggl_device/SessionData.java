/*
 * Holds one recording session, with its header fields and a list of per-animal records, and moves
 * it to and from a CSV file and an XML document. SessionAnimalData turns one animal into a CSV
 * row. The row has 39 fixed columns, ordered as CsvHeaders, followed by life-data, trait and
 * activity columns whose counts are recorded in the CSV key lines. WriteToCSV gathers custom
 * column names from every animal before writing any row, and LoadFromCSV needs the count lines to
 * come before the rows. LoadFromXML and WriteToXML handle ads-prefixed elements with a pull parser
 * and XmlSerializer. Dates travel as epoch milliseconds through GetDateString(Date) and parseDate.
 */
package com.mellarel.am.ggl_device;

import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * Header fields start as empty strings and the current time, so a new session writes key lines
 * with blank values rather than the text null; the animal list and its cached count start null.
 */
public class SessionData
{
    private String m_session_id = "";
    private String m_name = "";
    private Date m_startDate = new Date();
    private String m_note = "";
    private String m_locationId = "";
    private String m_session_kind = "";

    /**
     * Joins the locale date of m_startDate, taken from the no-argument GetDateString, with the
     * name; the static one-argument overload, which gives epoch milliseconds, is not the one
     * called here.
     */
    public String GetDisplayName()
    {
        return GetDateString() + " " + m_name;
    }

    /**
     * Renders a date as its epoch milliseconds in decimal, the form parseDate tries first, so
     * dates written here read back exactly; new Date(1500) gives "1500". A null date gives the
     * empty string, which WriteXMLNode then treats as no attribute or no element.
     */
    private static String GetDateString(Date d)
    {
        String dateString = "";
        if (d != null)
            dateString = Long.toString(d.getTime());
        return dateString;
    }

    /**
     * The CSV stores name() and LoadFromCSV reads it back with valueOf, so the constants' spelling
     * is part of the file format; WriteToXML instead writes draftlist as draftList.
     */
    public enum SessionType { standard, draftlist, template };
    private SessionType m_sessionType = SessionType.standard;

    /**
     * Parallel fixed arrays: traits[i] is a trait name and traitCounts[i] its count, seven slots
     * at most, with traitTableCount kept as a separate counter; a table reaches a session only
     * through SetTraitTable.
     */
    static class TraitTable
    {
        final String[] traits = new String[7];
        final int[] traitCounts = new int[7];
        int traitTableCount = 0;
    }
    private TraitTable m_TraitTable = null;
    private boolean m_IsTraitSession = false;

    /**
     * Null until a setter or an append-mode load creates it; both writers check for null and then
     * write no animal rows, and getSessionAnimalCount falls back to the cached count.
     */
    private List<SessionAnimalData> m_sessionAnimals = null;

    /**
     * Cached animal count, null until LoadFromCSV resets it to 0; it then takes the animal_count
     * key line or the number of animal rows read, and getSessionAnimalCount replaces it with the
     * list size whenever a list exists.
     */
    private Integer m_sessionAnimalCount = null;

    public enum EventType { birth, purchase, seen, transfer, sale, death };
    /**
     * One animal event: its kind, when it was updated, and a note fixed to the empty string by its
     * final initializer.
     */
    public static class Event
    {
        private EventType m_eventType;
        private Date m_dateUpdated;

        private final String m_note = "";

        public Event()
        {
        }

        public  String getEventName()
        {
            return getEventName(m_eventType);
        }

        /**
         * Maps each event type to a display label through an if-chain; a null type matches no
         * branch and yields the empty string.
         */
        static String getEventName(EventType eventType)
        {
            String name = "";
            if (eventType == EventType.birth)
                name = "Birth";
            else if (eventType == EventType.death)
                name = "Death";
            else if (eventType == EventType.purchase)
                name = "Purchase";
            else if (eventType == EventType.sale)
                name = "Sale";
            else if (eventType == EventType.seen)
                name = "Seen";
            else if (eventType == EventType.transfer)
                name = "Tranfer";
            return name;
        }

        public EventType GetEventType() { return m_eventType; }
        public Date GetDateUpdated() { return m_dateUpdated; }
        public String GetNote() { return m_note; }
    }
    private Event m_event;

    /**
     * One animal's readings within the session. The nullable weight and condition score stand for
     * not recorded, and the lists are created on first add. m_animalData starts as an empty
     * AnimalData so getCsvFields can read its fields before anything is assigned.
     */
    public static class SessionAnimalData
    {
        private AnimalData m_animalData = new AnimalData();
        private String m_AnimalId = "";
        private Date m_dateSeen = new Date();
        /**
         * Null means no weight: CSV output writes an empty cell and XML output writes 0.
         */
        private Double m_weight = null;
        private Short m_conditionScore = null;
        private String m_draft = "";
        private String m_health = "";
        private Event m_event;
        /**
         * Trait values recorded in this session, written as the trait columns of the CSV and as
         * customSessionData elements in XML.
         */
        private List<CustomSessionData> m_customSessionData;
        /**
         * Activities, written as the CSV activity columns and as XML treatment elements; XML
         * loading recreates each treatment with the value Yes.
         */
        private List<CustomSessionData> m_activities;
        private Date m_weightDateUpdated;
        private Date m_conditionScoreDateUpdated;
        private Date m_draftDateUpdated;
        private Date m_healthDateUpdated;

        public AnimalData GetAnimalData() { return m_animalData; }
        public String GetAnimalId() { return m_AnimalId; }
        public Date GetDateSeen() { return m_dateSeen; }
        public Double GetWeight() { return m_weight; }
        public Date GetWeightDateUpdated() { return m_weightDateUpdated; }
        public Short GetConditionScore() { return m_conditionScore; }
        public Date GetConditionScoreDateUpdated() { return m_conditionScoreDateUpdated; }
        public String GetDraft() { return m_draft; }
        public Date GetDraftDateUpdated() { return m_draftDateUpdated; }
        public String GetHealth() { return m_health; }
        public Date GetHealthDateUpdated() { return m_healthDateUpdated; }
        public Event GetEvent() { return m_event; }
        public List<CustomSessionData> GetCustomSessionData() { return m_customSessionData; }
        public List<CustomSessionData> GetActivities() { return m_activities; }

        public void SetAnimalData(AnimalData value) { m_animalData = value; }
        public void SetAnimalId(String value) { m_AnimalId = value; }
        public void SetDateSeen(Date value) { m_dateSeen = value; }
        public void SetWeight(Double value) { m_weight = value; }
        public void SetWeightDateUpdated(Date value) { m_weightDateUpdated = value; }
        public void SetConditionScore(Short value) { m_conditionScore = value; }
        void SetConditionScoreDateUpdated(Date value) { m_conditionScoreDateUpdated = value; }
        public void SetDraft(String value) { m_draft = value; }
        void SetDraftDateUpdated(Date value) { m_draftDateUpdated = value; }
        void SetHealth(String value) { m_health = value; }
        void SetHealthDateUpdated(Date value) { m_healthDateUpdated = value; }
        public void SetEvent(Event value) { m_event = value; }
        public void SetCustomSessionData(List<CustomSessionData> value) { m_customSessionData = value; }
        /**
         * Creates the list on first use, so GetCustomSessionData stays null for an animal that
         * never had a trait added or set.
         */
        public void addCustomSessionData(CustomSessionData value)
        {
            if (m_customSessionData == null)
                m_customSessionData = new ArrayList<CustomSessionData>();
            m_customSessionData.add(value);
        }
        public void SetActivities(List<CustomSessionData> value) { m_activities = value; }
        public void addActivity(CustomSessionData value)
        {
            if (m_activities == null)
                m_activities = new ArrayList<CustomSessionData>();
            m_activities.add(value);
        }

        /**
         * Notes in the order added; null until the first note, and both NotesAsString and the XML
         * writer treat null as no notes.
         */
        private List<String> m_notesList;
        public List<String> GetAllNotes() { return m_notesList; }
        public void addNote(String noteStr)
        {
            if (m_notesList == null)
                m_notesList = new ArrayList<String>();
            m_notesList.add(noteStr);
        }

        /**
         * Joins notes with a comma for email output and a pipe otherwise. The pipe is what
         * SetNotesString splits on, so ["a","b"] becomes "a|b" in a saved CSV and reads back as
         * two notes.
         */
        String NotesAsString(boolean forEmail)
        {
            if (m_notesList != null)
                return TextUtils.join(forEmail ? "," : "|", m_notesList);
            return "";
        }
        /**
         * Appends to any notes already held rather than replacing them. The split argument is a
         * regex, so the pipe is escaped. Java drops trailing empty pieces but keeps one piece for
         * empty input, so "a|b|" adds a and b while "" adds a single empty note.
         */
        public void SetNotesString(String value)
        {
            String[] notes = value.split("\\|");
            if (notes.length > 0)
            {
                if (m_notesList == null)
                    m_notesList = new ArrayList<String>();
                Collections.addAll(m_notesList, notes);
            }
        }

        /**
         * Builds the name-to-value lookup for the CSV custom columns. Session traits go in first,
         * and within them a later non-empty entry overwrites an earlier one. Lifetime data and
         * then activities only fill names still missing, and empty values never enter. For
         * example, a session trait Horn=Polled hides a lifetime Horn=Horned, but an empty session
         * Horn lets the lifetime value through.
         */
        HashMap<String, String> getTraitValueMap()
        {
            HashMap<String, String> map = new HashMap<String, String>();
            if (m_customSessionData != null)
            {
                for (CustomSessionData data : m_customSessionData)
                {
                    if (!data.getValue().isEmpty())
                        map.put(data.getName(), data.getValue());
                }
            }
            if (m_animalData != null)
            {
                if (m_animalData.GetCustomLifeTimeData() != null)
                {
                    for (CustomSessionData data : m_animalData.GetCustomLifeTimeData())
                    {
                        if (!data.getValue().isEmpty() && !map.containsKey(data.getName()))
                            map.put(data.getName(), data.getValue());
                    }
                }
            }
            if (m_activities != null)
            {
                for (CustomSessionData data : m_activities)
                {
                    if (!data.getValue().isEmpty() && !map.containsKey(data.getName()))
                        map.put(data.getName(), data.getValue());
                }
            }
            return map;
        }

        /**
         * Returns null for null, empty or unparsable text, so a bad cell becomes no weight rather
         * than an error: "12.5" gives 12.5 and "abc" gives null.
         */
        private Double parseDouble(String value)
        {
            Double d = null;
            try
            {
                if (!TextUtils.isEmpty(value))
                    d = Double.valueOf(value);
            }
            catch (NumberFormatException ex)
            {
            }
            return d;
        }
        /**
         * Same rule for the condition score: "3" gives 3, while "3.5" or a value outside the short
         * range gives null.
         */
        private Short parseShort(String value)
        {
            Short s = null;
            try
            {
                if (!TextUtils.isEmpty(value))
                    s = Short.valueOf(value);
            }
            catch (NumberFormatException ex)
            {
            }
            return s;
        }

        /**
         * Reads one CSV row laid out as getCsvFields writes it without email. AnimalData's own
         * setFromCsvFields receives the row, the header names and the life-data count, and this
         * method takes columns 29 to 38 and then the trait and activity columns. Callers must pass
         * at least 39 fields with quotes already stripped; LoadFromCSV checks the width and strips
         * the quotes.
         */
        void setFromCsvFields(
                String[] fields,
                List<String> customHeaders,
                int headerFirstTraitsCount,
                int headerSecondTraitsCount,
                int headerActivitiesCount)
        {
            m_animalData.setFromCsvFields(fields, customHeaders, headerFirstTraitsCount);

            // Columns 29 to 38 follow CsvHeaders from Weight to When Health Updated; column 36 is
            // When Note Updated, which getCsvFields writes as an empty cell.
            SetWeight(parseDouble(fields[29])); // weight
            SetWeightDateUpdated(parseDate(fields[30])); // weight date updated
            SetConditionScore(parseShort(fields[31])); // condition score
            SetConditionScoreDateUpdated(parseDate(fields[32])); // condition score date updated
            SetDraft(fields[33]); // draft status
            SetDraftDateUpdated(parseDate(fields[34])); // draft status date updated
            SetNotesString(fields[35]); // notes
            fields[36].compareTo("");
            SetHealth(fields[37]); // health status
            SetHealthDateUpdated(parseDate(fields[38])); // health status date updated

            // Both lists are replaced, not appended to, so calling this again on the same object
            // drops the earlier traits and activities.
            m_customSessionData = new ArrayList<CustomSessionData>();
            // Custom columns start at 39: life-data columns first, then traits, then activities.
            // customHeaders holds the names from column 39 on, hence index i - 39. With 2
            // life-data, 3 trait and 1 activity columns, traits are fields 41 to 43 named by
            // headers 2 to 4, and the activity is field 44 named by header 5.
            final int customStart = 39 + headerFirstTraitsCount + headerSecondTraitsCount;
            int i;
            // Both loops also stop at the row's end, so a row shorter than its header yields fewer
            // entries instead of reading past the array.
            for (i = 39 + headerFirstTraitsCount; (i < customStart) && (i < fields.length); i++)
                m_customSessionData.add(new CustomSessionData(customHeaders.get(i - 39), fields[i]));

            m_activities = new ArrayList<CustomSessionData>();
            for (i = customStart; (i < customStart + headerActivitiesCount) && (i < fields.length); i++)
                m_activities.add(new CustomSessionData(customHeaders.get(i - 39), fields[i]));
        }

        /**
         * Builds one row in the column order of CsvHeaders, or of CsvEmailHeaders when forEmail is
         * set. The email form drops Animal Id, Alternate Id and every When-Updated column, so 39
         * fixed cells become 20. One cell per name in userDefinedUpdatedHeaders follows, looked up
         * in getTraitValueMap and left empty when absent, so each row has as many cells as the
         * header row built from the same list.
         */
        List<String> getCsvFields(List<String> userDefinedUpdatedHeaders, boolean forEmail)
        {
            List<String> fields = new ArrayList<String>();
            if (!forEmail)
                fields.add(m_animalData.GetAnimalId());
            fields.add(m_animalData.GetEid());
            fields.add(m_animalData.GetAnimalTag());
            fields.add(m_animalData.GetRegionalId());
            if (!forEmail)
                fields.add(m_animalData.GetAlternateId());
            fields.add(m_animalData.GetGroup());
            if (!forEmail)
                fields.add(GetDateString(m_animalData.GetGroupDateUpdated()));
            fields.add(m_animalData.GetSex());
            if (!forEmail)
                fields.add(GetDateString(m_animalData.GetSexDateUpdated()));
            fields.add(m_animalData.GetDob());
            if (!forEmail)
                fields.add(GetDateString(m_animalData.GetDobDateUpdated()));
            fields.add(m_animalData.GetBreed());
            if (!forEmail)
                fields.add(GetDateString(m_animalData.GetBreedDateUpdated()));
            fields.add(m_animalData.GetColour());
            if (!forEmail)
                fields.add(GetDateString(m_animalData.GetColourDateUpdated()));
            fields.add(m_animalData.GetSire());
            if (!forEmail)
                fields.add(GetDateString(m_animalData.GetSireDateUpdated()));
            fields.add(m_animalData.GetDam());
            if (!forEmail)
                fields.add(GetDateString(m_animalData.GetDamDateUpdated()));
            fields.add(m_animalData.GetOriginalLocationId());
            if (!forEmail)
                fields.add(GetDateString(m_animalData.GetOriginalLocationIdDateUpdated()));
            fields.add(m_animalData.GetLocationFarm());
            if (!forEmail)
                fields.add(GetDateString(m_animalData.GetLocationFarmDateUpdated()));
            fields.add(m_animalData.GetLocationProperty());
            if (!forEmail)
                fields.add(GetDateString(m_animalData.GetLocationPropertyDateUpdated()));
            fields.add(m_animalData.GetLocationArea());
            if (!forEmail)
                fields.add(GetDateString(m_animalData.GetLocationAreaDateUpdated()));
            fields.add(m_animalData.GetStatus());
            if (!forEmail)
                fields.add(GetDateString(m_animalData.GetStatusDateUpdated()));

            // Double.toString keeps the decimal point, so a weight of 412 is written as 412.0,
            // which parseDouble reads back to the same value.
            fields.add(m_weight != null ? Double.toString(m_weight) : "");
            if (!forEmail)
                fields.add(GetDateString(m_weightDateUpdated));
            // A missing score is an empty cell, which parseShort maps back to null.
            fields.add(m_conditionScore != null ? Short.toString(m_conditionScore) : "");
            if (!forEmail)
                fields.add(GetDateString(m_conditionScoreDateUpdated));
            fields.add(m_draft);
            if (!forEmail)
                fields.add(GetDateString(m_draftDateUpdated));
            // Email output joins notes with commas; the saved form uses pipes, which
            // SetNotesString splits.
            fields.add(NotesAsString(forEmail));
            // Placeholder for the When Note Updated column, so the cells after it keep their
            // CsvHeaders positions.
            if (!forEmail)
                fields.add("");
            fields.add(m_health);
            if (!forEmail)
                fields.add(GetDateString(m_healthDateUpdated));

            // Custom cells follow the order of the header list, not the order of this animal's own
            // lists, so each value lands under its own name's column.
            HashMap<String, String> traitMap = getTraitValueMap();
            for (String traitName : userDefinedUpdatedHeaders)
            {
                String val = traitMap.get(traitName);
                fields.add(val != null ? val : "");
            }

            return fields;
        }

    }
    /**
     * Fixed columns of a saved CSV. FixedColumnNum takes their count, 39, and setFromCsvFields and
     * getCsvFields both rely on these positions, so inserting or moving an entry shifts every
     * numbered column.
     */
    private final String[] CsvHeaders = {
            "Animal Id",
            "Electronic Id",
            "Animal Tag",
            "NLIS",
            "Alternate Id",
            "Group",
            "When Group Updated",
            "Sex",
            "When Sex Updated",
            "DOB",
            "When DOB Updated",
            "Breed",
            "When Breed Updated",
            "Colour",
            "When Colour Updated",
            "Sire",
            "When Sire Updated",
            "Dam",
            "When Dam Updated",
            "Original PIC",
            "When Original PIC Updated",
            "Farm",
            "When Farm Updated",
            "Property",
            "When Property Updated",
            "Area",
            "When Area Updated",
            "Status",
            "When Status Updated",
            "Weight",
            "When Weight Updated",
            "Condition Score",
            "When Condition Score Updated",
            "Draft",
            "When Draft Updated",
            "Note",
            "When Note Updated",
            "Health",
            "When Health Updated",
    };
    /**
     * Marks the first custom column: the start index for header names in LoadFromCSV and the
     * minimum width of an animal row.
     */
    private final int FixedColumnNum = CsvHeaders.length;
    /**
     * Header row for email exports, matching getCsvFields with forEmail set; such files carry no
     * key lines.
     */
    private final String[] CsvEmailHeaders = {
            "Electronic Id",
            "Animal Tag",
            "NLIS",
            "Group",
            "Sex",
            "DOB",
            "Breed",
            "Colour",
            "Sire",
            "Dam",
            "Original PIC",
            "Farm",
            "Property",
            "Area",
            "Status",
            "Weight",
            "Condition Score",
            "Draft",
            "Note",
            "Health",
    };

    /**
     * The second format parseDate accepts: date and time to the second with a literal T between
     * them and no zone, so it is read in the default time zone; one instance is shared by all
     * calls.
     */
    private static final SimpleDateFormat XML_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);

    /**
     * Tries epoch milliseconds first, the form GetDateString(Date) writes, then the pattern.
     * "1500" gives new Date(1500), text in the pattern form gives that time, and empty, null or
     * unmatched text gives null, which the start-date readers replace with the current time.
     */
    static Date parseDate(String s) {
        if (TextUtils.isEmpty(s)) return null;
        try {
            long msTime = Long.parseLong(s);
            return new Date(msTime);
        } catch (Exception e) {
            // Ignore
        }
        try {
            return XML_DATE_FORMAT.parse(s);
        } catch (Exception e) {
            // Ignore
        }
        return null;
    }

    public SessionData()
    {
    }

    /**
     * Writes an element without an attribute; the empty attribute name and value make the full
     * overload skip the attribute.
     */
    private void WriteXMLNode(XmlSerializer serializer, String namespace, String field, String text, boolean tagIfEmpty)
    {
        WriteXMLNode(serializer, namespace, field, text, "", "", tagIfEmpty);
    }

    /**
     * Writes field with text in the namespace, adding an unprefixed attribute only when both its
     * name and value are non-empty, so a null date rendered as "" just drops the dateUpdated or
     * recorded attribute. A null field or text writes nothing, even with tagIfEmpty set.
     * Serializer errors are swallowed here, so the document goes on without that element.
     */
    private void WriteXMLNode(
            XmlSerializer serializer,
            String namespace,
            String field,
            String text,
            String attrName,
            String attrValue,
            boolean tagIfEmpty)
    {
        if (field == null)
            return;
        if (text == null)
            return;
        try
        {
            // Equivalent to tagIfEmpty or non-empty text; with tagIfEmpty false, empty text such
            // as the header's userName and password produces no element at all.
            if (tagIfEmpty || (!tagIfEmpty && (text.compareTo("") != 0)))
            {
                serializer.startTag(namespace, field);
                if ((attrName.compareTo("") != 0) && (attrValue.compareTo("") != 0))
                {
                    serializer.attribute("", attrName, attrValue);
                }
                serializer.text(text);
                serializer.endTag(namespace, field);
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Copies the CSV to a temporary file, replacing only the first line that starts with name, by
     * name,newName; every other line is copied unchanged, with line endings rewritten by newLine.
     * If no such line exists the copy is unchanged. The source is then deleted and the temporary
     * file renamed to destination, and the rename's result is returned; an IOException returns
     * false.
     */
    public boolean changeSessionNameOfCSV(File source, File destination, String newName)
    {
        FileReader fr = null;
        BufferedReader reader = null;
        FileWriter fw = null;
        BufferedWriter writer = null;
        try {
            String srcLine;
            boolean nameWritten = false;
            fr = new FileReader(source);
            reader = new BufferedReader(fr);

            // Creating the temporary file beside the destination keeps the final renameTo within
            // one directory; a null suffix makes Java use .tmp.
            File destfile = File.createTempFile("ChangeSessionName", null, destination.getParentFile());
            fw = new FileWriter(destfile);
            writer = new BufferedWriter(fw);

            while ((srcLine = reader.readLine()) != null) {
                // The key is matched at the start of the line, so the quoted header and animal
                // rows never match, and the flag leaves any later line starting with name,
                // untouched.
                if (!nameWritten && srcLine.startsWith("name,")) {
                    srcLine = "name," + newName;
                    nameWritten = true;
                }
                writer.write(srcLine);
                writer.newLine();
            }

            // Both streams are closed before the delete and rename so the buffered writer has
            // flushed every line to the temporary file; the finally block closes them again.
            DeviceUtils.close(reader);
            DeviceUtils.close(writer);
            source.delete();
            return destfile.renameTo(destination);
        } catch (IOException e) {
            return false;
        } finally {
            DeviceUtils.close(reader);
            DeviceUtils.close(fr);
            DeviceUtils.close(writer);
            DeviceUtils.close(fw);
        }
    }

    /**
     * Reads only the key lines of a saved CSV, stopping at the quoted Animal Id header, and
     * returns the name and the start date; either is null when its line is missing. A later name
     * or startDate line overwrites an earlier one. Failures to open or read are logged and
     * rethrown.
     */
    public static Pair<String, Date> getSessionNameAndDateFromCSV(File dir, String filename) throws IOException
    {
        FileReader fr = null;
        BufferedReader reader = null;
        try {
            try
            {
                File file = new File(dir, filename);
                fr = new FileReader(file);
                reader = new BufferedReader(fr);
                String line;
                String name = null;
                Date startDate = null;
                while ((line = reader.readLine()) != null)
                {
                    // Plain comma split: "userName," becomes one piece because Java drops trailing
                    // empty strings, so it is skipped like an empty line, and a name containing a
                    // comma keeps only the part before that comma.
                    String keyValue[] = line.split(","); // could be an empty line
                    if(keyValue.length < 2)
                        continue;

                    if("name".compareTo(keyValue[0]) == 0)
                    {
                        name = keyValue[1];
                    }
                    else if ("startDate".compareTo(keyValue[0]) == 0)
                    {
                        startDate = parseDate(keyValue[1]);
                    }
                    else if("\"Animal Id\"".compareTo(keyValue[0]) == 0)
                    {
                        // The header row's first piece still carries its quotes, because
                        // joinCsvLine wraps every cell, so it is compared with them; an email
                        // export has no such first cell, so the whole file is scanned.
                        break;
                    }
                }

                return Pair.create(name, startDate);
            }
            catch (IOException ex)
            {
                DeviceUtils.LogMsg(Log.VERBOSE, "WriteCSV ERROR", ex.getMessage());
                throw ex;
            }
        } finally {
            DeviceUtils.close(reader);
            DeviceUtils.close(fr);
        }
    }
    /**
     * Reads a CSV written by WriteToCSV into this object. Key lines fill the header fields and the
     * three column counts, and the quoted Animal Id row supplies the custom column names. Each
     * later row of at least 39 cells is counted and, in append mode, parsed into a new
     * SessionAnimalData added after any animals already held. Without append mode no animal is
     * built and an existing list is left untouched. Errors are logged and rethrown.
     */
    public void LoadFromCSV(File filePath, boolean appendToUnsentSessionAndAnimals) throws IOException
    {
        FileReader fr = null;
        BufferedReader reader = null;
        try
        {
            try
            {
                fr = new FileReader(filePath);
                reader = new BufferedReader(fr);
                String line;
                List<String> customHeaders = new ArrayList<String>();
                int headerFirstTraitsCount = 0;
                int headerSecondTraitsCount = 0;
                int headerActivitiesCount = 0;
                // The cached count restarts at zero on each load, so it reflects only this file.
                m_sessionAnimalCount = 0;

                // Append mode keeps an existing list and creates one only when none is held.
                if (appendToUnsentSessionAndAnimals && (m_sessionAnimals == null))
                    m_sessionAnimals = new ArrayList<SessionAnimalData>();

                while ((line = reader.readLine()) != null)
                {
                    // Quoted rows split only where joinCsvLine joined, at a comma between two quotes.
                    String keyValue[] = line.split(line.startsWith("\"") ? "(?<=\"),(?=\")" : ","); // could be an empty line
                    // Empty lines and key lines with no value split into one piece and are
                    // skipped.
                    if(keyValue.length < 2)
                        continue;

                    if("sessionType".compareTo(keyValue[0]) == 0)
                    {
                        try
                        {
                            // An unknown type name falls back to standard instead of failing the
                            // load.
                            m_sessionType = SessionType.valueOf(keyValue[1]);
                        }
                        catch (IllegalArgumentException ex)
                        {
                            m_sessionType = SessionType.standard;
                        }
                    }
                    else if("session_id".compareTo(keyValue[0]) == 0)
                    {
                        m_session_id = keyValue[1];
                    }
                    else if("name".compareTo(keyValue[0]) == 0)
                    {
                        m_name = keyValue[1];
                    }
                    else if ("startDate".compareTo(keyValue[0]) == 0)
                    {
                        // An unparsable or empty start date becomes the current time, so a load
                        // never leaves m_startDate null.
                        m_startDate = parseDate(keyValue[1]);
                        if (m_startDate == null)
                            m_startDate = new Date();
                    }
                    else if ("note".compareTo(keyValue[0]) == 0)
                    {
                        m_note = keyValue[1];
                    }
                    else if ("locationId".compareTo(keyValue[0]) == 0)
                    {
                        m_locationId = keyValue[1];
                    }
                    else if ("session_kind".compareTo(keyValue[0]) == 0)
                    {
                        m_session_kind = keyValue[1];
                    }
                    else if ("lifeData_length".compareTo(keyValue[0]) == 0)
                    {
                        // These counts must come before the animal rows, because setFromCsvFields
                        // splits the custom columns with them; WriteToCSV writes them above the
                        // header row.
                        headerFirstTraitsCount = DeviceUtils.parseInt(keyValue[1], 0);
                    }
                    else if ("trait_length".compareTo(keyValue[0]) == 0)
                    {
                        headerSecondTraitsCount = DeviceUtils.parseInt(keyValue[1], 0);
                    }
                    else if ("activities_length".compareTo(keyValue[0]) == 0)
                    {
                        headerActivitiesCount = DeviceUtils.parseInt(keyValue[1], 0);
                    }
                    else if ("animal_count".compareTo(keyValue[0]) == 0)
                    {
                        m_sessionAnimalCount = DeviceUtils.parseInt(keyValue[1], 0);
                    }
                    else if("\"Animal Id\"".compareTo(keyValue[0]) == 0)
                    {
                        // Without append mode, once a positive animal_count has been read, reading
                        // stops at the header row, since the count is all that mode keeps; with no
                        // count line or a count of 0, the rows are read and counted instead.
                        if (!appendToUnsentSessionAndAnimals && (m_sessionAnimalCount > 0))
                            break;
                        // Names from column 39 on, quotes removed, in the order WriteToCSV wrote
                        // them: life data, traits, activities.
                        for (int i = FixedColumnNum; i < keyValue.length; ++i)
                            customHeaders.add(StripQuotes(keyValue[i]));
                    }
                    else
                    {
                        // Rows narrower than the fixed columns are skipped and not counted.
                        if (keyValue.length < FixedColumnNum)
                            continue;

                        // In append mode getSessionAnimalCount later reports the list size instead
                        // of this running count.
                        ++m_sessionAnimalCount;

                        if (appendToUnsentSessionAndAnimals)
                        {
                            // Quotes are stripped only after splitting, so a comma inside a quoted
                            // value stays in it.
                            for (int i = 0; i < keyValue.length; ++i)
                                keyValue[i] = StripQuotes(keyValue[i]);

                            SessionAnimalData data = new SessionAnimalData();
                            data.setFromCsvFields(keyValue, customHeaders,
                                    headerFirstTraitsCount, headerSecondTraitsCount, headerActivitiesCount);
                            m_sessionAnimals.add(data);
                        }
                    }
                }

            }
            catch (Exception ex)
            {
                DeviceUtils.LogMsg(Log.VERBOSE, "LoadFromCSV", ex.getMessage());
                throw ex;
            }
        } finally {
            // Only the BufferedReader is closed; closing it also closes the wrapped FileReader.
            DeviceUtils.close(reader);
        }
    }

    /**
     * Removes one leading and one trailing double quote when present: a quoted abc gives abc, abc
     * stays unchanged, and abc with only a leading quote also gives abc.
     */
    private String StripQuotes(String value)
    {
        int start = 0;
        int length = value.length();
        if (value.startsWith("\""))
            ++start;
        if (value.endsWith("\""))
            --length;
        return value.substring(start, length);
    }

    /**
     * Quotes each cell and separates cells with a quote, comma, quote sequence, so the reader's
     * quoted split breaks exactly between cells: [a, b] becomes "a","b". An empty list, or a
     * single empty cell, gives an empty line with no quotes, because the joined text is empty.
     */
    private String joinCsvLine(List<String> fields)
    {
        String line = TextUtils.join("\",\"", fields);
        if (!line.isEmpty())
            line = "\"" + line + "\"";
        return line;
    }

    /**
     * Writes the session as a CSV. Custom column names are collected from every animal first, so
     * all rows share one header. Without forEmail, the key lines with the column counts and the
     * full 39 fixed headers come first; with forEmail, only the 20 email headers are written and
     * there are no key lines. Each non-null animal then adds one quoted row. Write errors are
     * logged and rethrown.
     */
    public void WriteToCSV(File filePath, boolean forEmail) throws IOException
    {
        FileWriter fw = null;
        BufferedWriter writer = null;
        try
        {
            try
            {
                fw = new FileWriter(filePath);
                writer = new BufferedWriter(fw);

                // Column order of the custom cells; the header row and every row's lookups use
                // this same list.
                ArrayList<String> usedCustomHeaders = new ArrayList<String>();

                DeviceUtils.LogMsg(Log.VERBOSE, "WriteToCSV", "START, check traits");

                int headerFirstTraits = 0;
                int headerSecondTraits = 0;
                int headerActivities = 0;

                // Three passes, life data then traits then activities, so the groups appear in
                // that order, and the shared set lets each name appear once, counted in the first
                // group that has it. With lifetime Horn, traits Horn and Temp, and activity
                // Drench, the three counts are 1, 1 and 1 and the columns read Horn, Temp, Drench.
                if (m_sessionAnimals != null)
                {
                    Set<String> headerUnique = new HashSet<String>();
                    for (SessionAnimalData data : m_sessionAnimals)
                    {
                        if ((data.m_animalData != null) && (data.m_animalData.GetCustomLifeTimeData() != null))
                        {
                            for (CustomSessionData traitData : data.m_animalData.GetCustomLifeTimeData())
                            {
                                String name = traitData.getName();
                                if (!headerUnique.contains(name))
                                {
                                    headerUnique.add(name);
                                    usedCustomHeaders.add(name);
                                    ++headerFirstTraits;
                                    DeviceUtils.LogMsg(Log.VERBOSE, "WriteToCSV", "FOUND LIFE DATA: " + name);
                                }
                            }
                        }
                    }
                    // A trait whose name was already taken by life data is not counted here, so on
                    // reload its column falls in the life-data range that setFromCsvFields leaves
                    // to AnimalData.
                    for (SessionAnimalData data : m_sessionAnimals)
                    {
                        if (data.GetCustomSessionData() != null)
                        {
                            for (CustomSessionData traitData : data.GetCustomSessionData())
                            {
                                String name = traitData.getName();
                                if (!headerUnique.contains(name))
                                {
                                    headerUnique.add(name);
                                    usedCustomHeaders.add(name);
                                    ++headerSecondTraits;
                                    DeviceUtils.LogMsg(Log.VERBOSE, "WriteToCSV", "FOUND TRAIT: " + name);
                                }
                            }
                        }
                    }
                    // Activities come last, and setFromCsvFields reads them after the trait
                    // columns.
                    for (SessionAnimalData data : m_sessionAnimals)
                    {
                        if (data.GetActivities() != null)
                        {
                            for (CustomSessionData traitData : data.GetActivities())
                            {
                                String name = traitData.getName();
                                if (!headerUnique.contains(name))
                                {
                                    headerUnique.add(name);
                                    usedCustomHeaders.add(name);
                                    ++headerActivities;
                                    DeviceUtils.LogMsg(Log.VERBOSE, "WriteToCSV", "FOUND ACTIVITY: " + name);
                                }
                            }
                        }
                    }
                }

                DeviceUtils.LogMsg(Log.VERBOSE, "WriteToCSV", "END, check traits");

                List<String> headers = new ArrayList<String>();

                if (!forEmail)
                {
                    // Key lines are unquoted key,value pairs that LoadFromCSV and
                    // getSessionNameAndDateFromCSV match by key.
                    writer.write("createdBy,Android");
                    writer.newLine();
                    writer.write("dateTimeCreated," + GetDateString(new Date()));
                    writer.newLine();
                    // userName and password are written with no value, so readers skip them.
                    writer.write("userName,");
                    writer.newLine();
                    writer.write("password,");
                    writer.newLine();

                    // The enum's name, read back by SessionType.valueOf.
                    writer.write("sessionType," + m_sessionType.name());
                    writer.newLine();
                    writer.write("session_id," + m_session_id);
                    writer.newLine();
                    writer.write("name," + m_name);
                    writer.newLine();
                    // The start date as epoch milliseconds; a null m_startDate writes an empty
                    // value, which LoadFromCSV turns into the current time.
                    writer.write("startDate," + GetDateString(m_startDate));
                    writer.newLine();
                    writer.write("note," + m_note);
                    writer.newLine();
                    writer.write("locationId," + m_locationId);
                    writer.newLine();
                    writer.write("session_kind," + m_session_kind);
                    writer.newLine();

                    writer.write("lifeData_length," + Integer.toString(headerFirstTraits));
                    writer.newLine();
                    writer.write("trait_length," + Integer.toString(headerSecondTraits));
                    writer.newLine();
                    writer.write("activities_length," + Integer.toString(headerActivities));
                    writer.newLine();
                    writer.write("animal_count," + Integer.toString((m_sessionAnimals != null) ? m_sessionAnimals.size() : 0));
                    writer.newLine();

                    // Fixed headers first, then the custom names, the same order getCsvFields
                    // fills.
                    headers.addAll(Arrays.asList(CsvHeaders));
                }
                else
                {
                    headers.addAll(Arrays.asList(CsvEmailHeaders));
                }

                headers.addAll(usedCustomHeaders);
                // Quoted like the rows, so its first piece is the quoted Animal Id that
                // LoadFromCSV and getSessionNameAndDateFromCSV look for.
                writer.write(joinCsvLine(headers));
                writer.newLine();

                Log.v("WriteToCSV", "Begin, write animals");

                // animals information
                if (m_sessionAnimals != null)
                {
                    for (SessionAnimalData data : m_sessionAnimals)
                    {
                        // A null entry produces no row.
                        if (data != null)
                        {
                            List<String> lines = data.getCsvFields(usedCustomHeaders, forEmail);
                            writer.write(joinCsvLine(lines));
                            writer.newLine();
                        }
                    }
                }

                Log.v("WriteToCSV", "End, write animals");

            }
            catch (IOException ex)
            {
                DeviceUtils.LogMsg(Log.VERBOSE, "WriteCSV ERROR", ex.getMessage());
                throw ex;
            }
        } finally {
            // Closing the BufferedWriter flushes the buffered lines and closes the FileWriter
            // beneath it.
            DeviceUtils.close(writer);
        }
    }

    /**
     * Parses an XML file into SessionData objects added to sessions, returning false after logging
     * any exception. Namespace processing is off, so tags are compared with their literal ads:
     * prefix, and boolean flags record which elements are open. Session fields are always read.
     * Animals, their readings and the ads:animal records outside ads:sessions are built only in
     * append mode; the outside records are collected and afterwards attached to matching session
     * animals. version decides where custom data and treatments are found: 1.0 anywhere in scope,
     * 2.0 only inside their plural wrapper elements.
     */
    public static boolean LoadFromXML(
            final double version,
            String path,
            boolean appendToUnsentSessionAndAnimals,
            ArrayList<SessionData> sessions)
    {
        FileInputStream fis = null;
        try
        {
            if (sessions == null)
                sessions = new ArrayList<SessionData>();

            XmlPullParser parser = Xml.newPullParser();
            final File file = new File(path);
            fis = new FileInputStream(file);
            // With namespace processing off, getName returns the qualified name as written, such
            // as ads:session, which is what every comparison below expects.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect it from the document itself.
            parser.setInput(fis, null);

            int event;
            event = parser.getEventType();
            // Flags for open elements. Each is set on a start tag and cleared on its end tag, and
            // branches test them to tell, for example, a session note from an animal note.
            boolean in_sessions = false;
            boolean in_session = false;
            boolean in_treatments = false;
            boolean in_defaultTraits = false;
            boolean in_customSessionDatas = false;
            boolean in_customLifeTimeDatas = false;
            boolean in_animals = false;
            boolean in_animalId = false;
            boolean in_customSessionData = false;
            boolean in_customLifeTimeData = false;
            boolean in_treatment = false;
            // Objects currently being filled; start tags replace them and end tags attach them to
            // their parent.
            SessionData session = null;
            SessionAnimalData sessionAnimal = null;
            AnimalData animalData = null;
            List<CustomSessionData> lifeTimeData = null;
            CustomSessionData customSessionData = null;
            CustomSessionData customLifeTimeData = null;
            // Animal records read outside ads:sessions, kept until the end for the merge.
            List<AnimalData> accumulatedAnimalData = new ArrayList<AnimalData>();

            // Only start and end tags are handled. Text is taken by nextText inside the start-tag
            // branches, which leaves the parser on that element's end tag, so the next() call
            // below skips it and the end tags of leaf elements never reach the end-tag branch.
            while (event != XmlPullParser.END_DOCUMENT) {
                String name;

                if (event == XmlPullParser.START_TAG)
                {
                    name = parser.getName();
                    DeviceUtils.LogMsg(Log.VERBOSE, "LoadXML", "Found name: <" + name + ">");
                    // The chain is tested top to bottom and only the first match runs, so order
                    // matters. The session-name branch excludes open default traits and custom
                    // data, so an ads:name inside them is not taken as the session name and can
                    // reach the custom-data branches further down.
                    if ((name.compareTo("ads:sessions") == 0)) {
                        in_sessions = true;
                    } else if (
                            in_sessions &
                                    (name.compareTo("ads:session") == 0)) {
                        // Each ads:session inside ads:sessions starts a new object, which the
                        // session-level branches below write into.
                        session = new SessionData();
                        in_session = true;
                    } else if (name.compareTo("ads:defaultTraits") == 0) {
                        // in session
                        in_defaultTraits = true;
                    } else if (name.compareTo("ads:defaultTreatments") == 0) {
                        // default treatments are not read
                    } else if (
                            in_session &
                                    (name.compareTo("ads:session_id") == 0)) {
                        // The stored id is the one in the file; WriteToXML writes a new random
                        // UUID here on every write rather than m_session_id.
                        session.m_session_id = parser.nextText();
                    } else if (
                            in_session &
                                    ((name.compareTo("ads:name") == 0) & !in_defaultTraits & !in_customSessionData & !in_customLifeTimeData)) {
                        // session name, not a default trait or custom data name
                        session.m_name = parser.nextText();
                    } else if (
                            in_session &
                                    (name.compareTo("ads:startDate") == 0)) {
                        // Unparsable or missing text becomes the current time, as in the CSV
                        // loader.
                        session.m_startDate = parseDate(parser.nextText());
                        if (session.m_startDate == null)
                            session.m_startDate = new Date();
                    } else if (
                            in_session &
                                    !in_animals &
                                    (name.compareTo("ads:note") == 0)) {
                        // session note, outside the animals list
                        session.m_note = parser.nextText();
                    } else if (
                            in_session &
                                    (name.compareTo("ads:locationId") == 0)) {
                        session.m_locationId = parser.nextText();
                    } else if (
                            in_session &
                                    (name.compareTo("ads:session_kind") == 0)) {
                        session.m_session_kind = parser.nextText();
                    } else if (
                            in_sessions &
                                    (name.compareTo("ads:animals") == 0)) {
                        // In append mode the session gets an animal list here, so ads:animal end
                        // tags have a list to add to; otherwise the list stays as it was and those
                        // end tags add nothing.
                        if (appendToUnsentSessionAndAnimals && (session.m_sessionAnimals == null))
                            session.m_sessionAnimals = new ArrayList<SessionAnimalData>();
                        // The count attribute of the session's animals element is stored in
                        // m_weightCount; non-numeric text throws, which ends the load with false.
                        String weightString = parser.getAttributeValue(null, "count");
                        if ((weightString != null) && (weightString.compareTo("") != 0))
                            session.m_weightCount = Integer.parseInt(weightString);
                        in_animals = true;
                    } else if (
                            in_sessions &
                                    (name.compareTo("ads:animal") == 0)) {
                        // Animals are created only in append mode. The nested flags below, except those of custom
                        // session data, are also set only in that mode, so their branches never run otherwise.
                        if (appendToUnsentSessionAndAnimals)
                            sessionAnimal = new SessionAnimalData();
                    } else if (
                            in_sessions &
                                    !in_animalId &
                                    (name.compareTo("ads:animalId") == 0)) {
                        // in animals animalId
                        // this creates an extra level between animal and the animalId subfields
                        if (appendToUnsentSessionAndAnimals)
                            in_animalId = true;
                    } else if (
                            in_animalId &
                                    (name.compareTo("ads:animalId") == 0)) {
                        // in animals animalId animalId
                        sessionAnimal.SetAnimalId(parser.nextText());
                    } else if (
                            in_animalId &
                                    (name.compareTo("ads:eid") == 0)) {
                        // in animals animalId electronic id
                        sessionAnimal.SetAnimalId(parser.nextText());
                    } else if (
                            in_animalId &
                                    (name.compareTo("ads:tag") == 0)) {
                        // in animals animalId tag
                        sessionAnimal.SetAnimalId(parser.nextText());
                    } else if (
                            in_animalId &
                                    (name.compareTo("ads:regionalId") == 0)) {
                        // in animals animalId regional id
                        sessionAnimal.SetAnimalId(parser.nextText());
                    } else if (
                            in_animalId &
                                    (name.compareTo("ads:alternateId") == 0)) {
                        // in animals animalId alternate id
                        sessionAnimal.SetAnimalId(parser.nextText());
                    } else if (
                            in_sessions &
                                    (name.compareTo("ads:weight") == 0)) {
                        // in animals weight
                        if (appendToUnsentSessionAndAnimals)
                        {
                            // A weight that is not a number becomes 0.0 instead of ending the
                            // load.
                            try
                            {
                                sessionAnimal.SetWeight(Double.valueOf(parser.nextText()));
                            }
                            catch (Exception ex)
                            {
                                sessionAnimal.SetWeight(0.0);
                            }
                        }
                    } else if (
                            in_sessions &
                                    (name.compareTo("ads:conditionScore") == 0)) {
                        // in animals condition
                        if (appendToUnsentSessionAndAnimals)
                        {
                            try
                            {
                                sessionAnimal.SetConditionScore(Short.valueOf(parser.nextText()));
                            }
                            catch (Exception ex)
                            {
                                sessionAnimal.SetConditionScore((short) 0);
                            }
                        }
                    } else if (
                            in_sessions &
                                    (name.compareTo("ads:draft") == 0)) {
                        // in animals draft
                        if (appendToUnsentSessionAndAnimals)
                            sessionAnimal.SetDraft(parser.nextText());
                    } else if (
                            in_sessions &
                                    (name.compareTo("ads:health") == 0)) {
                        // in animals health
                        if (appendToUnsentSessionAndAnimals)
                            sessionAnimal.SetHealth(parser.nextText());
                    } else if (
                            in_sessions &
                                    (name.compareTo("ads:customSessionDatas") == 0)) {
                        // in animals customSessionDatas
                        in_customSessionDatas = true;
                    } else if (
                            ((version == 1.0) & in_sessions &
                                    (name.compareTo("ads:customSessionData") == 0)) ||
                            ((version == 2.0) & in_sessions & in_customSessionDatas &
                                    (name.compareTo("ads:customSessionData") == 0))) {
                        // in animals customSessionData
                        in_customSessionData = true;
                    } else if (
                            in_customSessionData &
                                    (name.compareTo("ads:name") == 0)) {
                        // in custom session data name
                        if (appendToUnsentSessionAndAnimals)
                            customSessionData = new CustomSessionData(parser.nextText());
                    } else if (
                            in_customSessionData &
                                    (name.compareTo("ads:value") == 0)) {
                        // in custom session data value
                        if (appendToUnsentSessionAndAnimals)
                        {
                            // The value goes to the object made by the most recent name or
                            // treatment type; before any such element it is dropped.
                            if (customSessionData != null)
                                customSessionData.setValue(parser.nextText());
                        }
                    } else if (
                            !in_sessions &
                                    (name.compareTo("ads:animal") == 0)) {
                        // An ads:animal outside ads:sessions begins a full animal record, the form
                        // WriteToXML writes under its top-level animals element.
                        if (appendToUnsentSessionAndAnimals)
                            animalData = new AnimalData();
                    } else if (
                            !in_sessions &
                                    (name.compareTo("ads:animal_id") == 0)) {
                        if (appendToUnsentSessionAndAnimals)
                            animalData.SetAnimalId(parser.nextText());
                    } else if (
                            !in_sessions &
                                    (name.compareTo("ads:tag") == 0)) {
                        // in search tag
                        if (appendToUnsentSessionAndAnimals)
                            animalData.SetAnimalTag(parser.nextText());
                    } else if (
                            !in_sessions &
                                    (name.compareTo("ads:eid") == 0)) {
                        // in search electronic id
                        if (appendToUnsentSessionAndAnimals)
                            animalData.SetEid(parser.nextText());
                    } else if (
                            !in_sessions &
                                    (name.compareTo("ads:regionalId") == 0)) {
                        // in search regional id
                        if (appendToUnsentSessionAndAnimals)
                            animalData.SetRegionalId(parser.nextText());
                    } else if (
                            !in_sessions &
                                    (name.compareTo("ads:alternateId") == 0)) {
                        // in search alternate id
                        if (appendToUnsentSessionAndAnimals)
                            animalData.SetAlternateId(parser.nextText());
                    } else if (
                            !in_sessions &
                                    (name.compareTo("ads:group") == 0)) {
                        if (appendToUnsentSessionAndAnimals)
                            animalData.SetGroup(parser.nextText());
                    } else if (
                            !in_sessions &
                                    (name.compareTo("ads:sex") == 0)) {
                        if (appendToUnsentSessionAndAnimals)
                            animalData.SetSex(parser.nextText());
                    } else if (
                            !in_sessions &
                                    (name.compareTo("ads:dob") == 0)) {
                        if (appendToUnsentSessionAndAnimals)
                            animalData.SetDob(parser.nextText());
                    } else if (
                            !in_sessions &
                                    (name.compareTo("ads:breed") == 0)) {
                        if (appendToUnsentSessionAndAnimals)
                            animalData.SetBreed(parser.nextText());
                    } else if (
                            !in_sessions &
                                    (name.compareTo("ads:colour") == 0)) {
                        if (appendToUnsentSessionAndAnimals)
                            animalData.SetColour(parser.nextText());
                    } else if (
                            !in_sessions &
                                    (name.compareTo("ads:sire") == 0)) {
                        if (appendToUnsentSessionAndAnimals)
                            animalData.SetSire(parser.nextText());
                    } else if (
                            !in_sessions &
                                    (name.compareTo("ads:dam") == 0)) {
                        if (appendToUnsentSessionAndAnimals)
                            animalData.SetDam(parser.nextText());
                    } else if (
                            !in_sessions &
                                    (name.compareTo("ads:originalLocationId") == 0)) {
                        if (appendToUnsentSessionAndAnimals)
                            animalData.SetOriginalLocationId(parser.nextText());
                    } else if (
                            !in_sessions &
                                    (name.compareTo("ads:locationFarm") == 0)) {
                        if (appendToUnsentSessionAndAnimals)
                            animalData.SetLocationFarm(parser.nextText());
                    } else if (
                            !in_sessions &
                                    (name.compareTo("ads:locationProperty") == 0)) {
                        if (appendToUnsentSessionAndAnimals)
                            animalData.SetLocationProperty(parser.nextText());
                    } else if (
                            !in_sessions &
                                    (name.compareTo("ads:locationArea") == 0)) {
                        if (appendToUnsentSessionAndAnimals)
                            animalData.SetLocationArea(parser.nextText());
                    } else if (
                            !in_sessions &
                                    (name.compareTo("ads:status") == 0)) {
                        if (appendToUnsentSessionAndAnimals)
                            animalData.SetStatus(parser.nextText());
                    } else if (
                            !in_sessions &
                                    (name.compareTo("ads:customLifeTimeDatas") == 0)) {
                        // in search customLifeTimeDatas
                        if (appendToUnsentSessionAndAnimals)
                            in_customLifeTimeDatas = true;
                    } else if (
                            ((version == 1.0) & !in_sessions &
                                    (name.compareTo("ads:customLifeTimeData") == 0)) ||
                            ((version == 2.0) & !in_sessions & in_customLifeTimeDatas &
                                    (name.compareTo("ads:customLifeTimeData") == 0))) {
                        // in search customLifeTimeData
                        if (appendToUnsentSessionAndAnimals)
                            in_customLifeTimeData = true;
                    } else if (
                            in_customLifeTimeData &
                                    (name.compareTo("ads:name") == 0)) {
                        // in search customLifeTimeData name
                        if (appendToUnsentSessionAndAnimals)
                            customLifeTimeData = new CustomSessionData(parser.nextText());
                    } else if (
                            in_customLifeTimeData &
                                    (name.compareTo("ads:value") == 0)) {
                        // in search customLifeTimeData value
                        if (appendToUnsentSessionAndAnimals)
                        {
                            if (customLifeTimeData != null)
                                customLifeTimeData.setValue(parser.nextText());
                        }
                    } else if (
                            in_sessions &
                                    (name.compareTo("ads:treatments") == 0)) {
                        // in session treatments
                        if (appendToUnsentSessionAndAnimals)
                            in_treatments = true;
                    } else if (
                            ((version == 1.0) & in_sessions &
                                    (name.compareTo("ads:treatment") == 0)) ||
                            ((version == 2.0) & in_sessions & in_treatments &
                                    (name.compareTo("ads:treatment") == 0))) {
                        // in session treatment
                        if (appendToUnsentSessionAndAnimals)
                            in_treatment = true;
                    } else if (
                            in_treatment &
                                    (name.compareTo("ads:type") == 0)) {
                        // in session treatment type
                        if (appendToUnsentSessionAndAnimals)
                            customSessionData = new CustomSessionData(parser.nextText(), "Yes");
                    } else if (
                            in_animals &
                                    (name.compareTo("ads:note") == 0)) {
                        // in animals note
                        if (appendToUnsentSessionAndAnimals)
                            sessionAnimal.addNote(parser.nextText());
                    }
                }
                else if (event == XmlPullParser.END_TAG)
                {
                    // End tags clear the flags opened above and attach finished objects.
                    name = parser.getName();
                    DeviceUtils.LogMsg(Log.VERBOSE, "LoadXML", "Found name: </" + name + ">");
                    if ((name.compareTo("ads:sessions") == 0)) {
                        in_sessions = false;
                    } else if (in_sessions &
                            (name.compareTo("ads:animals") == 0)) {
                        in_animals = false;
                    } else if (
                            name.compareTo("ads:defaultTraits") == 0) {
                        in_defaultTraits = false;
                    }else if (
                                    name.compareTo("ads:defaultTreatments") == 0) {
                        // default treatments are not read
                    } else if (
                            (name.compareTo("ads:session") == 0)) {
                        // in session data
                        sessions.add(session);
                        // The finished session is appended to the caller's list, and the variable
                        // keeps pointing at it after the tag closes.
                        in_session = false;
                    } else if (
                            in_sessions &
                                    (name.compareTo("ads:animal") == 0) &
                                                appendToUnsentSessionAndAnimals) {
                        // in animals animal
                        if (session.m_sessionAnimals != null)
                            session.m_sessionAnimals.add(sessionAnimal);
                    } else if (
                            !in_sessions &
                                    (name.compareTo("ads:animal") == 0) &
                                                appendToUnsentSessionAndAnimals) {
                        // in search animal
                        if (lifeTimeData != null)
                            animalData.SetCustomLifeTimeData(lifeTimeData);
                        // Lifetime data is attached only if any was read, then the list is reset
                        // so the next animal starts empty.
                        accumulatedAnimalData.add(animalData);
                        lifeTimeData = null;
                    } else if (
                            in_animalId &
                                    (name.compareTo("ads:animalId") == 0) &
                                    appendToUnsentSessionAndAnimals) {
                        // in animals animalId
                        // this creates an extra level between animal and the animalId subfields
                        in_animalId = false;
                    } else if (
                            in_customSessionData &
                                    (name.compareTo("ads:customSessionData") == 0)) {
                        // in animals customSessionData
                        if (appendToUnsentSessionAndAnimals)
                            sessionAnimal.addCustomSessionData(customSessionData);
                        // Cleared even without append mode, since this flag is also set in that
                        // mode.
                        in_customSessionData = false;
                    } else if (
                            in_customSessionDatas &
                                    (name.compareTo("ads:customSessionDatas") == 0)) {
                        // element customSessionDatas could have multiple customSessionData elements
                        in_customSessionDatas = false;
                    } else if (
                            in_treatment &
                                    (name.compareTo("ads:treatment") == 0) &
                                    appendToUnsentSessionAndAnimals) {
                        // in session treatment
                        sessionAnimal.addActivity(customSessionData);
                        // Treatments become activities: the object added is the one most recently
                        // made, normally by this treatment's ads:type with the value Yes, held in
                        // the same variable as custom session data.
                        in_treatment = false;
                    } else if (
                            in_treatments &
                                    (name.compareTo("ads:treatments") == 0) &
                                    appendToUnsentSessionAndAnimals) {
                        // in session treatments
                        in_treatments = false;
                    } else if (
                            in_customLifeTimeDatas &
                                    (name.compareTo("ads:customLifeTimeDatas") == 0) &
                                    appendToUnsentSessionAndAnimals) {
                        // in search customLifeTimeDatas
                        in_customLifeTimeDatas = false;
                    } else if (
                            in_customLifeTimeData &
                                    (name.compareTo("ads:customLifeTimeData") == 0) &
                                    appendToUnsentSessionAndAnimals) {
                        // in search customLifeTimeData
                        if (lifeTimeData == null)
                            lifeTimeData = new ArrayList<CustomSessionData>();
                        // Lifetime entries gather in a list created on the first one and handed to
                        // the animal at its end tag.
                        lifeTimeData.add(customLifeTimeData);
                        in_customLifeTimeData = false;
                    }
                }

                // Moves to the next event; after nextText this steps past the leaf's end tag.
                event = parser.next();
            }

            // merge saved animal data
            if ((session != null) && (session.m_sessionAnimals != null))
            {
                // Only the session variable, the last ads:session opened, is merged. Each of its
                // animals with a non-empty id takes the first accumulated record whose animal_id,
                // eid, tag, alternateId or regionalId equals that id, tested in that order for
                // each record. For id A7, a record with tag A7 matches even when a later record
                // has animal_id A7. Unmatched animals keep their empty AnimalData.
                for (SessionAnimalData sessionAnimalData : session.m_sessionAnimals)
                {
                    String id = sessionAnimalData.GetAnimalId();
                    if (!TextUtils.isEmpty(id))
                    {
                        for (AnimalData data : accumulatedAnimalData)
                        {
                            if (id.compareTo(data.GetAnimalId()) == 0)
                            {
                                sessionAnimalData.SetAnimalData(data);
                                break;
                            }
                            if (id.compareTo(data.GetEid()) == 0)
                            {
                                sessionAnimalData.SetAnimalData(data);
                                break;
                            }
                            if (id.compareTo(data.GetAnimalTag()) == 0)
                            {
                                sessionAnimalData.SetAnimalData(data);
                                break;
                            }
                            if (id.compareTo(data.GetAlternateId()) == 0)
                            {
                                sessionAnimalData.SetAnimalData(data);
                                break;
                            }
                            if (id.compareTo(data.GetRegionalId()) == 0)
                            {
                                sessionAnimalData.SetAnimalData(data);
                                break;
                            }
                        }
                    }
                }
            }

            fis.close();
        }
        catch (Exception ex)
        {
            // Any exception, including parse errors and the number formats above, is logged, the
            // stream is closed and false returned; sessions may already hold the sessions
            // completed before the error.
            DeviceUtils.LogMsg(Log.VERBOSE, "LoadXML ERROR", ex.getMessage());
            DeviceUtils.close(fis);
            return false;
        }
        return true;
    }

    /**
     * Writes this session as version 1 XML, returning false after logging any exception. The
     * document is built in memory and written to the file in one go. With
     * appendToUnsentSessionAndAnimals, each animal's full record goes into a top-level animals
     * element, which LoadFromXML reads outside ads:sessions. With includeSession, the session and
     * each animal's readings follow inside sessions.
     */
    public boolean WriteToXML(double version, String path, boolean appendToUnsentSessionAndAnimals, boolean includeSession)
    {
        // Only version 1 is written; any other value returns false before the file is opened.
        if (version != 1)
            return false;
        FileOutputStream fos = null;
        try
        {
            final File file = new File(path);
            fos = new FileOutputStream(file);

            XmlSerializer serializer = Xml.newSerializer();
            // Output goes to a string first, and the bytes reach the file only after the
            // serializer is flushed.
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", false);
            String namespace = "http://animaldatainterface.org/Schema/2014/ADI";
            serializer.setPrefix("xsi", "http://www.w3.org/2001/XMLSchema-instance");
            // Binding ads to the namespace makes elements come out as ads:name and so on, the
            // literal form LoadFromXML compares against with namespace processing off.
            serializer.setPrefix("ads", namespace);
            serializer.startTag(namespace, "body");

            serializer.startTag(namespace, "header");
            // Double.toString writes the version as 1.0.
            WriteXMLNode(serializer, namespace, "version", Double.toString(version), false);
            WriteXMLNode(serializer, namespace, "createdBy", "GGL Android App", false);
            WriteXMLNode(serializer, namespace, "dateTimeCreated", GetDateString(new Date()), false);
            // Empty text with tagIfEmpty false, so neither userName nor password appears in the
            // output.
            WriteXMLNode(serializer, namespace, "userName", "", false);
            WriteXMLNode(serializer, namespace, "password", "", false);
            serializer.endTag(namespace, "header");

            // accumulated animal data
            if (appendToUnsentSessionAndAnimals && (m_sessionAnimals != null))
            {
                serializer.startTag(namespace, "animals");
                serializer.attribute("", "count", Integer.toString(m_sessionAnimals.size()));
                for (int i = 0; i < m_sessionAnimals.size(); i++)
                {
                    // Animals without AnimalData are left out of this block.
                    AnimalData animalData = m_sessionAnimals.get(i).GetAnimalData();
                    if (animalData != null)
                    {
                        serializer.startTag(namespace, "animal");
                        WriteXMLNode(serializer, namespace, "animal_id", animalData.GetAnimalId(), false);
                        WriteXMLNode(serializer, namespace, "tag", animalData.GetAnimalTag(), false);
                        WriteXMLNode(serializer, namespace, "eid", animalData.GetEid(), false);
                        WriteXMLNode(serializer, namespace, "regionalId", animalData.GetRegionalId(), false);
                        WriteXMLNode(serializer, namespace, "alternateId", animalData.GetAlternateId(), false);
                        // Each dated field carries its update time as a dateUpdated attribute in
                        // epoch milliseconds, omitted when the date is null; an empty value writes
                        // no element.
                        WriteXMLNode(serializer, namespace, "group", animalData.GetGroup(), "dateUpdated", GetDateString(animalData.GetGroupDateUpdated()), false);
                        WriteXMLNode(serializer, namespace, "sex", animalData.GetSex(), "dateUpdated", GetDateString(animalData.GetSexDateUpdated()), false);
                        WriteXMLNode(serializer, namespace, "dob", animalData.GetDob(), "dateUpdated", GetDateString(animalData.GetDobDateUpdated()), false);
                        WriteXMLNode(serializer, namespace, "breed", animalData.GetBreed(), "dateUpdated", GetDateString(animalData.GetBreedDateUpdated()), false);
                        WriteXMLNode(serializer, namespace, "colour", animalData.GetColour(), "dateUpdated", GetDateString(animalData.GetColourDateUpdated()), false);
                        WriteXMLNode(serializer, namespace, "sire", animalData.GetSire(), "dateUpdated", GetDateString(animalData.GetSireDateUpdated()), false);
                        WriteXMLNode(serializer, namespace, "dam", animalData.GetDam(), "dateUpdated", GetDateString(animalData.GetDamDateUpdated()), false);
                        WriteXMLNode(serializer, namespace, "originalLocationId", animalData.GetOriginalLocationId(), "dateUpdated", GetDateString(animalData.GetOriginalLocationIdDateUpdated()), false);
                        WriteXMLNode(serializer, namespace, "locationFarm", animalData.GetLocationFarm(), "dateUpdated", GetDateString(animalData.GetLocationFarmDateUpdated()), false);
                        WriteXMLNode(serializer, namespace, "locationProperty", animalData.GetLocationProperty(), "dateUpdated", GetDateString(animalData.GetLocationPropertyDateUpdated()), false);
                        WriteXMLNode(serializer, namespace, "locationArea", animalData.GetLocationArea(), "dateUpdated", GetDateString(animalData.GetLocationAreaDateUpdated()), false);
                        WriteXMLNode(serializer, namespace, "status", animalData.GetStatus(), "dateUpdated", GetDateString(animalData.GetStatusDateUpdated()), false);
                        // The wrapper appears only when the list exists, and each entry's name and
                        // value are written even when empty, so the reader can pair them.
                        if (animalData.GetCustomLifeTimeData() != null)
                        {
                            serializer.startTag(namespace, "customLifeTimeDatas");
                            for (CustomSessionData customLifeTimeData : animalData.GetCustomLifeTimeData())
                            {
                                serializer.startTag(namespace, "customLifeTimeData");
                                String dateString = GetDateString(customLifeTimeData.getUpdatedDate());
                                if (dateString.compareTo("") != 0)
                                    serializer.attribute("", "dateUpdated", dateString);
                                WriteXMLNode(serializer, namespace, "name", customLifeTimeData.getName(), true);
                                WriteXMLNode(serializer, namespace, "value", customLifeTimeData.getValue(), true);
                                serializer.endTag(namespace, "customLifeTimeData");
                            }
                            serializer.endTag(namespace, "customLifeTimeDatas");
                        }
                        serializer.endTag(namespace, "animal");
                    }
                }
                serializer.endTag(namespace, "animals");
            }

            if (includeSession) {
                serializer.startTag(namespace, "sessions");
                // A document always holds exactly one session.
                serializer.attribute("", "count", "1");
                serializer.startTag(namespace, "session");
                // The XML spelling of draftlist is draftList; the default case covers standard.
                switch (m_sessionType)
                {
                    case draftlist:
                        serializer.attribute("", "sessionType", "draftList");
                        break;
                    case template:
                        serializer.attribute("", "sessionType", "template");
                        break;
                    default:
                        serializer.attribute("", "sessionType", "standard");
                        break;
                }

                // A new random UUID on every write, independent of m_session_id.
                WriteXMLNode(serializer, namespace, "session_id", UUID.randomUUID().toString()   , false);

                WriteXMLNode(serializer, namespace, "name", m_name, false);

                WriteXMLNode(serializer, namespace, "startDate", GetDateString(m_startDate), false);
                WriteXMLNode(serializer, namespace, "locationId", m_locationId, false);
                WriteXMLNode(serializer, namespace, "session_kind", m_session_kind, false);
                // The session note sits inside a notes wrapper; LoadFromXML takes any ads:note as
                // the session note while no animals element is open.
                serializer.startTag(namespace, "notes");
                WriteXMLNode(serializer, namespace, "note", m_note, false);
                serializer.endTag(namespace, "notes");
                // treatment details for each animal


                if (m_sessionAnimals != null)
                {
                    serializer.startTag(namespace, "animals");
                    serializer.attribute("", "count", Integer.toString(m_sessionAnimals.size()));
                    for (int i = 0; i < m_sessionAnimals.size(); i++)
                    {
                        AnimalData animalData = m_sessionAnimals.get(i).GetAnimalData();
                        if (animalData != null)
                        {
                            serializer.startTag(namespace, "animal");
                            // Only the electronic id goes inside animalId; LoadFromXML sets the
                            // animal id from it, so the merge can find the record by that eid.
                            serializer.startTag(namespace, "animalId");
                            WriteXMLNode(serializer, namespace, "eid", animalData.GetEid(), false);
                            serializer.endTag(namespace, "animalId");
                            // A missing weight or score is written as 0, with the update time as a
                            // recorded attribute when it is known.
                            Double weight = m_sessionAnimals.get(i).GetWeight();
                            WriteXMLNode(serializer, namespace, "weight",
                                    weight != null ? Double.toString(weight) : "0", "recorded",
                                    GetDateString(m_sessionAnimals.get(i).GetWeightDateUpdated()), false);
                            Short score = m_sessionAnimals.get(i).GetConditionScore();
                            WriteXMLNode(serializer, namespace, "conditionScore",
                                    score != null ? Short.toString(score) : "0", "recorded",
                                    GetDateString(m_sessionAnimals.get(i).GetConditionScoreDateUpdated()), false);
                            WriteXMLNode(serializer, namespace, "draft",
                                    m_sessionAnimals.get(i).GetDraft(), "recorded",
                                    GetDateString(m_sessionAnimals.get(i).GetDraftDateUpdated()), false);
                            serializer.startTag(namespace, "notes");
                            if (m_sessionAnimals.get(i).GetAllNotes() != null)
                            {
                                for (int j = 0; j < m_sessionAnimals.get(i).GetAllNotes().size(); j++)
                                {
                                    // Notes get an empty recorded value, so no attribute is
                                    // written; an empty note writes no element.
                                    WriteXMLNode(serializer, namespace, "note",
                                            m_sessionAnimals.get(i).GetAllNotes().get(j), "recorded", "", false);
                                }
                            }
                            serializer.endTag(namespace, "notes");
                            WriteXMLNode(serializer, namespace, "health",
                                    m_sessionAnimals.get(i).GetHealth(), "recorded",
                                    GetDateString(m_sessionAnimals.get(i).GetHealthDateUpdated()), false);

                            // The wrapper is written even with no entries; a version 2.0 reader
                            // finds custom data only inside it.
                            serializer.startTag(namespace, "customSessionDatas");
                            List<CustomSessionData> customSessionDatas = m_sessionAnimals.get(i).GetCustomSessionData();
                            if (customSessionDatas != null)
                            {
                                for (int j = 0; j < customSessionDatas.size(); j++)
                                {
                                    serializer.startTag(namespace, "customSessionData");
                                    String dateString = GetDateString(customSessionDatas.get(j).getUpdatedDate());
                                    if (dateString.compareTo("") != 0)
                                        serializer.attribute("", "recorded", dateString);
                                    WriteXMLNode(serializer, namespace, "name", customSessionDatas.get(j).getName(), true);
                                    WriteXMLNode(serializer, namespace, "value", customSessionDatas.get(j).getValue(), true);
                                    serializer.endTag(namespace, "customSessionData");
                                }
                            }
                            serializer.endTag(namespace, "customSessionDatas");

                            // treatments appears only when the activity list exists; each
                            // treatment keeps just the activity name as its type, and its value is
                            // not written.
                            List<CustomSessionData> activities = m_sessionAnimals.get(i).GetActivities();
                            if (activities != null)
                            {
                                serializer.startTag(namespace, "treatments");
                                for (int j = 0; j < activities.size(); j++)
                                {
                                    serializer.startTag(namespace, "treatment");
                                    String dateString = GetDateString(activities.get(j).getUpdatedDate());
                                    if (dateString.compareTo("") != 0)
                                        serializer.attribute("", "recorded", dateString);
                                    WriteXMLNode(serializer, namespace, "type", activities.get(j).getName(), true);
                                    serializer.endTag(namespace, "treatment");
                                }
                                serializer.endTag(namespace, "treatments");
                            }

                            // When the animal was seen, as epoch milliseconds.
                            WriteXMLNode(serializer, namespace, "datetime",
                                    GetDateString(m_sessionAnimals.get(i).GetDateSeen()), false);
                            serializer.endTag(namespace, "animal");
                        }
                    }
                    serializer.endTag(namespace, "animals");
                }
                serializer.endTag(namespace, "session");
                serializer.endTag(namespace, "sessions");
            }

            serializer.endTag(namespace, "body");

            serializer.endDocument();
            serializer.flush();
            byte[] buffer = writer.toString().getBytes();
            fos.write(buffer);
            fos.close();
        }
        catch (Exception ex)
        {
            DeviceUtils.LogMsg(Log.VERBOSE, "WriteXML ERROR", ex.getMessage());
            DeviceUtils.close(fos);
            return false;
        }
        return true;
    }

    public String GetSessionId() { return m_session_id; }
    public String GetName() { return m_name; }
    public Date GetStartDate() { return m_startDate; }
    /**
     * The locale date of m_startDate in the default style, used by GetDisplayName; unlike the
     * static overload, its output is not what parseDate reads.
     */
    public String GetDateString()
    {
        return SimpleDateFormat.getDateInstance().format(m_startDate);
    }
    public String GetNote() { return m_note; }
    public String GetLocationId() { return m_locationId; }
    public String GetSession_kind() { return m_session_kind; }
    public Event GetEvent() { return m_event; }
    public SessionType GetSessionType() { return m_sessionType; }
    /**
     * Returns the live list, not a copy, so changes made by the caller change what the writers
     * output.
     */
    public List<SessionAnimalData> GetSessionAnimals() { return m_sessionAnimals; };

    public void SetSessionId(String value) { m_session_id = value; }
    public void SetName(String value) { m_name = value; }
    public void SetStartDate(Date value) { m_startDate = value; }
    public void SetNote(String value) { m_note = value; }
    public void SetLocationId(String value) { m_locationId = value; }
    public void SetSession_kind(String value) { m_session_kind = value; }
    public void SetEvent(Event value) { m_event = value; }
    public void SetSessionType(SessionType value) { m_sessionType = value; }
    public void SetSessionAnimals(List<SessionAnimalData> value) { m_sessionAnimals = value; };

    TraitTable GetTraitTable() { return m_TraitTable; }
    void SetTraitTable(TraitTable table) { m_TraitTable = table; }

    boolean GetIsTraitSession() { return m_IsTraitSession; }
    void SetIsTraitSession(boolean set) { m_IsTraitSession = set; }


    private int m_tagCount = 0;
    protected int GetTagCount(){ return m_tagCount; }
    void SetTagCount(int count) { m_tagCount = count; }

    /**
     * Filled by LoadFromXML from the count attribute of a session's ads:animals element.
     */
    private int m_weightCount = 0;
    public int GetWeightCount(){ return m_weightCount; }
    public void SetWeightCount(int count) { m_weightCount = count; }


    /**
     * Prefers the list size whenever a list exists, caching it; otherwise it returns the count
     * from the last CSV load, or null if none has run, since XML loading never sets the count.
     */
    public Integer getSessionAnimalCount()
    {
        if (m_sessionAnimals != null)
            m_sessionAnimalCount = m_sessionAnimals.size();
        return m_sessionAnimalCount;
    }

}
