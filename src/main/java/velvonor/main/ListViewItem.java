/*
 * Feeds one of three lists (session animal records, checkable sessions or Bluetooth devices) to an
 * Android list view, and each setter installs its list while clearing the other two so only the
 * latest kind is shown. getCount and getItem read whichever list is set, and getView fills the
 * same row layout for all three kinds. Session rows carry a checkbox whose state is written back
 * onto the CheckedSession, while a running total of checked rows is kept in m_checkCount and
 * reported through the check callback. Other rows report taps by position through the click
 * callback.
 */
package velvonor.main;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellarel.am.ggl_device.AnimalData;
import com.mellarel.am.ggl_device.SessionData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/* This class translates our lists of sessions, session animal data or bluetooth devices into views for the listview
 *
 */
public class ListViewItem extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * After any setter at most one of these three lists is non-null; all start null, so getCount
     * is 0 until one is set.
     */
    private List<SessionData.SessionAnimalData> m_SessionAnimalData = null;
    private List<CheckedSession> m_SessionData = null;
    private List<BluetoothDevice> m_BluetoothDevices = null;

    /**
     * Either callback may be null, in which case taps still update the row but notify no one.
     */
    private SessionItemOnClick m_OnItemClicked = null;
    private SessionItemOnCheck m_OnItemChecked = null;

    /**
     * Drawable resource id put on every row's image, whichever kind of list is shown.
     */
    private int m_imageRes;

    /**
     * Changed by one on each checkbox or row tap and set wholesale by checkAll; it is never
     * recomputed from the sessions' flags, so it only matches them while every change goes through
     * this adapter.
     */
    private int m_checkCount=0;

    /**
     * The inflater comes from the given context and serves every later getView call.
     */
    public ListViewItem(Context context, SessionItemOnClick onItemClicked, SessionItemOnCheck onItemChecked, int imageRes){
        inflater = LayoutInflater.from(context);
        m_OnItemClicked = onItemClicked;
        m_OnItemChecked = onItemChecked;
        m_imageRes = imageRes;
        m_checkCount = 0;
    }

    public int getCheckCount(){
        return m_checkCount;
    }

    /**
     * Zeroes only the counter; the sessions' flags and the boxes on screen stay as they are.
     */
    public void resetCheckedCount(){
        m_checkCount=0;
    }

    /**
     * Sets every session's flag, then makes the count match: with five sessions checkAll(true)
     * gives 5 and checkAll(false) gives 0; with no session list the count becomes 0.
     */
    public void checkAll(boolean check){
        if(m_SessionData !=null){
            for(int i = 0; i< m_SessionData.size(); i++){
                m_SessionData.get(i).setIsChecked(check);
            }
        }
        if(check && m_SessionData != null)
            m_checkCount = m_SessionData.size();
        else
            m_checkCount = 0;
        // Redraws the visible rows so getView reloads each checkbox from the updated flags.
        notifyDataSetChanged();
    }

    /* This interface is used to pass info about what item has been clicked
     *
     */
    public interface SessionItemOnClick{
        /**
         * Receives the tapped row's position in the current list, not a stable id.
         */
        public void OnClick(int id);
    }

    public interface SessionItemOnCheck{
        /**
         * Called after the session's flag has already been updated, with the row position and the
         * box's new state.
         */
        public void OnCheck(int id, boolean checked);
    }

    /* This function lets the listview adapter know that we want to associate our session animal data
     * with this adapter.
     */
    public void setSessionAnimalData(List<SessionData.SessionAnimalData> data){
        m_SessionAnimalData = data;
        // getCount, getItem and getView pick the kind by which field is non-null, so leaving an
        // older list set would mix kinds.
        m_SessionData = null;
        m_BluetoothDevices = null;
        notifyDataSetChanged();
    }

    public void setSessionData(List<CheckedSession> data){
        m_SessionData = data;
        m_SessionAnimalData = null;
        m_BluetoothDevices = null;
        notifyDataSetChanged();
    }

    /**
     * Collections.unmodifiableList wraps the live device list, so callers see later changes but
     * cannot add or remove; it throws NullPointerException when no device list is set.
     */
    public List<BluetoothDevice> getBluetoothData(){
        return Collections.unmodifiableList(m_BluetoothDevices);
    }

    public void setBluetoothData(List<BluetoothDevice> data){
        m_BluetoothDevices = data;
        m_SessionData = null;
        m_SessionAnimalData = null;
        notifyDataSetChanged();
    }

    /**
     * Like setSessionData, this clears the animal and device lists, which getCount and getItem
     * would look at before sessions.
     */
    public void setItems(ArrayList<CheckedSession> data){
        m_SessionData =data;
        m_SessionAnimalData = null;
        m_BluetoothDevices = null;
        notifyDataSetChanged();

    }

    /* This function returns the amount of data in the adapter based upon what data was sent in.
     */
    @Override
    public int getCount() {
        // Animal data is checked first, then sessions, then devices; with none set the list is
        // empty.
        if(m_SessionAnimalData !=null)
            return m_SessionAnimalData.size();
        else if(m_SessionData !=null)
            return m_SessionData.size();
        else if(m_BluetoothDevices !=null){
            return m_BluetoothDevices.size();
        }
        return 0;
    }

    /* Retrieve the Nth item in the collection of items
     */
    @Override
    public Object getItem(int position) throws IndexOutOfBoundsException {

        // Same precedence as getCount; the position goes straight to List.get, so an out-of-range
        // position throws IndexOutOfBoundsException.
        if(m_SessionAnimalData !=null)
            return m_SessionAnimalData.get(position);
        else if(m_SessionData !=null)
            return m_SessionData.get(position);
        else if(m_BluetoothDevices !=null) {
            return m_BluetoothDevices.get(position);
        }
        return null;
    }

    /* Return the id of the Nth item (its position), or 0 when out of range
     */
    @Override
    public long getItemId(int position) throws IndexOutOfBoundsException {
        if(position<getCount()&&position>=0)
            return position;
        else
            return 0;

    }

    /** This is the function called on a view to translate the item data into its text and image components
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row still holds the previous item's text, checkbox visibility and listeners,
        // which is why every control is reset below.
        if (convertView == null){
            convertView = inflater.inflate(R.layout.layout_session_item, parent, false);
        }

        // Get the controls that will be populated and their positions
        final TextView animalIDView = (TextView) convertView.findViewById(R.id.session_textview_date);
        final TextView animalNameView = (TextView) convertView.findViewById(R.id.session_textview_name);
        animalIDView.setTypeface(null,Typeface.BOLD);
        final ImageView animalImage = (ImageView) convertView.findViewById(R.id.list_view_item_image);
        animalImage.setImageResource(m_imageRes);

        // Captures this call's position, so a tap reports the index the row was bound for.
        View.OnClickListener onItemClick = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if ( m_OnItemClicked != null ){
                    m_OnItemClicked.OnClick(position);
                }
            }
        };

        final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.session_checkbox);

        // Hidden by default because only session rows use the checkbox; a recycled session row
        // would otherwise keep showing it.
        checkBox.setVisibility(View.GONE);
        // A recycled session row's image would keep its session listener; elsewhere an image tap
        // is a row tap.
        animalImage.setOnClickListener(onItemClick);

        if(m_SessionData !=null) {
            // The cast holds because this branch only runs when the session list is the one set.
            final CheckedSession sessionData = (CheckedSession)getItem(position);

            // By the time a CheckBox's click listener runs the box has already toggled, so
            // isChecked gives the new state and the count moves the same way.
            View.OnClickListener onCheckListener = new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                    if ( checkBox.isChecked() ){
                        m_checkCount++;
                    }else{
                        m_checkCount--;
                    }
                    // Storing the state on the session lets a later getView for this position
                    // restore the box from the flag.
                    m_SessionData.get(position).setIsChecked(checkBox.isChecked());
                    if ( m_OnItemChecked != null ){
                        m_OnItemChecked.OnCheck(position,checkBox.isChecked());
                    }
                }
            };

            // Row and image taps toggle the box in code first, then apply the same count, flag and
            // callback steps as a direct checkbox tap.
            View.OnClickListener onRowClick = new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                    checkBox.setChecked(!checkBox.isChecked());
                    if ( checkBox.isChecked() ){
                        m_checkCount++;
                    }else{
                        m_checkCount--;
                    }
                    m_SessionData.get(position).setIsChecked(checkBox.isChecked());
                    if ( m_OnItemChecked != null ){
                        m_OnItemChecked.OnCheck(position,checkBox.isChecked());
                    }
                }
            };

            View.OnLongClickListener onLongRowClick = new View.OnLongClickListener(){

                @Override
                public boolean onLongClick(View v) {
                    // Returning false reports the long press as not handled.
                    return false;
                }
            };

            checkBox.setVisibility(View.VISIBLE);
            // setChecked does not fire the click listener, so binding a row never changes
            // m_checkCount.
            checkBox.setChecked(sessionData.getIsChecked());
            checkBox.setOnClickListener(onCheckListener);
            animalImage.setOnClickListener(onRowClick);
            // Session row taps toggle the check and never reach m_OnItemClicked.
            convertView.setOnClickListener(onRowClick);
            convertView.setOnLongClickListener(onLongRowClick);

            Date date = sessionData.getDate();
            // kk counts hours 1 to 24, so five minutes past midnight shows as 24:05:00;
            // Locale.ENGLISH keeps the digits ASCII whatever the device locale.
            String dateString = (new SimpleDateFormat( "dd/MM/yyyy kk:mm:ss", Locale.ENGLISH )).format(date);

            animalIDView.setText(dateString);
            animalNameView.setText(sessionData.getName(false));
        }
        else {
            if (m_SessionAnimalData != null) {
                SessionData.SessionAnimalData sessionAnimalData = (SessionData.SessionAnimalData) getItem(position);
                final AnimalData ad = sessionAnimalData.GetAnimalData();
                // Animal and device rows report taps through m_OnItemClicked with their position.
                convertView.setOnClickListener(onItemClick);
                // A session animal without animal data shows the no-tag and no-EID strings
                // instead.
                if (ad != null)
                    animalNameView.setText(ad.GetAnimalTag());
                else
                    animalNameView.setText(R.string.general_no_tag);
                if (ad != null)
                    animalIDView.setText(ad.GetEid());
                else
                    animalIDView.setText(R.string.general_no_eid);

            } else if (m_BluetoothDevices != null) {
                BluetoothDevice device = (BluetoothDevice) getItem(position);
                convertView.setOnClickListener(onItemClick);
                // Device rows put the name in the bold text view and the address in the other.
                animalIDView.setText(device.getName());
                animalNameView.setText(device.getAddress());
            }

        }

        return convertView;
}
}
