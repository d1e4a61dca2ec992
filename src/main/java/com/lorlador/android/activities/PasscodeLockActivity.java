/*
 * A four-digit passcode screen driven by an on-screen number pad. With no stored passcode, a first
 * full entry is held in mPasscode and must be typed again to confirm before it is saved. With a
 * stored passcode, a full entry is checked against it, and a match also clears it when the intent
 * action asked for disabling. Each pad press writes one digit into the field tracked by
 * mCurrentFocusedField, and the text watcher on all four fields then calls focusOnNextField, which
 * moves focus to the next empty field or, when none is empty, runs the check. The back key is
 * swallowed while a lock is in use unless disabling.
 */
package com.lorlador.android.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;

public class PasscodeLockActivity extends CheckPasscodeLockFragmentActivity {
	
	private static final String TAG = PasscodeLockActivity.class.getSimpleName();
	
	public static final String INTENT_ACTION_NEW_PASSCODE = "NEW_PASSCODE";
	
	public static final String INTENT_ACTION_CONFIRM_PASSCODE = "CONFIRM_PASSCODE";
	
	public static final String INTENT_ACTION_DISABLE_PASSCODE = "DISABLE_PASSCODE";
	
	private ApplicationPreferences mPrefs;
	
	private TextView mTitle;
	
	private TextView mErrorMessage;
	
	private ImageView mLogo;
	
	private EditText mPasscode1;
	
	private EditText mPasscode2;
	
	private EditText mPasscode3;
	
	private EditText mPasscode4;
	
	/**
	 * The field the pad writes into next, kept in step by the focus listener and by the focus
	 * moves in the helpers below.
	 */
	private EditText mCurrentFocusedField;
	
	private EditText[] mPasscodeArray;
	
	private Button mNumberPad0;
	
	private Button mNumberPad1;
	
	private Button mNumberPad2;
	
	private Button mNumberPad3;
	
	private Button mNumberPad4;
	
	private Button mNumberPad5;
	
	private Button mNumberPad6;
	
	private Button mNumberPad7;
	
	private Button mNumberPad8;
	
	private Button mNumberPad9;
	
	private ImageButton mBackSpace;
	
	/**
	 * The first entry in new-passcode mode, kept across the confirm round; null means the next
	 * full entry counts as a first entry, and it is set back to null after any mismatch.
	 */
	private String mPasscode;
	
