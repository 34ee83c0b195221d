/*
 * Shows the lock-screen layout as a separate window added through the application's WindowManager,
 * sized to the default display, instead of as the activity's content view. The activity itself is
 * fullscreen with no title bar. The overlay holds a password field, a show-password checkbox and a
 * cancel button, and the cancel button removes the overlay and finishes the activity. onDestroy
 * removes the overlay only if it is still attached, so it is not removed twice after cancel. The
 * "from" extra is only logged.
 */
package com.obtatec.anti.stolen;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.Editable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

public class ShowLockWindowViewActivity extends Activity implements View.OnClickListener {
	private final static String LOG_TAG = "stolen-window";
	private final static boolean DEBUG_ENABLE = true;
	private Button mQuitExperienceBtn;
	private EditText mInputPassText;
	private CheckBox mShowPassCheckBox;
	private View mLockView;
	
	private WindowManager mWinManager = null;
	private LayoutParams mWinManagerParams = null;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		String from = getIntent().getStringExtra("from");
		log("from = " + from);
		
		// Inflated with no parent, because the view is attached directly to the WindowManager
		// below, not to this activity's hierarchy.
		mLockView = LayoutInflater.from(ShowLockWindowViewActivity.this).inflate(R.layout.lock_screen_layout, null);
		mQuitExperienceBtn = (Button) mLockView.findViewById(R.id.lock_pass_cancel_btn);
		mShowPassCheckBox = (CheckBox) mLockView.findViewById(R.id.lock_show_pass_checkbox);
		mInputPassText = (EditText) mLockView.findViewById(R.id.lock_input_pass_text);
		
		mQuitExperienceBtn.setOnClickListener(this);
		mShowPassCheckBox.setOnClickListener(this);
		
		// A new instance always starts with mWinManager null, so the overlay is built and added
		// once per onCreate.
		if (mWinManager == null) {
			mWinManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			mWinManagerParams = new LayoutParams();
			mWinManagerParams.type = 2025;
			// Assigning flags replaces every default flag with FLAG_KEEP_SCREEN_ON alone, so the
			// screen stays on while the overlay is shown.
			mWinManagerParams.flags = LayoutParams.FLAG_KEEP_SCREEN_ON;
			mWinManagerParams.format = PixelFormat.RGBA_8888;
			
			DisplayMetrics displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(
					displayMetrics);
			// The size comes from the display metrics at creation time and is not updated later,
			// for example on rotation.
			mWinManagerParams.width = displayMetrics.widthPixels;
			mWinManagerParams.height = displayMetrics.heightPixels;
			
			mWinManager.addView(mLockView, mWinManagerParams);
		}
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.lock_pass_cancel_btn:
			// The overlay is removed before finish(), which takes its parent to null. The
			// getParent() check in onDestroy then skips a second removal.
			mWinManager.removeView(mLockView);
			finish();
			break;
		case R.id.lock_show_pass_checkbox:
			boolean checkboxStatus = mShowPassCheckBox.isChecked();
	        if(checkboxStatus){
	        	mInputPassText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
	        }else{
	        	mInputPassText.setTransformationMethod(PasswordTransformationMethod.getInstance());
	        }
	        // Moves the cursor back to the end of the text after the transformation method is
	        // swapped.
	        Editable ea = mInputPassText.getText();
		    mInputPassText.setSelection(ea.length());
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mLockView.getParent() != null) {
			mWinManager.removeView(mLockView);
		}
	}

	private void log(String msg) {
		if (DEBUG_ENABLE) {
			Log.d(LOG_TAG, msg);
		}
	}
}
