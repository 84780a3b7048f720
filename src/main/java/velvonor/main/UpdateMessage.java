/*
 * Rewrites an alert's message with a character counter, used by the text-entry dialog in Utils.
 */
package velvonor.main;

import android.app.AlertDialog;
import android.content.Context;

// Shows the dialog message followed by the current and maximum text length.
class UpdateMessage
{
	final Context context;
	final int msgResId;
	final int maxLength;
	final AlertDialog alert;
	
	UpdateMessage(Context context, int msgResId, int maxLength, AlertDialog alert)
	{
		this.context = context;
		this.msgResId = msgResId;
		this.maxLength = maxLength;
		this.alert = alert;
	}
	
	/**
	 * With maxLength 20 and length 5 the message becomes "Text (5 / 20)", with the numbers grouped
	 * per the default locale.
	 */
	void update(int length)
	{
		String message = context.getString( msgResId );
		String lengthText = Utils.IntegerNumberFormat.format(length);
		String maxText = Utils.IntegerNumberFormat.format(maxLength);
		alert.setMessage(String.format("%s (%s / %s)", message, lengthText, maxText));
	}
}