	/**
	 * True only when a passcode is stored and the intent action is INTENT_ACTION_DISABLE_PASSCODE;
	 * it makes a correct entry clear the stored passcode and lets back leave the screen.
	 */
	private boolean mDisablePasscode = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.activity_passcode_screen);
        
        mPrefs = new ApplicationPreferences(this);
        
        mTitle = (TextView) findViewById(R.id.passcode_title);
        mErrorMessage = (TextView) findViewById(R.id.passcode_error_message);
        
        // A null stored passcode selects new-passcode mode; the intent action is read only when a
        // passcode already exists, so DISABLE_PASSCODE has no effect otherwise.
        if(mPrefs.getPasscodeLock() == null) {
        	setPasscodeTitle(getString(R.string.passcode_new_title));
        } else {
        	String action = getIntent().getAction();
        	if(action != null) {
        		if(action.equals(INTENT_ACTION_DISABLE_PASSCODE)) {
        			mDisablePasscode = true;
        		}
        	}
        	setupLogo();
        	setPasscodeTitle(getString(R.string.passcode_disable_title));
        }
        
        // Both must run before any pad press, since the pad listener writes into
        // mCurrentFocusedField, which setupPasscodeFields first points at the first field.
        setupPasscodeFields();
        setupNumberPad();
	}
	
	private void setupLogo() {
		mLogo = (ImageView) findViewById(R.id.passcode_logo);
		mLogo.setVisibility(View.VISIBLE);
	}
	
	private void setPasscodeTitle(String title) {
		mTitle.setText(title);
	}
	
	private void setErrorMessage(String message) {
		mErrorMessage.setText(message);
		mErrorMessage.setVisibility(View.VISIBLE);
	}
	
	private void hideErrorMessage() {
		mErrorMessage.setVisibility(View.INVISIBLE);
	}
	
	private void setupNumberPad() {
		mNumberPad0 = (Button) findViewById(R.id.number_pad_0);
		mNumberPad1 = (Button) findViewById(R.id.number_pad_1);
        mNumberPad2 = (Button) findViewById(R.id.number_pad_2);
        mNumberPad3 = (Button) findViewById(R.id.number_pad_3);
        mNumberPad4 = (Button) findViewById(R.id.number_pad_4);
        mNumberPad5 = (Button) findViewById(R.id.number_pad_5);
        mNumberPad6 = (Button) findViewById(R.id.number_pad_6);
        mNumberPad7 = (Button) findViewById(R.id.number_pad_7);
        mNumberPad8 = (Button) findViewById(R.id.number_pad_8);
        mNumberPad9 = (Button) findViewById(R.id.number_pad_9);
        mBackSpace = (ImageButton) findViewById(R.id.number_pad_backspace);
        
        mNumberPad0.setOnClickListener(mNumberPadListener);
        mNumberPad1.setOnClickListener(mNumberPadListener);
        mNumberPad2.setOnClickListener(mNumberPadListener);
        mNumberPad3.setOnClickListener(mNumberPadListener);
        mNumberPad4.setOnClickListener(mNumberPadListener);
        mNumberPad5.setOnClickListener(mNumberPadListener);
        mNumberPad6.setOnClickListener(mNumberPadListener);
        mNumberPad7.setOnClickListener(mNumberPadListener);
        mNumberPad8.setOnClickListener(mNumberPadListener);
        mNumberPad9.setOnClickListener(mNumberPadListener);
        mBackSpace.setOnClickListener(mNumberPadListener);
	}
	
	private void setupPasscodeFields() {
		mPasscode1 = (EditText) findViewById(R.id.passcode_field_1);
        mPasscode2 = (EditText) findViewById(R.id.passcode_field_2);
        mPasscode3 = (EditText) findViewById(R.id.passcode_field_3);
        mPasscode4 = (EditText) findViewById(R.id.passcode_field_4);
        
        mPasscode1.setOnFocusChangeListener(mFieldFocusedListener);
        mPasscode2.setOnFocusChangeListener(mFieldFocusedListener);
        mPasscode3.setOnFocusChangeListener(mFieldFocusedListener);
        mPasscode4.setOnFocusChangeListener(mFieldFocusedListener);
        
        // TYPE_NULL keeps the fields from taking keyboard input, so digits arrive only through the
        // pad listener, and the transformation below masks each digit.
        mPasscode1.setInputType(InputType.TYPE_NULL);
        mPasscode2.setInputType(InputType.TYPE_NULL);
        mPasscode3.setInputType(InputType.TYPE_NULL);
        mPasscode4.setInputType(InputType.TYPE_NULL);
        
        mPasscode1.setTransformationMethod(PasswordTransformationMethod.getInstance());
        mPasscode2.setTransformationMethod(PasswordTransformationMethod.getInstance());
        mPasscode3.setTransformationMethod(PasswordTransformationMethod.getInstance());
        mPasscode4.setTransformationMethod(PasswordTransformationMethod.getInstance());
        
        // Every change in any field, including the clears done by reset and backspace, runs
        // focusOnNextField through this watcher.
        mPasscode1.addTextChangedListener(mPasscodeTextWatcher);
        mPasscode2.addTextChangedListener(mPasscodeTextWatcher);
        mPasscode3.addTextChangedListener(mPasscodeTextWatcher);
        mPasscode4.addTextChangedListener(mPasscodeTextWatcher);
        
        mPasscodeArray = new EditText[]{mPasscode1, mPasscode2, mPasscode3, mPasscode4};
        
        mCurrentFocusedField = mPasscode1;
	}
	
	/**
	 * Joins the four field texts in order and trims them, e.g. "1", "9", "0", "7" gives "1907"; it
	 * is only compared once all four fields hold text.
	 */
	private String getPasscode() {
		StringBuilder passcode = new StringBuilder();
		for(int i=0; i<4; i++) {
			EditText et = mPasscodeArray[i];
			String digit = et.getText().toString();
			passcode.append(digit);
		}
		return passcode.toString().trim();
	}
	
	/**
	 * Clearing field 0 first matters: its watcher call finds field 0 empty and focuses it, so the
	 * comparison in focusOnNextField cannot run again during the reset.
	 */
	private void resetPasscodeFields() {
		for(int i=0; i<4; i++) {
			mPasscodeArray[i].setText("");
		}
		mCurrentFocusedField = mPasscodeArray[0];
		mCurrentFocusedField.requestFocus();
	}
	
	/**
	 * Clears the current field, then steps focus back one, and on the first field only the clear
	 * happens; the clear itself triggers focusOnNextField, which refocuses the same now-empty
	 * field before the step back.
	 */
	private void backSpacePressed() {
		int currentIndex = getCurrentFocusedFieldIndex();
		mPasscodeArray[currentIndex].setText("");
		if(currentIndex != 0) {
			mCurrentFocusedField = mPasscodeArray[currentIndex-1];
			mCurrentFocusedField.requestFocus();
		}
	}
	
	/**
	 * Finds the tracked field by reference and falls back to 0 when it matches none.
	 */
	private int getCurrentFocusedFieldIndex() {
		int currentIndex = 0;
		for(int i=0; i<4; i++) {
			if(mCurrentFocusedField == mPasscodeArray[i]) {
				currentIndex = i;
				break;
			}
		}
		return currentIndex;
	}
	
	/**
	 * Searches from the current field to the end for an empty one, then wraps and searches from
	 * the start; e.g. with current index 3 and fields "", "3", "8", "1", the first loop finds
	 * nothing and the second focuses field 0.
	 */
	private void focusOnNextField() {
		int currentFocusedIndex = getCurrentFocusedFieldIndex();
		for(int i=currentFocusedIndex; i<4; i++) {
			String digit = mPasscodeArray[i].getText().toString().trim();
			if(digit.equals("")) {
				mCurrentFocusedField = mPasscodeArray[i];
				mCurrentFocusedField.requestFocus();
				return;
			}
		}
		
		for(int i=0; i<4; i++) {
			String digit = mPasscodeArray[i].getText().toString().trim();
			if(digit.equals("")) {
				mCurrentFocusedField = mPasscodeArray[i];
				mCurrentFocusedField.requestFocus();
				return;
			}
		}
		
		// Reached only when all four fields hold a digit.
		String storedPasscode = mPrefs.getPasscodeLock();
		
		if(storedPasscode != null) {
			String enteredPasscode = getPasscode();
			// On a match the screen closes, clearing the lock first in disable mode; on a mismatch
			// the fields reset and an error shows, and the mode stays the same.
			if(storedPasscode.equals(enteredPasscode)) {
				if(mDisablePasscode) {
					mPrefs.resetPasscodeLock();
				}
				finish();
			} else {
				mPasscode = null;
				resetPasscodeFields();
				setErrorMessage(getString(R.string.passcode_incorret_error_message));
			}
		} else {
			// In new-passcode mode the first round stores the entry and asks for confirmation; the
			// second round saves it only if both entries are equal, and otherwise both rounds
			// start over under the new-passcode title.
			if(mPasscode == null) {
				mPasscode = getPasscode();
				resetPasscodeFields();
				setPasscodeTitle(getString(R.string.passcode_confirm_title));
				hideErrorMessage();
			} else {
				String confirmPasscode = getPasscode();
				if(mPasscode.equals(confirmPasscode)) {
					mPrefs.setPasscodeLock(mPasscode);
					finish();
				} else {
					mPasscode = null;
					resetPasscodeFields();
					setPasscodeTitle(getString(R.string.passcode_new_title));
					setErrorMessage(getString(R.string.passcode_incorret_error_message));
				}
			}
		}
	}
	
	private View.OnFocusChangeListener mFieldFocusedListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus) {
				// Tapping a field moves the pad's target there.
				mCurrentFocusedField = (EditText) v;
			}
		}
	};
	
	private View.OnClickListener mNumberPadListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// digit starts as "0", so the zero key and any unmatched id both write "0".
			String digit = "0";
			int id = v.getId();
			switch(id) {
			case R.id.number_pad_0:
				break;
			case R.id.number_pad_1:
				digit = "1";
				break;
			case R.id.number_pad_2:
				digit = "2";
				break;
			case R.id.number_pad_3:
				digit = "3";
				break;
			case R.id.number_pad_4:
				digit = "4";
				break;
			case R.id.number_pad_5:
				digit = "5";
				break;
			case R.id.number_pad_6:
				digit = "6";
				break;
			case R.id.number_pad_7:
				digit = "7";
				break;
			case R.id.number_pad_8:
				digit = "8";
				break;
			case R.id.number_pad_9:
				digit = "9";
				break;
			case R.id.number_pad_backspace:
				backSpacePressed();
				return;
			default:
				break;
			}
			
			// setText replaces the field's content, so a field holds at most one digit, and the
			// watcher then advances focus.
			mCurrentFocusedField.setText(digit);
			
		}
		
	};
	
	private TextWatcher mPasscodeTextWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// nothing
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// nothing
		}

		@Override
		public void afterTextChanged(Editable s) {
			focusOnNextField();
		}
		
	};
	
	@Override
	public void onBackPressed() {
		// Back only leaves when no lock is in use or when disabling; otherwise it is swallowed and
		// the screen stays until a correct entry finishes it.
		if(!mPrefs.isUsingPasscodeLock() || mDisablePasscode) {
			super.onBackPressed();
		}
	}
	
}
