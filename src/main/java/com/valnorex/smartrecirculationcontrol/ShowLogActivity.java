package com.valnorex.smartrecirculationcontrol;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * This Activity manages the display and allows general viewing of log/history data using a RecyclerView.
 */
public class ShowLogActivity extends AppCompatActivity {

    // Request code for writing to external storage
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION = 1;

    // List to store log data
    private List<DateTimeOnOff> logs;

    // Progress bar for indicating ongoing operations
    private ProgressBar progressBar;

    // Method called when the activity is created.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_log); // Set the layout for the activity
        MainActivity.smartRecirculationController.setShowLogActivity(this); // Set the show log activity in the smartRecirculationController
        MainActivity.smartRecirculationController.getLogData(); // Get log data from the smartRecirculationController

        progressBar = findViewById(R.id.progressBar2); // Find the progress bar in the layout
        // Stays visible until showLogData is called with the result.
        progressBar.setVisibility(View.VISIBLE); // Set the progress bar visibility to visible
    }

    /**
     * Method to display the log data in a RecyclerView.
     * @param logs List of DateTimeOnOff containing log data
     */
    public void showLogData(List<DateTimeOnOff> logs)
    {
        this.logs = logs;

        RecyclerView logsRecyclerView = findViewById(R.id.logs);
        logsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        LogDataAdapter adapter = new LogDataAdapter(logs);
        logsRecyclerView.setAdapter(adapter);
        // Vertical, matching the LinearLayoutManager default.
        DividerItemDecoration decoration = new DividerItemDecoration(logsRecyclerView.getContext(), DividerItemDecoration.VERTICAL);
        logsRecyclerView.addItemDecoration(decoration);

        progressBar.setVisibility(View.INVISIBLE); // Hide the progress bar

        // Makes onPrepareOptionsMenu run again, so the save item turns on now that logs is set.
        invalidateOptionsMenu(); // Update the options menu
    }

    // Method called to create the options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.show_log_menu, menu); // Inflate the menu resource
        return true;
    }

    // Method called when an item in the options menu is clicked
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        if(item.getItemId() == R.id.saveLog)
        {
            // Check if the app has permission to write to external storage
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Request permission to write to external storage
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION);
                // The system permission dialog pauses this app, so disconnecting on pause is
                // turned off here. saveLog is handed to MainActivity to run later instead of being
                // called now, because permission is not yet granted.
                MainActivity.smartRecirculationController.getMainActivity().setDisconnectOnPause(false); // Disable disconnecting on pause in the MainActivity
                MainActivity.smartRecirculationController.getMainActivity().setSaveLogMethod(this::saveLog); // Set the save log method in the MainActivity
            } else {
                saveLog(); // Save the log data
            }

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Method to save the log data to a file
    public void saveLog()
    {
        File file;
        // These are declared outside the try so that catch can delete the entry and finally can
        // close the stream.
        OutputStream outputStream = null;
        Uri uri = null;
        ContentResolver contentResolver = null;
        try {
            // Check the Android version to determine the file path and storage location
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                File directory = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
                if (!directory.exists()) {
                    directory.mkdirs();
                }

                file = new File(directory, getString(R.string.logFileName));
                // Describe the entry to create in the Downloads collection
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.TITLE, getString(R.string.logFileName));
                values.put(MediaStore.Downloads.DISPLAY_NAME, getString(R.string.logFileName));
                values.put(MediaStore.Downloads.MIME_TYPE, "text/csv");
                values.put(MediaStore.MediaColumns.SIZE, file.length());
                // RELATIVE_PATH places the entry in the public Downloads folder. The Uri returned
                // by insert is what the stream below writes to.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

                contentResolver = getContentResolver();
                uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);

                // Get an OutputStream from the contentResolver for the Uri
                outputStream = contentResolver.openOutputStream(uri);
            }
            else {
                file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), getString(R.string.logFileName));
                file.createNewFile();
                outputStream = new FileOutputStream(file);
            }

            // Write the header to the log file based on the device version
            switch(MainActivity.smartRecirculationController.getVersion()) {
                case 3:
                case 8:
                case 9:
                case 17:
                case 20:
                    outputStream.write(getString(R.string.csvThermostaticHeader).getBytes());
                    break;
                case 10:
                case 12:
                case 13:
                case 14:
                case 16:
                case 18:
                case 19:
                case 21:
                    outputStream.write(getString(R.string.csvThermostaticTankHeader).getBytes());
                    break;
                default:
                    outputStream.write(getString(R.string.csvHeader).getBytes());
                    break;
            }

            // Iterate through log data and write it to the file
            for(int i = 0; i < logs.size()-1; i += 2)
            {
                outputStream.write(logs.get(i + 1).toCsvString().getBytes());
                outputStream.write(',');
                outputStream.write(logs.get(i).toCsvString().getBytes());
                outputStream.write(',');
                Map<TimeUnit,Integer> diff = logs.get(i + 1).diff(logs.get(i));
                outputStream.write(Integer.toString(diff.get(TimeUnit.MINUTES)).getBytes());
                outputStream.write(':');
                outputStream.write(Integer.toString(diff.get(TimeUnit.SECONDS)).getBytes());
                outputStream.write('\n');
            }

            outputStream.close(); // Close the OutputStream

            // This runs after the stream is closed, so file.length() reports the finished size.
            // Before Android Q the file is written straight to public Downloads and registered
            // here so it shows in the downloads list. From Q on, the MediaStore insert puts it
            // there.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

                downloadManager.addCompletedDownload(file.getName(), file.getName(), true, "text/csv",
                        file.getAbsolutePath(),
                        file.length(), true);
            }

            Toast.makeText(getApplicationContext(), getString(R.string.logWriteSuccesssful), Toast.LENGTH_SHORT).show();
        }
        catch (Exception exception) {
            // Show a toast message to inform the user about the failure and the error message
            Toast.makeText(getApplicationContext(), getString(R.string.logWriteFailed) + exception.getMessage(), Toast.LENGTH_SHORT).show();

            // Delete the failed download if it was created (applicable to API Level 29 and above)
            if (uri != null) {
                // Removes the MediaStore entry made by insert, so a failed write leaves no partial
                // file in Downloads. Before Q, uri stays null, so a partly written file remains.
                contentResolver.delete(uri, null, null);
            }
            exception.printStackTrace();
        }
        finally {
            if(outputStream != null) {
                try {
                    outputStream.close(); // Close the OutputStream
                } catch (IOException e) {
                    e.printStackTrace(); // Print the stack trace for any IOException
                }
            }
        }
    }

    // Method called to prepare the options menu
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem saveLogMenuItem = menu.findItem(R.id.saveLog);
        // Save stays disabled until showLogData has stored a list.
        saveLogMenuItem.setEnabled(logs != null);
        return true;
    }
}
