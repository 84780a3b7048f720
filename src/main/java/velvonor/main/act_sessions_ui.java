/*
 * An Android activity that lists saved session files, lets the user tick them, and opens, creates,
 * deletes or shares them. RefreshList empties the list, shows a progress bar and starts
 * GetSessionsThread. That thread reads each file in the sessions data path into m_FileNames off
 * the UI thread, then reports back through GetSessionsCallback, and RefreshListUI sorts the list
 * and binds it to the adapter on the UI thread. UpdateDisplay reshapes the header and button row
 * for 0, 1 or more ticked sessions. New sessions can be made only when a legacy reader was
 * connected at creation, and creating or returning NEED_REFRESH from the viewer triggers a full
 * reload.
 */
package velvonor.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.mellarel.am.ggl_device.ConnectedDeviceType;
import com.mellarel.am.ggl_device.GBluetoothDevice;
import com.mellarel.am.ggl_device.SessionData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public final class act_sessions_ui extends BaseActivity	
{		
	/**
	 * Set to null by RefreshList so the next RefreshListUI builds a new adapter. The delete path
	 * keeps the existing adapter and only replaces its items.
	 */
	private ListViewItem m_ListAdapter;
	private ListView m_ListView;
	private TextView m_HeaderText;
	/**
	 * Shared by the worker thread, which clears and refills it, and by UI code, which sorts it,
	 * counts ticks and removes deleted entries. The same list object is handed to the adapter and
	 * to the share menu.
	 */
	private ArrayList<CheckedSession> m_FileNames = new ArrayList<CheckedSession>();
	/**
	 * Computed once in onCreate and not updated later. It decides whether the New button and, with
	 * nothing ticked, the button panel are shown.
	 */
	private boolean m_legacyReaderConnected = false;
	private RelativeLayout m_UILayout;
	private LinearLayout m_ButtonPanel;
	private ImageView m_ViewButton;
	private ImageView m_Placeholder;
	private ImageView m_NewButton;
	private ImageView m_DeleteButton;
	private ImageView m_SendButton;
	/**
	 * Alpha 0, so the SRC_ATOP tint that setColorFilter(int) applies leaves the button image
	 * looking as drawn. It is used to undo the pressed tint.
	 */
	private static final int TRANSPARENT_GREY = Color.argb(0, 185, 185, 185);
	/**
	 * Semi-opaque grey tint applied while a button is held down.
	 */
	private static final int GREY_COLOUR = Color.argb(155,185,185,185);

	/**
	 * Result code checked in onActivityResult for request 100. When the viewer returns it, the
	 * whole list is reloaded from disk.
	 */
	protected static final int NEED_REFRESH = 101;
		
	/**
	 * Both methods are called from GetSessionsThread. OnGetSessions runs on the worker thread,
	 * while OnError is posted to the UI thread by the caller.
	 */
	private interface GetSessionsCallback
	{
		void OnGetSessions();
		void OnError(Exception e);
	}
	
	private class GetSessionsThread extends Thread
	{
		private GetSessionsCallback m_callback;		
		
		public GetSessionsThread(GetSessionsCallback callback)
		{			
			this.m_callback = callback;
		}
		
		/**
		 * Reads every non-directory entry of the sessions data path into m_FileNames. Each entry
		 * is loaded as a SessionData and added unticked.
		 */
		public void run()
		{
			File dataPath = AppFiles.getSessionsDataPath();
			if (dataPath==null) 
			{
				// Views may only be touched on the UI thread, so the error is posted there.
				// Neither callback runs on this path, so the list stays hidden as RefreshList left
				// it.
				runOnUiThread(new Runnable() {public void run() { makeProgressBarGone(); Utils.ShowMessage(act_sessions_ui.this, R.string.general_error, R.string.act_media_not_mounted); }});
				return;
			}				
			// Cleared on this worker thread. A reload therefore also drops every tick the user had
			// set.
			m_FileNames.clear();
			for (File f : dataPath.listFiles()) 
			{
				if (f.isDirectory()==false) 
				{					
					try
					{
						SessionData sdata = new SessionData();
						sdata.LoadFromCSV(f,false);
						CheckedSession csession = new CheckedSession(f.getName(), sdata,false);
						m_FileNames.add(csession);
					}
					catch (IOException e) 
					{
						final File ff = f;
						// OnError is posted to the UI thread. Loading goes on with the next file, so
						// a file that fails is left out and hides no other session.
						if (m_callback!=null) m_UILayout.post(new Runnable() { public void run() { m_callback.OnError(new Exception(getString(R.string.general_failed_load_session)+ " " + ff.getName())); } });
						continue;
					}
				}
			}		
			// Called on the worker thread, not the UI thread. The implementation in RefreshList
			// hops to the UI thread itself.
			if (m_callback!=null) m_callback.OnGetSessions();
		}
		
	}
	
    /** Called when the activity first starts **/
    @Override 
    public void onCreate(Bundle savedInstanceState)
    {        
    	// The content view is set before super.onCreate, so the views already exist while the base
    	// class initialises.
    	setContentView(R.layout.layout_sessions);    	    	
        super.onCreate(savedInstanceState);
        initializeProgressBar();
        
        // Opening this screen puts the device manager into real-time work mode.
        getDeviceManager().setWorkMode(GBluetoothDevice.WorkMode.RealTime);
        
        final VelvoNorApplication app = ((VelvoNorApplication)this.getApplication());	
        VelvoNorApplication.CleanUpTmpSessionFiles();
        
        m_HeaderText = (TextView)findViewById(R.id.sessions_header);
        m_ListView = (ListView)findViewById(R.id.listview_sessions_list);
        m_UILayout = (RelativeLayout)findViewById(R.id.layout_settings_mainform);
        m_SendButton = (ImageView)findViewById(R.id.btn_share);
        m_SendButton.setOnClickListener(new View.OnClickListener ()
        {
            public void onClick(View v)
            {
            	// Passes the whole list, ticked and unticked. share_options receives all sessions
            	// and their tick state.
            	share_options.RunShareMenu(act_sessions_ui.this,app, m_FileNames);
            }
        });               
        
        m_NewButton = (ImageView)findViewById(R.id.btn_new);
        m_NewButton.setOnClickListener(new View.OnClickListener ()
        {
            public void onClick(View v)
            {
            	NewSession();
            }
        });
   
        m_ViewButton = (ImageView)findViewById(R.id.btn_view);
        m_ViewButton.setOnClickListener(new View.OnClickListener ()
        {
            public void onClick(View v)
            {
            	// Only the first ticked session in list order is opened. The button is only
            	// visible when exactly one is ticked.
            	for (int i=0;i<m_FileNames.size();i++)
            	{
            		if (m_FileNames.get(i).getIsChecked())
            		{
            			ViewSession(m_FileNames.get(i));
            			break;
            		}
            	}
            }
        });
        
        m_DeleteButton = (ImageView)findViewById(R.id.btn_delete);
        m_DeleteButton.setOnClickListener(new View.OnClickListener ()
        {
            public void onClick(View v)
            {
            	DeleteSelectedSessions();
            }
        });
        
        // Gives press feedback by tinting on ACTION_DOWN and clearing the tint on ACTION_UP.
        // Returning false leaves the event unconsumed, so the click listeners above still fire.
        View.OnTouchListener onTouch = new View.OnTouchListener()
        {
		    public boolean onTouch(View v, MotionEvent event)
		    {
		    	ImageView btn = (ImageView)v;		        
		    	
		        if(event.getAction() == MotionEvent.ACTION_DOWN)
		        {
		        	btn.setColorFilter(GREY_COLOUR);
		        }
		        else if(event.getAction() == MotionEvent.ACTION_UP)
		        {
		        	btn.setColorFilter(TRANSPARENT_GREY);
		        }

		        return false;
		    }
		};
		
		// A long press on the list opens the select all / deselect all menu built in
		// onCreateContextMenu.
		registerForContextMenu(m_ListView);
		
		GBluetoothDevice device = this.getDeviceManager().getConnectedDevice();
		// Counts as connected only when a device exists, reports itself connected, and its type is
		// in the LegacyReader set.
		m_legacyReaderConnected = device!=null && device.isConnected() && ConnectedDeviceType.LegacyReader.contains(device.getDeviceType());
		
		m_ButtonPanel = (LinearLayout)findViewById(R.id.button_panel);
		
		this.m_NewButton.setOnTouchListener(onTouch);
		this.m_SendButton.setOnTouchListener(onTouch);
		this.m_DeleteButton.setOnTouchListener(onTouch);
		this.m_ViewButton.setOnTouchListener(onTouch);
		
		if (m_legacyReaderConnected)
		{
			this.m_NewButton.setVisibility(View.VISIBLE);
		}
		else
		{
			this.m_NewButton.setVisibility(View.INVISIBLE);
		}
		this.m_SendButton.setVisibility(View.GONE);
		this.m_DeleteButton.setVisibility(View.GONE);
		this.m_ViewButton.setVisibility(View.GONE);
		
		m_Placeholder = (ImageView)findViewById(R.id.text_placeholder);
		
		// m_FileNames is still empty here, so the header shows a count of 0 until the load
		// finishes.
		UpdateDisplay(0);
		
        RefreshList();
    }
    
    /**
     * The two items carry no ids. onContextItemSelected tells them apart by their localised title
     * text.
     */
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo)
    {                           
    	menu.add(getString(R.string.general_select_all));
    	menu.add(getString(R.string.general_deselect_all));
    }
        
    @Override
    public boolean onContextItemSelected(MenuItem item) 
    {    	
    	// Compares titles against the same string resources used when the menu was built. Any
    	// other title falls through and is still reported as handled.
    	if (item.getTitle().toString().compareTo(getString(R.string.general_select_all)) ==0)
    	{    		
    		m_ListAdapter.checkAll(true);
    		// After ticking everything, the count equals the adapter's item count. For example, 7
    		// sessions give a header of (7/7).
    		UpdateDisplay(m_ListAdapter.getCount());   		    		
    	}
    	else if (item.getTitle().toString().compareTo(getString(R.string.general_deselect_all))  ==0)
    	{    		
    		m_ListAdapter.checkAll(false);
    		UpdateDisplay(0); 
    	}
    	return true;
    }
    
    /**
     * Must run on the UI thread. It sorts, binds m_FileNames to the adapter and recomputes the
     * button layout from the current tick count.
     */
    private void RefreshListUI()
    {
    	
        if (m_FileNames.size()> 0){
    		// The comparator calls s2.compare(s1), which reverses the order CheckedSession.compare
    		// defines. An empty list is neither sorted nor made visible and stays hidden.
    		Collections.sort(m_FileNames,new Comparator<CheckedSession>(){public int compare(CheckedSession s1,CheckedSession s2) {return s2.compare(s1);}});
    		m_ListView.setVisibility(View.VISIBLE);
    	}    
        

        // After RefreshList the adapter is null, so a reload always builds a fresh one here. Later
        // calls reuse it and only swap in the items.
        if (m_ListAdapter==null)
        {     
        	m_ListAdapter = new ListViewItem(this,
    		new ListViewItem.SessionItemOnClick()
    		{
				public void OnClick(int pos) 
				{		    
				}
    		},
			new ListViewItem.SessionItemOnCheck()
    		{
				public void OnCheck(int pos, boolean checked) 
				{		    
					// Each tick change recomputes the button layout from the adapter's own count
					// of ticked items.
					act_sessions_ui.this.UpdateDisplay(act_sessions_ui.this.m_ListAdapter.getCheckCount());
				}
    		},
			R.drawable.session_item);
        	m_ListAdapter.setSessionData(m_FileNames);
        	m_ListView.setAdapter(m_ListAdapter);     
        	m_ListView.setItemsCanFocus(false);
        	m_ListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            m_ListView.setTextFilterEnabled(true); 		
        }
        else
        {
        	m_ListAdapter.setItems(m_FileNames);
        }
        
        // Counted from the sessions themselves rather than the adapter. After a reload every
        // session starts unticked, so this gives 0.
        int selectedItems = 0;
                
		for (int i=0;i<m_FileNames.size();i++)
		{
			if (m_FileNames.get(i).getIsChecked())
			{
				selectedItems++;
			}
		}
		
		UpdateDisplay(selectedItems);		
    }    
    
    /**
     * Picks one of three layouts by tick count: 0, exactly 1, or anything else, including negative
     * values. In each layout the five weights add up to 1.0. For example, with 3 of 10 ticked the
     * header reads "(3/10)" and the placeholder, New, Send and Delete each get 0.25 while View
     * gets 0. New is made INVISIBLE rather than GONE, so it keeps its 0.25 share of space even
     * when hidden.
     */
    private void UpdateDisplay(int selectedItems)
    {
    	TableRow.LayoutParams l1 = null;
    	TableRow.LayoutParams l2 = null;
    	TableRow.LayoutParams l3 = null;
    	TableRow.LayoutParams l4 = null;
    	TableRow.LayoutParams l5 = null;
    	
    	switch(selectedItems)
    	{
    	default:
    		m_HeaderText.setText(getString(R.string.sessions_page_sessions) + " (" + Integer.toString(selectedItems) + "/" + Integer.toString(m_FileNames.size()) + ")");
    		m_Placeholder.setVisibility(View.VISIBLE);
    		m_ButtonPanel.setVisibility(View.VISIBLE);
    		
    		if (m_legacyReaderConnected)
    		{
    			this.m_NewButton.setVisibility(View.VISIBLE);
    		}
    		else
    		{
    			this.m_NewButton.setVisibility(View.INVISIBLE);
    		}
    		this.m_SendButton.setVisibility(View.VISIBLE);
    		this.m_DeleteButton.setVisibility(View.VISIBLE);
    		this.m_ViewButton.setVisibility(View.GONE);
    		
    		l1 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT,0.25f);	          		    		
    		l2 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT,0.25f);	          		    		
    		l3 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT,0.25f);	          		    		
    		l4 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT,0.25f);	          		    		
    		l5 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT,0.0f);	          		    		
    		break;
    	case 1:
    		// With exactly one session ticked, the View button appears and the placeholder
    		// collapses to weight 0. New, Send, Delete and View then share the row equally.
    		m_HeaderText.setText(getString(R.string.sessions_page_sessions) + " (1/" + Integer.toString(m_FileNames.size()) + ")");
    		m_Placeholder.setVisibility(View.GONE);
    		m_ButtonPanel.setVisibility(View.VISIBLE);
    		if (m_legacyReaderConnected)
    		{
    			this.m_NewButton.setVisibility(View.VISIBLE);
    		}
    		else
    		{
    			this.m_NewButton.setVisibility(View.INVISIBLE);
    		}
    		this.m_SendButton.setVisibility(View.VISIBLE);
    		this.m_DeleteButton.setVisibility(View.VISIBLE);
    		this.m_ViewButton.setVisibility(View.VISIBLE);
    		
    		l1 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT,0.0f);	          		    		
    		l2 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT,0.25f);	          		    		
    		l3 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT,0.25f);	          		    		
    		l4 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT,0.25f);	          		    		
    		l5 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT,0.25f);	          		    		
    		break;
    	case 0:
    		// With nothing ticked, the header shows only the total. If no legacy reader is
    		// connected, the whole button panel is hidden, since New would be the only action
    		// left.
    		m_HeaderText.setText(getString(R.string.sessions_page_sessions) + " (" + Integer.toString(m_FileNames.size()) + ")");
    		m_Placeholder.setVisibility(View.VISIBLE);
    		if (m_legacyReaderConnected)
    		{
    			this.m_ButtonPanel.setVisibility(View.VISIBLE);
    			this.m_NewButton.setVisibility(View.VISIBLE);
    		}
    		else
    		{
    			this.m_ButtonPanel.setVisibility(View.GONE);
    			this.m_NewButton.setVisibility(View.INVISIBLE);    			
    		}
    		this.m_SendButton.setVisibility(View.GONE);
    		this.m_DeleteButton.setVisibility(View.GONE);
    		this.m_ViewButton.setVisibility(View.GONE);
    		
    		l1 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT,0.75f);	          		    		
    		l2 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT,0.25f);	          		    		
    		l3 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT,0.0f);	          		    		
    		l4 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT,0.0f);	          		    		
    		l5 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT,0.0f);
    		break;
    	}
		// Every branch of the switch assigns all five layout params, so none of them is null here.
		m_Placeholder.setLayoutParams(l1);
		m_NewButton.setLayoutParams(l2);
		m_SendButton.setLayoutParams(l3);
		m_DeleteButton.setLayoutParams(l4);
		m_ViewButton.setLayoutParams(l5);
    }
    
    private void RefreshList()
    {
    	//clear the list while reading data
    	m_ListAdapter = null;
    	// Setting a null adapter empties the visible list while the files are read again.
    	m_ListView.setAdapter(m_ListAdapter);    	
    	makeProgressBarVisible(R.string.act_sessions_getting_sessions);
    	m_ListView.setVisibility(View.INVISIBLE);
    	GetSessionsThread t = new GetSessionsThread(new GetSessionsCallback()
    	{

			@Override
			public void OnGetSessions() 
			{
				// RefreshListUI touches views, so it is run on the UI thread. The progress bar is
				// removed after the list has been bound.
				runOnUiThread(new Runnable() {public void run() { RefreshListUI(); makeProgressBarGone(); }});				
				
			}

			@Override
			public void OnError(Exception e) 
			{
				// Runs on the UI thread because the thread posts OnError there. The load continues
				// after an error, so OnGetSessions can still follow.
				makeProgressBarGone();
				Utils.ShowMessage(act_sessions_ui.this,R.string.act_sessions_error_getting,e.getMessage());
			}
    		
    	});
    	// Each call starts a new thread that clears and refills the shared m_FileNames.
    	t.start();
    }

    @Override
    protected void onStart() {
    	super.onStart();
    }
    
    private void ViewSession(CheckedSession session)
    {
    	Intent i = new Intent(this, act_read_tags_ui.class);
		i.putExtra("name",session.getName(true));
		i.putExtra("filename", session.getFileName());
		// Request code 100 is the one onActivityResult checks. The extras pass the session's name,
		// from getName(true), and its file name.
		startActivityForResult(i, 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	switch(requestCode)
    	{
    	case 100:    			
    		// Any other result code leaves the list as it is.
    		if (resultCode==NEED_REFRESH) 
    		{
    			this.RefreshList();
    		}
    		break;
    	}
    	
    }

    @Override
    public void onBackPressed()
    {
    	super.onBackPressed();
    }    
    
    /**
     * Returns true as soon as the dialog is shown, before the user answers. The session is created
     * in the OK handler.
     */
    public boolean NewSession()
    {    	    
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);	    
        builder.setTitle(R.string.general_new_session);
        builder.setMessage(getString(R.string.act_session_new_session_name));
     
        // Set an EditText view to get user input 
        final EditText input = new EditText(this);
        input.setText(getString(R.string.general_new_session));
        input.setSingleLine(true);
        
        builder.setView(input);
     
        builder.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener()
        {
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Line breaks are stripped so the typed name stays on one line in the file name.
				String sessionName = input.getText().toString().replace("\n", "").replace("\r", "");				
				SessionData session = new SessionData();
				// The unique name and the file path both use GetStartDate() as it stands right
				// after construction. SetStartDate below runs afterwards, so moving it earlier
				// would change the file name.
				session.SetName(AppFiles.getUniqueSessionName(AppFiles.getSessionsDataPath(), sessionName, session.GetStartDate(), "csv"));
	            File file = AppFiles.getSessionFile(AppFiles.getSessionsDataPath(), session.GetName(), session.GetStartDate(), "csv");	           
	            session.SetStartDate(new Date());	            
	            session.SetSessionType(SessionData.SessionType.standard);
	            session.SetSessionId(UUID.randomUUID().toString());
	            try
	            {
	            	session.WriteToCSV(file,false);
	            }
	            catch(IOException e)
	            {
	            	makeProgressBarGone();
	        	    Utils.ShowMessage(act_sessions_ui.this, R.string.general_error, getString(R.string.act_select_sessions_failed_to_create1) + " " + session.GetDisplayName() + getString(R.string.act_select_sessions_failed_to_create2));
	            	return;
	            }
	            
	        	// On success, the list is reloaded from disk so the new file appears. On failure,
	        	// the list is left untouched.
	        	RefreshList();
			}
	      });

	      builder.setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener()
	      {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{						
					
				}
	      });
	      
	      builder.show();
    	return true;    	
    }
    
    /**
     * Collects the ticked sessions and asks for confirmation. Deletion happens later in the dialog
     * handler, so the true returned here only means the prompt was shown or nothing was ticked.
     */
    public boolean DeleteSelectedSessions()
    {
    	try
		{
			final File dataPath = AppFiles.getSessionsDataPath();
			final List<CheckedSession> files = new ArrayList<CheckedSession>();
				
			for (int i=0;i<m_FileNames.size();i++)
			{
				if (m_FileNames.get(i).getIsChecked())
				{
					// indexOf relies on CheckedSession.equals, so an entry that matches one
					// already collected is added only once.
					if (-1 == files.indexOf(m_FileNames.get(i)))
					{
						files.add(m_FileNames.get(i));
					}
				}
			}
			if (files.size()==0)
			{
				// With no ticks, only a message is shown and true is still returned.
				Utils.ShowMessage(this, R.string.general_none_selected, R.string.act_sessions_please_select_more_than_one);
			}
			else
			{							
			
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
				{
				    @Override
				    public void onClick(DialogInterface dialog, int which)
				    {
				        switch (which){
				        case DialogInterface.BUTTON_POSITIVE:
				           
				        	// Count is taken before removal, so the toast reports how many
				        	// sessions were processed. For example, 3 ticked sessions give "... 3
				        	// ..." with the plural string.
				        	int count = files.size();
				        			        	
				        	//delete files
							for (int i=count-1;i>=0;i--)
							{
								// Each file is resolved by its file name inside the data path
								// captured when the prompt was built. The entry is then removed
								// from the shared list.
								File f = new File(dataPath,files.get(i).getFileName());
								f.delete();
								m_FileNames.remove(files.get(i));
							}
			    							   			
							String msg = getString(R.string.act_sessions_deleted) + " " + Integer.toString(count) + " " + getString(R.string.act_sessions_deleted_sessions);
							if (count==1)
							{
								msg = getString(R.string.act_sessions_deleted) + " " + Integer.toString(count) + " " + getString(R.string.act_sessions_deleted_session);
							}
							Toast toast = Toast.makeText(act_sessions_ui.this, msg, Toast.LENGTH_LONG);
				   			toast.show();
				   			
				   			// Rebinds the shortened list to the existing adapter and updates the
				   			// header. The adapter's tick counter is then reset separately.
				   			RefreshListUI(); 
				   			act_sessions_ui.this.m_ListAdapter.resetCheckedCount();
				            break;

				        case DialogInterface.BUTTON_NEGATIVE:
				            //No button clicked
				            break;
				        }
				    }
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.act_sessions_sure_delete).setPositiveButton(R.string.general_yes, dialogClickListener)
				    .setNegativeButton(R.string.general_no, dialogClickListener).show();

			}
		}
		catch(Exception e)
    	{
    		// This catch only covers collecting the ticks and building the dialog. Errors in the
    		// confirmation handler occur later, outside this try block.
    		Utils.ShowMessage(this, R.string.general_error, e.getMessage());
    		return false;
    	}
    	
		

    
    	return true;
    }
}
