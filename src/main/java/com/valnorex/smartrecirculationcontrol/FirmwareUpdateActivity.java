/*
 * Lists downloadable firmware and sends a chosen image to the device in chunks. onCreate fetches a
 * JSON array on a background thread, marks the entry whose version matches the installed one, and
 * hands the array to a FirmwareAdapter filtered by the installed version's non-digit suffix.
 * updateFirmware may ask the user to confirm erasing settings, then performUpdate queues a
 * DownloadManager download and shows a non-cancelable dialog. The completion receiver opens the
 * file and sends the first chunk. Each later otaUpdateReady call reads and sends the next chunk
 * until a short read. The activity then disconnects, counts down ten seconds in the dialog,
 * reconnects and finishes; abortUpdate runs the same countdown after a failure.
 */
package com.valnorex.smartrecirculationcontrol;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Objects;

public class FirmwareUpdateActivity extends AppCompatActivity {
    private static final String TAG = FirmwareUpdateActivity.class.getSimpleName();
    /**
     * Parsed from the downloaded JSON; entries matching the installed display version are tagged
     * as installed before the adapter receives the array.
     */
    private Firmware[] firmwares;
    private RecyclerView firmwareView;
    private RecyclerView.Adapter adapter;
    /**
     * Taken from the adapter when the update button is pressed; the download receiver later uses
     * its filename to find the downloaded image.
     */
    private Firmware selectedFirmware;
    private Button updateFirmwareButton;
    /**
     * Removed from the layout in onCreate and reinserted by performUpdate, where it shows chunk
     * progress as a count out of totalChunks.
     */
    TextView progressTextView;
    private ProgressBar progressBar;
    private final String firmwareListURL = "https://firmware.example/uploads/firmwares.json";
    /**
     * Stream over the downloaded image, opened by the receiver and read one chunk at a time in
     * otaUpdateReady; closed on the short read that reaches the end of the file, or on abort.
     */
    private DataInputStream dis;
    /**
     * Chunk buffer of getChunkSize() bytes, reused for every full chunk and replaced by a shorter
     * copy for a final partial chunk.
     */
    private byte[] fileData = null;
    /**
     * Byte count from the latest read; a value below the chunk size tells otaUpdateReady that the
     * whole file has already been sent.
     */
    private int bytesRead = 0;
    private int totalChunks = 0;
    /**
     * Trailing non-digit suffix of the installed display version, or empty if the version ends in
     * a digit; compared with each firmware's type and used as the list filter.
     */
    private String filter = "";
    private ConstraintLayout updateFirmwareConstraintLayout;
    /**
     * Kept in fields so performUpdate can re-anchor the checkbox above the progress text when it
     * puts that text back.
     */
    private ConstraintLayout.LayoutParams showAllVersionsParams;
    private ConstraintLayout.LayoutParams progressViewParams;
    /**
     * Id returned by enqueue; the receiver ignores completion broadcasts for any other download.
     */
    private long downloadId;
    /**
     * Created in performUpdate; the completion path of otaUpdateReady and abortUpdate rewrite its
     * message during the countdown.
     */
    AlertDialog alert;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.smartRecirculationController.setFirmwareUpdateActivity(this);

        setContentView(R.layout.activity_firmware_update);

        progressBar = findViewById(R.id.firmwareDownloadProgressBar);
        // Stays visible until the firmware list loads or the load fails.
        progressBar.setVisibility(ProgressBar.VISIBLE);

        // the trailing non-digit suffix of the installed version is the firmware type filter
        int i = 1;
        // Walks back from the last character. For "2.1ab" it sets filter to "b", then "ab", and
        // stops at '1'. A version ending in a digit leaves filter empty.
        while(!Character.isDigit(MainActivity.smartRecirculationController.getDisplayVersion().charAt(MainActivity.smartRecirculationController.getDisplayVersion().length() - i))) {
            filter = MainActivity.smartRecirculationController.getDisplayVersion().substring(MainActivity.smartRecirculationController.getDisplayVersion().length() - i);
            i++;
        }

