/*
 * Shows one saved session, loaded from the CSV file named by the intent, as a list of its animals
 * under a heading with the session name and animal count, and appends each EID a connected reader
 * sends as a new animal, saving the CSV after every one. GetSessionThread loads m_session off the
 * UI thread and reports through GetSessionCallback; the success path moves to the UI thread,
 * builds the list and only then calls SetupTagReader. m_SessionTags is the list shared by the
 * adapter, the reader callback and the session. Renaming saves the session under a new unique
 * file, and the old file is then deleted.
 */
package velvonor.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellarel.am.ggl_device.AnimalData;
import com.mellarel.am.ggl_device.ConnectedDeviceType;
import com.mellarel.am.ggl_device.CustomSessionData;
import com.mellarel.am.ggl_device.GBluetoothDevice;
import com.mellarel.am.ggl_device.SessionData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Allows users to read tags into a session and view them
 */
public final class act_read_tags_ui extends BaseActivity {

    /**
     * With setColorFilter's default SRC_ATOP mode, alpha 0 leaves the icon unchanged, while alpha
     * 155 tints it grey while it is pressed.
     */
    private final static int TRANSPARENT_GREY = Color.argb(0, 185, 185, 185);
    private final static int GREY_COLOUR = Color.argb(155, 185, 185, 185);

	private Context m_Context;
	private ListView m_ListView;
	private RelativeLayout m_UILayout;
	private ListViewItem m_ListAdapter;
	/**
	 * Assigned on the worker thread in GetSessionThread.run and read on the UI thread afterwards;
	 * it stays null until the load starts.
	 */
	private SessionData m_session = null;
	private String m_sessionName;
	private boolean m_renamed = false;
	/**
	 * The session's current CSV file; Save replaces it when the session is written under a
	 * different path.
	 */
	private File m_file = null;
	private TextView m_title;
	/**
	 * Stays null until the first RefreshListUI takes the session's animals; the reader callback
	 * appends to it and passes it back with SetSessionAnimals.
	 */
	private List<SessionData.SessionAnimalData> m_SessionTags;


	/**
	 * On back press
	 * Sets the result if the session was renamed.
	 */
	@Override
	public void onBackPressed(){

		if (m_renamed) {
			// NEED_REFRESH tells the caller the session was renamed. It is only set after a
			// rename whose save succeeded.
			setResult(act_sessions_ui.NEED_REFRESH);
		}
		super.onBackPressed();
	}
	
	/**
	 * Writes m_session to fName, then, if the path differs from m_file, deletes the old file and
	 * adopts fName; a write that throws skips both steps, so the old file is kept.
	 */
	private void Save(File fName) throws IOException {

		m_session.WriteToCSV(fName, false);

		// When saved under a new name, remove the old file
		if (m_file.getAbsolutePath().equals(fName.getAbsolutePath()) == false) {
			m_file.delete();
			m_file = fName;
		}
	}

	/**
	 * Sets up the tag reader
	 */
	public void SetupTagReader() {
		// Returns without starting anything when no device is connected or its type is not in
		// Readers.
		GBluetoothDevice connectedDevice = getDeviceManager().getConnectedDevice();
		if (connectedDevice != null && connectedDevice.isConnected()) {
			ConnectedDeviceType connectedDeviceType =  connectedDevice.getDeviceType();
			if (ConnectedDeviceType.Readers.contains(connectedDeviceType ) == false) {
				Utils.logMsg(Log.INFO, "SetupTagReader", "Invalid device, cannot read tags");
				return;
			}

			// Each message is taken as one EID; the work is posted to m_UILayout so the list, the
			// session and the views are changed on the UI thread.
			GBluetoothDevice.OnMessageCallback callback = new GBluetoothDevice.OnMessageCallback() {
				@Override
				public void processMessage(final String msg) {

					m_UILayout.post(new Runnable() {
						public void run() {
							// RefreshList hides the list while loading, so the first scanned tag
							// makes it visible again.
							if (m_ListView.getVisibility() == View.INVISIBLE) {
								m_ListView.setVisibility(View.VISIBLE);
							}

							// No duplicate check is made, so a tag scanned twice adds two rows.
							AnimalData animal = new AnimalData();
							SessionData.SessionAnimalData sessionanimal = new SessionData.SessionAnimalData();

							animal.SetEid(msg);
							sessionanimal.SetAnimalData(animal);

							// GetSessionAnimals may have returned null for a session with no
							// animals.
							if (m_SessionTags == null) {
								m_SessionTags = new ArrayList<SessionData.SessionAnimalData>();
							}

							m_SessionTags.add(sessionanimal);
							m_session.SetSessionAnimals(m_SessionTags);

							// A failed save shows a message, but the tag stays in the in-memory
							// list and is written with the next successful save.
							try {
								Save(m_file);
							} catch (IOException ex) {
								Utils.ShowMessage(act_read_tags_ui.this, R.string.general_save_failed, R.string.general_failed_save_session);
							}

							RefreshListUI();
						}
					});
				}
			};

			// Only legacy reader types, HR4 and HR5 get the real-time callback; other types in
			// Readers are accepted but nothing is registered.
			if (ConnectedDeviceType.LegacyReader.contains(connectedDeviceType) || connectedDeviceType == ConnectedDeviceType.HR4 || connectedDeviceType == ConnectedDeviceType.HR5) {
				connectedDevice.realTimeRead(callback);
			}
		}
	}
	
