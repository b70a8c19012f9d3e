/*
 * Drives the firmware update screen end to end. publish writes a random image and a three-entry
 * firmwares.json into a temporary folder served by FirmwareServer. openFirmwareUpdate launches the
 * app on 4.1.0AL, opens the screen from the menu and waits for the list. The tests then select a
 * row, press update, complete the download through Host and step the looper. They check the list
 * filter, the erase question, the chunk counts, the success and failure dialogs, and that the
 * screen closes and the timer request is sent again. The server is closed after each test.
 */
package com.valnorex.smartrecirculationcontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import standin.FirmwareServer;
import standin.Host;

/** Firmware update, from the server's list to the OTA transfer and the reconnection. */
public class FirmwareUpdateTest extends AppRun {
    @Rule
    public TemporaryFolder uploads = new TemporaryFolder();
    private FirmwareServer server;
    private FirmwareUpdateActivity screen;

    private byte[] publish(int size) throws Exception {
        byte[] firmware = new byte[size];
        // Seeding Random with the size makes each image repeatable, and the same bytes are later
        // compared with what SmartCirc received.
        new Random(size).nextBytes(firmware);
        Files.write(new File(uploads.getRoot(), "4.2.0AL.bin").toPath(), firmware);
        // There are two AL entries and one C entry. With the controller on 4.1.0AL, the default
        // list shows the two AL ones and the C one appears only with show all; only the C one has
        // eraseNVM true.
        Files.write(new File(uploads.getRoot(), "firmwares.json").toPath(), ("["
                + entry("4.1.0AL", "AL", "false") + "," + entry("4.2.0AL", "AL", "false") + "," + entry("4.2.0", "C", "true") + "]").getBytes());
        server = new FirmwareServer(uploads.getRoot());
        return firmware;
    }

    private static String entry(String version, String type, String eraseNvm) {
        // Builds one JSON object with the field names Firmware holds, from the version, type and
        // eraseNVM given.
        return "{\"name\":\"SmartCirc " + version + "\",\"version\":\"" + version + "\",\"type\":\"" + type + "\",\"filename\":\"" + version
                + ".bin\",\"urlString\":\"https://firmware.example/uploads/" + version + ".bin\",\"eraseNVM\":\"" + eraseNvm + "\"}";
    }

    @After
    public void stopServer() {
        // server stays null in tests that publish nothing.
        if (server != null) {
            server.close();
        }
    }

    private RecyclerView openFirmwareUpdate() throws Exception {
        return openFirmwareUpdate(false);
    }

    private RecyclerView openFirmwareUpdate(boolean showAllAtOnce) throws Exception {
        useFirmware("4.1.0AL");
        MainActivity activity = launch();
        // A MenuBuilder lets the activity's menu callbacks run directly without an action bar.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.firmwareUpdateMenuItem).isVisible());
        activity.onOptionsItemSelected(menu.findItem(R.id.firmwareUpdateMenuItem));
        // Robolectric does not start activities itself, so the update screen is built from the
        // intent the menu item started.
        screen = Robolectric.buildActivity(FirmwareUpdateActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ((CheckBox) screen.findViewById(R.id.showAllVersionsCheckBox)).setChecked(showAllAtOnce);
        RecyclerView list = screen.findViewById(R.id.firmwareRecyclerView);
        // The list fetch runs in real time rather than on the paused looper. The loop sleeps and
        // runs due tasks until the progress bar hides, giving up after 100 rounds of 50 ms, about
        // five seconds.
        for (int i = 0; i < 100 && screen.findViewById(R.id.firmwareDownloadProgressBar).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            idle(0);
        }
        idle(1);
        return list;
    }

    private static String names(RecyclerView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row is its texts, followed by " (disabled)" when its radio button is disabled;
            // only rows laid out as children are read.
            names.append(texts(list.getChildAt(i)).trim()).append(list.getChildAt(i).findViewById(R.id.productNameRadioButton).isEnabled() ? "" : " (disabled)").append('\n');
        }
        return names.toString();
    }

