/*
 * Lets the user add, edit and delete name-and-number entries in the address book held in the
 * application's settings. Entries are shown as sorted "Name (Number)" strings. The add button and
 * the list's context menu both lead into one dialog for adding or changing an entry, and deletion
 * asks for confirmation first. Each accepted change calls SaveSettings and then RefreshList, so
 * the view is always rebuilt from the settings list after an edit.
 */
package velvonor.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import velvonor.main.Settings.Mapping;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class act_address_book extends BaseActivity
{
	/**
	 * A new adapter replaces this one on every RefreshList call; it is never updated in place.
	 */
	private ArrayAdapter<String> m_ListAdapter;

	private ListView m_ListView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The content is set before the base onCreate runs, so the layout's views already exist
		// while that method executes.
		setContentView(R.layout.layout_addressbook);

		super.onCreate(savedInstanceState);

		m_ListView = (ListView)findViewById(R.id.listview_address_book);

		Button btnAdd = (Button)findViewById(R.id.address_book_add);
		btnAdd.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AddEditAddressBookEntry(true, null);
			}
		});

		RefreshList();

		// Long-pressing a row opens the menu built in onCreateContextMenu, and its items are
		// handled in onContextItemSelected.
		registerForContextMenu(m_ListView);
	}

	/**
	 * Builds and shows the entry dialog. With add true, mapping may be null and both fields start
	 * empty. With add false, mapping must be non-null: its name is shown but locked, and only its
	 * number can be changed.
	 */
	private void AddEditAddressBookEntry(final boolean add, final Mapping mapping)
	{
		// Show dialog to add new name and number

		final TextView entryTextViewName = new TextView(this);

		final TextView entryTextViewNumber = new TextView(this);

		final EditText entryNameEdit = new EditText(this);

		final EditText entryNumberEdit = new EditText(this);

		entryTextViewName.setText(R.string.act_address_book_name);

		entryTextViewNumber.setText(R.string.act_address_book_number);

		entryNameEdit.setSingleLine(true);

		entryNumberEdit.setSingleLine(true);

		if (add == false)
		{
			entryNameEdit.setEnabled(false);

			entryNameEdit.setText(mapping.GetName());

			entryNumberEdit.setText(mapping.GetValue());
		}

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		layout.addView(entryTextViewName);

		layout.addView(entryNameEdit);

		layout.addView(entryTextViewNumber);

		layout.addView(entryNumberEdit);

		// The positive button validates and saves. AlertDialog closes itself after any button
		// press, so a rejected entry has to be typed again.
		new AlertDialog.Builder(this).setTitle(R.string.act_address_book_address_book_entry).setView(layout)
				.setPositiveButton(R.string.general_save, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Values are checked trimmed but stored as typed, so " Ann " passes the
						// check and is saved with its spaces.
						String name = entryNameEdit.getText().toString();

						String number = entryNumberEdit.getText().toString();

						if (name.trim().compareTo("") == 0)
						{
							Utils.ShowMessage(act_address_book.this, R.string.general_error, R.string.act_address_book_name_not_entered);
						}
						else if (number.trim().compareTo("") == 0)
						{
							Utils.ShowMessage(act_address_book.this, R.string.general_error,
									R.string.act_address_book_number_not_entered);
						}
						else
						{
							boolean nameExists = false;

							// The duplicate check runs only when adding, because the locked name
							// field means an edit cannot change the name.
							if (add == true)
							{
								if (MappingExists(name) == true)
									nameExists = true;
							}

							if (nameExists == true)
							{
								Utils.ShowMessage(act_address_book.this, R.string.general_exists,
										R.string.act_address_book_entry_exists);
							}
							else
							{
								VelvoNorApplication app = (VelvoNorApplication) getApplication();

								if (add == true)
								{
									Settings.Mapping m = Settings.Mapping.AddNew();

									m.SetName(name);

									m.SetValue(number);

									app.getSettings().GetAddressBook().add(m);
								}
								else
								{
									// Update the existing mapping

									for (int i = 0; i < app.getSettings().GetAddressBook().size(); i++)
									{
										// The entry is matched by object identity, not by name, so
										// the update goes to the exact Mapping that the context
										// menu passed in.
										if ((app.getSettings().GetAddressBook().get(i)) == mapping)
										{
											app.getSettings().GetAddressBook().get(i).SetValue(number);
										}
									}
								}

								// Saving and refreshing run for both the add path and the edit
								// path.
								app.getSettings().SaveSettings();

								RefreshList();
							}
						}
					}
				}).setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Do nothing
			}
		}).show();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);

		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.addressbook_menu, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// info.position is the row in the sorted list, which need not match the entry's index in
		// the address book. The entry is therefore found by its display text instead.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		// The row text has the form "Name (Number)"; for example, name "Ann" and number "0821"
		// give "Ann (0821)".
		final String selection = (String) m_ListView.getItemAtPosition(info.position);

		final VelvoNorApplication app = (VelvoNorApplication) getApplication();

		AlertDialog.Builder alertDialog;

		switch (item.getItemId())
		{
		case R.id.address_delete_menu:

			alertDialog = new AlertDialog.Builder(this);

			alertDialog.setTitle(R.string.act_address_book_delete);

			alertDialog.setMessage(R.string.act_address_book_delete_are_sure);

			alertDialog.setPositiveButton(R.string.general_yes, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					boolean mappingFound = false;

					Mapping m = null;

					// The entry is found by rebuilding its display text and comparing it exactly,
					// case included. Names are unique, so "Bob (1)" and "bob (1)" are each
					// removed only by a tap on their own row.
					for (int i = app.getSettings().GetAddressBook().size() - 1; i >= 0; i--)
					{
						m = app.getSettings().GetAddressBook().get(i);

						if ((m.GetName() + " (" + m.GetValue() + ")").compareTo(selection) == 0)
						{
							app.getSettings().GetAddressBook().remove(i);

							mappingFound = true;

							break;
						}
					}

					if (mappingFound == true)
					{
						app.getSettings().SaveSettings();

						RefreshList();
					}
				}
			});

			alertDialog.setNegativeButton(R.string.general_no, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Do nothing
				}
			});

			alertDialog.show();

			return true;
		case R.id.address_edit_menu:

			Mapping m = null;

			// This uses the same backward text search as delete. If no entry matches, no dialog
			// opens.
			for (int i = app.getSettings().GetAddressBook().size() - 1; i >= 0; i--)
			{
				m = app.getSettings().GetAddressBook().get(i);

				if ((m.GetName() + " (" + m.GetValue() + ")").compareTo(selection) == 0)
				{
					AddEditAddressBookEntry(false, m);

					break;
				}
			}

			// Returning true marks the item as handled, whether or not a match was found.
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Compares names exactly and with case, so "Ann" and "ann" count as different names. An empty
	 * address book gives false.
	 */
	private boolean MappingExists(String name)
	{
		for (Mapping m : ((VelvoNorApplication) getApplication()).getSettings().GetAddressBook())
		{
			if (m.GetName().compareTo(name) == 0)
				return true;
		}

		return false;
	}

	/**
	 * Rebuilds the displayed rows from the settings on every call. Any exception is caught, and
	 * its message is shown instead.
	 */
	private void RefreshList()
	{
		try
		{
			// Clear the list currently showing
			m_ListView.setVisibility(View.GONE);

			List<String> listValues = new ArrayList<String>();

			for (Mapping m : ((VelvoNorApplication) getApplication()).getSettings().GetAddressBook())
			{
				listValues.add(m.GetName() + " (" + m.GetValue() + ")");
			}

			// Natural String order is case-sensitive, so "Zed (1)" sorts before "ann (2)" because
			// uppercase letters come first.
			Collections.sort(listValues);

			// The list stays GONE from the line above when the address book is empty.
			if (listValues.size() > 0)
				m_ListView.setVisibility(View.VISIBLE);

			// getView is overridden only to force black text on each row's built-in text1 view.
			m_ListAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listValues)
			{
				@Override
				public View getView(int position, View convertView, ViewGroup parent)
				{
					View v = super.getView(position, convertView, parent);

					TextView tv = (TextView) v.findViewById(android.R.id.text1);

					tv.setTextColor(Color.BLACK);

					return v;
				}
			};

			m_ListView.setAdapter(m_ListAdapter);

			m_ListView.setItemsCanFocus(false);

			m_ListView.setTextFilterEnabled(true);
		}
		catch (Exception ex)
		{
			Utils.ShowMessage(this, R.string.general_error, ex.getMessage());
		}
	}
}
