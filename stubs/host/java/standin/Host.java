package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.MediaStore;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.adafruit.bluefruit.le.connect.ble.BleManager;
import com.valnorex.smartrecirculationcontrol.MainActivity;
import com.valnorex.smartrecirculationcontrol.SmartRecirculationController;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the phone around the app (the host, which Robolectric plays only in part): a
 * Bluetooth LE phone with Bluetooth on, the nearby-devices permission granted and a Downloads
 * collection (HostDownloads), that starts the lifecycle-process provider as Android does when the
 * app's process starts, and that does the download manager's downloads. Robolectric keeps one
 * process for many runs, so the process-wide objects start fresh here, as in a new process.
 */
public final class Host {
    private Host() {
    }

    public static void startProcess(Application application) throws ReflectiveOperationException {
        copyFields(new SmartRecirculationController(), MainActivity.smartRecirculationController);
        Field bleManager = BleManager.class.getDeclaredField("instance");
        bleManager.setAccessible(true);
        bleManager.set(null, null);
        ProcessLifecycleOwner owner = (ProcessLifecycleOwner) ProcessLifecycleOwner.get();
        set(owner, "mStartedCounter", 0);
        set(owner, "mResumedCounter", 0);
        set(owner, "mPauseSent", true);
        set(owner, "mStopSent", true);
        set(owner, "mRegistry", new LifecycleRegistry(owner));

        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        setBluetoothEnabled(application, true);
        Robolectric.setupContentProvider(HostDownloads.class, MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, application.getPackageName() + ".lifecycle-process");
    }

    public static void setBluetoothEnabled(Context context, boolean enabled) {
        shadowOf(((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(enabled);
    }

    /**
     * The download manager's part, which Robolectric only records: each queued request's URI is
     * fetched to its destination, then ACTION_DOWNLOAD_COMPLETE is broadcast with its id, also
     * when the fetch fails (status failed, no file).
     */
    public static void completeDownloads(Context context) throws IOException {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        try (Cursor queued = downloadManager.query(new DownloadManager.Query())) {
            while (queued.moveToNext()) {
                long id = queued.getLong(queued.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
                ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloadManager).getRequest(id));
                if (request.getStatus() != DownloadManager.STATUS_SUCCESSFUL && request.getStatus() != DownloadManager.STATUS_FAILED) {
                    File destination = new File(request.getDestination().getPath());
                    destination.getParentFile().mkdirs();
                    try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                        Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
                    } catch (IOException failed) {
                        request.setStatus(DownloadManager.STATUS_FAILED);
                    }
                    context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
                }
            }
        }
    }

    private static void set(Object object, String name, Object value) throws ReflectiveOperationException {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(object, value);
    }

    private static <T> void copyFields(T from, T to) throws IllegalAccessException {
        for (Field field : from.getClass().getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(to, field.get(from));
            }
        }
    }
}