    private void select(RecyclerView list, int row) {
        // The row must already be laid out for findViewHolderForAdapterPosition, and idle(1) lets
        // the click's effects run.
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.productNameRadioButton).performClick();
        idle(1);
    }

    private String progress() {
        return ((TextView) screen.findViewById(R.id.progressTextView)).getText().toString();
    }

    @Test
    public void updateSendsTheDownloadedFirmwareChunkByChunkAndReconnects() throws Exception {
        byte[] firmware = publish(1200);
        RecyclerView list = openFirmwareUpdate();

        // The installed version is marked and cannot be chosen, and update stays disabled until a
        // row is selected.
        assertEquals("SmartCirc 4.1.0AL [installed] 4.1.0AL (disabled)\nSmartCirc 4.2.0AL 4.2.0AL\n", names(list));
        assertFalse(screen.findViewById(R.id.updateFirmwareButton).isEnabled());
        select(list, 1);
        screen.findViewById(R.id.updateFirmwareButton).performClick();
        // The chosen entry's eraseNVM reaches the controller as the string "false" before any
        // download completes.
        assertEquals("false", smartCirc.eraseNvm);

        Host.completeDownloads(screen);
        idle(0);
        // 1200 bytes in 509-byte chunks make 3 chunks of 509, 509 and 182. "0 of 3" shows before
        // any chunk is sent, and "3 of 3" shows one second of looper time later.
        assertEquals("0 of 3", progress());
        idle(1);
        assertEquals("3 of 3", progress());
        assertArrayEquals(firmware, smartCirc.otaReceived.toByteArray());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Firmware successfully updated."));

        // The "2" timer requests are counted before and after, to prove the app asks for timers
        // exactly once more after the screen closes.
        int requests = (int) smartCirc.received.stream().filter("2"::equals).count();
        idle(10);
        assertTrue(screen.isFinishing());
        assertEquals(requests + 1, smartCirc.received.stream().filter("2"::equals).count());
    }

    @Test
    public void anotherTypeAsksToEraseAndCancelSendsNothing() throws Exception {
        publish(1200);
        RecyclerView list = openFirmwareUpdate();
        ((CheckBox) screen.findViewById(R.id.showAllVersionsCheckBox)).setChecked(true);
        idle(1);
        // All three rows are laid out once show all is checked.
        assertEquals(3, list.getChildCount());
        // Row 2 is the C entry, whose type differs from the installed AL firmware, so the app asks
        // about erasing settings and logs.
        select(list, 2);
        screen.findViewById(R.id.updateFirmwareButton).performClick();

        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.erase_settings_and_logs_title), shadowOf(question).getTitle().toString());
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancelling leaves eraseNvm unset and queues no download.
        assertNull(smartCirc.eraseNvm);
        assertEquals(0, shadowOf(screen.getSystemService(android.app.DownloadManager.class)).getRequestCount());
    }

    @Test
    public void abortFromTheControllerFailsAndReconnects() throws Exception {
        publish(1200);
        RecyclerView list = openFirmwareUpdate();
        select(list, 1);
        screen.findViewById(R.id.updateFirmwareButton).performClick();
        Host.completeDownloads(screen);
        idle(0);
        // The abort arrives after the download and before the chunks go out; the failure dialog
        // follows within a second.
        smartCirc.abortOta();
        idle(1);

        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Firmware update failed."));
        idle(10);
        assertTrue(screen.isFinishing());
        // There are two timer requests: one from launch and one after the failed update closes the
        // screen.
        assertEquals(2, smartCirc.received.stream().filter("2"::equals).count());
    }

    @Test
    public void changingTheFilterDropsTheSelection() throws Exception {
        publish(1200);
        RecyclerView list = openFirmwareUpdate();
        FirmwareAdapter adapter = (FirmwareAdapter) list.getAdapter();
        select(list, 1);
        assertEquals("4.2.0AL", adapter.getSelectedFirmware().getVersion());
        assertTrue(screen.findViewById(R.id.updateFirmwareButton).isEnabled());

        ((CheckBox) screen.findViewById(R.id.showAllVersionsCheckBox)).setChecked(true);
        // Changing the filter clears the selection and disables update, and the item count follows
        // the checkbox both ways.
        assertNull(adapter.getSelectedFirmware());
        assertFalse(screen.findViewById(R.id.updateFirmwareButton).isEnabled());
        assertEquals(3, adapter.getItemCount());
        ((CheckBox) screen.findViewById(R.id.showAllVersionsCheckBox)).setChecked(false);
        assertEquals(2, adapter.getItemCount());
    }

    @Test
    public void showAllCheckedBeforeTheListArrivesListsAll() throws Exception {
        publish(1200);
        // Show all is checked before the list arrives, and all three entries must still be listed.
        RecyclerView list = openFirmwareUpdate(true);
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void anUnreachableServerEndsTheWaitWithAMessage() throws Exception {
        // Nothing is published, so no server runs and the fetch fails. No adapter is set, and a
        // toast starting with the firmwareListFailed text appears.
        openFirmwareUpdate();
        assertNull(screen.<RecyclerView>findViewById(R.id.firmwareRecyclerView).getAdapter());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(screen.getString(R.string.firmwareListFailed)));
    }

    @Test
    public void aFailedDownloadSendsNothingAndFails() throws Exception {
        publish(1200);
        RecyclerView list = openFirmwareUpdate();
        select(list, 1);
        // The image is deleted after it was listed, so the download fails and no bytes reach the
        // controller.
        new File(uploads.getRoot(), "4.2.0AL.bin").delete();
        screen.findViewById(R.id.updateFirmwareButton).performClick();
        Host.completeDownloads(screen);
        idle(1);

        assertEquals(0, smartCirc.otaReceived.size());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Firmware update failed."));
        idle(10);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void firmwareShorterThanAChunkIsSentAsItIs() throws Exception {
        // 100 bytes fit in one chunk, so progress goes from "0 of 1" straight to "1 of 1".
        byte[] firmware = publish(100);
        RecyclerView list = openFirmwareUpdate();
        select(list, 1);
        screen.findViewById(R.id.updateFirmwareButton).performClick();
        Host.completeDownloads(screen);
        idle(0);
        assertEquals("0 of 1", progress());
        idle(1);

        assertEquals("1 of 1", progress());
        assertArrayEquals(firmware, smartCirc.otaReceived.toByteArray());
    }

    @Test
    public void firmwareOfWholeChunksEndsAfterItsLastChunkAndReconnects() throws Exception {
        // 2036 bytes are exactly four 509-byte chunks, so no empty fifth chunk is counted and
        // success follows the fourth.
        byte[] firmware = publish(4 * 509);
        RecyclerView list = openFirmwareUpdate();
        select(list, 1);
        screen.findViewById(R.id.updateFirmwareButton).performClick();
        Host.completeDownloads(screen);
        idle(0);
        assertEquals("0 of 4", progress());
        idle(1);

        assertEquals("4 of 4", progress());
        assertArrayEquals(firmware, smartCirc.otaReceived.toByteArray());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Firmware successfully updated."));
        idle(10);
        assertTrue(screen.isFinishing());
        assertEquals(2, smartCirc.received.stream().filter("2"::equals).count());
    }
}
