/*
 * Settings screen that loads the stored application settings into its fields, tracks whether the
 * user changed anything, and writes every field back when the activity pauses after a change. Text
 * watchers and spinner listeners set the shared m_modified flag. The spinner listeners are
 * attached only after the initial selections are applied. The country choice decides which login
 * fields and labels are shown. Typing one of two fixed commands into the user field toggles
 * logging instead of saving the form. The options menu offers a confirmed deletion of backups.
 */
package velvonor.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class act_settings_ui extends BaseActivity
{
	// member fields
	private boolean m_modified = false; //true if anything is modified (leading to a new saving and recognisable by backing out of forms)	
    /**
     * Positions 0, 1 and 2 mean New Zealand, Australia and other; onCreate and
     * GetCountryFromSelectedItemPosition both depend on this order.
     */
    private Spinner m_country;
    /**
     * Position 0 means merge with server sessions and position 1 means overwrite them.
     */
    private Spinner m_overwriteOptions;
    private EditText m_user;
    private EditText m_pass;
    /**
     * Login, password and section headers that UpdateView shows, hides and relabels for the chosen
     * country.
     */
    private TextView m_loginHeader;
    private TextView m_passHeader;
    private TextView m_naitnlisHeader;
    private EditText m_uri;
    private EditText m_uripass;
    private EditText m_uriuser;
    private Button m_manageAddresses;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	// setup UI
    	super.setContentView(R.layout.layout_settings);
		super.onCreate(savedInstanceState);
		
		// get global reference to appliction object
		final VelvoNorApplication app = (VelvoNorApplication)this.getApplication();

		m_modified = false;
		
		//sets style of header strings
		TextView settingsCountryHeader = (TextView)this.findViewById(R.id.settings_country_header);
		TextView webServerHeader = (TextView)this.findViewById(R.id.settings_web_server_header);
		m_naitnlisHeader = (TextView)this.findViewById(R.id.settings_nait_nlis_header);
		settingsCountryHeader.setTypeface(null, Typeface.BOLD);
		webServerHeader.setTypeface(null, Typeface.BOLD);
		m_naitnlisHeader.setTypeface(null, Typeface.BOLD);
		
        // get references to UI elements
        m_country = (Spinner)this.findViewById(R.id.CountrySelect);
        m_overwriteOptions = (Spinner)this.findViewById(R.id.OverwriteOptions);
        
        m_user = (EditText) findViewById(R.id.logon);
        m_user.setText(app.getSettings().GetUserName());
        m_pass = (EditText) findViewById(R.id.password);
        m_pass.setText(app.getSettings().GetPassword());
        m_manageAddresses = (Button)this.findViewById(R.id.btnManageAddresses);	 
        m_loginHeader = (TextView)this.findViewById(R.id.loginHeader);
        m_passHeader = (TextView)this.findViewById(R.id.passHeader);
        
        //web server settings (for remote upload)
        m_uri = (EditText) findViewById(R.id.settings_uri);
        m_uri.setText(app.getSettings().GetWebServerURI());
        m_uriuser = (EditText) findViewById(R.id.settings_web_username);
        m_uriuser.setText(app.getSettings().GetWebServerUsername());
        m_uripass = (EditText) findViewById(R.id.settings_web_password);
        m_uripass.setText(app.getSettings().GetWebServerPassword());
        // Shared by all five text fields, and added only after their setText calls, so loading the
        // stored values does not count as a change.
        TextWatcher tw = new TextWatcher() {
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
			// Any edit sets the flag, even one that restores the original text, so that case is
			// still saved on pause.
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {m_modified = true;}
			public void afterTextChanged(Editable arg0) {}
        };
        m_user.addTextChangedListener(tw); m_pass.addTextChangedListener(tw);        
        m_uri.addTextChangedListener(tw); 
        m_uriuser.addTextChangedListener(tw); m_uripass.addTextChangedListener(tw);               
        
        //populate select boxes
		List<String> countries = new ArrayList<String>();
	    // The list order must match the positions decoded by GetCountryFromSelectedItemPosition.
	    countries.add(Settings.Country.NEW_ZEALAND.toString());
	    countries.add(Settings.Country.AUSTRAILIA.toString());
	    countries.add(getString(R.string.general_other));
	    ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, countries);
	    countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    m_country.setAdapter(countryAdapter);
	    // Stored country maps to a spinner position, and any value besides the two named countries
	    // selects 2, the other entry.
	    switch(app.getSettings().GetCountry()) { case NEW_ZEALAND:  m_country.setSelection(0); break; case AUSTRAILIA:  m_country.setSelection(1); break; default:  m_country.setSelection(2);}
	    //show or hide the login fields for the country
	    UpdateView(app.getSettings().GetCountry());
	    
	    //populate session overwriting options
		List<String> overwriteOptions = new ArrayList<String>();
	    overwriteOptions.add(getString(R.string.general_merge_server_sessions));
	    overwriteOptions.add(getString(R.string.general_overwrite_server_sessions));	    
	    ArrayAdapter<String> OverwriteAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, overwriteOptions);
	    OverwriteAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    m_overwriteOptions.setAdapter(OverwriteAdapter);
	    // A stored true selects position 1, overwrite, otherwise merge at position 0.
	    if(app.getSettings().GetOverwriteSessionOnUpload() == true)
		    m_overwriteOptions.setSelection(1);
	    else
		    m_overwriteOptions.setSelection(0);
        
        //hook into the events
        final Activity context = this;
        // Opens the address book screen for a result with request code 1.
        m_manageAddresses.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(context, act_address_book.class);         
                startActivityForResult(i, 1);    
            }
        });        
	}    

    @Override
    protected void onStart()
    {
    	super.onStart();

    	// the listeners are set in a post, after the initial selection has been applied
    	final OnItemSelectedListener listener=new OnItemSelectedListener() {
			// Used for both spinners, so it rereads the country spinner rather than trusting arg2,
			// which for the overwrite spinner is not a country position.
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				m_modified = true;
				UpdateView(GetCountryFromSelectedItemPosition(m_country.getSelectedItemPosition()));
			}
	
			public void onNothingSelected(AdapterView<?> arg0) { }
        };
        	    
    	// Deferring the listener until after the queued selection layout keeps the initial
    	// setSelection callback from setting m_modified, which would force a save and toast on
    	// every pause.
    	m_country.post(new Runnable() {
			public void run() {
				m_country.setOnItemSelectedListener(listener);
			}
        });
    	
    	// A change here also reruns UpdateView with the unchanged country, which just reapplies
    	// the same visibility.
    	m_overwriteOptions.post(new Runnable() {
			public void run() {
				m_overwriteOptions.setOnItemSelectedListener(listener);
			}
        });
    }
    
    /**
     * Decodes a spinner position, for example 0 gives NEW_ZEALAND and 1 gives AUSTRAILIA, while 2
     * or anything else, including -1 when nothing is selected, gives OTHER.
     */
    public Settings.Country GetCountryFromSelectedItemPosition(int num) {
    	switch(num) {
    	default:
    	case 2: 
			return Settings.Country.OTHER;
 	    case 0: return Settings.Country.NEW_ZEALAND; 
	    case 1: return Settings.Country.AUSTRAILIA;
    	}
    }

    @Override
    public void onPause()
    {    	
    	super.onPause();
    	// Runs on every pause, including when the address book screen is opened, so pending edits
    	// are written before leaving.
    	save();
    }

    private void save() {
    	// Nothing is written and no toast appears unless an edit or selection happened since the
    	// last save.
    	if (m_modified)
    	{    		
	        final VelvoNorApplication app = (VelvoNorApplication)this.getApplication();   
	        // An exact match of the user field turns logging on, and in that case none of the
	        // other fields are stored and the typed command is not kept as the user name.
	        if (m_user.getText().toString().compareTo("log on!") == 0) {
	            app.getSettings().SetLogging(true);
	    	   app.getSettings().SaveSettings();	    	   
	       }else if (m_user.getText().toString().compareTo("log off!") == 0) {
	            app.getSettings().SetLogging(false);
	    	   app.getSettings().SaveSettings();	    	   
	       } else {	    	   
	    	   // Fields hidden by UpdateView still hold their text and are saved as well.
	    	   app.getSettings().SetCountry(GetCountryFromSelectedItemPosition(m_country.getSelectedItemPosition()));
	    	   app.getSettings().SetPassword(m_pass.getText().toString());
	    	   app.getSettings().SetUserName(m_user.getText().toString());
		    	
	    	   app.getSettings().SetWebServerURI(m_uri.getText().toString());
	    	   app.getSettings().SetWebServerUsername(m_uriuser.getText().toString());
		       app.getSettings().SetWebServerPassword(m_uripass.getText().toString());
		       // Position 1 is the overwrite option, any other position stores merge.
		       if(m_overwriteOptions.getSelectedItemPosition() == 1)
		    	   app.getSettings().SetOverwriteSessionOnUpload(true);
		       else
		    	   app.getSettings().SetOverwriteSessionOnUpload(false);
		       // One SaveSettings call persists all the setters above together.
		       app.getSettings().SaveSettings();
	       } 
	        // Cleared in every branch so that the next pause saves only after a new change.
	        m_modified = false;
	        
          // Shown after the logging commands as well as after a full save.
          Toast.makeText(act_settings_ui.this, R.string.general_settings_saved, Toast.LENGTH_LONG).show();
    	}
    }    

    // shows or hides the login fields and sets their labels for the given country
    private void UpdateView(Settings.Country c) {
    	// The default case falls through into OTHER, so any unlisted country hides the login
    	// fields and the address button.
    	switch (c) {
    	default:
    	case OTHER: 
    		m_user.setVisibility(View.GONE); m_pass.setVisibility(View.GONE);  
    		m_loginHeader.setVisibility(View.GONE); m_passHeader.setVisibility(View.GONE); 
    		m_naitnlisHeader.setVisibility(View.GONE);
    		m_manageAddresses.setVisibility(View.GONE); 
    		m_loginHeader.setVisibility(View.GONE);
    		m_passHeader.setVisibility(View.GONE);
    		break;
    	case NEW_ZEALAND: 
    		m_user.setVisibility(View.VISIBLE); m_pass.setVisibility(View.VISIBLE); 
    		m_manageAddresses.setVisibility(View.VISIBLE);
    		m_loginHeader.setVisibility(View.VISIBLE); m_passHeader.setVisibility(View.VISIBLE); 
    		m_naitnlisHeader.setVisibility(View.VISIBLE);
    		m_loginHeader.setText("NAIT Login:"); m_passHeader.setText("NAIT Password:"); m_naitnlisHeader.setText("NAIT:");
    		break;
    	case AUSTRAILIA:
    		m_user.setVisibility(View.VISIBLE); m_pass.setVisibility(View.VISIBLE);
    		m_manageAddresses.setVisibility(View.VISIBLE);
    		m_loginHeader.setVisibility(View.VISIBLE); m_passHeader.setVisibility(View.VISIBLE); 
    		m_naitnlisHeader.setVisibility(View.VISIBLE);
    		m_loginHeader.setText("NLIS Login:"); m_passHeader.setText("NLIS Password:"); m_naitnlisHeader.setText("NLIS:");
    		 break;
    	}       	
    }        
    
	//overrides the menu structure
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflates the settings menu resource into the menu supplied by the framework, and
	    // returning true makes it visible.
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.settings_menu, menu);
	    return true;
	}
	
	//fires on menu selection
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) 
	    {
	        case R.id.settings_menu_delete_backup:  
				// One listener serves both dialog buttons, and which tells them apart.
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				        switch (which){
				        case DialogInterface.BUTTON_POSITIVE:
				            // Backups are deleted only after the user confirms with yes.
				            AppFiles.deleteBackups();
				            break;
				        case DialogInterface.BUTTON_NEGATIVE:
				            //No button clicked
				            break;
				        }
				    }
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.general_delete_backup_prompt).setPositiveButton(R.string.general_yes, dialogClickListener)
				    .setNegativeButton(R.string.general_no, dialogClickListener).show();
				// Returning true marks the item as handled, so the superclass is not consulted.
				return true;
			default:
				// Other menu items fall back to the superclass handling.
				return super.onOptionsItemSelected(item);
	    }
	}
}
