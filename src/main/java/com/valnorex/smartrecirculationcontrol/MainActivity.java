/*
 * Shows the timer list of a recirculation controller reached over Bluetooth LE, and sends user
 * edits and settings changes to one shared controller object. On each app-level resume it either
 * asks an existing UART service for data or runs a chain of checks before scanning: adapter and
 * BLE support, an earlier denial, runtime permissions, then Bluetooth enabled. The permission and
 * enable-Bluetooth dialogs in that chain continue the flow later through the permission callback
 * or the result launcher. displayTimers fills the list, onNewIntent applies saved or deleted
 * timers, and preference changes are pushed to the controller. On app-level pause it clears the
 * list and disconnects, unless disconnectOnPause was turned off.
 */
package com.valnorex.smartrecirculationcontrol;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.util.List;

/// Main activity: displays the timers and handles the BLE connection.

public class MainActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener, LifecycleObserver {
    private final static String TAG = MainActivity.class.getSimpleName();

    /**
     * Being static and final, this one controller outlives recreation of the activity, so its
     * connection state carries over to each new instance.
     */
    public static final SmartRecirculationController smartRecirculationController = new SmartRecirculationController();
    /**
     * Intent extra keys. TIMER_MESSAGE carries a Timer serialized with toString and rebuilt with
     * the Timer(String) constructor. The SAVE and DELETE keys only need to be present for
     * onNewIntent to act, and NEW_TIMER_MESSAGE marks a timer created by addTimer.
     */
    public static final String TIMER_MESSAGE = "com.valnorex.smartrecirculationcontrol.TIMER_MESSAGE";
    public static final String SAVE_TIMER_MESSAGE = "com.valnorex.smartrecirculationcontrol.SAVE_TIMER_MESSAGE";
    public static final String DELETE_TIMER_MESSAGE = "com.valnorex.smartrecirculationcontrol.DELETE_TIMER_MESSAGE";
    public static final String NEW_TIMER_MESSAGE = "com.valnorex.smartrecirculationcontrol.NEW_TIMER_MESSAGE";

    // Default controller settings
    private static final int DEFAULT_BLE_ADVERTISING_POWER = 5;
    private static final int DEFAULT_BLE_DEFAULT_POWER = 5;
    private static final int DEFAULT_COUNTDOWN_SEC = 300;
    private static final int DEFAULT_DORMANT_INTERVAL_MIN = 10;
    private static final int DEFAULT_FAN_SPEED = 30;
    private static final int DEFAULT_FLOW_METER_DELAY_HUND = 75;
    private static final int DEFAULT_HIGH_TEMP = 100;
    private static final int DEFAULT_INITIAL_RUN_TIME_SEC = 10;
    private static final int DEFAULT_LARGE_TEMP_DIFF = 8;
    private static final int DEFAULT_LOW_TEMP = 95;
    private static final int DEFAULT_MIN_TEMP = 90;
    private static final int DEFAULT_SMALL_TEMP_DIFF = 5;
    private static final int DEFAULT_TEMP_INC_OFF = 10;
    private static final int DEFAULT_TIME_OUT = 5;
    /**
     * Fallback LOW and HIGH values for the fan speed range preference, used when either half was
     * never stored.
     */
    private static final int OFF_DEFAULT_FAN_SPEED_THRESHOLD = 5;
    private static final int ON_DEFAULT_FAN_SPEED_THRESHOLD = 20;

    private Activity context;

    /**
     * Refreshed by checkForBluetooth on each resume that reaches it. It is set to null when the
     * user declines enabling Bluetooth or denies permissions, which also disables the scan menu
     * item.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Request code sent with requestPermissions and matched in onRequestPermissionsResult, for
     * both the location set and the connect-and-scan set.
     */
    private final static int PERMISSION_REQUEST_FINE_LOCATION = 1;
    private final static int BLE_PERMISSION_REQUEST = 1;
    private ActivityResultLauncher<Intent> turnOnBTActivityResultLauncher;

    private Button addTimerButton;
    private ListView timerListView;
    private ProgressBar progressBar;

    /**
     * Set when the user declines the explanation dialog or denies the system request, and nothing
     * here resets it. Once true, resumes stop before scanning and the scan menu item stays
     * disabled for the life of this instance.
     */
    private boolean bluetoothAlreadyDenied = false;
    /**
     * When false, the next app-level pause keeps the connection, and the following resume only
     * resets the flag to true and runs saveLogMethod. It is boxed, so it must not be set to null,
     * because both lifecycle handlers unbox it.
     */
    private Boolean disconnectOnPause = true;
    /**
     * One-shot action run on the first resume after a pause that skipped disconnecting, then
     * cleared.
     */
    private Runnable saveLogMethod;

