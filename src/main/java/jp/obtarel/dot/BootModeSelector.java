/*
 * Lets the user pick a boot mode from a string-array resource and returns the chosen index to the
 * launching activity. The dialog is built once in onCreate, shown on every resume and dismissed on
 * every pause. A pick sets RESULT_OK with the index in the "bootMode" extra and then finishes.
 */
package jp.obtarel.dot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import jp.obtarel.fox.Fox;

public class BootModeSelector extends Activity
{
	private static final String TAG = "Dot";
	Dialog mChooser;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The array is looked up by name at run time; getIdentifier returns 0 when no "bootModes"
		// array exists in this package.
		int bootModesId = getResources().getIdentifier("bootModes", "array", getPackageName());
		mChooser = builder
			.setTitle("Boot Mode")
			.setCancelable(false)
			.setItems(bootModesId, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					Intent result = new Intent();
					// "which" is the zero-based position in the array, e.g. the second entry gives
					// 1.
					result.putExtra("bootMode", which);
					BootModeSelector.this.setResult(RESULT_OK, result);
					BootModeSelector.this.finish();
				}
			})
			.create();
	}
	
	@Override
	protected void onResume()
	{
		DotCrittercism.Log.i(TAG, "BootModeSelector.onResume called");
		super.onResume();
		Fox.resume(this);
		mChooser.show();
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		// Dismissing here pairs with show() in onResume so the dialog does not stay attached while
		// paused.
		mChooser.dismiss();
	}
}
