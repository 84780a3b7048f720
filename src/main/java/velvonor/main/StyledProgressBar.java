/*
 * Pairs a non-cancelable "please wait" dialog holding a progress layout with the activity's
 * indeterminateBar view, whose visibility records whether progress is showing. show and dismiss
 * change both together, and isVisible reads only that view.
 */
package velvonor.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

class StyledProgressBar
{
	private final View mRootView;
	private final AlertDialog mAlertDialog;
	private final TextView mTextView;
	
	public StyledProgressBar(Activity activity)
	{
		// The activity must already contain indeterminateBar, or findViewById returns null and the
		// constructor fails.
		mRootView = activity.findViewById(R.id.indeterminateBar);
		mRootView.setVisibility(View.GONE);
		AlertDialog.Builder b = new AlertDialog.Builder(activity);
		mAlertDialog = b.create();
		mAlertDialog.setTitle(R.string.general_please_wait);
		mAlertDialog.setCancelable(false);
		View v = LayoutInflater.from(activity).inflate(R.layout.progressbar, null);
		mTextView = (TextView) v.findViewById(R.id.progressBar_description);
		mAlertDialog.setView(v, 50, 50,50, 50);
	}
	
	public boolean isVisible()
	{
		return mRootView.getVisibility() == View.VISIBLE;
	}
	
	public void setText(int resid) { mTextView.setText(resid); }
	public void setText(String text) { mTextView.setText(text); }
	public void show()
	{
		mRootView.setVisibility(View.VISIBLE);
		mAlertDialog.show();
	}
	public void dismiss()
	{
		mAlertDialog.dismiss();
		mRootView.setVisibility(View.GONE);	
	}

}
