/*
 * Static helpers for a shared Log wrapper for file logging, a family of ShowMessage overloads for
 * OK/Cancel alerts, and a single-line text-entry dialog with an optional length limit and live
 * counter. Every ShowMessage overload resolves resource ids to strings and ends in the
 * five-argument version, which builds a non-cancelable dialog and calls back only on OK.
 * showEditText hands the trimmed text to its callback only when OK is pressed.
 */
package velvonor.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.widget.EditText;

import com.mellarel.am.ggl_device.Log;

import java.io.File;
import java.text.NumberFormat;

public final class Utils
{
	private static final String LOG_FILE = "logfile_app.txt";
	/**
	 * Shared with UpdateMessage to format the length counter.
	 */
	public static final NumberFormat IntegerNumberFormat = NumberFormat.getIntegerInstance();
	private static final NumberFormat DoubleNumberFormat = NumberFormat.getInstance();
	static
	{
		DoubleNumberFormat.setMaximumFractionDigits(2);
	}
	/**
	 * One logger for the whole process, which startLogging, endLogging and logMsg all go through.
	 */
	private static final Log mLog = new Log();
	
	/**
	 * With enable false the log file is cleared, so no log file is opened.
	 */
	public static void startLogging(File file, boolean enable)
	{
		mLog.setFile(enable ? file : null);
	}
	public static void endLogging()
	{ mLog.closeLogFile(); }

	public static void logMsg(int level, String title, String message)
	{ mLog.logMsg(level, title, message); }

	public static void ShowMessage(Context context, String msg) {
		ShowMessage(context, "", msg, null);
	}

	public static void ShowMessage(Context context, int msg) {
		ShowMessage(context, "", context.getString(msg), null);
	}

	public static void ShowMessage(Context context, int title, int msg)
	{
		ShowMessage(context, context.getString(title), context.getString(msg), null);
	}

	public static void ShowMessage(Context context, int title, String msg)
	{
		ShowMessage(context, context.getString(title), msg, null);
	}

	private static void ShowMessage(Context context, String title, String msg)
	{
		ShowMessage(context, title, msg, null);
	}

	public static void ShowMessage(Context context, int title, int msg, MessageCallback callback)
	{
		ShowMessage(context, context.getString(title), context.getString(msg), callback);
	}
	
	public static void ShowMessage(Context context, int title, String msg, MessageCallback callback)
	{
		ShowMessage(context, context.getString(title), msg, callback);
	}
	
	private static void ShowMessage(Context context, String title, String msg, MessageCallback callback)
	{
		ShowMessage(context, title, msg, callback, false);
	}
	
	/**
	 * Both buttons share one listener, but Cancel never reaches the callback, and with a null
	 * callback OK just closes the dialog.
	 */
	public static void ShowMessage(Context context, String title, String msg, final MessageCallback callback, boolean showCancel)
	{
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setTitle(title);
		b.setMessage(msg);
		b.setCancelable(false);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if(callback != null && which == DialogInterface.BUTTON_POSITIVE)
				{
					callback.OnMessageOk();
				}
			}
		};
		b.setPositiveButton(R.string.general_ok, listener);
		if(showCancel)
			b.setNegativeButton(R.string.general_cancel, listener);
		b.show();
	}
	
	public interface MessageCallback
	{
		public void OnMessageOk();
	};
	public interface EditTextCallback
	{
		public void newTextIsInputted(String newText);
	};

	/**
	 * A maxLength of zero or less means no limit and no counter in the message.
	 */
	public static void showEditText(final Context context, int title, final int msgResId
			, String msg, final int maxLength, final EditTextCallback callback)
	{
		int newEnd = msg.length();
		final AlertDialog alert = new AlertDialog.Builder(context).create();
		alert.setTitle(title);
		alert.setMessage(context.getString(msgResId));
		
		final EditText editText = new EditText(context);
		editText.setSingleLine(true);
		// Preset text longer than the limit is cut, e.g. "abcdef" with maxLength 4 becomes "abcd";
		// newEnd then puts the cursor at 4, inside the shortened text.
		if(maxLength>0 && maxLength<newEnd)
		{
			newEnd = maxLength;
			msg = msg.substring(0,maxLength);
		}
		editText.setText(msg);
		editText.setSelection(newEnd);
		if(maxLength>0)
		{
			UpdateMessage updateMessage = new UpdateMessage(context, msgResId, maxLength, alert);
			updateMessage.update(newEnd);
		    InputFilter[] FilterArray = new InputFilter[1];
		    FilterArray[0] = new InputFilter.LengthFilter(maxLength);
		    // The filter stops typing past maxLength, so the counter never exceeds it.
		    editText.setFilters(FilterArray);
		}
		editText.addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(Editable s) { }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Refreshes the counter after every edit.
				if(maxLength>0)
				{
					UpdateMessage updateMessage = new UpdateMessage(context, msgResId, maxLength, alert);
					updateMessage.update(s.length());
				}
			}
		});
		alert.setView(editText, 20, 0, 20, 0);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if(which==DialogInterface.BUTTON_POSITIVE && callback!=null)
					callback.newTextIsInputted(editText.getText().toString().trim());
			}
		};
		alert.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.general_ok), listener);
		alert.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.general_cancel), listener);
		alert.show();
	}
	/**
	 * Plain holder of a new file name, a session name and whether it already existed, defaulting
	 * to empty strings and false.
	 */
	public static class SessionFile
	{
		public String newFileName = "";
		public String newSessionName = "";
		public boolean didExist = false;
	}	
}
