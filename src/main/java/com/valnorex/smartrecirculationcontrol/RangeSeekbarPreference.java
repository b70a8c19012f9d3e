package com.valnorex.smartrecirculationcontrol;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

/**
 * Keeps a range as two ints stored under the preference key plus "LOW" and "HIGH", not under the
 * key itself.
 */
public class RangeSeekbarPreference extends DialogPreference {
	/**
	 * -99999 is returned when nothing is stored yet, and the dialog then leaves that end alone.
	 */
	private int lowValue = -99999;
	private int highValue = -99999;
	/**
	 * 0 means no absolute bound; the dialog then keeps the seekbar's own range.
	 */
	private int absoluteLowValue = 0;
	private int absoluteHighValue = 0;
	public static final String HIGH_VALUE = "HIGH";
	public static final String LOW_VALUE = "LOW";

	TypedArray styledAttributes;

	public RangeSeekbarPreference(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
		super(context, attributeSet, defStyleAttr, defStyleRes);
		// Kept so the dialog can style its RangeSeekBar from the same XML attributes.
		styledAttributes = context.obtainStyledAttributes(attributeSet, R.styleable.RangeSeekBar);
	}

	public RangeSeekbarPreference(Context context) {
		this(context, null);
	}

	public RangeSeekbarPreference(Context context, AttributeSet attributeSet) {
		this(context, attributeSet, R.attr.dialogPreferenceStyle);
	}

	public RangeSeekbarPreference(Context context, AttributeSet attributeSet, int defStyleAttr) {
		this(context, attributeSet, defStyleAttr, defStyleAttr);
	}

	public TypedArray getStyledAttributes() {
		return styledAttributes;
	}

	public int getLowValue() {
		// Shared preferences win and the field is only a fallback. For key "range" this reads
		// "rangeLOW".
		return getSharedPreferences().getInt(getKey() + LOW_VALUE, lowValue);
	}

	/**
	 * Sets the internal lowValue of the preference and stores it in the shared preferences.
	 * @param lowValue the lower value to store.
	 */
	public void setLowValue(int lowValue) {
		this.lowValue = lowValue;

		getSharedPreferences()
			.edit()
			.putInt(getKey() + LOW_VALUE, lowValue)
			.apply();
	}

	public int getHighValue() {
		return getSharedPreferences().getInt(getKey() + HIGH_VALUE, highValue);
	}

	/**
	 * Sets the internal highValue of the preference and stores it in the shared preferences.
	 * @param highValue the higher value to store.
	 */
	public void setHighValue(int highValue) {
		this.highValue = highValue;

		getSharedPreferences()
			.edit()
			.putInt(getKey() + HIGH_VALUE, highValue)
			.apply();
	}

	/**
	 * Sets the shared preference values.
	 * @param key The key of the shared preference.
	 * @param lowValue The lower value to set in shared preferences.
	 * @param highValue The higher value to set in shared preferences.
	 */
	public void setValues(String key, int lowValue, int highValue) {
		// The key comes from the caller; the dialog passes this preference's own key, so the
		// entries match getLowValue and getHighValue.
		this.lowValue = lowValue;
		this.highValue = highValue;

		// One editor so both ends are applied together.
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putInt(key + HIGH_VALUE, highValue);
		editor.putInt(key + LOW_VALUE, lowValue)
			.apply();
		// Refreshes the displayed preference after the stored range changes.
		notifyChanged();
	}

	public int getAbsoluteLowValue() {
		return absoluteLowValue;
	}

	public void setAbsoluteLowValue(int absoluteLowValue) {
		this.absoluteLowValue = absoluteLowValue;
	}

	public int getAbsoluteHighValue() {
		return absoluteHighValue;
	}

	public void setAbsoluteHighValue(int absoluteHighValue) {
		this.absoluteHighValue = absoluteHighValue;
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 0);
	}

	@Override
	public int getDialogLayoutResource() {
		return R.layout.rangeseekbar_preference;
	}
}