	/**
	 * Initialises the 'Read Tags' tab
	 * @param savedInstanceState savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.layout_read_tags);
		super.onCreate(savedInstanceState);
		// Must run before RefreshList, which shows the progress bar.
		initializeProgressBar();
		
		m_ListView = (ListView) findViewById(R.id.listView_tags);
		m_UILayout = (RelativeLayout) this.findViewById(R.id.layout_readtags_mainform);
		m_title = (TextView)this.findViewById(R.id.read_tags_heading);
		
		m_title.setText(getString(R.string.general_no_session));
		
		String sessionFileName = getIntent().getStringExtra("filename");
		m_sessionName = getIntent().getStringExtra("name");
		
		m_file = new File(AppFiles.getSessionsDataPath(), sessionFileName);
		
		// Avoids the heading reading "null", which string concatenation would print for a null
		// name.
		if (m_sessionName == null) {
			m_sessionName = "";
		}
		
		// RefreshList only starts the worker thread, so load failures arrive through OnError
		// rather than this catch.
		try {
			RefreshList();
		} catch (Exception ex) {
			
			Utils.ShowMessage(act_read_tags_ui.this, R.string.general_error, R.string.general_file_not_found, new Utils.MessageCallback() {
				@Override
				public void OnMessageOk() {
					finish();
				}
			});
		}
		
		ImageView renameSessionBtn = (ImageView) this.findViewById(R.id.button_session_rename);
			
		renameSessionBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				RenameSession();
			}
		});

		renameSessionBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ImageView view = (ImageView) v;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					view.setColorFilter(GREY_COLOUR);
				}
				else if (event.getAction() == MotionEvent.ACTION_UP){
					view.setColorFilter(TRANSPARENT_GREY);
				}
				// Returning false lets the click listener still receive the event and run
				// RenameSession.
				return false;
			}
		});
		
	}

	/**
	 * The first call takes the session's animal list; later calls keep the in-memory list that
	 * scanned tags have grown.
	 */
	private void RefreshListUI(){
		if (m_SessionTags == null) {
			m_SessionTags = m_session.GetSessionAnimals();
		}

		if (m_SessionTags != null) {
			if (m_SessionTags.size()>0) {
				m_ListView.setVisibility(View.VISIBLE);
			}

			for (int i=0; i<m_SessionTags.size();i++){
				if (m_SessionTags.get(i)==null){
				}else{
					if (m_SessionTags.get(i).GetAnimalData()==null){
					}else if (m_SessionTags.get(i).GetAnimalData().GetEid()==null){
					}else{
						if (m_SessionTags.get(i).GetAnimalData().GetEid().compareTo("")==0){
							// The placeholder is set on the animal object itself, not only on the
							// displayed text.
							m_SessionTags.get(i).GetAnimalData().SetEid("<No EID>");
						}
					}
				}
			}

			// The adapter is created once; later calls hand it the list again, and a click looks
			// its index up in m_SessionTags.
			if (m_ListAdapter == null) {
				m_ListAdapter = new ListViewItem(this, new ListViewItem.SessionItemOnClick() {

					@Override
					public void OnClick(int index) {
						OpenAnimalInfo(m_SessionTags.get(index));
					}
				}, null, R.drawable.animals);

				m_ListAdapter.setSessionAnimalData(m_SessionTags);
				m_ListView.setAdapter(m_ListAdapter);
			}
			else {
				m_ListAdapter.setSessionAnimalData(m_SessionTags);
			}

		}
		UpdateSessionName(m_sessionName);
	}

