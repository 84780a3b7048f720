/*
 * Collects the details of an NLIS livestock transfer for the session files named in the launching
 * intent, checks them, asks for confirmation, and hands the animals' EIDs to nlis_sender. onCreate
 * builds the form and wires spinner and checkbox listeners that keep the chosen authorisation
 * level, species, bred-on-vendor flag and time since purchase in fields. The OK button runs
 * ValidateFields and then sendSelectedSessionsToNLIS, and the Yes button on the confirm dialog
 * starts the send. The 3rd-party flow adds a disclaimer dialog before sending. Both flows report
 * back through handleResponse on the UI thread. GetTags rereads the session files from disk on
 * every call, so the validated tags and the sent tags come from separate reads.
 */
package velvonor.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.mellarel.am.ggl_device.AnimalData;
import com.mellarel.am.ggl_device.SessionData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class act_nlis_options extends BaseActivity {
		
	/**
	 * Session file names relative to the sessions data path, filled once in onCreate from the
	 * newline-separated "filenames" extra and read by every GetTags call.
	 */
	private final List<String> m_SelectedSessionFiles = new ArrayList<>();
	/**
	 * True only when the "Is3rdParty" extra is exactly "true". It decides which fields are shown,
	 * whether first and last name are validated, and which send flow is used.
	 */
	private boolean m_Is3rdParty = false;	
	/**
	 * 1-based position of the selected authorisation item. It stays "1" until the spinner reports
	 * a selection, and only the 3rd-party send uses it.
	 */
	private String m_Level = "1";
    /**
     * Starts true to match the checkbox, which is set checked before its listener is attached. For
     * cattle the checkbox is hidden, but the last value is still sent.
     */
    private boolean m_bredOnVendor = true;
    /**
     * Text of the selected time-since-purchase item, including the "-- Select --" placeholder.
     * Sending reads it as it stands, even when bred-on-vendor is true and the spinner is hidden.
     */
    private String m_timeSincePurchase = "";
    /**
     * Text of the selected species item, read by validation, by the visibility logic and by both
     * send flows.
     */
    private String m_species = "";

    private final  String ProgressMessage = "Sending to NLIS";
    /**
     * Shown as the message of the second dialog in the 3rd-party flow. The send only starts if the
     * user answers Yes to it.
     */
    private final String Disclaimer = "I warrant that I am authorised by the authoriser named above to notify MLA of " +
            "this transfer on their behalf. I acknowledge that I am liable for all losses and damages arising out of this " +
            "warranty being incorrect and  indemnify MLA for those losses or damages.";

    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.layout_nlis_options);
		super.onCreate(savedInstanceState);


        initializeProgressBar();
				
		// The intent must carry "Is3rdParty", because calling compareTo on a null extra throws.
		// Any value other than exactly "true" selects the ordinary transfer.
		m_Is3rdParty = act_nlis_options.this.getIntent().getStringExtra("Is3rdParty").compareTo("true") == 0;
        VelvoNorApplication app = (VelvoNorApplication) getApplication();

        List<String> list = new ArrayList<String>();

        // Each address book entry is offered as "Name (Value)" in both NLIS number fields.
        // Whatever text ends up in a field is later passed to GetMappingValue as it stands.
        for (Settings.Mapping map : app.getSettings().GetAddressBook()) {
            list.add(map.GetName() + " (" + map.GetValue() + ")");
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>
                (this, android.R.layout.simple_dropdown_item_1line, list);

		TextView nlisFromHeader         = (TextView)findViewById(R.id.NLISNumber1Header);
		TextView nlisToHeader           = (TextView)findViewById(R.id.NLISNumber2Header);
		// NLISNumber1 is the field under the "From NLIS Number:" header.
		AutoCompleteTextView nlisFrom      = (AutoCompleteTextView)findViewById(R.id.NLISNumber1);
		AutoCompleteTextView nlisTo        = (AutoCompleteTextView)findViewById(R.id.NLISNumber2);
        TextView nvdNum                 = (TextView)findViewById(R.id.NVDNumber);
        TextView totalHeadHeader        = (TextView)findViewById(R.id.TotalHeadHeader);
        EditText totalHead              = (EditText)findViewById(R.id.TotalHead);

		DatePicker nlisDate             = (DatePicker) findViewById(R.id.NLISTransferDate);
		TextView header                 = (TextView)findViewById(R.id.nlis_options_header);
		TextView nlisAuthHeader         = (TextView)findViewById(R.id.AuthLevelHeader);
		TextView nlisFirstNameHeader    = (TextView)findViewById(R.id.FirstNameHeader);
		EditText nlisFirstName          = (EditText)findViewById(R.id.FirstName);
		TextView nlisLastNameHeader     = (TextView)findViewById(R.id.LastNameHeader);
		EditText nlisLastName           = (EditText)findViewById(R.id.LastName);
        Spinner nlisAuthLevel           = (Spinner)findViewById(R.id.AuthLevelSelect);
        TextView bredOnVendorHeader     = (TextView)findViewById(R.id.BredOnVendorHeader);
        CheckBox bredOnVendor           = (CheckBox)findViewById(R.id.BredOnVendor);
        TextView timeSincePurchaseHeader = (TextView)findViewById(R.id.TimeSincePurchaseHeader);
        Spinner timeSincePurchase       = (Spinner)findViewById(R.id.TimeSincePurchase);
        Spinner species                 = (Spinner)findViewById(R.id.SpeciesSelect);

         // Set the number of characters the user must type before the drop down list is shown
        nlisFrom.setThreshold(1);
        nlisTo.setThreshold(1);
		/*
		 * Setup the AuthLevel spinner.
		 */
		List<String> levelItems = new ArrayList<String>();
		levelItems.add("Vendor Authorisation");
		levelItems.add("Buyer Authorisation");
		levelItems.add("Other Authorisation");
		ArrayAdapter<String> levelAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, levelItems);
 
        levelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner

        nlisAuthLevel.setAdapter(levelAdapter);
        /*
         * Setup the Time Since Purchase spinner.
         */
        List<String> timeSincePurchaseItems = new ArrayList<String>();
        timeSincePurchaseItems.add("-- Select --");
        timeSincePurchaseItems.add("Less than 2 Months");
        timeSincePurchaseItems.add("2-6 Months");
        timeSincePurchaseItems.add("6-12 Months");
        timeSincePurchaseItems.add("More than 12 Months");
        ArrayAdapter<String> timeSincePurchaseAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, timeSincePurchaseItems);

        timeSincePurchaseAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner

        timeSincePurchase.setAdapter(timeSincePurchaseAdapter);

        /*
         * Setup the Species spinner.
         */
        List<String> speciesItems = new ArrayList<String>();
        speciesItems.add("-- Select --");
        speciesItems.add("Sheep");
        speciesItems.add("Cattle");
        speciesItems.add("Goats");
        speciesItems.add("Pigs");
        ArrayAdapter<String> speciesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, speciesItems);

        speciesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner

        species.setAdapter(speciesAdapter);


        // Authorisation level is the 1-based position of the selected item
        nlisAuthLevel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // The position is 0-based, so "Vendor Authorisation" at position 0 becomes "1" and
                // "Other Authorisation" at position 2 becomes "3".
                m_Level = Integer.toString(position + 1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Time since purchase is only asked for when the animals were not bred on the vendor's property
        bredOnVendor.setChecked(true);
        bredOnVendor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()  {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag is updated even while the checkbox is hidden for cattle. It is also
                // reread when the species changes away from Cattle.
                m_bredOnVendor = isChecked;
                if (!m_bredOnVendor) {
                    timeSincePurchase.setVisibility(View.VISIBLE);
                    timeSincePurchaseHeader.setVisibility(View.VISIBLE);
                } else {
                    timeSincePurchase.setVisibility(View.GONE);
                    timeSincePurchaseHeader.setVisibility(View.GONE);
                }
            }
           });


        // The initial hide matches the checked box, since the listener did not run for the
        // setChecked(true) call above.
        timeSincePurchase.setVisibility(View.GONE);
        timeSincePurchaseHeader.setVisibility(View.GONE);
        // Remember the selected time since purchase
        timeSincePurchase.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {

                String item = (String) parent.getItemAtPosition(position);
                m_timeSincePurchase = item;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        species.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {

                String item = (String) parent.getItemAtPosition(position);
                m_species = item;

                // For cattle, bred-on-vendor, time since purchase and total head are all hidden.
                // ValidateFields skips those checks for cattle and checks EIDs instead.
                if (m_species.equals("Cattle")) {
                    timeSincePurchase.setVisibility(View.GONE);
                    timeSincePurchaseHeader.setVisibility(View.GONE);
                    bredOnVendor.setVisibility(View.GONE);
                    bredOnVendorHeader.setVisibility(View.GONE);
                    totalHead.setVisibility(View.GONE);
                    totalHeadHeader.setVisibility(View.GONE);
                } else {
                    // When leaving Cattle, the time-since-purchase row is shown again only if the
                    // box is unchecked, so its visibility stays consistent with the checkbox.
                    if (!m_bredOnVendor) {
                        timeSincePurchase.setVisibility(View.VISIBLE);
                        timeSincePurchaseHeader.setVisibility(View.VISIBLE);
                    } else {
                        timeSincePurchase.setVisibility(View.GONE);
                        timeSincePurchaseHeader.setVisibility(View.GONE);
                    }
                    bredOnVendor.setVisibility(View.VISIBLE);
                    bredOnVendorHeader.setVisibility(View.VISIBLE);
                    totalHead.setVisibility(View.VISIBLE);
                    totalHeadHeader.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        nlisFrom.setAdapter(adapter);
        nlisTo.setAdapter(adapter);

        nlisFrom.setText("");
        nlisTo.setText("");

		nlisFromHeader.setText("From NLIS Number:");

		// The authorisation level and the first and last name inputs appear only in the 3rd-party
		// flow, and only that flow validates or sends them.
		nlisAuthHeader.setVisibility(m_Is3rdParty ? View.VISIBLE : View.GONE);
		nlisAuthLevel.setVisibility(m_Is3rdParty ? View.VISIBLE : View.GONE);
		nlisFirstNameHeader.setVisibility(m_Is3rdParty ? View.VISIBLE : View.GONE);
		nlisFirstName.setVisibility(m_Is3rdParty ? View.VISIBLE : View.GONE);
		nlisLastNameHeader.setVisibility(m_Is3rdParty ? View.VISIBLE : View.GONE);
		nlisLastName.setVisibility(m_Is3rdParty ? View.VISIBLE : View.GONE);
        header.setText(m_Is3rdParty ? "NLIS 3rd Party Transfer" : "NLIS Transfer");

		String filenames = getIntent().getStringExtra("filenames");
			
		// The "filenames" extra must be present, or split throws. split drops trailing empty
		// pieces, so "a\nb\n" yields two files.
		String[] files = filenames.split("\n");
		Collections.addAll(m_SelectedSessionFiles, files);

        // Pre-filled with the number of animals that have an EID or a visual tag. For cattle this
        // field is hidden but its value is still the total that is sent. It stays empty when a
        // session file cannot be read.
        try {
            totalHead.setText(String.valueOf(GetTags().size()));
        } catch (IOException e) {
            // If a file cannot be read, the total head field is left empty. For non-cattle this
            // fails the head-count check, and for cattle the parse in sendSelectedSessionsToNLIS
            // fails.
            Utils.ShowMessage(this, R.string.general_error, "File not found");
        }

        ((Button) findViewById(R.id.nlis_ok_button)).setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v){
    			// Validation stops at the first failing rule and shows its message. Nothing is
    			// sent unless every rule passes.
    			if (ValidateFields())
    				sendSelectedSessionsToNLIS();
    		}
    	});
    	
        ((Button) findViewById(R.id.nlis_cancel_button)).setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			finish();
    		}
    	});

	}

	/**
	 * Builds the confirm text, singular only for a total of 1: 1 gives "this 1 animal", 3 gives
	 * "these 3 animals". multitag switches the verb to "register", and the only call here passes
	 * false.
	 */
	private String GetConfirmMessage(boolean multitag, int total){
		String thisOrThese;
		String plural;
		if (total == 1){
			thisOrThese = "this";
			plural = "";
		} else {
			thisOrThese = "these";
			plural = "s";
		}

		String message;
		if (multitag)
			message = "Are you sure you want to register " + thisOrThese + " " + Integer.toString(total) + " animal" + plural + "?";
		else
			message = "Are you sure you want to transfer " + thisOrThese + " " + Integer.toString(total) + " animal" + plural + "?";
		
		return message;
	}

    /**
     * Checks run in this order: From and To present and different, species chosen, NVD present,
     * then cattle or non-cattle rules, then names for 3rd party. Each failure shows one message
     * and returns false.
     */
    private boolean ValidateFields()
    {
        AutoCompleteTextView nlisFrom      = (AutoCompleteTextView)findViewById(R.id.NLISNumber1);
        AutoCompleteTextView nlisTo        = (AutoCompleteTextView)findViewById(R.id.NLISNumber2);
        EditText totalHead              = (EditText)findViewById(R.id.TotalHead);
        Integer headCount = 0;
        TextView nvdNumberTxt           = (TextView)findViewById(R.id.NVDNumber);
        String   nvdNumber = nvdNumberTxt.getText().toString();

        // Blank means empty after trimming, so a field of spaces is rejected.
        if(TextUtils.isEmpty(nlisFrom.getEditableText().toString().trim()))
        {
            Utils.ShowMessage(this, R.string.general_error, "NLIS 'From' Number cannot be blank.");
            return false;
        }
        else
        {
            if(TextUtils.isEmpty(nlisTo.getEditableText().toString().trim()))
            {
                Utils.ShowMessage(this, R.string.general_error, "NLIS 'To' Number cannot be blank.");
                return false;
            }
            else
            {
                // The comparison ignores case but not surrounding spaces, so "abc" and "ABC" are
                // rejected while "abc " and "abc" pass.
                if (nlisFrom.getEditableText().toString().compareToIgnoreCase(nlisTo.getEditableText().toString()) == 0)
                {
                    Utils.ShowMessage(this, R.string.general_error, "The NLIS 'To' and 'From' Numbers cannot be the same.");
                    return false;
                }
            }
        }

        // m_species is empty before the spinner reports a selection. The placeholder item is
        // rejected as well.
        if(TextUtils.isEmpty(m_species) || m_species.equals("-- Select --"))
        {
            Utils.ShowMessage(this, R.string.general_error, "You must select the species of the animals being transferred.");
            return false;
        }

        if(TextUtils.isEmpty(nvdNumber))
        {
            Utils.ShowMessage(this, R.string.general_error, "You must provide an NVD Number for the animals being transferred.");
            return false;
        }

        // Non-cattle transfers need a time since purchase when not bred on the vendor, and a
        // positive head count typed or kept in the field.
        if (!m_species.equals("Cattle"))
        {
            if (!m_bredOnVendor) {
                if (m_timeSincePurchase == null || m_timeSincePurchase.equals("-- Select --")) {
                    Utils.ShowMessage(this, R.string.general_error, "You must select the time since purchase for the animals being transferred.");
                    return false;
                }
            }

            String headCountStr = totalHead.getText().toString();
            if (headCountStr != null && !headCountStr.equals("")) {
                // An empty field leaves headCount at 0, which then fails the check below, as does
                // any zero or negative number.
                headCount = Integer.valueOf(Integer.parseInt(headCountStr));
            }
            if (headCount <= 0) {
                Utils.ShowMessage(this, R.string.general_error, "You must provide the total number of animals to be sent.");
                return false;
            }
        } else {

            // Cattle are checked per animal instead. The files are read again here, and a read
            // failure blocks the send.
            ArrayList<String> tags;
            try {
                tags = GetTags();
            } catch (IOException e) {
                Utils.ShowMessage(this, R.string.general_error, "File not found");
                return false;
            }

            Integer noEID = 0;
            for (int i = 0; i < tags.size(); i++) {
                String eid = tags.get(i);
                // GetTags adds the EID of animals that have only a visual tag, so each such animal
                // appears here as an empty string. A single one is enough to block a cattle
                // transfer.
                if (eid == null || eid.equals("")) {
                    noEID++;
                }
            }
            if (noEID > 0) {
                Utils.ShowMessage(this, R.string.general_error, "All of the animals in the selected sessions do not have EID Tags, please ensure that all Cattle to be sent to NLIS have EID Tags.");
                return false;
            }
        }

        // Names are checked only for 3rd-party transfers. Blank again means empty after trimming.
        if (m_Is3rdParty){
            EditText nlisFirstName      = (EditText)findViewById(R.id.FirstName);
            EditText nlisLastName       = (EditText)findViewById(R.id.LastName);

            if(nlisFirstName.getEditableText().toString().trim().compareTo("") == 0)
            {
                Utils.ShowMessage(this, R.string.general_error, "First name cannot be blank");
                return false;
            }
            if(nlisLastName.getEditableText().toString().trim().compareTo("") == 0)
            {
                Utils.ShowMessage(this, R.string.general_error, "Last name cannot be blank");
                return false;
            }
        }

        return true;
    }

	/**
	 * Reads every selected session file from disk on each call and returns one EID per animal.
	 * Duplicates across sessions are kept. A file that cannot be read throws, so nothing is sent
	 * without its animals.
	 */
	private ArrayList<String> GetTags() throws IOException {

        ArrayList<String> tags = new ArrayList<>();

        for (String file : m_SelectedSessionFiles) {

            SessionData sessionData = new SessionData();
            File sessionFile = new File(AppFiles.getSessionsDataPath(), file);

            sessionData.LoadFromCSV(sessionFile, true);

            // A session that yields no animal list adds nothing and does not stop the loop.
            if(sessionData.GetSessionAnimals() == null) {
                continue;
            }

            List<SessionData.SessionAnimalData> animals = sessionData.GetSessionAnimals();

            for (int animalIndex = 0; animalIndex < animals.size(); ++animalIndex) {
                SessionData.SessionAnimalData sad = animals.get(animalIndex);
                if (sad == null)
                    continue;

                if(sad.GetAnimalData() == null) {
                    continue;
                }

                AnimalData animal = sad.GetAnimalData();

                // Skip animals with neither an EID nor a visual tag
                if (animal.GetEid().trim().compareTo("") == 0 && animal.GetAnimalTag().trim().compareTo("") == 0) {
                    continue;
                }

                // Only the EID is added, so an animal with a visual tag but no EID still counts
                // toward the total as an empty string.
                tags.add(animal.GetEid());
	        }
        }

        return tags;
    }
	
	/**
	 * Test mode is on when a file named "testmode" exists in the data directory. The result is
	 * only passed to nlis_sender.
	 */
	private boolean UseTestMode()
	{
		File datapath = AppFiles.getDataPath(false);
		File testModeFile = new File(datapath, "testmode");
		return testModeFile.exists();
	}

    private void handleResponse(final BaseActivity activity, boolean ok, String errMsg, Integer totalHead) {

        // The progress bar shown when the send started is hidden whatever the outcome.
        activity.makeProgressBarGone();
        if (!ok)
        {
            // An empty or null error from the sender is replaced by a generic message. The
            // activity stays open so the user can try again.
            Utils.ShowMessage(act_nlis_options.this, R.string.general_error, (errMsg == null || errMsg.equals("")) ? "There was an error sending to NLIS." : errMsg);
        } else {
            AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
            alertDialog.setTitle("");
            String sTotal = Integer.toString(totalHead);
            sTotal = sTotal + " animals updated in NLIS";
            // The count comes from the head total passed when the send started, not from the
            // server reply. 1 gives "1 animal updated in NLIS" and 5 gives "5 animals updated in
            // NLIS".
            if (totalHead.intValue() == 1) {
                sTotal = "1 animal updated in NLIS";
            }
            alertDialog.setMessage(sTotal);
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    switch (which) {
                        case AlertDialog.BUTTON_POSITIVE:
                            alertDialog.hide();
                            // Success closes the options screen only after the user taps OK.
                            act_nlis_options.this.finish();
                            break;
                    }
                }
            });
            alertDialog.show();
        }

    }

    /**
     * Combines the picked date with the current clock time as "yyyyMMdd hh:mmAM/PM". Calendar.HOUR
     * runs 0-11, so hour 0 is written as 12: 12:05 in the afternoon gives "12:05PM".
     */
    private String getSendDate(DatePicker nlisDate)
    {
        Calendar cal = Calendar.getInstance();

        int tHour = cal.get(Calendar.HOUR);
        // A HOUR value of 0 means 12 o'clock in either half of the day.
        if (tHour == 0) tHour = 12;
        String hour = Integer.toString(tHour);
        String minute = Integer.toString(cal.get(Calendar.MINUTE));

        String year = Integer.toString(nlisDate.getYear());
        String month = Integer.toString(nlisDate.getMonth() + 1);
        String day = Integer.toString(nlisDate.getDayOfMonth());

        String meridian = "AM";

        if (cal.get(Calendar.AM_PM) == Calendar.PM) { meridian = "PM"; }

        // Month, day, hour and minute are zero-padded to two digits. For example, month 3, day 7
        // and a time of 9:05 in the evening give the year followed by "0307 09:05PM".
        if (month.length() == 1) month = "0" + month;
        if (day.length() == 1) day = "0" + day;
        String sendDate = year + month + day;

        if (hour.length() == 1) hour = "0" + hour;
        if (minute.length() == 1) minute = "0" + minute;
        sendDate += (" " + hour + ":" + minute + meridian);

        return sendDate;
    }

	/**
	 * Runs after ValidateFields has passed. It gathers values, rereads the tags, then shows a
	 * Yes/No dialog whose listener does the actual send. The return value is not used by the OK
	 * button.
	 */
	private boolean sendSelectedSessionsToNLIS(){
        try
        {
            AutoCompleteTextView nlisFrom      = (AutoCompleteTextView)findViewById(R.id.NLISNumber1);
            AutoCompleteTextView nlisTo        = (AutoCompleteTextView)findViewById(R.id.NLISNumber2);
            EditText nvdNum                 = (EditText)findViewById(R.id.NVDNumber);
            EditText totalHead              = (EditText)findViewById(R.id.TotalHead);
            DatePicker nlisDate             = (DatePicker) findViewById(R.id.NLISTransferDate);
            // For non-cattle this is the validated positive count. For cattle it is the prefilled
            // tag count, and an empty field throws into the outer catch, which shows the exception
            // message.
            Integer total = Integer.parseInt(totalHead.getText().toString());
            ArrayList<String> tags = new ArrayList<String>();

            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("Confirm");
            alertDialog.setMessage(GetConfirmMessage(false, total));

            String errorMessage = null;

            boolean ok = true;

            try
            {
                // This fresh read supplies the tags that are sent. It can differ from the read
                // done during validation if the files changed in between.
                tags.addAll(GetTags());
            }
            catch(Exception e)
            {
                ok = false;
                errorMessage = "File not found";
            }

            if(!ok)
            {
                Utils.ShowMessage(this, R.string.general_error, errorMessage);
                // A read failure here shows "File not found" and skips the confirm dialog, so
                // nothing is sent.
                return true;
            }

            VelvoNorApplication app = (VelvoNorApplication) getApplication();

            boolean useTestMode = UseTestMode();

            String sendDate = getSendDate(nlisDate);
            // Destination and source values come from looking up the field text in settings, not
            // from the raw text itself.
            String destPIC = app.getSettings().GetMappingValue(nlisTo.getText().toString());
            String sourcePIC = app.getSettings().GetMappingValue(nlisFrom.getText().toString());
            String nvdNo = nvdNum.getText().toString();
            final BaseActivity activity = this;
            DialogInterface.OnClickListener dialogListener;
            if (m_Is3rdParty) {

                EditText nlisFirstName      = (EditText)findViewById(R.id.FirstName);
                EditText nlisLastName       = (EditText)findViewById(R.id.LastName);
                String firstName = nlisFirstName.getText().toString();
                String lastName = nlisLastName.getText().toString();
                // The name fields are read here and captured by the listener. Changes made while
                // the dialog is open are therefore not sent.
                dialogListener = get3rdPartyTransferDialogListener(activity, alertDialog, tags, useTestMode, sendDate, destPIC, sourcePIC, nvdNo, firstName, lastName, total);

            } else {

                dialogListener = getP2PTransferDialogListener(activity, alertDialog, tags, useTestMode, sendDate, destPIC, sourcePIC, nvdNo, total);

            }
            // Both buttons share one listener, which tells them apart by the which argument.
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", dialogListener);
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", dialogListener);
            alertDialog.show();



            return true;
        }
        catch(Exception e)
    	{
    		Utils.ShowMessage(this, R.string.general_error, e.getMessage());
            return false;
    	}


    }

    /**
     * Builds the listener for an ordinary transfer. No hides the dialog, and Yes starts a
     * "Transfer" send with the captured values.
     */
    private DialogInterface.OnClickListener getP2PTransferDialogListener(final BaseActivity activity, final AlertDialog finalAlertDialog, final ArrayList<String> finalTags, final boolean useTestMode, final String finalSendDate,
                                                                         final String finalDestPIC, final String finalSourcePIC, final String finalNvdNo, final Integer finalTotalHead) {
        DialogInterface.OnClickListener dialogListener;

        dialogListener = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                switch (which)
                {
                    case AlertDialog.BUTTON_NEGATIVE:
                        finalAlertDialog.hide();

                        break;
                    case AlertDialog.BUTTON_POSITIVE:
                        nlis_sender sender = new nlis_sender("Transfer", new nlis_sender.SenderCallback() {
                            @Override
                            public void done(final boolean success, final String errMsg) {
                                // done is routed through runOnUiThread, so handleResponse touches
                                // views on the UI thread whichever thread nlis_sender calls it on.
                                act_nlis_options.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        handleResponse(activity, success, errMsg, finalTotalHead);
                                    }
                                });
                            }
                        }, useTestMode);

                        // The progress bar is shown before the send starts. handleResponse hides
                        // it when the callback arrives.
                        activity.makeProgressBarVisible(ProgressMessage);
                        VelvoNorApplication app = (VelvoNorApplication) getApplication();
                        sender.SetUserName(app.getSettings().GetUserName());
                        sender.SetPassword(app.getSettings().GetPassword());
                        // The bred-on-vendor flag, time since purchase and species are read from
                        // the fields when Yes is tapped, not captured when the dialog was built.
                        sender.doSendTransfer(finalTags, finalDestPIC, finalSourcePIC, finalSendDate, finalNvdNo, finalTotalHead, m_bredOnVendor, m_timeSincePurchase, m_species);
                        break;
                    default:
                        break;
                }
            }
        };
        return dialogListener;
    }

    /**
     * Same as the ordinary listener, except that Yes opens a disclaimer dialog first. Only a
     * second Yes sends a "3rdPartyTransfer" with the authorisation level and names.
     */
    private DialogInterface.OnClickListener get3rdPartyTransferDialogListener(final BaseActivity activity, final AlertDialog finalAlertDialog, final ArrayList<String> finalTags, final boolean useTestMode, final String finalSendDate,
                                                                              final String finalDestPIC, final String finalSourcePIC, final String finalNvdNo, final String finalFirstName, final String finalLastName, final Integer finalTotalHead) {
        DialogInterface.OnClickListener dialogListener;


        dialogListener = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                switch (which)
                {
                    case AlertDialog.BUTTON_NEGATIVE:
                        finalAlertDialog.hide();
                        break;
                    case AlertDialog.BUTTON_POSITIVE:
                        AlertDialog disclaimer = new AlertDialog.Builder(activity).create();
                        disclaimer.setTitle("Do you agree with the Disclaimer?");
                        disclaimer.setMessage(Disclaimer);
                        DialogInterface.OnClickListener disclaimerListener;
                        disclaimerListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {
                                    case AlertDialog.BUTTON_NEGATIVE:
                                        disclaimer.hide();
                                        // Declining the disclaimer cancels the whole transfer and
                                        // tells the user that nothing was sent.
                                        Utils.ShowMessage(activity, "No animals transfered");
                                        break;
                                    case AlertDialog.BUTTON_POSITIVE:
                                        nlis_sender sender = new nlis_sender("3rdPartyTransfer", new nlis_sender.SenderCallback() {

                                            @Override
                                            public void done(final boolean success, final String errMsg) {
                                                act_nlis_options.this.runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        handleResponse(activity, success, errMsg, finalTotalHead);
                                                    }
                                                });
                                            }
                                        }, useTestMode);

										activity.makeProgressBarVisible(ProgressMessage);
                                        VelvoNorApplication app = (VelvoNorApplication) getApplication();
                                        sender.SetUserName(app.getSettings().GetUserName());
                                        sender.SetPassword(app.getSettings().GetPassword());
                                        // m_Level, like the species and bred-on-vendor fields, is
                                        // read at this moment rather than when the confirm dialog
                                        // was built.
                                        sender.doSend3rdPartyTransfer(finalTags, finalDestPIC, finalSourcePIC, finalSendDate, finalNvdNo, m_Level, finalFirstName, finalLastName, finalTotalHead, m_bredOnVendor, m_timeSincePurchase, m_species);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };

                        // As with the confirm dialog, both disclaimer buttons share one listener
                        // that switches on which.
                        disclaimer.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", disclaimerListener);
                        disclaimer.setButton(AlertDialog.BUTTON_NEGATIVE, "No", disclaimerListener);
                        disclaimer.show();
                        break;
                    default:
                        break;
                }
            }
        };
        return dialogListener;
    }


}
