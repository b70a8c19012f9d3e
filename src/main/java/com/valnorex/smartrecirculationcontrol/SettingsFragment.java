/*
 * Builds the settings screen from XML and prunes it to what the connected controller supports.
 * onCreatePreferences removes the BLE power entries when no power service is present, then
 * switches on the controller version to drop, relabel or bound entries, hides the advanced
 * category unless its flag is set, and registers for preference changes. onSharedPreferenceChanged
 * later re-adds or removes that cached category, and onDisplayPreferenceDialog opens
 * RangePreferenceDialogFragmentCompat for range preferences and hooks the factory reset entry. The
 * cached screen, category and context fields are set in onCreatePreferences and must be in place
 * before any change callback.
 */
package com.valnorex.smartrecirculationcontrol;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

public class SettingsFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Root screen that the version pruning and the advanced toggle both edit; it is null until
	 * onCreatePreferences runs.
	 */
	private PreferenceScreen preferenceScreen;
	/**
	 * The advanced category stays held in this field even while it is detached, so it can be added
	 * back to the screen later.
	 */
	private PreferenceCategory advancedPreferences;
	/**
	 * Context captured in onCreatePreferences; onSharedPreferenceChanged uses it to resolve the
	 * advanced-setting key.
	 */
	private Context context;

	/**
	 * Creates the PreferenceScreen structure from XML resources.
	 * @param savedInstanceState Bundle of the app's state.
	 * @param rootKey A string. Not used.
	 */
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// Must come first, because every findPreference call below looks up entries inflated from
		// this resource.
		addPreferencesFromResource(R.xml.preferences);

		context = requireContext();
		// Opened by explicit file name; the advanced flag is read from this object and the change
		// listener is registered on it.
		SharedPreferences prefs = context.getSharedPreferences("com.valnorex.smartrecirculationcontrol_preferences",
				Context.MODE_PRIVATE);

		/*
		Cached preferences
		 */
		preferenceScreen = findPreference(getResources().getString(R.string.preferenceScreen));
		advancedPreferences = findPreference(getResources().getString(R.string.advancedSettingsKey));

		/*
		Hide irrelevant preferences based on device power capability and version.
		 */
		if (MainActivity.smartRecirculationController.getBlePowerService() == null) {
			// Without a BLE power service, both power entries are dropped from the advanced
			// category.
			advancedPreferences.removePreference(findPreference(getResources().getString(R.string.bleAdvertisingPowerKey)));
			advancedPreferences.removePreference(findPreference(getResources().getString(R.string.bleDefaultPowerKey)));
		} else {
			// The controller is queried for both power levels only when the power service exists.
			MainActivity.smartRecirculationController.getAdvertisingPower();
			MainActivity.smartRecirculationController.getDefaultPower();
		}
		// Each version group removes the entries it does not use, and a version with no case
		// leaves the full screen intact. Each removal goes through the container that holds the
		// entry, either the screen or the advanced category.
		switch (MainActivity.smartRecirculationController.getVersion()) {
			// Versions 1 and 5 keep fanSpeedKey and tempRangesKey but lose timers, min
			// temperature, fan speed ranges, countdown, timeout and tempIncOff.
			case 1:
			case 5:
				preferenceScreen.removePreference(findPreference(getResources().getString(R.string.timersEnabledKey)));
				preferenceScreen.removePreference(findPreference(getResources().getString(R.string.minTempKey)));
				preferenceScreen.removePreference(findPreference(getResources().getString(R.string.fanSpeedRangesKey)));
				preferenceScreen.removePreference(findPreference(getResources().getString(R.string.countdownSecondsKey)));
				advancedPreferences.removePreference(findPreference(getResources().getString(R.string.timeOutMinutesKey)));
				preferenceScreen.removePreference(findPreference(getResources().getString(R.string.tempIncOffKey)));
				break;
			// Version 2 keeps minTempKey and timersEnabledKey but drops fan speed, flow meter
			// delay, fan speed ranges, countdown, timeout and tempIncOff.
			case 2:
				preferenceScreen.removePreference(findPreference(getResources().getString(R.string.fanSpeedKey)));
				advancedPreferences.removePreference(findPreference(getResources().getString(R.string.flowMeterDelayHundredthsKey)));
				preferenceScreen.removePreference(findPreference(getResources().getString(R.string.fanSpeedRangesKey)));
				preferenceScreen.removePreference(findPreference(getResources().getString(R.string.countdownSecondsKey)));
				advancedPreferences.removePreference(findPreference(getResources().getString(R.string.timeOutMinutesKey)));
				preferenceScreen.removePreference(findPreference(getResources().getString(R.string.tempIncOffKey)));
				break;
			// Versions 3, 10, 16 and 17 keep fanSpeedRangesKey in place of the temperature entries
			// and switch the initial run time summary.
			case 3:
			case 10:
			case 16:
			case 17:
				preferenceScreen.removePreference(findPreference(getResources().getString(R.string.minTempKey)));
				preferenceScreen.removePreference(findPreference(getResources().getString(R.string.fanSpeedKey)));
				preferenceScreen.removePreference(findPreference(getResources().getString(R.string.tempRangesKey)));
				preferenceScreen.removePreference(findPreference(getResources().getString(R.string.countdownSecondsKey)));
				findPreference(getResources().getString(R.string.initialRunTimeSecondsKey)).setSummary(R.string.initialRunTimeSecondsSummary3);
				advancedPreferences.removePreference(findPreference(getResources().getString(R.string.timeOutMinutesKey)));
				preferenceScreen.removePreference(findPreference(getResources().getString(R.string.tempIncOffKey)));
				break;
			// Versions 4, 6, 7 and 15 keep both fanSpeedKey and tempRangesKey without setting
			// absolute bounds.
			case 4:
			case 6:
			case 7:
			case 15:
				preferenceScreen.removePreference(findPreference(getResources().getString(R.string.minTempKey)));
				preferenceScreen.removePreference(findPreference(getResources().getString(R.string.fanSpeedRangesKey)));
				preferenceScreen.removePreference(findPreference(getResources().getString(R.string.countdownSecondsKey)));
				advancedPreferences.removePreference(findPreference(getResources().getString(R.string.timeOutMinutesKey)));
				preferenceScreen.removePreference(findPreference(getResources().getString(R.string.tempIncOffKey)));
				break;
			// Versions 8, 9 and 20 are the groups that keep countdownSecondsKey, and they drop the
			// initial run time entry.
			case 8:
			case 9:
			case 20:
				preferenceScreen.removePreference(findPreference(getResources().getString(R.string.minTempKey)));
				preferenceScreen.removePreference(findPreference(getResources().getString(R.string.fanSpeedRangesKey)));
				preferenceScreen.removePreference(findPreference(getResources().getString(R.string.tempRangesKey)));
				advancedPreferences.removePreference(findPreference(getResources().getString(R.string.initialRunTimeSecondsKey)));
				advancedPreferences.removePreference(findPreference(getResources().getString(R.string.timeOutMinutesKey)));
				preferenceScreen.removePreference(findPreference(getResources().getString(R.string.tempIncOffKey)));
				break;
			// Version 11 gives the temperature range absolute bounds of 70 to 104; the range
			// dialog uses these non-zero values instead of the seek bar's own limits.
			case 11:
				preferenceScreen.removePreference(findPreference(getResources().getString(R.string.minTempKey)));
				preferenceScreen.removePreference(findPreference(getResources().getString(R.string.fanSpeedRangesKey)));
				preferenceScreen.removePreference(findPreference(getResources().getString(R.string.countdownSecondsKey)));
				advancedPreferences.removePreference(findPreference(getResources().getString(R.string.dormantIntervalMinutesKey)));
				advancedPreferences.removePreference(findPreference(getResources().getString(R.string.initialRunTimeSecondsKey)));
				findPreference(getResources().getString(R.string.tempRangesKey)).setSummary(R.string.absoluteTempRangeSummary);
				((RangeSeekbarPreference)findPreference(getResources().getString(R.string.tempRangesKey))).setAbsoluteLowValue(70);
				((RangeSeekbarPreference)findPreference(getResources().getString(R.string.tempRangesKey))).setAbsoluteHighValue(104);
				advancedPreferences.removePreference(findPreference(getResources().getString(R.string.timeOutMinutesKey)));
				preferenceScreen.removePreference(findPreference(getResources().getString(R.string.tempIncOffKey)));
				break;
			// Versions 12 and 21 follow the version 11 scheme with bounds of 70 to 160, and they
			// also drop flow meter delay and fan speed.
			case 12:
			case 21:
				preferenceScreen.removePreference(findPreference(getResources().getString(R.string.minTempKey)));
				preferenceScreen.removePreference(findPreference(getResources().getString(R.string.fanSpeedRangesKey)));
				advancedPreferences.removePreference(findPreference(getResources().getString(R.string.flowMeterDelayHundredthsKey)));
				preferenceScreen.removePreference(findPreference(getResources().getString(R.string.fanSpeedKey)));
				preferenceScreen.removePreference(findPreference(getResources().getString(R.string.countdownSecondsKey)));
				advancedPreferences.removePreference(findPreference(getResources().getString(R.string.dormantIntervalMinutesKey)));
				advancedPreferences.removePreference(findPreference(getResources().getString(R.string.initialRunTimeSecondsKey)));
				findPreference(getResources().getString(R.string.tempRangesKey)).setSummary(R.string.commercialAbsoluteTempRangeSummary);
				((RangeSeekbarPreference)findPreference(getResources().getString(R.string.tempRangesKey))).setAbsoluteLowValue(70);
				((RangeSeekbarPreference)findPreference(getResources().getString(R.string.tempRangesKey))).setAbsoluteHighValue(160);
				advancedPreferences.removePreference(findPreference(getResources().getString(R.string.timeOutMinutesKey)));
				preferenceScreen.removePreference(findPreference(getResources().getString(R.string.tempIncOffKey)));
				break;
			// Versions 13 and 18 match version 11 except for the summary text and an upper bound
			// of 140.
			case 13:
			case 18:
				preferenceScreen.removePreference(findPreference(getResources().getString(R.string.minTempKey)));
				preferenceScreen.removePreference(findPreference(getResources().getString(R.string.fanSpeedRangesKey)));
				preferenceScreen.removePreference(findPreference(getResources().getString(R.string.countdownSecondsKey)));
				advancedPreferences.removePreference(findPreference(getResources().getString(R.string.dormantIntervalMinutesKey)));
				advancedPreferences.removePreference(findPreference(getResources().getString(R.string.initialRunTimeSecondsKey)));
				findPreference(getResources().getString(R.string.tempRangesKey)).setSummary(R.string.aquastatTempRangeSummary);
				((RangeSeekbarPreference)findPreference(getResources().getString(R.string.tempRangesKey))).setAbsoluteLowValue(70);
				((RangeSeekbarPreference)findPreference(getResources().getString(R.string.tempRangesKey))).setAbsoluteHighValue(140);
				advancedPreferences.removePreference(findPreference(getResources().getString(R.string.timeOutMinutesKey)));
				preferenceScreen.removePreference(findPreference(getResources().getString(R.string.tempIncOffKey)));
				break;
			// Versions 14 and 19 are the only group that keeps timeOutMinutesKey, tempIncOffKey
			// and dormantIntervalMinutesKey; it rewrites the summaries of the temperature range,
			// dormant interval and timers enabled entries and bounds the range to 70..140.
			case 14:
			case 19:
				preferenceScreen.removePreference(findPreference(getResources().getString(R.string.minTempKey)));
				preferenceScreen.removePreference(findPreference(getResources().getString(R.string.fanSpeedRangesKey)));
				preferenceScreen.removePreference(findPreference(getResources().getString(R.string.countdownSecondsKey)));
				advancedPreferences.removePreference(findPreference(getResources().getString(R.string.initialRunTimeSecondsKey)));
				findPreference(getResources().getString(R.string.tempRangesKey)).setSummary(R.string.aquastatTempRangeSummary);
				findPreference(getResources().getString(R.string.dormantIntervalMinutesKey)).setSummary(R.string.dormantIntervalMinutesLEEDSummary);
				findPreference(getResources().getString(R.string.timersEnabledKey)).setSummary(R.string.timersEnabledLEEDSummary);
				((RangeSeekbarPreference)findPreference(getResources().getString(R.string.tempRangesKey))).setAbsoluteLowValue(70);
				((RangeSeekbarPreference)findPreference(getResources().getString(R.string.tempRangesKey))).setAbsoluteHighValue(140);
				break;
		}
		// The advanced category is detached unless the stored flag is true, and a missing flag
		// counts as false.
		if (!prefs.getBoolean(context.getString(R.string.showAdvancedKey), false))
			preferenceScreen.removePreference(advancedPreferences);
		// Registered last, after every field that the callback reads has been set.
		prefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Detaches this fragment as a change listener from the preference manager's shared
		// preferences once the fragment is destroyed.
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Handles preference changes.
	 * @param sharedPreferences The shared preferences.
	 * @param key The shared preference key.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Show or hide advanced settings
		if (key.startsWith("s")) {
			// Reached for any key starting with "s", not only the advanced toggle; the current
			// flag value then decides whether the cached category is attached or detached.
			if (sharedPreferences.getBoolean(context.getString(R.string.showAdvancedKey), false))
				preferenceScreen.addPreference(advancedPreferences);
			else
				preferenceScreen.removePreference(advancedPreferences);
		}
	}

	/**
	 * Called when a preference dialog is to be displayed. Shows a range dialog for RangeSeekbarPreference
	 * and sets up factoryResetKey; other preferences are passed to super.onDisplayPreferenceDialog(preference).
	 * @param preference The instance of the Preference.
	 */
	@Override
	public void onDisplayPreferenceDialog(Preference preference) {
		// Stays null for any preference that is not a RangeSeekbarPreference, which sends that
		// preference down the default path below.
		DialogFragment dialogFragment = null;
		if (preference instanceof RangeSeekbarPreference) {
			dialogFragment = RangePreferenceDialogFragmentCompat.newInstance(preference.getKey());
		}

		if (dialogFragment != null) {
			// The target fragment lets the dialog's getPreference() find the preference by the key
			// passed to newInstance.
			dialogFragment.setTargetFragment(this, 0);
			dialogFragment.show(requireActivity().getSupportFragmentManager(),
					"android.support.v7.preference.PreferenceFragment.DIALOG");
		} else {
			// The factory reset entry is made non-persistent so the typed answer is not saved, and
			// its listener is attached before super shows the default dialog.
			if (preference.getKey().equals(preference.getContext().getString(R.string.factoryResetKey))) {
				preference.setPersistent(false);
				preference.setOnPreferenceChangeListener((preference1, newValue) -> {
					// Only the text YES, in any letter case, resets the controller and closes the
					// activity; any other answer does nothing, though true is still returned.
					if ("YES".equalsIgnoreCase((String) newValue)) {
						MainActivity.smartRecirculationController.factoryReset();
						requireActivity().finish();
					}
					return true;
				});
			}
			super.onDisplayPreferenceDialog(preference);
		}
	}
}
