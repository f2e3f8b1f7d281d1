/*
 * Edit-text preference whose value is stored as an int rather than a string, with a numeric
 * keyboard and a change check that refuses text persistString could not parse. Each constructor
 * applies the same setup and makes the preference its own change listener.
 */
package at.obrerix.soundcontrol.data;

import android.content.Context;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.text.InputType;
import android.util.AttributeSet;

public class IntEditTextPreference extends EditTextPreference implements Preference.OnPreferenceChangeListener {

	public IntEditTextPreference(Context context) {
		super(context);
		getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		// Setting another change listener later replaces this check.
		this.setOnPreferenceChangeListener(this);
	}

	public IntEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		this.setOnPreferenceChangeListener(this);
	}

	public IntEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		this.setOnPreferenceChangeListener(this);
	}

	/**
	 * The default passed in is ignored; a key never stored comes back as "-1".
	 */
	@Override
	protected String getPersistedString(String defaultReturnValue) {
		return String.valueOf(getPersistedInt(-1));
	}

	@Override
	protected boolean persistString(String value) {
		return persistInt(Integer.valueOf(value));
	}

	/**
	 * Nine digits at most keep the value inside int range, since 999999999 is below 2147483647.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Only text that persistString reads as an int is stored by the framework and shown.
		if (!newValue.toString().matches("-?\\d{1,9}"))
			return false;
		setSummary(newValue.toString());
		return true;
	}
}