        CheckBox showAll = findViewById(R.id.showAllVersionsCheckBox);
        showAll.setOnCheckedChangeListener((compoundButton, b) -> {
            // Until the list arrives there is no adapter; it is then made with the box's filter.
            if(adapter == null) {
                return;
            }
            if(!showAll.isChecked()) {
                ((FirmwareAdapter) adapter).setFilterValue(filter);
            } else {
                ((FirmwareAdapter) adapter).setFilterValue(null);
            }
            adapter.notifyDataSetChanged();
        });

        updateFirmwareButton = findViewById(R.id.updateFirmwareButton);
        updateFirmwareButton.setOnClickListener(this::updateFirmware);

        // Registered here and unregistered in onDestroy; this receiver starts the transfer once
        // the file queued in performUpdate is complete.
        registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // Captures the filter computed above for use by the adapter that the background thread
        // creates.
        String templateName = filter;
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);

        // The network fetch and JSON parsing run off the UI thread; the adapter and list setup are
        // posted back with runOnUiThread.
        Thread thread = new Thread(() -> {
            try {
                URL url = new URL(firmwareListURL);
                URLConnection request = url.openConnection();
                request.connect();
                Gson gson = new Gson();
                try (InputStreamReader reader = new InputStreamReader((InputStream) request.getContent())) {
                    firmwares = gson.fromJson(reader, Firmware[].class);
                }
                for(Firmware f : firmwares) {
                    // Exact string match against the installed display version; the tag is
                    // appended to the name shown in the list.
                    if(f.getVersion().equals(MainActivity.smartRecirculationController.getDisplayVersion())){
                        f.setName(f.getName() + " [installed]");
                        f.setInstalled(true);
                    }
                }
                firmwareView = findViewById(R.id.firmwareRecyclerView);
                runOnUiThread(() -> {
                    firmwareView.setLayoutManager(layoutManager);
                    // Starts filtered by the suffix unless the box is already checked; a null
                    // filter shows every version.
                    adapter = new FirmwareAdapter(FirmwareUpdateActivity.this, firmwares, showAll.isChecked() ? null : templateName);
                    DividerItemDecoration divider = new DividerItemDecoration(firmwareView.getContext(), DividerItemDecoration.VERTICAL);
                    firmwareView.addItemDecoration(divider);
                    firmwareView.setAdapter(adapter);

                    progressBar.setVisibility(ProgressBar.INVISIBLE);
                });

            }catch (Exception e) {
                Log.d(TAG, e.toString());
                e.printStackTrace();
                runOnUiThread(() -> {
                    progressBar.setVisibility(ProgressBar.INVISIBLE);
                    Toast.makeText(getApplicationContext(), getString(R.string.firmwareListFailed) + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }

        });

        thread.start();

        progressTextView = findViewById(R.id.progressTextView);
        showAllVersionsParams = (ConstraintLayout.LayoutParams) showAll.getLayoutParams();
        progressViewParams = (ConstraintLayout.LayoutParams) progressTextView.getLayoutParams();

        // Until an update starts, the progress text is absent, so the checkbox is pinned to the
        // parent bottom with a 48 px margin.
        showAllVersionsParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        showAllVersionsParams.setMargins(0,0,0,48);
        showAllVersionsParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET;

        updateFirmwareConstraintLayout = findViewById(R.id.updateFirmwareConstraintLayout);

        updateFirmwareConstraintLayout.removeView(progressTextView);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(onDownloadComplete);
    }

    /**
     * Gets the count of chunks sent so far, then either finishes the update or reads and sends the
     * next chunk. Completion depends on the previous read. Example with 244-byte chunks and a
     * 500-byte file: the receiver sends 244 bytes, the first call sends 244, and the second reads
     * 12 and sends them. The third call sees 12 < 244 and finishes.
     */
    public void otaUpdateReady(int progress) {
        runOnUiThread(() -> progressTextView.setText(getString(R.string.of, progress, totalChunks)));

        // A short previous read, including -1 at end of file, means the last chunk has already
        // gone out.
        if(bytesRead < MainActivity.smartRecirculationController.getChunkSize()) {
            MainActivity.smartRecirculationController.disconnectSmartCirc();
            int countDown = 10;
            Handler handler = new Handler(Looper.getMainLooper());
            runOnUiThread(() -> alert.setMessage(("Firmware successfully updated. Reconnecting to Bluetooth in " + countDown + "...")));
            // After the immediate 10, this posts messages at 1 to 9 seconds showing 9 down to 1;
            // the reconnect at 10 s then closes the activity.
            for(long i = 1; i < 10; i++) {
                int x = 10 - (int) i;
                long n = i;
                handler.postDelayed(() -> alert.setMessage("Firmware successfully updated. Reconnecting to Bluetooth in " + x + "..."), n * 1000L);

            }
            handler.postDelayed(() -> {
                        MainActivity.smartRecirculationController.connectToSmartCirc();
                        finish();
            }, 10000);

        } else {
            try {
                // The result is kept in bytesRead so the next call can tell whether this was the
                // last chunk.
                if ((bytesRead = dis.read(fileData, 0, MainActivity.smartRecirculationController.getChunkSize())) < MainActivity.smartRecirculationController.getChunkSize()) {
                    dis.close();
                    if (bytesRead < 0) {
                        // The file ended with a whole chunk: nothing is left to send.
                        otaUpdateReady(progress);
                        return;
                    }
                    // Trims the buffer to the bytes actually read, so the last chunk carries none
                    // of the previous chunk's data.
                    byte[] finalChunk = new byte[bytesRead];
                    System.arraycopy(fileData, 0, finalChunk, 0, bytesRead);
                    fileData = finalChunk;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            MainActivity.smartRecirculationController.sendOtaData(fileData);
        }


    }

    /**
     * Runs the failure countdown, then closes the image stream.
     */
    public void onOtaAbort() {
        try{
            abortUpdate();
            dis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Logs the bytes as a readable list, then takes the same failure path.
     */
    public void onInvalidDataReceived(byte[] data) {
        Log.d(TAG, "Invalid data received: " + Arrays.toString(data));
        abortUpdate();
    }

    public void firmwareSelected(Boolean firmwareSelected) {

        updateFirmwareButton.setEnabled(firmwareSelected);
    }

    /**
     * Sizes the job, opens the downloaded file and sends the first chunk; otaUpdateReady continues
     * from there.
     */
    private final BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //Fetching the download id received with the broadcast
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            //Checking if the received broadcast is for our enqueued download by matching download id

            if (downloadId == id) {
                Log.v(TAG, "Updating firmware...");
                // Same path that performUpdate gave DownloadManager under the app's external files
                // directory.
                File downloadedFirmware = new File(context.getExternalFilesDir(null).getAbsolutePath() + "/Firmware/" + selectedFirmware.getFilename());
                // Ceiling division: a 500-byte file with 244-byte chunks gives 2 full chunks plus
                // a 12-byte remainder, so totalChunks is 3.
                totalChunks = (int)(downloadedFirmware.length() / MainActivity.smartRecirculationController.getChunkSize());
                if(downloadedFirmware.length() % MainActivity.smartRecirculationController.getChunkSize() > 0) {
                    totalChunks++;
                }
                fileData = new byte[MainActivity.smartRecirculationController.getChunkSize()];

                try{
                    dis = new DataInputStream(new FileInputStream(downloadedFirmware));
                    bytesRead = dis.read(fileData, 0, MainActivity.smartRecirculationController.getChunkSize());
                    // A file no larger than one chunk is closed and trimmed here, so the first
                    // otaUpdateReady call goes straight to completion.
                    if(bytesRead < MainActivity.smartRecirculationController.getChunkSize()) {
                        dis.close();
                        fileData = Arrays.copyOf(fileData, bytesRead);
                    }
                } catch (IOException e) {
                    // A failed download leaves no file to send.
                    e.printStackTrace();
                    abortUpdate();
                    return;
                }
                runOnUiThread(() -> progressTextView.setText(getString(R.string.zeroOf, totalChunks)));
                MainActivity.smartRecirculationController.sendOtaData(fileData);
            }
        }
    };

    /**
     * Failure path shared by onOtaAbort, onInvalidDataReceived and a failed file open. It
     * disconnects, counts down from 10 in the dialog, then reconnects and finishes at 10 s.
     */
    private void abortUpdate() {

        MainActivity.smartRecirculationController.disconnectSmartCirc();
        runOnUiThread(() -> alert.setMessage(("Firmware update failed.  Please try again. Reconnecting to Bluetooth in " + 10 + "...")));
        Handler handler = new Handler(Looper.getMainLooper());

        for(long i = 1; i < 10; i++) {
            int x = 10 - (int) i;
            long n = i;
            handler.postDelayed(() -> alert.setMessage("Firmware update failed.  Please try again. Reconnecting to Bluetooth in " + x + "..."), n * 1000L);

        }
        handler.postDelayed(() -> {
            MainActivity.smartRecirculationController.connectToSmartCirc();
            finish();
        }, 10000L);


    }

    /**
     * The erase prompt is skipped only when the image does not ask for an NVM erase and its type
     * equals the installed suffix. Otherwise the user must confirm, and Cancel leaves everything
     * as it was.
     */
    public void updateFirmware(View view) {
        selectedFirmware = ((FirmwareAdapter) adapter).getSelectedFirmware();

        if(!(selectedFirmware.getEraseNVM().equals("true")) && (filter.equals(selectedFirmware.getType()))) {
            // The erase flag goes to the controller as the ASCII bytes of "false" or "true" before
            // the download is queued.
            MainActivity.smartRecirculationController.eraseNvm("false".getBytes());
            performUpdate(view);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.erase_settings_and_logs_title);
            builder.setMessage(R.string.erase_settings_and_logs_message);
            builder.setCancelable(true);

            builder.setPositiveButton(
                    "OK",
                    (dialog, id) -> {
                        dialog.cancel();
                        MainActivity.smartRecirculationController.eraseNvm("true".getBytes());
                        performUpdate(view);
                    });

            builder.setNegativeButton(
                    "Cancel",
                    (dialog, id) -> dialog.cancel());

            AlertDialog alert11 = builder.create();
            alert11.show();

        }
    }

    /**
     * Queues the selected image with DownloadManager; the chunked transfer itself starts in
     * onDownloadComplete.
     */
    private void performUpdate(View view) {
        try{
            Uri uri = Uri.parse(selectedFirmware.getUrlString());
            DownloadManager.Request request = new DownloadManager.Request(uri);

            request.setDescription(selectedFirmware.getFilename());
            request.setTitle(selectedFirmware.getName());
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                request.setVisibleInDownloadsUi(false);
            }

            Button btn = findViewById(R.id.updateFirmwareButton);
            // Disabled so a second press cannot queue another download while this one runs.
            btn.setEnabled(false);

            // allow this download to be media scanned in the UI
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                request.allowScanningByMediaScanner();
            }
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);

            // Re-anchors the checkbox above the progress text and puts that text back, undoing the
            // layout set in onCreate.
            showAllVersionsParams.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
            showAllVersionsParams.setMargins(0,0,0,24);
            showAllVersionsParams.bottomToTop = R.id.progressTextView;
            updateFirmwareConstraintLayout.addView(progressTextView, 0, progressViewParams);

            File path = view.getContext().getExternalFilesDir(null);
            File previous = new File(Objects.requireNonNull(path).getAbsolutePath() + "/Firmware/" + selectedFirmware.getFilename());
            // Deletes a file left by an earlier run, so the receiver, which builds the same path,
            // reads the new image.
            if(previous.exists()) {
                previous.delete();
            }

            request.setDestinationInExternalFilesDir(view.getContext().getApplicationContext(), "/Firmware", selectedFirmware.getFilename());

            // get download service and enqueue file
            DownloadManager manager = (DownloadManager) view.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            Objects.requireNonNull(manager);
            downloadId = manager.enqueue(request);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage("Firmware updating.  Don't leave this screen or allow phone to sleep.");
            builder.setCancelable(false);

            // Kept in alert because the finish and abort countdowns write into this dialog.
            alert = builder.create();

            alert.show();

        } catch (Exception e) {
            Log.e(TAG, "Error updating firmware: " + e.getMessage());
        }
    }
}
