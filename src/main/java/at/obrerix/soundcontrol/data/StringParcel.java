/*
 * Serialises fields as length-prefixed strings, such as "3:abc", joined in sequence. Subclasses
 * write them with wrapString in MakeParcel, and read them back in Parse through getString, which
 * consumes one field from a StringHolder; reads must follow the order of the writes.
 */
package at.obrerix.soundcontrol.data;

import at.obrerix.soundcontrol.SoundControlLog;

public abstract class StringParcel {

	public StringParcel() {}

	public void Parse(String value) {
		StringHolder holder = new StringHolder(value);
		Parse(holder);
	}

	/** Fills subclass vars with data from passed StringHolder. */
	protected abstract void Parse(StringHolder holder);
	/** Creates a string from subclass vars */
	protected abstract String MakeParcel();

	protected String wrapString(String value) {
		// Both null and "" become "0:", which getString reads back as null.
		if (value == null) return "0:";
		return value.length() + ":" + value;
	}

	protected String wrapInteger(int i) {
		return wrapString(String.valueOf(i));
	}

	/**
	 * Example: "3:abc2:42" returns "abc" and leaves "2:42" in input; once nothing remains,
	 * input.value becomes null.
	 */
	protected String getString(StringHolder input) {
		String result;
		String value = input.value;
		if (value == null) return null;
		int j = value.indexOf(':');
		if (j <= 0) {
            SoundControlLog.w("ObrerixParcel", "No separator found");
			return null;
		}
		int len = Integer.parseInt(value.substring(0, j));
		int end;
		if (len > 0) {
			end = j + 1 + len; // set index to after last char to return
			if (value.length() < end) {// not enough chars in string
                SoundControlLog.w("ObrerixParcel", "parcel too short");
				return null;
			}
			result = value.substring(j + 1, end);
		}
		else {
			end = j + 1;
			result = null;
		}
		if (value.length() < end + 1) input.value = null;
		else input.value = value.substring(end);
		return result;
	}

	/**
	 * A missing field or a non-number yields defaultValue, since parseInt(null) also throws and is
	 * caught.
	 */
	protected int getInteger(StringHolder input, int defaultValue) {
		String tmp = getString(input);
		int out =  defaultValue;
		try {
			out = Integer.parseInt(tmp);

		} catch (Exception e) {
		}
		return out;
	}

	protected class StringHolder{
		public String value;
		public StringHolder(String value){
			this.value = value;
		}
	}
}