	/**
	 * Refreshes the ListView
	 */
	private void RefreshList() {

		// Hides the list and shows the progress bar, then loads on a worker thread; both callbacks
		// move their work onto the UI thread.
		final act_read_tags_ui activity = this;
		makeProgressBarVisible(R.string.act_session_getting_session);
		m_ListView.setVisibility(View.INVISIBLE);
		GetSessionThread thread = new GetSessionThread(new GetSessionCallback() {
            @Override
            public void OnGetSession() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // RefreshListUI must run first so m_SessionTags holds the loaded animals;
                        // otherwise the first scanned tag would start an empty list and
                        // SetSessionAnimals would drop the loaded ones.
                        RefreshListUI();
                        makeProgressBarGone();
                        // get reader code and setup, once the session's animals are loaded.
                        SetupTagReader();
                    }
                });
            }
            @Override
            public void OnError(final Exception ex) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // On failure the list stays hidden and the reader is never started.
                        makeProgressBarGone();
                        Utils.ShowMessage(activity, R.string.act_session_error_getting, ex.getMessage());
                    }
                });
            }
        });

		thread.start();
	}

	/**
	 * Open the animal info screen for a particular tag
	 * @param sessionEID The animal tag to open info about
	 */
	private void OpenAnimalInfo(SessionData.SessionAnimalData sessionEID){
		
		// Packs the animal's fields into intent extras; without animal data only "eid" is set, as
		// "unknown", and the other animal fields are left out.
		AnimalData Animalinfo=sessionEID.GetAnimalData();

		Intent animalInfoIntent = new Intent(this, act_animal_info.class);

		if(Animalinfo!=null){
			animalInfoIntent.putExtra("eid",Animalinfo.GetEid());
		}else{
			animalInfoIntent.putExtra("eid","unknown");
		}
		if(Animalinfo!=null){
			animalInfoIntent.putExtra("tag", Animalinfo.GetAnimalTag());

		}
		if(Animalinfo!=null){
			animalInfoIntent.putExtra("group",Animalinfo.GetGroup());
		}
		if(Animalinfo!=null){
			animalInfoIntent.putExtra("sex",Animalinfo.GetSex());
		}
		if(Animalinfo!=null){
			animalInfoIntent.putExtra("dob",Animalinfo.GetDob());
		}
		if(Animalinfo!=null){
			animalInfoIntent.putExtra("breed",Animalinfo.GetBreed());
		}
		if(Animalinfo!=null){
			animalInfoIntent.putExtra("colour",Animalinfo.GetColour());

		}
		if(Animalinfo!=null){
			animalInfoIntent.putExtra("sire",Animalinfo.GetSire());
		}
		if(Animalinfo!=null){
			animalInfoIntent.putExtra("original pic",Animalinfo.GetOriginalLocationId());
		}
		if(Animalinfo!=null){
			animalInfoIntent.putExtra("original tag",Animalinfo.GetOriginalTag());
		}
		if(Animalinfo!=null){
			animalInfoIntent.putExtra("dam",Animalinfo.GetDam());
		}
		if(Animalinfo!=null){
			animalInfoIntent.putExtra("donor dam",Animalinfo.GetDonorDam());

		}
		if(Animalinfo!=null){
			animalInfoIntent.putExtra("farm",Animalinfo.GetLocationFarm());
		}
		if(Animalinfo!=null){
			animalInfoIntent.putExtra("property",Animalinfo.GetLocationProperty());
		}
		if(Animalinfo!=null){
			animalInfoIntent.putExtra("area",Animalinfo.GetLocationArea());
		}

		// Weight and condition score are sent as strings and only when present, e.g. 412.5 becomes
		// "412.5".
		if (sessionEID.GetWeight()!=null){
			animalInfoIntent.putExtra("weight",Double.toString(sessionEID.GetWeight()));
		}
		if (sessionEID.GetConditionScore()!=null){
			animalInfoIntent.putExtra("condition score",Short.toString(sessionEID.GetConditionScore()));
		}
		animalInfoIntent.putExtra("draft",sessionEID.GetDraft());
		animalInfoIntent.putExtra("health",sessionEID.GetHealth());

		String  traits = "";
		// Entries are joined with "\r\n" and no trailing separator, e.g. two traits give "Temper:
		// Calm\r\nHorns: No".
		if (sessionEID.GetCustomSessionData()!=null){
			for(int i=0;i<sessionEID.GetCustomSessionData().size();i++){
				if (i==sessionEID.GetCustomSessionData().size()-1){
					traits = traits + "" + sessionEID.GetCustomSessionData().get(i).getName() + ": " + sessionEID.GetCustomSessionData().get(i).getValue();
				}else{
					traits = traits + "" + sessionEID.GetCustomSessionData().get(i).getName() + ": " + sessionEID.GetCustomSessionData().get(i).getValue() + "\r\n";
				}			
			}
		}

		animalInfoIntent.putExtra("traits", traits);
		
		String customdata = "";
		if (Animalinfo!=null){
			if(Animalinfo.GetCustomLifeTimeData()!=null){
				// Unlike traits, every lifetime entry, the last included, is followed by "\r\n".
				for(CustomSessionData data : Animalinfo.GetCustomLifeTimeData()){
					customdata = customdata + data.getName() + ": " + data.getValue() + "\r\n";
				}
			}
		}
		animalInfoIntent.putExtra("custom life data",customdata);
		
		String  activities = "";
		if (sessionEID.GetActivities()!=null){
			for(int i=0;i<sessionEID.GetActivities().size();i++){
				// Only activities whose value is exactly "Yes" (case-sensitive) are listed, by
				// name only.
				if (sessionEID.GetActivities().get(i).getValue().compareTo("Yes")==0){
					if (i==sessionEID.GetActivities().size()-1){
						activities = activities + "" + sessionEID.GetActivities().get(i).getName() + "";
					}else{
						activities = activities + "" + sessionEID.GetActivities().get(i).getName() + "" + "\r\n";
					}
				}
			}
		}
		animalInfoIntent.putExtra("activities",activities);

		String  result = "";
		if (sessionEID.GetAllNotes()!=null){
			for(int i=0;i<sessionEID.GetAllNotes().size();i++){
				if (i==sessionEID.GetAllNotes().size()-1){
					result = result + "" + sessionEID.GetAllNotes().get(i) + "";
				}else{
					result = result + "" + sessionEID.GetAllNotes().get(i) + "" + "\r\n";
				}			
			}
		}
		animalInfoIntent.putExtra("notes",result);

		startActivity(animalInfoIntent);
	}
	
	/**
	 * Sets the session name
	 * @param sessionName The session name
	 */
	private void UpdateSessionName(String sessionName) {
		
		// For "Yard" with 3 animals the heading is "Yard" and, on the next line, "(3 " plus the
		// plural animals string and ")"; one animal uses the singular string.
		if (m_SessionTags == null || m_SessionTags.size() == 0) {
			m_title.setText(sessionName + "\n(" + this.getString(R.string.general_animals_not_found) + ")");
		}
		else if (m_SessionTags.size() == 1) {
			m_title.setText(sessionName + "\n" + "(1 " + getString(R.string.general_animal) + ")");
		}
		else {
			m_title.setText(sessionName + "\n" + "(" + Integer.toString(m_SessionTags.size()) + " " + this.getString(R.string.general_animals) + ")");
		}
	}

	/**
	 * Renames the session
	 */
	private void RenameSession() {
		
		// Until the load has filled the session there is nothing to rename.
		if (m_SessionTags == null) return;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(R.string.general_rename);
		builder.setMessage(this.getString(R.string.act_session_new_session_name));

		
		final EditText input = new EditText(this);

		final String oldName = m_session.GetName();
		
		input.setSingleLine(true);
		input.setText(oldName);
		
		builder.setView(input);
		final act_read_tags_ui activity = this;
		
		builder.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
			
	        @Override
			public void onClick(DialogInterface dialog, int whichButton) {

	        	// Line breaks are stripped, then the name is made unique among session files for
	        	// the same start date, so the saved name may differ from what was typed.
	        	String newName = input.getText().toString().replace("\n", "").replace("\r", "");
	        	newName = AppFiles.getUniqueSessionName(AppFiles.getSessionsDataPath(), newName, m_session.GetStartDate(), "csv");
	        	// The name is set before saving so the new CSV holds it; a failed save restores
	        	// oldName.
	        	m_session.SetName(newName);
	        	
	        	// The target path comes from the new name and start date; Save deletes the old
	        	// file only when this path differs.
	        	File fName = AppFiles.getSessionFile(AppFiles.getSessionsDataPath(),m_session.GetName(), m_session.GetStartDate(), "csv");
				
				try {
					Save(fName);
				} catch (IOException e) {
					m_session.SetName(oldName);
		        	Utils.ShowMessage(activity, R.string.general_error, R.string.act_session_failed_to_rename);

		        	return;
				}
				
				UpdateSessionName(newName);
				// Read by onBackPressed to report the rename to the caller.
				m_renamed = true;
	        }

	    });

	    builder.setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
	            // Canceled.
	        }
	    });

	    builder.show();		
	}

	/**
	 * Both methods are called on the worker thread, so implementations must switch to the UI
	 * thread before touching views.
	 */
	private interface GetSessionCallback {
		public void OnGetSession();
		public void OnError(Exception ex);
	}

	private class GetSessionThread extends Thread {

		private GetSessionCallback m_callback;

		public GetSessionThread(GetSessionCallback sc) {
			m_callback = sc;
		}

		@Override
		public void run() {

			// A fresh SessionData is assigned before loading, so m_session is non-null but may be
			// only partly filled while LoadFromCSV runs.
			m_session = new SessionData();

			try {
				m_session.LoadFromCSV(m_file, true);
				if (m_callback != null) {
					m_callback.OnGetSession();
				}
			} catch (Exception ex) {
				if (m_callback != null) {
					// Wrapping sets the message to the cause's toString, i.e. its class name and
					// message, which is what OnError shows.
					m_callback.OnError(new Exception(ex));
				}
			}
		}
	}

}
