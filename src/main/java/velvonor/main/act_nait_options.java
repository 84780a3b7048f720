/*
 * A screen that gathers the options for sending recorded sessions to NAIT, either as a
 * registration or as a send or receive movement, depending on the "IsRegister" and "IsSend" intent
 * extras. onCreate shows only the widgets that mode needs, fills the spinners and the address-book
 * autocompletes, and restores animal type, species and production type from the application
 * settings. The OK button runs ValidateFields and, if it passes, SendSelectedSessionsToNAIT. That
 * method reads each session file named in the "filenames" extra, builds parallel tag and
 * date-of-birth lists, asks for confirmation and hands the lists to a nait_sender. The sender's
 * callback returns to the UI thread to hide the progress bar and report the result, and pressing
 * OK on a success message closes the screen.
 */
package velvonor.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.mellarel.am.ggl_device.SessionData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class act_nait_options extends BaseActivity {
	
	/**
	 * Filled once in onCreate from the newline-separated "filenames" extra and read by
	 * SendSelectedSessionsToNAIT. Duplicate names are kept, so a file listed twice is loaded and
	 * its animals are counted twice.
	 */
	private final List<String> m_SelectedSessionFiles = new ArrayList<String>();
	private Spinner m_AnimalTypeSelect;
	private Spinner m_SpeciesSelect;
	private Spinner m_ProductionTypeSelect;
	/**
	 * Kept as fields because SendSelectedSessionsToNAIT reads them to fill in a date of birth for
	 * any animal that has none recorded.
	 */
	private CheckBox m_allowUnknownCheckBox;
	private DatePicker m_dobDatePicker;
	/**
	 * Both flags are set from the intent extras in onCreate. m_IsSendTransfer is only used in
	 * transfer mode, where it is passed to doSendTransfer to choose the direction.
	 */
	private boolean m_IsRegister = false;
	private boolean m_IsSendTransfer = true;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		setContentView(R.layout.layout_nait_options);		
		super.onCreate(savedInstanceState);	
		initializeProgressBar();
		
		// The match is exact and case-sensitive, so any value other than "true", such as "True",
		// selects the false branch. The extra must be present, because compareTo is called on the
		// result directly.
		m_IsRegister = (getIntent().getStringExtra("IsRegister").compareTo("true") == 0);
		m_IsSendTransfer = (getIntent().getStringExtra("IsSend").compareTo("true") == 0);
				
		final VelvoNorApplication app = (VelvoNorApplication) this.getApplication();
			
		List<String> addressBook = new ArrayList<String>();
		
		//Load the address book as a collection of drop down items
		for (velvonor.main.Settings.Mapping m: app.getSettings().GetAddressBook()){
			// Each drop-down entry combines the mapping's name with its value in brackets, for
			// example name "Home" and value "123" give "Home (123)". The typed or picked text is
			// later passed to GetMappingValue.
			addressBook.add(m.GetName() + " (" + m.GetValue() + ")");
		}
		// One adapter is shared by both NAIT number fields, so both offer the same address-book
		// suggestions.
		final ArrayAdapter<String> addressBookList = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, addressBook);		
		
		final TextView naitLabel1 = (TextView) findViewById(R.id.label1);
		final TextView naitLabel2 = (TextView) findViewById(R.id.label2);
		final AutoCompleteTextView naitAutoCompleteTextView1 = (AutoCompleteTextView) findViewById(R.id.NAITNumber1);
		final AutoCompleteTextView naitAutoCompleteTextView2 = (AutoCompleteTextView) findViewById(R.id.NAITNumber2);
		final DatePicker transferDate = (DatePicker) findViewById(R.id.TransferDate);
		
		final TextView headerPanel = (TextView) findViewById(R.id.nait_options_header);
		final TextView dateOfBirthLabel = (TextView) findViewById(R.id.DateOfBirthLabel);
		final LinearLayout dateOfBirthAllowUnknownGroup = (LinearLayout) findViewById(R.id.DateOfBirthAllowUnknownGroup);
		final TextView dateOfBirthWarning =  (TextView) findViewById(R.id.DateOfBirthWarning);
		m_allowUnknownCheckBox = (CheckBox)findViewById(R.id.AllowUnknownCheckBox);	
		
		m_dobDatePicker = (DatePicker) findViewById(R.id.DateOfBirthDatePicker);			
		
		//Prevent date of birth greater than today
		long now = new Date().getTime();
		// The limit is the current time in milliseconds, taken once when the screen is created.
		m_dobDatePicker.setMaxDate(now);
		
		m_AnimalTypeSelect = (Spinner) findViewById(R.id.AnimalTypeSelect);
		m_SpeciesSelect = (Spinner) findViewById(R.id.SpeciesSelect);
		m_ProductionTypeSelect = (Spinner) findViewById(R.id.ProductionTypeSelect);
		
		// A threshold of 1 makes suggestions appear after the first typed character instead of the
		// default two.
		naitAutoCompleteTextView1.setThreshold(1);
		naitAutoCompleteTextView2.setThreshold(1);
		naitAutoCompleteTextView1.setAdapter(addressBookList);
		naitAutoCompleteTextView2.setAdapter(addressBookList);
		naitAutoCompleteTextView1.setText("");
		naitAutoCompleteTextView2.setText("");
		
		// Transfer mode shows the second NAIT number and the transfer date and hides every
		// register-only widget. The else branch does the reverse.
		if (m_IsRegister == false){
			//Send/Receive Transfer				
			if (m_IsSendTransfer)
				headerPanel.setText("NAIT Send Movement");
			else
				headerPanel.setText("NAIT Receive Movement");
			
			naitLabel1.setText("From NAIT Number:");
			naitLabel2.setVisibility(View.VISIBLE);
			naitAutoCompleteTextView2.setVisibility(View.VISIBLE);
			transferDate.setVisibility(View.VISIBLE);
			
			m_AnimalTypeSelect.setVisibility(View.GONE);
			m_ProductionTypeSelect.setVisibility(View.GONE);
			m_SpeciesSelect.setVisibility(View.GONE);
			dateOfBirthLabel.setVisibility(View.GONE);
			dateOfBirthAllowUnknownGroup.setVisibility(View.GONE);
			dateOfBirthWarning.setVisibility(View.GONE);
			m_dobDatePicker.setVisibility(View.GONE);
		}else{
			//Register
			headerPanel.setText("NAIT Register");
			naitLabel1.setText("Register NAIT Number:");
			naitLabel2.setVisibility(View.GONE);
			naitAutoCompleteTextView2.setVisibility(View.GONE);
			transferDate.setVisibility(View.GONE);
			
			m_AnimalTypeSelect.setVisibility(View.VISIBLE);
			m_ProductionTypeSelect.setVisibility(View.VISIBLE);
			m_SpeciesSelect.setVisibility(View.VISIBLE);
			dateOfBirthLabel.setVisibility(View.VISIBLE);
			dateOfBirthAllowUnknownGroup.setVisibility(View.VISIBLE);
			dateOfBirthWarning.setVisibility(View.VISIBLE);
			// In register mode the picker starts hidden. It appears only when the allow-unknown
			// box is switched off, through the checkbox listener below.
			m_dobDatePicker.setVisibility(View.GONE);				
		}		

		// Splitting "a.csv\nb.csv" gives two names. A trailing newline adds no entry because split
		// drops trailing empty strings.
		final String[] sessionFileList = getIntent().getStringExtra("filenames").split("\n");
		Collections.addAll(m_SelectedSessionFiles, sessionFileList);
		
		//Animal Type drop down (Cattle/Deer)
		List<String> list = new ArrayList<String>();
		// The order matters: position 1 must be Deer, because the selection listener and the
		// settings restore below both rely on that index.
		list.add("Cattle");
		list.add("Deer");
		final ArrayAdapter<String> animalTypeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);		
		animalTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);		
		m_AnimalTypeSelect.setAdapter(animalTypeAdapter);
		
		//Set default selection to setting value
		if (app.getSettings().GetAnimalType().compareTo("D")==0)
			m_AnimalTypeSelect.setSelection(1);
		else
			m_AnimalTypeSelect.setSelection(0);

		//Available production types for cattle
		List<String> cattleProductionList = new ArrayList<String>();		
		// List positions are turned into codes when settings are saved: cattle 0 and 1 become D
		// and B, and deer 0, 1 and 2 become VE, VT and TR.
		cattleProductionList.add("Dairy");
		cattleProductionList.add("Beef");
		//Available production types for deer
		List<String> deerProductionList = new ArrayList<String>();		
		deerProductionList.add("Venison");
		deerProductionList.add("Velvet");
		deerProductionList.add("Trophy");
		
		final ArrayAdapter<String> cattleProductionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, cattleProductionList);
		final ArrayAdapter<String> deerProductionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, deerProductionList);
		
		//Add on select handler to the production and species lists depending on selected animal type
		m_AnimalTypeSelect.setOnItemSelectedListener(
				   new AdapterView.OnItemSelectedListener() {				
					// Choosing Deer shows the species spinner and swaps in the deer production
					// list. Any other position hides species and restores the cattle list, so the
					// production indices read later always refer to the list for the current
					// animal type.
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {						
						// change the content of the sub Spinner
						if (position == 1){														
							m_SpeciesSelect.setVisibility(View.VISIBLE);
							m_ProductionTypeSelect.setAdapter(deerProductionAdapter);							
						}else{
							m_SpeciesSelect.setVisibility(View.GONE);
							m_ProductionTypeSelect.setAdapter(cattleProductionAdapter);
						}						
					}
					
					// Nothing to do: the previous adapters stay in place.
					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
		 });		
		
		//Warning toggle for allowing unknown date of birth
		m_allowUnknownCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checked means a missing date of birth will be sent as "unknown", so the picker
				// is hidden and the warning shown. Unchecked shows the picker, whose date is then
				// used for every animal that has no date of birth.
				if (isChecked){
					dateOfBirthWarning.setVisibility(View.VISIBLE);
					m_dobDatePicker.setVisibility(View.GONE);
				}else{
					dateOfBirthWarning.setVisibility(View.GONE);
					m_dobDatePicker.setVisibility(View.VISIBLE);					
				}
			}
		});
		
		//Species list
		List<String> speciesList = new ArrayList<String>();		
		// The order must match the species-code restore below and the switch in
		// SendSelectedSessionsToNAIT, which both map codes to these indices.
		speciesList.add("European red deer");
		speciesList.add("Elk (Wapiti)");
		speciesList.add("Sambar");
		speciesList.add("Rusa deer (Sundar Samba)");
		speciesList.add("Pere David's deer");
		speciesList.add("European Fallow deer");
		speciesList.add("White-tailed deer"); 
		speciesList.add("Sika");
		speciesList.add("Mesopotamian");
		final ArrayAdapter<String> speciesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, speciesList);		
		speciesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);		
		m_SpeciesSelect.setAdapter(speciesAdapter);		
		
		//Select the species matching the species code saved in settings
		if (app.getSettings().GetSpeciesType().compareTo("RD")==0) //European red deer
			m_SpeciesSelect.setSelection(0);
		else if (app.getSettings().GetSpeciesType().compareTo("EK")==0) //Elk (Wapiti)
			m_SpeciesSelect.setSelection(1);
		else if (app.getSettings().GetSpeciesType().compareTo("SM")==0) //Sambar
			m_SpeciesSelect.setSelection(2);
		else if (app.getSettings().GetSpeciesType().compareTo("RU")==0) //Rusa deer (Sundar Samba) 
			m_SpeciesSelect.setSelection(3);
		else if (app.getSettings().GetSpeciesType().compareTo("PD")==0) //Pere David's deer 
			m_SpeciesSelect.setSelection(4);			
		else if (app.getSettings().GetSpeciesType().compareTo("FD")==0) //European Fallow deer 
			m_SpeciesSelect.setSelection(5);
		else if (app.getSettings().GetSpeciesType().compareTo("WT")==0) //White-tailed deer
			m_SpeciesSelect.setSelection(6);
		else if (app.getSettings().GetSpeciesType().compareTo("SK")==0) //Sika 
			m_SpeciesSelect.setSelection(7);
		else if (app.getSettings().GetSpeciesType().compareTo("MS")==0) //Mesopotamian
			m_SpeciesSelect.setSelection(8);
		
		// Both production adapters get the drop-down layout here. The deer adapter only comes into
		// use when the animal type listener swaps it in.
		cattleProductionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		deerProductionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);		
		
		//Set initial drop down list for production to cattle.
		m_ProductionTypeSelect.setAdapter(cattleProductionAdapter);		
		
		// Here "D" is the dairy production code, not the deer animal type. Only the cattle codes
		// are matched because the cattle list is the one in place, so a stored deer production
		// code leaves the first entry selected.
		if (app.getSettings().GetProductionType().compareTo("D")==0)
			m_ProductionTypeSelect.setSelection(0);
		else if (app.getSettings().GetProductionType().compareTo("B")==0)
			m_ProductionTypeSelect.setSelection(1);
		
		final Button nait_ok_button = (Button) findViewById(R.id.nait_ok_button); 
		nait_ok_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The boolean returned by SendSelectedSessionsToNAIT is ignored. Any errors have
				// already been shown to the user inside it.
				if (ValidateFields())
					SendSelectedSessionsToNAIT();				
			}
		});		
		
		final Button nait_cancel_button = (Button) findViewById(R.id.nait_cancel_button); 
		nait_cancel_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Closes the screen without sending anything or changing settings.
				finish();
			}
		});		
		
	}		
    
    /**
     * Builds the confirmation text for the given count. Register and count 3 give "Are you sure
     * you want to register these 3 animals?", count 1 gives "this 1 animal", and count 0 takes the
     * plural branch, giving "these 0 animals".
     */
    private String GetConfirmMessage(boolean isRegister, int count){
    	
   	 	// These starting values are overwritten in both branches below.
   	 	String plural = "";
    	String thisOrThese = "this";
    	
   	 if (count == 1){	   		 
   		 plural = "";
   		 thisOrThese = "this";
   	 }else{
   		 plural = "s";
   		 thisOrThese = "these";
   	 }    	 
   	 
   	 if (isRegister){
   		 return "Are you sure you want to register "+ thisOrThese + " " + Integer.toString(count) + " animal" + plural + "?";
   	 }else{
   		 return "Are you sure you want to transfer "+ thisOrThese + " " + Integer.toString(count) + " animal" + plural + "?";
   	 }
    }
    
    /**
     * Checks only that the needed NAIT number fields are not blank after trimming. It does not
     * check that the text matches an address-book entry. In transfer mode the first blank field is
     * reported and the check stops there.
     */
    private boolean ValidateFields(){
    	if (m_IsRegister){
    		//Check the register NAIT id text input is not blank
    		AutoCompleteTextView regAutoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.NAITNumber1);
    		if (regAutoCompleteTextView.getEditableText().toString().trim().compareTo("")==0){
    			Utils.ShowMessage(this, R.string.general_error, "Register NAIT Number cannot be blank");    	
    			return false;
    		}    		
    	}else{
    		
			AutoCompleteTextView naitAutoCompleteTextView1 = (AutoCompleteTextView) findViewById(R.id.NAITNumber1);
			AutoCompleteTextView naitAutoCompleteTextView2 = (AutoCompleteTextView) findViewById(R.id.NAITNumber2);    		
			
    		if (naitAutoCompleteTextView1.getEditableText().toString().trim().compareTo("")==0){
    			Utils.ShowMessage(this, R.string.general_error, "NAIT 'from' Number cannot be blank");    	
    			return false;
    		}
    		
    		if (naitAutoCompleteTextView2.getEditableText().toString().trim().compareTo("")==0){
    			Utils.ShowMessage(this, R.string.general_error, "NAIT 'to' Number cannot be blank");    	
    			return false;
    		}    				
    	}
    	return true;
    }

	/**
	 * Returning true means only that the confirmation dialog was shown. The actual send starts
	 * later, when Yes is pressed. It returns false when a session file cannot be read or when any
	 * exception is caught while preparing.
	 */
	private boolean SendSelectedSessionsToNAIT(){
		
		try{
		
			final ArrayList<String> tags = new ArrayList<String>();
			final ArrayList<String> dobs = new ArrayList<String>();
			
			// tags and dobs are appended together, so dobs at index i always belongs to tags at
			// index i. The sender relies on this pairing.
			for (String sessionFilename : m_SelectedSessionFiles){
				
				SessionData sessionData = new SessionData();
				
				try{
					File sessionDataFile = new File(AppFiles.getSessionsDataPath(), sessionFilename);
					sessionData.LoadFromCSV(sessionDataFile, true);
				} catch (IOException e) {
					// The first unreadable file stops the whole operation, so nothing is sent for
					// any of the selected files.
					Utils.ShowMessage(this, R.string.general_error, "Error reading file");				
					return false;
				}
				
				if (sessionData.GetSessionAnimals()!=null)
				for (int c=0;c<sessionData.GetSessionAnimals().size(); c++){					
					// Animals are skipped when the entry is null, has no animal data, or has an
					// EID that is blank after trimming. Only animals that pass are counted in the
					// confirmation and success messages.
					if (sessionData.GetSessionAnimals().get(c)!=null && 
						sessionData.GetSessionAnimals().get(c).GetAnimalData()!=null && 
						sessionData.GetSessionAnimals().get(c).GetAnimalData().GetEid().trim().compareTo("") != 0){
						
						// The EID is added as stored, without trimming.
						tags.add(sessionData.GetSessionAnimals().get(c).GetAnimalData().GetEid());
						String dob = sessionData.GetSessionAnimals().get(c).GetAnimalData().GetDob();
						// Only an empty date of birth is replaced. %4d pads the year to at least
						// four characters and %02d zero-pads month and day, so month index 2 and
						// day 5 give "-03-05". The same picker date is used for every animal that
						// lacks one.
						if (dob.equals("")){
							if (m_allowUnknownCheckBox.isChecked()){							
								dob = "unknown";
							}else{
								dob = String.format("%4d-%02d-%02d", 
										m_dobDatePicker.getYear(),
										m_dobDatePicker.getMonth()+1, //java month is zero based so add one
										m_dobDatePicker.getDayOfMonth());								
							}
						}
						dobs.add(dob);
					}
				}							
			}
			
			// Test mode depends only on whether a file named "testmode" exists in the data path.
			// Its contents are not read, and the flag goes to whichever sender is created.
			File testModeFlag = new File(AppFiles.getDataPath(false), "testmode");  
			boolean isTestMode = testModeFlag.exists();
			
			if (m_IsRegister){
				final AutoCompleteTextView regNAITIdAutoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.NAITNumber1);
				// Nothing is sent until the user presses Yes on this dialog.
				final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setTitle("Confirm");
				// The count is the number of animals with an EID across all the selected files, so
				// it can be zero.
				alertDialog.setMessage(GetConfirmMessage(true, tags.size()));			
				
				DialogInterface.OnClickListener confirmNAITSendButtonClickListener = new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				        switch(which) {
				            case DialogInterface.BUTTON_POSITIVE:
				            	
				            	
									// The sender is created only when Yes is pressed, so each
									// confirmation starts a separate request.
									final nait_sender sender = new nait_sender("Register", 
											new nait_sender.SenderCallback() {
												
												//may be called off the UI thread
												@Override
												public void done(final boolean success, final String msg) {
													//Update user interface using main thread
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															// The bar is hidden on both success and failure,
															// matching the makeProgressBarVisible call made
															// before the send.
															makeProgressBarGone();
															
															if (!success){
																Utils.ShowMessage(act_nait_options.this, R.string.general_error, msg);
															}else{																																								
																AlertDialog alertDialog = new AlertDialog.Builder(act_nait_options.this).create();
																alertDialog.setTitle("");
																// The singular wording is chosen by comparing the
																// count text with "1". For example, 1 gives "Sent 1
																// animal to NAIT" and 4 gives "Sent 4 animals to
																// NAIT".
																String countText = Integer.toString(tags.size());
																String msg = "Sent " + countText + " animals to NAIT";
																if (countText.compareTo("1")==0)
																	msg = "Sent 1 animal to NAIT";
																alertDialog.setMessage(msg);			
																alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",new DialogInterface.OnClickListener() {
																	
																	@Override
																	public void onClick(DialogInterface dialog, int which) {
																		switch (which) {
																        case DialogInterface.BUTTON_POSITIVE:
																	             //OK button clicked
																        			alertDialog.hide();
																	            	// The screen closes only after a success is
																	            	// acknowledged. On failure it stays open with its
																	            	// inputs, so the user can retry.
																	            	finish();							            	
																	            	break;
																		}
																		
																	}
																});
																
																alertDialog.show();																		
															}
														}
													});				
												}
											}, isTestMode);								
										
										// Shown before the settings are saved and the request is
										// started, and hidden again in the callback.
										makeProgressBarVisible("Sending to NAIT");															
										
										VelvoNorApplication app = (VelvoNorApplication) getApplication();									
										// The text in the register field, which may be an
										// address-book entry shaped as "Name (Value)", is passed
										// through GetMappingValue before being sent.
										String regId = app.getSettings().GetMappingValue(regNAITIdAutoCompleteTextView.getText().toString());
										
										//Save selected animal type, species and production to settings
										String animalType = (String)m_AnimalTypeSelect.getSelectedItem();											
										// The animal type is taken from the displayed text, so it
										// depends on the "Cattle" label in the animal type list.
										if (animalType.compareTo("Cattle")==0){
											//Cattle
											app.getSettings().SetAnimalType("C");									
											// Only positions 0 and 1 exist in the cattle list. Any
											// other index leaves the stored production code
											// unchanged.
											int i = m_ProductionTypeSelect.getSelectedItemPosition();
											//Availabe options are: Dairy/Beef
											if (i == 0)
												app.getSettings().SetProductionType("D");
											else if (i == 1)
												app.getSettings().SetProductionType("B");																											
										}else{
											//Deer
											app.getSettings().SetAnimalType("D");											
											//Store the species code for the selected species
											int speciesIdx = m_SpeciesSelect.getSelectedItemPosition(); 
											// The cases follow the order of speciesList. The species
											// code is only saved for deer, so with cattle the
											// previously stored species is still passed to the
											// sender below.
											switch (speciesIdx)
										    {
										    
											case 0: //European red deer
												app.getSettings().SetSpeciesType("RD");
												break;
											case 1: //Elk (Wapiti)
												app.getSettings().SetSpeciesType("EK");
												break;
											case 2: //Sambar
												app.getSettings().SetSpeciesType("SM");
												break;
								            case 3: //Rusa deer (Sundar Samba) 
												app.getSettings().SetSpeciesType("RU");
												break;	
											case 4: //Pere David's deer 
												app.getSettings().SetSpeciesType("PD");
												break;
											case 5: //European Fallow deer 
												app.getSettings().SetSpeciesType("FD");
												break;	
											case 6: //White-tailed deer 
												app.getSettings().SetSpeciesType("WT");
												break;	
											case 7: //Sika. 
												app.getSettings().SetSpeciesType("SK");
												break;											
											case 8: //Mesopotamian 
												app.getSettings().SetSpeciesType("MS");
												break;
										    }
											
											//Available options for Deer are: Venison/Velvet/Trophy
											int i = m_ProductionTypeSelect.getSelectedItemPosition();											
											// Positions 0 to 2 follow the order Venison, Velvet,
											// Trophy in deerProductionList.
											if (i == 0)
												app.getSettings().SetProductionType("VE");
											else if (i == 1)
												app.getSettings().SetProductionType("VT");
											else if (i == 2)
												app.getSettings().SetProductionType("TR");
										}
										
										// Settings are saved before the sender is configured, so
										// the getters below return the values just chosen on
										// screen.
										app.getSettings().SaveSettings();						
										
										// All setters run before doSendRegister so the request
										// carries the credentials and classification codes.
										sender.SetUserName(app.getSettings().GetUserName());
										sender.SetPassword(app.getSettings().GetPassword());
										sender.SetAnimalType(app.getSettings().GetAnimalType());
										sender.SetSpecies(app.getSettings().GetSpeciesType());
										sender.SetProductionType(app.getSettings().GetProductionType());
										sender.doSendRegister(tags, dobs, regId);																																		
				            	break;

				            // Pressing No only hides the dialog. Nothing is sent and the screen
				            // stays open.
				            case DialogInterface.BUTTON_NEGATIVE:
				                //No button clicked
				            	alertDialog.hide();
				                break;
				        }
				    }
				};
	            // Both buttons share one listener, which uses the which argument to tell them
	            // apart.
	            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", confirmNAITSendButtonClickListener);
	            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", confirmNAITSendButtonClickListener);
				alertDialog.show();			
			}else{
				final AutoCompleteTextView fromNAITAutoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.NAITNumber1);
				final AutoCompleteTextView toNAITAutoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.NAITNumber2);
				// Read when Yes is pressed, so the date picked at that moment is the one sent.
				final DatePicker transferDateSelect = (DatePicker) findViewById(R.id.TransferDate);
				final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setTitle("Confirm");
				alertDialog.setMessage(GetConfirmMessage(false, tags.size()));			
				
				DialogInterface.OnClickListener confirmNAITSendButtonClickListener = new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				        switch(which) {
				            case DialogInterface.BUTTON_POSITIVE:
									// This sender is built the same way as the register one but
									// with the "Transfer" label, and its success message reports
									// updated animals.
									final nait_sender sender = new nait_sender("Transfer", 
											new nait_sender.SenderCallback() {
												
												//may be called off the UI thread
												@Override
												public void done(final boolean success, final String msg) {
													//Update user interface using main thread
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															makeProgressBarGone();
															
															if (!success){
																Utils.ShowMessage(act_nait_options.this, R.string.general_error, msg);
															}else{															
																																								
																AlertDialog alertDialog = new AlertDialog.Builder(act_nait_options.this).create();
																alertDialog.setTitle("");
																String countText = Integer.toString(tags.size());																
																String updateMsg = countText + " animals updated in NAIT";
																// For example, a count of 1 gives "1 animal updated
																// in NAIT" and 5 gives "5 animals updated in NAIT".
																if (countText.compareTo("1")==0)
																	updateMsg = "1 animal updated in NAIT";
																alertDialog.setMessage(updateMsg);			
																alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",new DialogInterface.OnClickListener() {
																	
																	@Override
																	public void onClick(DialogInterface dialog, int which) {
																		switch (which) {
																        case DialogInterface.BUTTON_POSITIVE:
																	                //OK button clicked
																        			alertDialog.hide();
																	            	// As with registration, the screen closes only after
																	            	// the user acknowledges a success.
																	            	finish();							            	
																	            	break;
																		}
																		
																	}
																});
																
																alertDialog.show();																		
															}
														}
													});				
												}
											}, isTestMode);
									
										makeProgressBarVisible("Sending to NAIT");
										
										//Transfer transferDate
										String month = Integer.toString((transferDateSelect.getMonth()+1)); //Add 1 because month starts at 0
										String day = Integer.toString(transferDateSelect.getDayOfMonth());
										if (month.length()==1)
											month="0" + month;
										if (day.length()==1)
											day="0" + day;
										String tdate = Integer.toString(transferDateSelect.getYear()) + "-" + month + "-" + day;
										
										VelvoNorApplication app = (VelvoNorApplication) getApplication();									
										
										// The from and to texts are each passed through
										// GetMappingValue, just as the register number is.
										String naitId1 = app.getSettings().GetMappingValue(fromNAITAutoCompleteTextView.getText().toString());
										String naitId2 = app.getSettings().GetMappingValue(toNAITAutoCompleteTextView.getText().toString());
										
										// Only credentials are set for a transfer. Animal type,
										// species and production type are not passed to this
										// sender.
										sender.SetUserName(app.getSettings().GetUserName());
										sender.SetPassword(app.getSettings().GetPassword());
										// m_IsSendTransfer is passed through, so the same call
										// handles both send and receive movements.
										sender.doSendTransfer(tags, naitId1, naitId2, tdate, m_IsSendTransfer);									
																			
				            	break;

				            case DialogInterface.BUTTON_NEGATIVE:
				                //No button clicked
				            	alertDialog.hide();
				                break;
				        }
				    }
				};
	            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", confirmNAITSendButtonClickListener);
	            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", confirmNAITSendButtonClickListener);
				alertDialog.show();			
			}					
		}catch(Exception e){
			Utils.ShowMessage(this, R.string.general_error, e.getMessage());
			return false;
		}
		
		// Reaching here means only that the confirmation dialog is showing, not that the data was
		// sent.
		return true;
	}
}
