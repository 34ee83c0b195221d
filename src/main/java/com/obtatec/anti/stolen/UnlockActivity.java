/*
 * Asks for a password and compares it with "stolen_pass" in the "info.xml" preferences file, using
 * a built-in default when nothing is stored. Empty input, or input containing a space, is rejected
 * with a toast before any comparison. On a match it calls pushAccountLogout, opens MainActivity
 * and finishes. A wrong password only shows a toast and keeps the screen open. Cancel and Back
 * both finish with RESULT_OK plus a "click_cancel_btn" extra, so a caller can tell a cancel only
 * from that extra.
 */
package com.obtatec.anti.stolen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

public class UnlockActivity extends Activity implements View.OnClickListener {
	private final String PREF_FILE_NAME = "info.xml";
	private final String KEY_STOLEN_PASS = "stolen_pass";
	private final static String LOG_TAG = "stolen-unlock";
	private final static boolean DEBUG_ENABLE = true;
	private Button mConfirmButton;
	private Button mCancelButton;
	private EditText mPassInputEditText;
	private CheckBox mCheckBox;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pass_entry_layout);
		
		mCancelButton = (Button) findViewById(R.id.pass_cancel_btn);
		mConfirmButton = (Button) findViewById(R.id.pass_confirm_btn);
		mPassInputEditText = (EditText) findViewById(R.id.input_pass_text);
		// The field starts masked, which matches the checkbox starting unchecked. Each checkbox
		// click then sets the mask from the checked state.
		mPassInputEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		mCheckBox = (CheckBox) findViewById(R.id.show_pass_checkbox);
		
		mCancelButton.setOnClickListener(this);
		mConfirmButton.setOnClickListener(this);
		mCheckBox.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		Intent intent;
		int id = v.getId();
		switch (id) {
		case R.id.pass_cancel_btn:
			intent = new Intent();
			intent.setClass(UnlockActivity.this, SettingActivity.class);
			intent.putExtra("click_cancel_btn", true);
			// RESULT_OK is returned even on cancel. The class set on the intent does not route the
			// result, because it always goes back to whichever activity started this one.
			UnlockActivity.this.setResult(Activity.RESULT_OK, intent);
			finish();
			break;
		case R.id.pass_confirm_btn:
			String inputPass = mPassInputEditText.getText().toString();
			log("inputPass length = " + inputPass.length());
			// Checks run in order, empty first and then spaces. For example, " " fails the space
			// check, and "" fails the empty check.
			if (TextUtils.isEmpty(inputPass)) {
				showToast(getResources().getString(R.string.input_pass_null));
				return;
			}
			
			if (inputPass.contains(" ")) {
				showToast(getResources().getString(R.string.input_pass_space));
				return;
			}
			
			String storedPass = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE).getString(KEY_STOLEN_PASS, "123");
			// Compared exactly and case-sensitively, with no trimming. Trimming is not needed
			// because any input containing a space has already been rejected.
			if (inputPass.equals(storedPass)) {
				AntiAppImpl aai = (AntiAppImpl) getApplication();
				aai.pushAccountLogout();
				intent = new Intent();
				intent.setClass(UnlockActivity.this, MainActivity.class);
				startActivity(intent);
				finish();
			} else {
				showToast(getResources().getString(R.string.input_pass_error));
			}
			break;
		case R.id.show_pass_checkbox:
			boolean checkboxStatus = mCheckBox.isChecked();
	        if(checkboxStatus){
	        	mPassInputEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
	        }else{
	        	mPassInputEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
	        }
	        Editable ea = mPassInputEditText.getText();
	        mPassInputEditText.setSelection(ea.length());
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// The result must be set before super.onBackPressed(), because the superclass finishes the
		// activity. A result set after that would not reach the caller.
		Intent intent = new Intent();
		intent.setClass(UnlockActivity.this, SettingActivity.class);
		intent.putExtra("click_cancel_btn", true);
		UnlockActivity.this.setResult(Activity.RESULT_OK, intent);
		super.onBackPressed();
	}
	
	private void showToast(String msg) {
		Toast.makeText(UnlockActivity.this, msg, Toast.LENGTH_SHORT).show();
	}

	private void log(String msg) {
		if (DEBUG_ENABLE) {
			Log.d(LOG_TAG, msg);
		}
	}
	
}