    private SharedPreferences sharedPreferences;
    public static final int FILEWRITE_PERMISSION_REQUEST = 2;

    public SharedPreferences getSharedPreferences(){
        return  sharedPreferences;
    }

    public void setDisconnectOnPause(Boolean shouldDisconnect){
        disconnectOnPause = shouldDisconnect;
    }

    public void setSaveLogMethod(Runnable saveLog){
        saveLogMethod = saveLog;
    }

    /**
     * INVISIBLE rather than GONE keeps the bar's space in the layout, so the list does not shift
     * when it toggles.
     */
    public void setProgressBarVisible(boolean visible){
        if(visible){
            progressBar.setVisibility(View.VISIBLE);
        }else{
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if(null!=actionBar){
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setIcon(R.mipmap.ic_launcher);
        }

        setContentView(R.layout.activity_main);

        context = this;
        addTimerButton = findViewById(R.id.addTimerButton);
        timerListView = findViewById(R.id.timerListView);
        progressBar = findViewById(R.id.progressBar);

        // Tapping a row opens the editor with that timer serialized into TIMER_MESSAGE.
        // onNewIntent reads edited timers back under the same key.
        timerListView.setOnItemClickListener((adapterView, view, i, l) -> {
            Timer timer = (Timer) adapterView.getAdapter().getItem(i);

            Intent intent = new Intent(context, DisplayTimerActivity.class);
            String message = timer.toString();
            intent.putExtra(TIMER_MESSAGE, message);
            startActivity(intent);
        });

        // Save the controller settings when they are changed
        sharedPreferences = this.getSharedPreferences("com.valnorex.smartrecirculationcontrol_preferences", MODE_PRIVATE);
        // Registered here and unregistered in onDestroy. Every change to this preferences file
        // reaches onSharedPreferenceChanged.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        smartRecirculationController.setUpBluetooth(this);

        // Observe the app life cycle events
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        // The launcher must be registered during onCreate, before the activity starts. It scans
        // only when the user accepts the system enable request (RESULT_OK). A cancel leaves the
        // list empty until a later resume or a scan from the menu.
        turnOnBTActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        smartRecirculationController.scanForSmartCirc(bluetoothAdapter);
                    }
                });
    }

    /**
     * ProcessLifecycleOwner sends app-wide events, so moving between this app's own activities
     * does not trigger this handler or appInPauseState.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void appInResumeState(){
        Log.d(TAG, "ON_RESUME");

        // A pause that kept the connection leaves the list to be reused, so only the flag and the
        // pending log action are handled.
        if(!disconnectOnPause){
            disconnectOnPause = true;

            if(null!=saveLogMethod) {
                saveLogMethod.run();
            }

            saveLogMethod = null;
        }else {
            // Clearing the adapter empties the list, and the menu then treats timers as not loaded
            // until displayTimers supplies a new adapter.
            timerListView.setAdapter(null);
            addTimerButton.setEnabled(false);

            timerListView.invalidateViews();

            if (smartRecirculationController.getUartService() != null) {
                // Service already registered, so just request the data
                smartRecirculationController.getData();
            } else {
                // checkForBluetooth must run first because it sets bluetoothAdapter, which
                // turnBtOn and the scan read. Each check returns false to stop here. The
                // permission and enable dialogs continue later through onRequestPermissionsResult
                // or the launcher callback, not through this method.
                if (!checkForBluetooth()) {
                    return;
                }

                if (bluetoothAlreadyDenied) {
                    return;
                }

                if (!requestBluetoothPermissions()) {
                    return;
                }

                if (!turnBtOn()) {
                    return;
                }

                smartRecirculationController.scanForSmartCirc(bluetoothAdapter);
            }
        }
    }

    // Returns true if the bluetooth adapter exists
    private boolean checkForBluetooth(){
        // Check if the device has a bluetooth adapter.
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // Kept in the field so turnBtOn, the scan and the menu can use it. getAdapter returns null
        // on devices without Bluetooth.
        bluetoothAdapter = bluetoothManager.getAdapter();

        // We want the bluetooth adapter, so we can scan for SRCs.
        if (bluetoothAdapter == null) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.noBluetoothDevice)
                    .setMessage(R.string.yourDeviceDoesntHaveBluetooth)
                    .setPositiveButton(android.R.string.ok, null).show();
            return false;
        }

        // Check if the device supports BLE.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.noBluetoothLeDevice)
                    .setMessage(R.string.yourDeviceDoesntHaveBluetoothLe)
                    .setPositiveButton(android.R.string.ok, null).show();
            return false;
        }

        return true;
    }

    // Returns true if the bluetooth adapter is enabled
    private boolean turnBtOn() {
        // If Bluetooth is not currently enabled, show a dialog and, when confirmed,
        // fire an intent asking the user to enable it.
        if (!bluetoothAdapter.isEnabled()) {
            // Returns false at once while the dialog stays up. OK launches the system enable
            // request, whose result triggers the scan. Deny nulls bluetoothAdapter, which disables
            // the scan menu item until a later resume fetches it again.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.bluetoothDisabled)
                    .setMessage(R.string.yourBluetoothAdapterIsDisabled)
                    .setPositiveButton(android.R.string.ok,
                            (dialog, which) -> {
                                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                turnOnBTActivityResultLauncher.launch(enableBtIntent);
                            }
                    ).setNegativeButton(getString(R.string.deny), (dialog, which) ->
                            bluetoothAdapter = null).show();
            return false;
        }

        return true;
    }

    private boolean requestBluetoothPermissions(){
        // Android M Permission check.
        boolean finePermission;
        int textId;
        int longTextId;
        String[] permissions = null;

        // From M up to but not including S, BLE scanning needs fine location. From S on, it needs
        // BLUETOOTH_CONNECT and BLUETOOTH_SCAN instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            finePermission = (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);

            permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
            textId = R.string.locationAccessRequired;
            longTextId = R.string.locationAccessRequiredLong;
        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when both
            // are granted. For example, 0 + 0 = 0 passes, while 0 + -1 = -1 fails.
            finePermission = (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) + checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED);

            permissions = new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};
            textId = R.string.connectAndScanAccessRequired;
            longTextId = R.string.connectAndScanAccessRequiredLong;
        }
        else {
            //nothing to check, but set to true to allow next check to pass
            finePermission = true;

            // Below M there is no runtime dialog, so these ids are never shown.
            textId = 0;
            longTextId = 0;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !finePermission) {
            Log.i(TAG, "Doesn't have required permission.");

            // If we're running on M or newer we need to ask the user to grant us the required permissions.
            if(bluetoothAlreadyDenied){
                return false;
            }

            // permissions is assigned more than once, so the lambda needs this final copy to
            // capture it.
            final String[] permissionsCopy = permissions;
            // Returns false immediately. OK sends the system request handled in
            // onRequestPermissionsResult, while Deny sets bluetoothAlreadyDenied so later resumes
            // stop before asking again.
            new AlertDialog.Builder(this)
                    .setTitle(textId)
                    .setMessage(longTextId)
                    .setPositiveButton(getString(android.R.string.ok),
                            (dialog, which) -> ActivityCompat.requestPermissions(this, permissionsCopy, PERMISSION_REQUEST_FINE_LOCATION)).setNegativeButton(getString(R.string.deny), (dialog, which) -> {
                        bluetoothAlreadyDenied = true;
                    })
                    .show();
            return false;
        }

        return true;
    }

    /**
     * Does nothing while disconnectOnPause is false, so the connection and list stay for the next
     * resume, which resets the flag. Otherwise the list is cleared before disconnecting.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void appInPauseState(){
        Log.d(TAG, "ON_PAUSE");

        if(!disconnectOnPause){
            return;
        }

        // Make sure we don't attempt to refresh or save any data.
        timerListView.setAdapter(null);
        addTimerButton.setEnabled(false);

        timerListView.invalidateViews();

        // Disconnect from device.
        smartRecirculationController.disconnectSmartCirc();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        // The recreated activity observes in its place. A finishing one still disconnects when
        // the app pauses.
        if (isChangingConfigurations()) {
            ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.options_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem settings = menu.findItem(R.id.settingsMenuItem);
        MenuItem logItem = menu.findItem(R.id.logMenuItem);
        MenuItem liveData = menu.findItem(R.id.livedataMenuItem);
        MenuItem scan = menu.findItem(R.id.scanMenuItem);
        MenuItem fwUpdate = menu.findItem(R.id.firmwareUpdateMenuItem);

        // Disable menu items when timers are not loaded.
        if (timerListView.getAdapter() == null) {
            settings.setEnabled(false);
            logItem.setEnabled(false);
            liveData.setEnabled(false);
            fwUpdate.setEnabled(false);
        } else {
            settings.setEnabled(true);
            logItem.setEnabled(true);
            liveData.setEnabled(true);
            fwUpdate.setEnabled(true);
        }

        // Enable scan menu item when no timers are loaded, not scanning, an adapter is available, and the user hasn't denied permissions.
        scan.setEnabled(timerListView.getAdapter() == null && !smartRecirculationController.isScanning() &&
                bluetoothAdapter != null && !bluetoothAlreadyDenied);

        // returning to defaults
        logItem.setVisible(true);
        liveData.setVisible(true);
        fwUpdate.setVisible(false);

        // Adjust the menu to the controller version
        switch(smartRecirculationController.getVersion()){
            // For example, versions 1 and 2 hide log and live data, while version 17 keeps both
            // visible, shows firmware update and titles live data as live flow.
            case 1:
            case 2:
            {
                logItem.setVisible(false);
                liveData.setVisible(false);
                break;
            }
            case 3:
            case 9:
            {
                liveData.setTitle(R.string.liveflow);
                break;
            }
            case 4:
            {
                liveData.setVisible(false);
                break;
            }
            case 5:
            case 6:
            case 11:
            {
                logItem.setVisible(false);
                liveData.setTitle(R.string.livetemp);
                break;
            }
            case 7:
            case 10:
            case 13:
            case 14:
                break;
            case 8:
            {
                liveData.setVisible(false);
                break;
            }
            case 12:
            {
                liveData.setTitle(R.string.livetemp);
                break;
            }
            case 15:
            case 16:
            case 18:
            case 19:
            {
                fwUpdate.setVisible(true);
                break;
            }
            case 17:
            case 20:
            {
                fwUpdate.setVisible(true);
                liveData.setTitle(R.string.liveflow);
                break;
            }
            case 21:
            {
                fwUpdate.setVisible(true);
                liveData.setTitle(R.string.livetemp);
                break;
            }
            // Any version not listed hides the log, live data and firmware update items.
            default:
            {
                logItem.setVisible(false);
                liveData.setVisible(false);
                fwUpdate.setVisible(false);
                break;
            }
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted request has no results and is asked again on the next resume.
        if (requestCode == PERMISSION_REQUEST_FINE_LOCATION && grantResults.length > 0) {
            // Every result must be granted. On S and later, CONNECT granted with SCAN denied still
            // counts as denied.
            boolean granted = true;
            for (int grantResult : grantResults) {
                granted &= grantResult == PackageManager.PERMISSION_GRANTED;
            }
            if (granted) {
                Log.i(TAG, "Scan Permission Granted.");

                // With Bluetooth off, this returns without scanning or prompting. The enable
                // dialog appears on a later resume through turnBtOn, because the permissions then
                // pass.
                if (!bluetoothAdapter.isEnabled()) {
                    // Bluetooth is not enabled
                    return;
                }

                smartRecirculationController.scanForSmartCirc(bluetoothAdapter);
            } else {
                // Denial disables the scan menu item and makes later resumes stop before any
                // permission check.
                bluetoothAdapter = null;
                bluetoothAlreadyDenied = true;

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    dialogBuilder.setTitle(R.string.bluetoothScanningNotAvailable).setMessage(R.string.locationAccessNotGranted);
                }else {
                    dialogBuilder.setTitle(R.string.bluetoothScanningNotAvailable).setMessage(R.string.connectAndScanAccessRequiredNotGranted);
                }
                dialogBuilder.setPositiveButton(android.R.string.ok, null).show();
            }
        }
    }

    public void displayTimers(List<Timer> timerList) {
        progressBar.setVisibility(View.INVISIBLE);

        // A null list puts the screen in the not-loaded state: no adapter and adding disabled.
        if (timerList == null) {
            timerListView.setAdapter(null);
            addTimerButton.setEnabled(false);
            return;
        }

        // Enabled first, then overridden below. For example, 9 timers leave it enabled and 10
        // disable it.
        addTimerButton.setEnabled(true);
        TimerAdapter adapter = new TimerAdapter(this, timerList);
        timerListView.setAdapter(adapter);

        // Limit timer amount to 10
        addTimerButton.setEnabled(timerList.size() != 10);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.scanMenuItem) {
            smartRecirculationController.scanForSmartCirc(bluetoothAdapter);
            return true;
        }
        else if(item.getItemId() == R.id.settingsMenuItem){
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            return true;
        }
        else if(item.getItemId() == R.id.logMenuItem){
            Intent intent = new Intent(this, ShowLogActivity.class);
            startActivity(intent);
            return true;
        }
        else if(item.getItemId() == R.id.livedataMenuItem){
            Intent intent = new Intent(this, LiveDataActivity.class);
            startActivity(intent);
            return true;
        }
        else if(item.getItemId() == R.id.aboutMenuItem){
            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
            return true;
        }
        else if(item.getItemId() == R.id.firmwareUpdateMenuItem){
            Intent intent = new Intent(this, FirmwareUpdateActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String timerMessage = intent.getStringExtra(TIMER_MESSAGE);

        // Intents without a timer, for example a plain relaunch, are ignored, and so are edits
        // that arrive while no timer list is loaded.
        if (timerMessage == null || timerListView.getAdapter() == null) return;

        // The timer is rebuilt from its serialized form before the adapter and the controller
        // receive it.
        Timer timer = new Timer(timerMessage);

        String saveTimer = intent.getStringExtra(SAVE_TIMER_MESSAGE);
        String deleteTimer = intent.getStringExtra(DELETE_TIMER_MESSAGE);
        if (saveTimer != null) {
            // The count check after replaceTimer disables adding when a save fills the tenth slot.
            // A save never re-enables adding.
            TimerAdapter adapter = (TimerAdapter) timerListView.getAdapter();
            adapter.replaceTimer(timer);
            smartRecirculationController.saveTimer(timer);

            if (timerListView.getAdapter().getCount() == 10) {
                addTimerButton.setEnabled(false);
            }
        } else if (deleteTimer != null) {
            TimerAdapter adapter = (TimerAdapter) timerListView.getAdapter();
            adapter.removeTimer(timer);
            smartRecirculationController.deleteTimer(timer);

            // Adding is re-enabled without checking the count, since the limit is 10 and a
            // deletion frees a slot.
            addTimerButton.setEnabled(true);
        }
    }

    public void addTimer(View view) {
        Intent intent = new Intent(this, DisplayTimerActivity.class);
        // Needs a loaded list, and the add button is disabled whenever the adapter is null. The
        // current count is prepended to a fixed template that Timer parses. With 3 timers the
        // string is "3070010000000000", and toString then gives the serialized form carried in
        // TIMER_MESSAGE.
        String message = new Timer(timerListView.getAdapter().getCount() + "070010000000000").toString();
        intent.putExtra(TIMER_MESSAGE, message);
        intent.putExtra(NEW_TIMER_MESSAGE, "true");
        startActivity(intent);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String prefItem){
        // Range settings are stored under the key plus LOW or HIGH, so matching uses startsWith,
        // and a change to either half re-reads and sends both. The first matching branch wins, so
        // a key whose text begins with an earlier key's text would be handled by that earlier
        // branch.
        if(prefItem.startsWith(getString(R.string.fanSpeedKey))) {
            int setting = sharedPreferences.getInt(getString(R.string.fanSpeedKey) + "HIGH", DEFAULT_FAN_SPEED);
            smartRecirculationController.saveFanSpeed(setting);
        }else if(prefItem.startsWith(getString(R.string.tempRangesKey))) {
            // Defaults apply only to a half that was never stored, for example 5 and 8 here
            // against 95 and 100 for the absolute ranges. All three temperature range keys end in
            // saveTempRange.
            int low = sharedPreferences.getInt(getString(R.string.tempRangesKey) + "LOW", DEFAULT_SMALL_TEMP_DIFF);
            int high = sharedPreferences.getInt(getString(R.string.tempRangesKey) + "HIGH", DEFAULT_LARGE_TEMP_DIFF);
            smartRecirculationController.saveTempRange(low, high);
        }else if(prefItem.startsWith(getString(R.string.dormantIntervalMinutesKey))) {
            smartRecirculationController.saveDormantInterval(sharedPreferences.getInt(getString(R.string.dormantIntervalMinutesKey) + "HIGH", DEFAULT_DORMANT_INTERVAL_MIN));
        }else if(prefItem.startsWith(getString(R.string.flowMeterDelayHundredthsKey))) {
            int setting = sharedPreferences.getInt(getString(R.string.flowMeterDelayHundredthsKey) + "HIGH", DEFAULT_FLOW_METER_DELAY_HUND);
            smartRecirculationController.saveFlowMeterDelay(setting);
        }else if(prefItem.startsWith(getString(R.string.initialRunTimeSecondsKey))) {
            int setting = sharedPreferences.getInt(getString(R.string.initialRunTimeSecondsKey) + "HIGH", DEFAULT_INITIAL_RUN_TIME_SEC);
            smartRecirculationController.saveInitialPumpRunTime(setting);
        }else if(prefItem.startsWith(getString(R.string.minTempKey))) {
            int setting = sharedPreferences.getInt(getString(R.string.minTempKey) + "HIGH", DEFAULT_MIN_TEMP);
            smartRecirculationController.saveMinTemp(setting);
        }else if(prefItem.startsWith(getString(R.string.fanSpeedRangesKey))) {
            int low = sharedPreferences.getInt(getString(R.string.fanSpeedRangesKey) + "LOW", OFF_DEFAULT_FAN_SPEED_THRESHOLD);
            int high = sharedPreferences.getInt(getString(R.string.fanSpeedRangesKey) + "HIGH", ON_DEFAULT_FAN_SPEED_THRESHOLD);
            smartRecirculationController.saveFanSpeedRange(low, high);
        }else if(prefItem.startsWith(getString(R.string.countdownSecondsKey))) {
            int setting = sharedPreferences.getInt(getString(R.string.countdownSecondsKey) + "HIGH", DEFAULT_COUNTDOWN_SEC);
            smartRecirculationController.saveInitialPumpRunTime(setting);
        }else if(prefItem.startsWith(getString(R.string.timersEnabledKey))) {
            // This key has no LOW or HIGH suffix and defaults to true. The visible rows are then
            // redrawn.
            smartRecirculationController.saveTimersEnabled(sharedPreferences.getBoolean(context.getString(R.string.timersEnabledKey), true));
            timerListView.invalidateViews();
        }else if(prefItem.startsWith(getString(R.string.absoluteTempRangesKey))) {
            int low = sharedPreferences.getInt(getString(R.string.absoluteTempRangesKey) + "LOW", DEFAULT_LOW_TEMP);
            int high = sharedPreferences.getInt(getString(R.string.absoluteTempRangesKey) + "HIGH", DEFAULT_HIGH_TEMP);
            smartRecirculationController.saveTempRange(low, high);
        }else if(prefItem.startsWith(getString(R.string.commercialAbsoluteTempRangesKey))) {
            int low = sharedPreferences.getInt(getString(R.string.commercialAbsoluteTempRangesKey) + "LOW", DEFAULT_LOW_TEMP);
            int high = sharedPreferences.getInt(getString(R.string.commercialAbsoluteTempRangesKey) + "HIGH", DEFAULT_HIGH_TEMP);
            smartRecirculationController.saveTempRange(low, high);
        }else if(prefItem.startsWith(getString(R.string.tempIncOffKey))){
            int setting = sharedPreferences.getInt(getString(R.string.tempIncOffKey) + "HIGH", DEFAULT_TEMP_INC_OFF);
            smartRecirculationController.saveTempIncOff(setting);
        }else if(prefItem.startsWith(getString(R.string.timeOutMinutesKey))){
            int setting = sharedPreferences.getInt(getString(R.string.timeOutMinutesKey) + "HIGH", DEFAULT_TIME_OUT);
            smartRecirculationController.saveTimeOutMinutes(setting);
        }else if(prefItem.startsWith(getString(R.string.bleAdvertisingPowerKey))){
            int setting = sharedPreferences.getInt(getString(R.string.bleAdvertisingPowerKey) + "HIGH", DEFAULT_BLE_ADVERTISING_POWER);
            // The cast keeps only the low 8 bits, so 5 becomes 0x05 while 200 would become -56.
            byte[] settingBytes = new byte[]{(byte)setting};
            smartRecirculationController.setAdvertisingPower(settingBytes);
        }else if(prefItem.startsWith(getString(R.string.bleDefaultPowerKey))){
            int setting = sharedPreferences.getInt(getString(R.string.bleDefaultPowerKey) + "HIGH", DEFAULT_BLE_DEFAULT_POWER);
            byte[] settingBytes = new byte[]{(byte)setting};
            smartRecirculationController.setDefaultPower(settingBytes);
        }
    }
}
