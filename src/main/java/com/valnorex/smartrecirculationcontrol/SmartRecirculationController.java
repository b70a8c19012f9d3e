/*
 * Connects to a BLE recirculation controller and trades newline-terminated ASCII commands with it
 * over a UART-style service. scanForSmartCirc finds devices named DEVICE_NAME and keeps the
 * strongest, connectToSmartCirc connects with at most two tries, and after service discovery
 * onBleConnect sets the write size, enables notifications and asks for settings with getData.
 * Incoming UART notifications collect in commandString until one ends in a newline; processCommand
 * then parses the text into live data, log entries, or settings that are cached, saved to shared
 * preferences and shown as timers. Every timeout runs on one main-looper handler, and most steps
 * clear all its pending callbacks, so posting a new retry cancels any older one. setUpBluetooth
 * must run before anything else.
 */
package com.valnorex.smartrecirculationcontrol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.adafruit.bluefruit.le.connect.ble.BleManager;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class SmartRecirculationController implements BleManager.BleManagerListener {
    public static final String UART_SERVICE = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String LD_SERVICE = "8186E470-AD0D-42C2-A92E-8C0C2C6C79E2";
    public static final String CHARACTERISTIC_UART_TX = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String CHARACTERISTIC_UART_RX = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
    private final static String DEVICE_NAME = "SmartCirc";
    /**
     * Scan length in milliseconds; the timer posted in scanForSmartCirc stops the scan after this
     * delay.
     */
    private static final long SCAN_PERIOD = 3000;
    /**
     * Used without MTU negotiation; onBleConnect turns it into a 20-byte chunk, matching
     * chunkSize's starting value.
     */
    private static final int DEFAULT_MTU = 23;
    /**
     * Requested on Android N and later; the negotiated value arrives in onMtuChanged.
     */
    private static final int PREFERRED_MTU = 512;
    private static final String OTA_SERVICE = "00002523-1212-efde-1523-785feabcd123";
    private static final String CHARACTERISTIC_OTA = "00002526-1212-efde-1523-785feabcd123";
    private static final String CHARACTERISTIC_ERASENVM = "00002524-1212-EFDE-1523-785FEABCD123";
    private static final String BLE_POWER_SERVICE = "C89A1251-4899-46C0-BC8E-B6785B16AA8A";
    private static final String CHARACTERISTIC_ADVERTISING_POWER = "C89A1252-4899-46C0-BC8E-B6785B16AA8A";
    private static final String CHARACTERISTIC_DEFAULT_POWER = "C89A1253-4899-46C0-BC8E-B6785B16AA8A";
    private static final String TAG = SmartRecirculationController.class.getSimpleName();
    private BluetoothGattService uartService, otaService, blePowerService;
    private Handler handler;
    private boolean timersEnabled = true;
    private ShowLogActivity showLogActivity;
    private LiveDataActivity liveDataActivity;
    private FirmwareUpdateActivity firmwareUpdateActivity;
    private BleManager bleManager;
    private MainActivity mainActivity;
    private List<Timer> timers;
    /**
     * Cached device settings from the last parsed settings reply; the save methods compare against
     * them and send only changed values.
     */
    private int minTemp, lowTemp, highTemp, onFanSpeed, offFanSpeed, dormantIntervalMinutes, flowMeterDelayHundredths, initialRunTimeSeconds, fanSpeed;
    private int timeOutMinutes, tempIncOff;
    private BluetoothDevice bluetoothDevice = null;
    /**
     * Counts connect calls since the last scanForSmartCirc; connectToSmartCirc stops retrying once
     * it reaches 2.
     */
    private int connectAttempts;
    private BluetoothLeScanner bluetoothLeScanner;
    private ScanCallback scanCallback;
    /**
     * Collects UART notification fragments until one ends in a newline; it is replaced with a
     * fresh builder after each parse, whether the parse succeeds or fails.
     */
    private StringBuilder commandString;
    /**
     * Counts getData requests since the last scanForSmartCirc; it decides whether getData posts
     * another retry.
     */
    private int getDataAttempts;
    /**
     * Best RSSI seen for a matching device; starting at -10000, below any real reading, lets the
     * first match win.
     */
    private int signalStrength = -10000;
    /**
     * The request to resend when a reply fails to parse; getData and getLogData each install
     * themselves here before sending.
     */
    private Runnable commandMethod = null;
    private Boolean isScanning = false;
    private Boolean isConnected = false;
    private int version = 0;
    private String displayVersion = "Unknown";
    /**
     * Largest number of bytes per UART write; stays 20 until onBleConnect derives it from the MTU.
     */
    private int chunkSize = 20;

    public int getChunkSize() {
        return chunkSize;
    }

    public boolean timersEnabled() {
        return timersEnabled;
    }

    public String getDisplayVersion() {
        return displayVersion;
    }

    public int getVersion() {
        return version;
    }

    public void setShowLogActivity(ShowLogActivity activity) {
        showLogActivity = activity;
    }
    public void setLiveDataActivity(LiveDataActivity activity) {
        liveDataActivity = activity;
    }

    public void setFirmwareUpdateActivity(FirmwareUpdateActivity activity) {
        firmwareUpdateActivity = activity;
    }

    /**
     * Must be called before any method that uses handler, bleManager or commandString. Registering
     * this object as the listener sends BleManager callbacks here, and the main-looper handler
     * makes every delayed retry run on the UI thread.
     */
    public void setUpBluetooth(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        bleManager = BleManager.getInstance(mainActivity);
        bleManager.setBleListener(this);
        commandString = new StringBuilder(128);
        handler = new Handler(Looper.getMainLooper());
    }

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    /**
     * Refreshes the cached uartService while connected and clears it otherwise. sendData reads the
     * field, not this getter, so writes only go out after this has run while connected.
     */
    public BluetoothGattService getUartService() {
        if (isConnected) //Verify that we have connected
            uartService = bleManager.getGattService(UART_SERVICE);
        else
            uartService = null;

        return uartService;
    }

    /**
     * Not cached; onBleConnect treats the presence of this service as a device it refuses to work
     * with.
     */
    public BluetoothGattService getLdService() {
        if (isConnected) //Verify that we have connected
            return bleManager.getGattService(LD_SERVICE);
        else
            return null;
    }

    /**
     * Same caching rule as the UART getter; the OTA helpers below call this lazily when the cache
     * is empty.
     */
    public BluetoothGattService getOtaService() {
        if (isConnected) //Verify that we have connected
            otaService = bleManager.getGattService(OTA_SERVICE);
        else
            otaService = null;

        return otaService;
    }

    /**
     * Same caching rule; the power read and write helpers look the service up here on first use.
     */
    public BluetoothGattService getBlePowerService() {
        if (isConnected) //Verify that we have connected
            blePowerService = bleManager.getGattService(BLE_POWER_SERVICE);
        else
            blePowerService = null;

        return blePowerService;
    }

    protected void sendData(String data) {
        sendData(data.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Splits the payload into writes of at most chunkSize bytes. Example: 45 bytes with chunkSize
     * 20 gives the ranges 0-20, 20-40 and 40-45, and the last write is shorter.
     */
    protected void sendData(byte[] data) {
        if (uartService != null) {
            for (int i = 0; i < data.length; i += chunkSize) {
                bleManager.writeService(uartService, CHARACTERISTIC_UART_TX, Arrays.copyOfRange(data, i, Math.min(chunkSize + i, data.length)));
            }
        }
        else {
            Log.w(TAG, "Uart Service not discovered. Unable to send data");
        }
    }

    /**
     * OTA payloads go out as one write with no chunking, so the caller must size them to fit.
     */
    protected void sendOtaData(byte[] data) {
        if (otaService == null)
            getOtaService();
        if (otaService != null) {
            bleManager.writeService(otaService, CHARACTERISTIC_OTA, data);
        }
        else {
            Log.w(TAG, "OTA Service not discovered. Unable to send data");
        }
    }

    /**
     * Writes to the erase characteristic; the service lookup and missing-service handling are the
     * same as in sendOtaData.
     */
    protected void eraseNvm(byte[] data) {
        if (otaService == null)
            getOtaService();
        if (otaService != null) {
            bleManager.writeService(otaService, CHARACTERISTIC_ERASENVM, data);
        }
        else {
            Log.w(TAG, "OTA Service not discovered. Unable to send data");
        }
    }

    protected void setAdvertisingPower(byte[] data) {
        if (blePowerService == null)
            getBlePowerService();
        if (blePowerService != null) {
            bleManager.writeService(blePowerService, CHARACTERISTIC_ADVERTISING_POWER, data);
        }
        else {
            Log.w(TAG, "BLE Power Service not discovered. Unable to send data");
        }
    }

    /**
     * Starts a read; the value comes back through onDataAvailable, which stores it in shared
     * preferences.
     */
    protected void getAdvertisingPower() {
        if (blePowerService == null)
            getBlePowerService();
        if (blePowerService != null) {
            bleManager.readCharacteristic(blePowerService, CHARACTERISTIC_ADVERTISING_POWER);
        }
        else {
            Log.w(TAG, "BLE Power Service not discovered. Unable to send data");
        }
    }

    protected void setDefaultPower(byte[] data) {
        if (blePowerService == null)
            getBlePowerService();
        if (blePowerService != null) {
            bleManager.writeService(blePowerService, CHARACTERISTIC_DEFAULT_POWER, data);
        }
        else {
            Log.w(TAG, "BLE Power Service not discovered. Unable to send data");
        }
    }

    /**
     * Read results for the default power arrive in onDataAvailable and are stored under their own
     * preference key.
     */
    protected void getDefaultPower() {
        if (blePowerService == null)
            getBlePowerService();
        if (blePowerService != null) {
            bleManager.readCharacteristic(blePowerService, CHARACTERISTIC_DEFAULT_POWER);
        }
        else {
            Log.w(TAG, "BLE Power Service not discovered. Unable to send data");
        }
    }

    @Override
    public void onConnected() {
        // Service getters check this flag, and the wait loop in scanForSmartCirc polls it until
        // onDisconnected clears it.
        isConnected = true;
    }

    @Override
    public void onConnecting() {
    }

    @Override
    public void onDisconnected() {
        isConnected = false;
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt) {

        // Clearing the handler cancels the pending connect retry from connectToSmartCirc, so a
        // successful connection is not redialed.
        handler.removeCallbacksAndMessages(null);
        // On N and later, setup continues in onMtuChanged once the MTU request completes; earlier
        // versions go straight on with the default MTU.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            bleManager.requestMtu(PREFERRED_MTU);
        } else {
            onBleConnect(DEFAULT_MTU);
        }
    }

    /**
     * Finishes connection setup. A device that exposes the LD service is disconnected and the user
     * is shown a dialog. Otherwise it sets the write size, caches the UART and OTA services, turns
     * on their notifications and asks for settings.
     */
    void onBleConnect(int mtu) {
        if (getLdService() != null) { //This is not compatible
            bleManager.disconnect();
            mainActivity.setProgressBarVisible(false);
            isScanning = false;

            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
            builder.setTitle("Incorrect App Version")
                    .setMessage("This version of the Smart Recirculation Control app does not work with the upgraded Smart Recirculation Control 32 firmware. Please download the new app from Google Play.")
                    .setCancelable(true)
                    .setPositiveButton("OK", (dialog, id) -> {
                        dialog.cancel();
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.valnorex.smartrecirculationcontrol32"));
                        // Starting the view intent only when some activity can handle it avoids an
                        // ActivityNotFoundException.
                        if (intent.resolveActivity(mainActivity.getPackageManager()) != null) {
                            mainActivity.startActivity(intent);
                        }
                    });
            // Builds and shows the dialog through runOnUiThread, so it works whichever thread
            // delivered this callback.
            mainActivity.runOnUiThread(() ->
            {
                AlertDialog dialog = builder.create();
                dialog.show();
            });

        }
        else {
            // Subtracts the 3-byte ATT write header: an MTU of 512 gives 509-byte chunks, and 23
            // gives 20.
            chunkSize = mtu - 3;

            uartService = getUartService();
            bleManager.enableNotification(uartService, CHARACTERISTIC_UART_RX, true);

            otaService = getOtaService();
            bleManager.enableNotification(otaService, CHARACTERISTIC_OTA, true);

            getData();
        }
    }
    @Override
    public void onDataAvailable(BluetoothGattCharacteristic characteristic) {

        // Routing compares UUIDs case-insensitively because the constants mix upper and lower
        // case.
        if (characteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_UART_RX)) {
            byte[] data = characteristic.getValue();
            String receivedString = new String(data, StandardCharsets.UTF_8);
            commandString.append(receivedString);
            Log.d(TAG,"receivedString " + receivedString);
            // A message is complete only when this notification's last byte is a newline. Earlier
            // fragments stay in commandString, so a reply split across several notifications is
            // joined before parsing.
            if (data.length > 0 && data[data.length - 1] == '\n') {
                try {
                    // Takes the text between the first '*' and the first newline. For
                    // "xx*D,70,80,3\n" the command is "D,70,80,3". With no '*', the index is -1
                    // and parsing starts at 0.
                    int firstCommandIndex = commandString.indexOf("*");
                    int lastCommandIndex = commandString.indexOf("\n");
                    Log.d(TAG,"CommandString " + commandString.substring(firstCommandIndex + 1, lastCommandIndex + 1));
                    String command = commandString.substring(firstCommandIndex + 1, lastCommandIndex);
                    processCommand(command);
                    // After a successful parse this cancels the pending getData and connect
                    // retries and ends the scanning state.
                    handler.removeCallbacksAndMessages(null);
                    isScanning = false;
                    commandString = new StringBuilder(128);
                } catch (Exception e) {
                    commandString = new StringBuilder(128);
                    commandMethod.run();
                }
            }
        } else if (characteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_OTA)) {
            byte[] data = characteristic.getValue();
            // A reply that starts with bytes 1,2,3 carries a packet count in bytes 3 and 4, low
            // byte first. Example: data[3]=0x10 and data[4]=0x02 give 0x0210 = 528. The & 0xFF
            // masks stop bytes of 0x80 and above from sign-extending.
            if (data[0] == 1 && data[1] == 2 && data[2] == 3) {
                int packets = ((data[4] & 0xFF) << 8) + (data[3] & 0xFF);
                firmwareUpdateActivity.otaUpdateReady(packets);
                return;
            }
            else if (Arrays.equals(data, abortData)) {
                firmwareUpdateActivity.onOtaAbort();
                return;
            }
            firmwareUpdateActivity.onInvalidDataReceived(data);
        } else if (characteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_ADVERTISING_POWER)) {
            byte[] data = characteristic.getValue();
            // The first byte is read as signed, so 0xF8 is stored as -8.
            short power = data[0];
            mainActivity.getSharedPreferences().edit().putInt(mainActivity.getString(R.string.bleAdvertisingPowerKey) + "HIGH", power).apply();
        } else if (characteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_DEFAULT_POWER)) {
            byte[] data = characteristic.getValue();
            short power = data[0];
            mainActivity.getSharedPreferences().edit().putInt(mainActivity.getString(R.string.bleDefaultPowerKey) + "HIGH", power).apply();
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // The status is not checked; setup goes on with whatever MTU is reported.
        onBleConnect(mtu);
    }

    @Override
    public void onReadRemoteRssi(int rssi) {

    }

    @Override
    public void onDataAvailable(BluetoothGattDescriptor descriptor) {

    }

    /**
     * Resets both attempt counters and shows progress. A device found earlier is reconnected
     * directly without scanning. Otherwise it stops any earlier scan, disconnects, waits until
     * disconnected, posts a SCAN_PERIOD timer that connects to the best device found or gives up,
     * and then starts scanning.
     */
    public void scanForSmartCirc(BluetoothAdapter bluetoothAdapter) {
        // Cancels any retry timers left from an earlier attempt before starting a new one.
        handler.removeCallbacksAndMessages(null);
        getDataAttempts = 0;
        connectAttempts = 0;
        isScanning = true;
        mainActivity.setProgressBarVisible(true);
        if (bluetoothDevice != null) {
            connectToSmartCirc();
            return;
        } else {
            bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            if (scanCallback != null) {
                bluetoothLeScanner.stopScan(scanCallback);
                bluetoothLeScanner.flushPendingScanResults(scanCallback);
                scanCallback = null;
            }
            bleManager.disconnect();
            // Blocks the calling thread, checking every 50 ms, until onDisconnected sets
            // isConnected to false.
            while (isConnected) {
                try
                {
                    Thread.sleep(50);
                }
                catch(InterruptedException ex)
                {
                    ex.printStackTrace();
                }
            }
            handler.postDelayed(() ->
            {
                // Stopping the scan and nulling scanCallback here makes processScanResult ignore
                // any results that arrive late.
                if (scanCallback != null) {
                    bluetoothLeScanner.stopScan(scanCallback);
                    bluetoothLeScanner.flushPendingScanResults(scanCallback);
                    scanCallback = null;
                }
                if (bluetoothDevice != null)
                    connectToSmartCirc();
                else {
                    mainActivity.setProgressBarVisible(false);
                    isScanning = false;
                }
            },SCAN_PERIOD);
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    processScanResult(result);
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    for (ScanResult result : results) {
                        processScanResult(result);
                    }
                }

                private void processScanResult(ScanResult result) {
                    // Requires an exact name match and a live scanCallback, so results delivered
                    // after the timer stopped the scan are ignored.
                    if (DEVICE_NAME.equals(result.getDevice().getName())
                            && scanCallback != null) {
                        // Keep the strongest device found so far
                        if (result.getRssi() > signalStrength) {
                            signalStrength = result.getRssi();
                            bluetoothDevice = result.getDevice();
                        }
                    }
                }
            };
            bluetoothLeScanner.startScan(scanCallback);
        }
    }

    public boolean isScanning() {
        return isScanning;
    }

    /**
     * Needs bluetoothDevice to be set. Each call connects by address and posts a 3-second check;
     * if onServicesDiscovered has not cleared the handler by then, the check retries. Trace: the
     * first call makes attempts 1 and retries, the second makes it 2, and then the check gives up
     * and hides progress.
     */
    public void connectToSmartCirc() {
        mainActivity.setProgressBarVisible(true);
        connectAttempts++;
        bleManager.connect(mainActivity, bluetoothDevice.getAddress());

        handler.postDelayed(() ->
                {
                    if (connectAttempts < 2 && bluetoothDevice != null) {
                        connectToSmartCirc();
                    } else {
                        isScanning = false;
                        mainActivity.setProgressBarVisible(false);
                    }
                },
                3000);
    }

    public void disconnectSmartCirc() {
        bleManager.disconnect();
    }

    /**
     * Sends the settings request "2\n". The first call after a scan reset posts a retry in 5
     * seconds, and the second hides progress and stops. A parsed reply clears the handler and
     * cancels the pending retry; once the count reaches 2, later calls send once and post no
     * retry.
     */
    public void getData() {
        commandMethod = this::getData;

        getDataAttempts++;
        handler.removeCallbacksAndMessages(null);

        sendData("2\n");
        if (getDataAttempts < 2)
            handler.postDelayed(this::getData,5000);
        else {
            mainActivity.setProgressBarVisible(false);
            isScanning = false;
        }
    }

    /**
     * The timer's text form, prefixed with '3' to save it; deleteTimer sends the same text with
     * '4'.
     */
    public void saveTimer(Timer timer) {
        sendData("3" + timer.toString() + "\n");
    }

    public void deleteTimer(Timer timer) {
        sendData("4" + timer.toString() + "\n");
    }

    /**
     * Updates the cache before sending, so repeating the same value sends nothing.
     */
    public void saveFanSpeed(int fanSpeed) {
        if (this.fanSpeed != fanSpeed) {
            this.fanSpeed = fanSpeed;
            sendData("5" + fanSpeed + "\n");
        }
    }

    /**
     * The message puts min before max: min 20 and max 80 give "520,80\n". The cache stores max as
     * onFanSpeed and min as offFanSpeed.
     */
    public void saveFanSpeedRange(int min, int max) {
        if (this.onFanSpeed != max || this.offFanSpeed != min) {
            this.onFanSpeed = max;
            this.offFanSpeed = min;
            sendData("5" + min + "," + max + "\n");
        }
    }

    /**
     * Sends '5' followed by the value; a temperature of 40 gives "540\n".
     */
    public void saveMinTemp(int temp) {
        if (minTemp != temp) {
            minTemp = temp;
            sendData("5" + minTemp + "\n");
        }
    }

    /**
     * Example: min 100 and max 120 give "6100,120\n"; the message is sent only if either end
     * changed.
     */
    public void saveTempRange(int min, int max) {
        if (lowTemp != min || highTemp != max) {
            lowTemp = min;
            highTemp = max;
            sendData("6" + lowTemp + "," + highTemp + "\n");
        }
    }

    public void saveDormantInterval(int minutes) {
        if (dormantIntervalMinutes != minutes) {
            dormantIntervalMinutes = minutes;
            sendData("7" + dormantIntervalMinutes + "\n");
        }
    }

    public void saveFlowMeterDelay(int hundredths) {
        if (flowMeterDelayHundredths != hundredths) {
            flowMeterDelayHundredths = hundredths;
            sendData("8" + flowMeterDelayHundredths + "\n");
        }
    }

    public void saveInitialPumpRunTime(int initialRunTime) {
        if (initialRunTimeSeconds != initialRunTime) {
            initialRunTimeSeconds = initialRunTime;
            sendData("9" + initialRunTimeSeconds + "\n");
        }
    }

    /**
     * Sends 'b' followed by 1 or 0, so enabling gives "b1\n".
     */
    public void saveTimersEnabled(boolean timersEnabled) {
        if (this.timersEnabled != timersEnabled) {
            this.timersEnabled = timersEnabled;
            StringBuilder dataString = new StringBuilder(16);
            dataString.append('b');
            if (timersEnabled)
                dataString.append(1);
            else
                dataString.append(0);
            sendData(dataString.append("\n").toString());
        }
    }

    /**
     * Sends 'c' followed by the minutes; saveTempIncOff below uses 'd' in the same way.
     */
    public void saveTimeOutMinutes(int timeOutMinutes) {
        if (this.timeOutMinutes != timeOutMinutes) {
            this.timeOutMinutes = timeOutMinutes;
            sendData("c" + timeOutMinutes + "\n");
        }
    }

    public void saveTempIncOff(int tempIncOff) {
        if (this.tempIncOff != tempIncOff) {
            this.tempIncOff = tempIncOff;
            sendData("d" + tempIncOff + "\n");
        }
    }

    /**
     * Clears the shown timers and sends '0' followed by the current local time. SimpleDateFormat
     * copies the leading digit and the newline literally, so the message is that digit, 14
     * timestamp digits and a newline. The caller then sleeps 500 ms before requesting fresh
     * settings.
     */
    public void factoryReset() {
        mainActivity.displayTimers(null);
        mainActivity.setProgressBarVisible(true);
        sendData(new SimpleDateFormat("0yyyyMMddHHmmss\n").format(Calendar.getInstance().getTime()));
        try {Thread.sleep(500);
        } catch (InterruptedException ignored) {}
        getData();
    }

    public void setTime() {
        // The same timestamp format with the leading '1'; processCommand calls this after every
        // settings reply.
        sendData(new SimpleDateFormat("1yyyyMMddHHmmss\n").format(Calendar.getInstance().getTime()));
    }

    /**
     * The reply starts with 'L' and is handled in processCommand. Installing this as commandMethod
     * makes a parse failure resend "a\n".
     */
    public void getLogData() {
        commandMethod = this::getLogData;

        sendData("a\n");
    }

    /**
     * The first character chooses the message type: A, D, F, S and T update live data, L carries
     * log entries, and anything else is a settings reply whose field count and version string
     * decide the layout. timers is replaced on every call, even for non-settings messages.
     */
    public void processCommand(String command) {
        timers = new ArrayList<>();
        String[] commandArray = command.split(",");
        // String.split drops trailing empty strings, so "x,y," gives two fields. Adding one empty
        // field back keeps the timers slot indexable. 'L' is left out so the log loop gets no
        // empty entry. An empty command throws here, and onDataAvailable catches it and retries.
        if (command.charAt(command.length() - 1) == ',' && command.charAt(0) != 'L') {
            commandArray = Arrays.copyOf(commandArray, commandArray.length +1);
            commandArray[commandArray.length - 1] = "";
        }
        String timersString;
        switch (command.charAt(0)) {
            // Field 1 is the high temperature, 2 the flow value, 3 the pump flag and 4 the timer
            // flag; "0" means off and any other text means on.
            case 'A':
                if (liveDataActivity != null) {
                    liveDataActivity.setHighTemp(String.format("%sF", commandArray[1]));
                    liveDataActivity.setFlowMeterValue(commandArray[2]);
                    if (commandArray[3].equals("0"))
                        liveDataActivity.setPumpRunning(mainActivity.getResources().getString(R.string.pumpoff));
                    else
                        liveDataActivity.setPumpRunning(mainActivity.getResources().getString(R.string.pumpon));
                    if (commandArray[4].equals("0"))
                        liveDataActivity.setTimerActive(mainActivity.getResources().getString(R.string.notimeractive));
                    else
                        liveDataActivity.setTimerActive(mainActivity.getResources().getString(R.string.timeractive));
                }
                break;
            case 'D':
                if (liveDataActivity != null) {
                    liveDataActivity.setLowTemp(String.format("%sF", commandArray[1]));
                    liveDataActivity.setHighTemp(String.format("%sF", commandArray[2]));
                    // Shows the absolute difference to one decimal place: 68 and 71.5 give "3.5F".
                    liveDataActivity.setDifferenceTemp(String.format("%.1fF", Math.abs(Double.parseDouble(commandArray[2]) - Double.parseDouble(commandArray[1]))));

                    liveDataActivity.setFlowMeterValue(commandArray[3]);
                    // The pump and timer flags are read only when the message has exactly six
                    // fields; otherwise they are removed from the display.
                    if (commandArray.length == 6) {
                        if (commandArray[4].equals("0"))
                            liveDataActivity.setPumpRunning(mainActivity.getResources().getString(R.string.pumpoff));
                        else
                            liveDataActivity.setPumpRunning(mainActivity.getResources().getString(R.string.pumpon));
                        if (commandArray[5].equals("0"))
                            liveDataActivity.setTimerActive(mainActivity.getResources().getString(R.string.notimeractive));
                        else
                            liveDataActivity.setTimerActive(mainActivity.getResources().getString(R.string.timeractive));
                    }
                    else {
                        liveDataActivity.removePumpRunning();
                        liveDataActivity.removeTimerActive();
                    }
                }
                break;
            // Each field after the tag becomes one DateTimeOnOff and is handed to the log activity
            // on its UI thread, so showLogActivity must be set before "a\n" is sent.
            case 'L':
                ArrayList<DateTimeOnOff> dateTimeOnOffArrayList = new ArrayList<>();
                for (int i = 1; i < commandArray.length; ++i) {
                    dateTimeOnOffArrayList.add(new DateTimeOnOff(commandArray[i]));
                }
                showLogActivity.runOnUiThread(() -> showLogActivity.showLogData(dateTimeOnOffArrayList));
                break;
            case 'F':
                if (liveDataActivity != null) {
                    liveDataActivity.setFlowMeterValue(commandArray[1]);
                    // Flow is always shown. More than two fields adds the pump and timer flags,
                    // and exactly five also adds the high temperature.
                    if (commandArray.length > 2) {
                        if (commandArray[2].equals("0"))
                            liveDataActivity.setPumpRunning(mainActivity.getResources().getString(R.string.pumpoff));
                        else
                            liveDataActivity.setPumpRunning(mainActivity.getResources().getString(R.string.pumpon));
                        if (commandArray[3].equals("0"))
                            liveDataActivity.setTimerActive(mainActivity.getResources().getString(R.string.notimeractive));
                        else
                            liveDataActivity.setTimerActive(mainActivity.getResources().getString(R.string.timeractive));

                        if (commandArray.length == 5) {
                            liveDataActivity.setHighTemp(String.format("%sF", commandArray[4]));
                        }
                    }
                    else {
                        liveDataActivity.removePumpRunning();
                        liveDataActivity.removeTimerActive();
                    }
                }
                break;
            // Field 1 is the high temperature, 2 the pump flag and 3 the timer flag, with "0"
            // meaning off.
            case 'S':
                if (liveDataActivity != null) {
                    liveDataActivity.setHighTemp(String.format("%sF", commandArray[1]));
                    if (commandArray[2].equals("0"))
                        liveDataActivity.setPumpRunning(mainActivity.getResources().getString(R.string.pumpoff));
                    else
                        liveDataActivity.setPumpRunning(mainActivity.getResources().getString(R.string.pumpon));
                    if (commandArray[3].equals("0"))
                        liveDataActivity.setTimerActive(mainActivity.getResources().getString(R.string.notimeractive));
                    else
                        liveDataActivity.setTimerActive(mainActivity.getResources().getString(R.string.timeractive));
                }
                break;
            case 'T':
                if (liveDataActivity != null) {
                    liveDataActivity.setLowTemp(commandArray[1]);
                    liveDataActivity.setHighTemp(commandArray[2]);
                    // These temperatures already end in a unit character, which is stripped before
                    // parsing: "70F" and "75F" give "5.0F".
                    liveDataActivity.setDifferenceTemp(String.format("%.1fF", Math.abs(Double.parseDouble(commandArray[2].substring(0,commandArray[2].length()-1)) - Double.parseDouble(commandArray[1].substring(0,commandArray[1].length()-1)))));
                    if (commandArray.length == 5) {
                        if (commandArray[3].equals("0"))
                            liveDataActivity.setPumpRunning(mainActivity.getResources().getString(R.string.pumpoff));
                        else
                            liveDataActivity.setPumpRunning(mainActivity.getResources().getString(R.string.pumpon));
                        if (commandArray[4].equals("0"))
                            liveDataActivity.setTimerActive(mainActivity.getResources().getString(R.string.notimeractive));
                        else
                            liveDataActivity.setTimerActive(mainActivity.getResources().getString(R.string.timeractive));
                    }
                    else {
                        liveDataActivity.removePumpRunning();
                        liveDataActivity.removeTimerActive();
                    }
                }
                break;
            default:
                // Field 0 is the version string; the oldest layouts below overwrite it with a
                // fixed label.
                displayVersion = commandArray[0];
                int timersIndex;
                switch (commandArray.length) {
                    // Low and high temperatures, the timers flag, and timers in field 4. Versions
                    // starting with "2" and ending in "C" get 12; all others get 21.
                    case 5:
                        if (displayVersion.startsWith("2") && displayVersion.endsWith("C"))
                            version = 12;
                        else
                            version = 21;
                        lowTemp = Integer.parseInt(commandArray[1]);
                        highTemp = Integer.parseInt(commandArray[2]);
                        timersEnabled = commandArray[3].charAt(0) == '1';
                        timersIndex = 4;
                        break;
                    case 7:
                        // Three named versions use the layout fan speed, low, high, flow delay and
                        // flag; all other seven-field replies parse a different layout in the else
                        // branch.
                        if (displayVersion.equals("1.4.5R")) {
                            version = 11;
                        } else if (displayVersion.startsWith("3") && displayVersion.endsWith("A")) {
                            version = 13;
                        } else if (displayVersion.startsWith("4") && displayVersion.endsWith("A")) {
                            version = 18;
                        } else {
                            boolean previousTimersEnabled = timersEnabled;
                            fanSpeed = Integer.parseInt(commandArray[1]);
                            dormantIntervalMinutes = Integer.parseInt(commandArray[2]);
                            flowMeterDelayHundredths = Integer.parseInt(commandArray[3]);
                            initialRunTimeSeconds = Integer.parseInt(commandArray[4]);
                            timersEnabled = commandArray[5].charAt(0) == '1';
                            timersIndex = 6;
                            // If no version suffix matches, field 0 is treated as a fan speed and
                            // the reply is parsed again in the oldest layout. That layout has no
                            // flag field, so timersEnabled is restored.
                            if (displayVersion.startsWith("1.") && displayVersion.endsWith("CD"))
                                version = 8;
                            else if (displayVersion.startsWith("2.") && displayVersion.endsWith("CD"))
                                version = 9;
                            else if (displayVersion.startsWith("4.") && displayVersion.endsWith("CD"))
                                version = 20;
                            else {
                                //This is a very old version
                                displayVersion = "1.4.1";
                                version = 1;
                                timersEnabled = previousTimersEnabled;
                                fanSpeed = Integer.parseInt(commandArray[0]);
                                lowTemp = Integer.parseInt(commandArray[1]);
                                highTemp = Integer.parseInt(commandArray[2]);
                                dormantIntervalMinutes = Integer.parseInt(commandArray[3]);
                                flowMeterDelayHundredths = Integer.parseInt(commandArray[4]);
                                initialRunTimeSeconds = Integer.parseInt(commandArray[5]);
                                timersIndex = 6;
                            }
                            // This break leaves the length switch, so the assignments after this
                            // if/else run only for the three named versions.
                            break;
                        }
                        fanSpeed = Integer.parseInt(commandArray[1]);
                        lowTemp = Integer.parseInt(commandArray[2]);
                        highTemp = Integer.parseInt(commandArray[3]);
                        flowMeterDelayHundredths = Integer.parseInt(commandArray[4]);
                        timersEnabled = commandArray[5].charAt(0) == '1';
                        timersIndex = 6;
                        break;
                    case 8:
                        // This version sends no timers flag, so timersEnabled keeps its earlier
                        // value.
                        if (displayVersion.equals("1.4.2R")) {
                            version = 5;
                            fanSpeed = Integer.parseInt(commandArray[1]);
                            lowTemp = Integer.parseInt(commandArray[2]);
                            highTemp = Integer.parseInt(commandArray[3]);
                            dormantIntervalMinutes = Integer.parseInt(commandArray[4]);
                            flowMeterDelayHundredths = Integer.parseInt(commandArray[5]);
                            initialRunTimeSeconds = Integer.parseInt(commandArray[6]);
                        } else {
                            // The version depends on a "2." prefix and a "TT" suffix. Replies in
                            // this branch carry separate on and off fan speeds instead of a single
                            // one.
                            if (displayVersion.startsWith("2."))
                                if (displayVersion.endsWith("TT"))
                                    version = 10;
                                else
                                    version = 3;
                            else
                                if (displayVersion.endsWith("TT"))
                                    version = 16;
                                else
                                    version = 17;
                            onFanSpeed = Integer.parseInt(commandArray[1]);
                            offFanSpeed = Integer.parseInt(commandArray[2]);
                            dormantIntervalMinutes = Integer.parseInt(commandArray[3]);
                            flowMeterDelayHundredths = Integer.parseInt(commandArray[4]);
                            initialRunTimeSeconds = Integer.parseInt(commandArray[5]);
                            timersEnabled = commandArray[6].charAt(0) == '1';
                        }
                        timersIndex = 7;
                        break;
                    case 9:
                        // The version is chosen by prefix, and all four cases share the same field
                        // layout.
                        if (displayVersion.startsWith("1.4.") && displayVersion.endsWith("R"))
                            version = 6;
                        else if (displayVersion.startsWith("2.") || displayVersion.startsWith("3."))
                            version = 7;
                        else if (displayVersion.startsWith("4."))
                            version = 15;
                        else
                            version = 4;

                        fanSpeed = Integer.parseInt(commandArray[1]);
                        lowTemp = Integer.parseInt(commandArray[2]);
                        highTemp = Integer.parseInt(commandArray[3]);
                        dormantIntervalMinutes = Integer.parseInt(commandArray[4]);
                        flowMeterDelayHundredths = Integer.parseInt(commandArray[5]);
                        initialRunTimeSeconds = Integer.parseInt(commandArray[6]);
                        timersEnabled = commandArray[7].charAt(0) == '1';
                        timersIndex = 8;
                        break;
                    case 10:
                        // The version changes only for "3" or "4" prefixes ending in "AL"; any
                        // other ten-field reply keeps the previous version number.
                        if (displayVersion.startsWith("3") && displayVersion.endsWith("AL"))
                            version = 14;
                        else if (displayVersion.startsWith("4") && displayVersion.endsWith("AL"))
                            version = 19;

                        fanSpeed = Integer.parseInt(commandArray[1]);
                        lowTemp = Integer.parseInt(commandArray[2]);
                        highTemp = Integer.parseInt(commandArray[3]);
                        dormantIntervalMinutes = Integer.parseInt(commandArray[4]);
                        flowMeterDelayHundredths = Integer.parseInt(commandArray[5]);
                        timersEnabled = commandArray[6].charAt(0) == '1';
                        timeOutMinutes = Integer.parseInt(commandArray[7]);
                        tempIncOff = Integer.parseInt(commandArray[8]);
                        timersIndex = 9;
                        break;
                    // Any other field count is parsed as the oldest layout with the minimum
                    // temperature first. Counts below six throw an index exception, which
                    // onDataAvailable catches and retries.
                    default:
                        version = 2;
                        displayVersion = "1.2EZ";
                        minTemp = Integer.parseInt(commandArray[0]);
                        lowTemp = Integer.parseInt(commandArray[1]);
                        highTemp = Integer.parseInt(commandArray[2]);
                        dormantIntervalMinutes = Integer.parseInt(commandArray[3]);
                        initialRunTimeSeconds = Integer.parseInt(commandArray[4]);
                        timersIndex = 5;
                }
                // The timers field is a run of 16-character records. The bound of length minus 1
                // allows one trailing character: 33 characters give records at 0 and 16, then stop
                // at 32. Records are sorted with Timer.compareTo.
                if (commandArray[timersIndex].length() > 0) {
                    timersString = commandArray[timersIndex];
                    for (int i = 0; i < timersString.length() - 1; i += 16) {
                        Timer timer = new Timer(timersString.substring(i, i + 16));
                        timers.add(timer);
                    }
                    Collections.sort(timers, Timer::compareTo);
                }
                // Every cached value is written, including ones this layout did not set, which
                // keep earlier or default values. Low and high temperatures go under three keys,
                // run time under two, and one apply commits them all.
                SharedPreferences.Editor editor = mainActivity.getSharedPreferences().edit();
                editor.putInt(mainActivity.getString(R.string.fanSpeedKey) + "HIGH", fanSpeed);
                editor.putInt(mainActivity.getString(R.string.fanSpeedRangesKey) + "LOW", offFanSpeed);
                editor.putInt(mainActivity.getString(R.string.fanSpeedRangesKey) + "HIGH", onFanSpeed);
                editor.putInt(mainActivity.getString(R.string.minTempKey) + "HIGH", minTemp);
                editor.putInt(mainActivity.getString(R.string.tempRangesKey) + "LOW", lowTemp);
                editor.putInt(mainActivity.getString(R.string.tempRangesKey) + "HIGH", highTemp);
                editor.putInt(mainActivity.getString(R.string.absoluteTempRangesKey) + "LOW", lowTemp);
                editor.putInt(mainActivity.getString(R.string.absoluteTempRangesKey) + "HIGH", highTemp);
                editor.putInt(mainActivity.getString(R.string.commercialAbsoluteTempRangesKey) + "LOW", lowTemp);
                editor.putInt(mainActivity.getString(R.string.commercialAbsoluteTempRangesKey) + "HIGH", highTemp);
                editor.putInt(mainActivity.getString(R.string.dormantIntervalMinutesKey) + "HIGH", dormantIntervalMinutes);
                editor.putInt(mainActivity.getString(R.string.flowMeterDelayHundredthsKey) + "HIGH", flowMeterDelayHundredths);
                editor.putInt(mainActivity.getString(R.string.initialRunTimeSecondsKey) + "HIGH", initialRunTimeSeconds);
                editor.putInt(mainActivity.getString(R.string.countdownSecondsKey) + "HIGH", initialRunTimeSeconds);
                editor.putBoolean(mainActivity.getString(R.string.timersEnabledKey), timersEnabled);
                editor.putInt(mainActivity.getString(R.string.tempIncOffKey) + "HIGH", tempIncOff);
                editor.putInt(mainActivity.getString(R.string.timeOutMinutesKey) + "HIGH", timeOutMinutes).apply();
                // Timers are shown on the UI thread. setTime then syncs the device clock after
                // every settings reply.
                mainActivity.runOnUiThread(() -> mainActivity.displayTimers(timers));
                setTime();
        }
    }

    /**
     * Exact payload of an OTA abort notification, compared whole in onDataAvailable.
     */
    private final byte[] abortData = {3,3,3};
}
