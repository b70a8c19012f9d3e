/*
 * Shows a dialog holding a two-thumb range seek bar for a RangeSeekbarPreference and writes the
 * chosen pair back. newInstance packs the preference key into the arguments. onBindDialogView
 * builds the seek bar inside the layout's frame, applies the preference's absolute bounds and
 * restores the stored low and high selections. On a positive result, onDialogClosed offers both
 * values to the change listener and persists them through setValues under that key.
 */
package com.valnorex.smartrecirculationcontrol;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import org.florescu.android.rangeseekbar.RangeSeekBar;

public class RangePreferenceDialogFragmentCompat extends PreferenceDialogFragmentCompat {
	/**
	 * Created in onBindDialogView and read in onDialogClosed, so the view must be bound before the
	 * dialog closes.
	 */
	RangeSeekBar<Integer> rangeSeekBar;

	public static RangePreferenceDialogFragmentCompat newInstance(String key) {
		RangePreferenceDialogFragmentCompat fragment = new RangePreferenceDialogFragmentCompat();

		Bundle arguments = new Bundle(1);
		// The library's getPreference() resolves the preference through this argument, and
		// onDialogClosed reuses it as the storage prefix.
		arguments.putString("key", key);
		fragment.setArguments(arguments);

		return fragment;
	}

	@Override
	protected void onBindDialogView(View view){
		super.onBindDialogView(view);

		/*
		Find the frame layout and add the range seekbar
		 */
		FrameLayout frameLayout = view.findViewById(R.id.frameLayout);
		if (frameLayout == null) {
			throw new IllegalStateException("Dialog view must contain a FrameLayout with id 'frameLayout'");
		}

		TypedArray typedArray = null;
		DialogPreference preference = getPreference();
		Integer lowValue = null, highValue = null;
		if (preference instanceof RangeSeekbarPreference) {
			RangeSeekbarPreference rangePreference = (RangeSeekbarPreference) preference;
			typedArray = rangePreference.getStyledAttributes();
		}

		rangeSeekBar = new RangeSeekBar<>(view.getContext(), null, typedArray);
		frameLayout.addView(rangeSeekBar);

		if (preference instanceof RangeSeekbarPreference) {
			RangeSeekbarPreference rangePreference = (RangeSeekbarPreference) preference;
			lowValue = rangePreference.getLowValue();
			highValue = rangePreference.getHighValue();
			// A zero absolute bound counts as unset, and the seek bar then keeps its own limit;
			// for example, absolute values 70 and 0 give a range from 70 up to the bar's own
			// maximum.
			rangeSeekBar.setRangeValues(rangePreference.getAbsoluteLowValue() != 0 ? rangePreference.getAbsoluteLowValue() : rangeSeekBar.getAbsoluteMinValue(),
					rangePreference.getAbsoluteHighValue() != 0 ? rangePreference.getAbsoluteHighValue() : rangeSeekBar.getAbsoluteMaxValue());
		}

		/*
		Set the selected values of the seekbar, skipping unset (-99999) ones. The order
		depends on whether the stored high value lies below the current selected minimum.
		 */
		if (highValue < rangeSeekBar.getSelectedMinValue()) {
			// Example: selected minimum 70 and stored range 50..60; since 60 < 70, the minimum
			// moves to 50 before the maximum is set to 60, and unset ends stay at -99999, the
			// fallback from RangeSeekbarPreference.
			if (lowValue != -99999)
				rangeSeekBar.setSelectedMinValue(lowValue);
			if (highValue != -99999)
				rangeSeekBar.setSelectedMaxValue(highValue);
		} else {
			if (highValue != -99999)
				rangeSeekBar.setSelectedMaxValue(highValue);
			if (lowValue != -99999)
				rangeSeekBar.setSelectedMinValue(lowValue);
		}
	}

	@Override
	public void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			int lowValue =  rangeSeekBar.getSelectedMinValue();
			int highValue =  rangeSeekBar.getSelectedMaxValue();
			DialogPreference preference = this.getPreference();
			if (preference instanceof RangeSeekbarPreference) {
				RangeSeekbarPreference rangePreference = (RangeSeekbarPreference) preference;
				// Each end goes to the change listener on its own, and && short-circuits, so a
				// rejected low is never followed by the high; nothing is saved unless both are
				// accepted, and setValues then stores them under key+HIGH and key+LOW.
				if (rangePreference.callChangeListener(lowValue) && rangePreference.callChangeListener(highValue)) {
					rangePreference.setValues(requireArguments().getString("key"), lowValue, highValue);
				}
			}
		}
	}
}
