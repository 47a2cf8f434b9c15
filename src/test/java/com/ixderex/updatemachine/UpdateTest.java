/*
 * Checks the firmware update flow end to end against an UpdateServer serving a temporary folder.
 * Before each test the folder gets app/updateFile with version_pass.txt and two firmware files.
 * version_pass.txt holds a JSON of the password, the version list and file names matched by index.
 * The flow taps update, types the password into the EditDialog and confirms the version in a
 * MessageDialog. The app is then expected to send THUD plus the length, then the file bytes.
 */
package com.ixderex.updatemachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import app.update.common.AppState;
import app.update.common.EditDialog;
import app.update.common.MessageDialog;

import com.ixderex.stubs.UpdateServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends AppTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    public UpdateServer server;
    public File updates;

    @Before
    public void startServer() throws Exception {
        updates = new File(folder.getRoot(), "app/updateFile");
        updates.mkdirs();
        versions("[\"1.0\",\"2.0\"]", "[\"fw10.bin\",\"fw20.bin\"]");
        Files.writeString(new File(updates, "fw10.bin").toPath(), "old firmware");
        Files.writeString(new File(updates, "fw20.bin").toPath(), "FW2.0|".repeat(60));
        // The port comes from the system property update.server.port, and Integer.getInteger
        // yields null when that property is unset.
        server = new UpdateServer(folder.getRoot(), Integer.getInteger("update.server.port"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    void versions(String versions, String files) throws Exception {
        // versions and files are JSON arrays matched by index, so version 2.0 goes with fw20.bin;
        // the password is always 4321.
        Files.writeString(new File(updates, "version_pass.txt").toPath(),
                "{\"pass\":\"4321\",\"version\":" + versions + ",\"filename\":" + files + "}");
    }

    /** bt_update, then the password typed into the dialog that the server's list brings. */
    static void askUpdate(MainActivity main, String password) {
        main.findViewById(R.id.bt_update).performClick();
        assertTrue(main.checkDialog.isShowing());
        // checkDialog shows while the list is being fetched, and the password EditDialog appears
        // only later, so the test waits for it.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof EditDialog);
        EditDialog passwordDialog = (EditDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.tip_input_pass), passwordDialog.titleView.getText().toString());
        passwordDialog.inputField.setText(password);
        passwordDialog.positiveButton.performClick();
    }

    static MessageDialog confirmDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when the newest dialog is not a showing MessageDialog, which lets tests
        // assert that no confirmation came up.
        return dialog instanceof MessageDialog && dialog.isShowing() ? (MessageDialog) dialog : null;
    }

    @Test
    public void updateDownloadsTheMachinesFirmwareAndSendsIt() throws Exception {
        Machine machine = new Machine();
        MainActivity main = linkedMain(machine, "2.0").get();
        askUpdate(main, "4321");

        MessageDialog confirm = confirmDialog();
        assertEquals(main.getString(R.string.tip_check_version) + "2.0", confirm.messageView.getText().toString());
        confirm.positiveButton.performClick();

        String firmware = "FW2.0|".repeat(60);
        // FW2.0| repeated 60 times is 360 bytes, so the header is THUD360;, eight bytes long.
        assertEquals("THUD" + firmware.length() + ";", machine.read(8));
        assertEquals(main.getString(R.string.tip_down_succ), ShadowToast.getTextOfLatestToast());
        // The progress bar counts bytes: its maximum and its progress both equal the 360 bytes of
        // the file.
        assertEquals(firmware.length(), main.progressBar.getMax());
        assertEquals(firmware.length(), main.progressBar.getProgress());
        assertEquals(firmware, machine.read(firmware.length()));
        waitFor(() -> main.getString(R.string.tip_update_success).equals(ShadowToast.getTextOfLatestToast()));
        // After the success toast the app must write nothing more.
        assertTrue(machine.silent());
    }

    @Test
    public void updateRefusesWrongPasswordUnknownVersionAndFailedDownload() throws Exception {
        Machine machine = new Machine();
        MainActivity main = linkedMain(machine, "3.0").get();

        askUpdate(main, "1111");
        assertEquals(main.getString(R.string.tip_input_pass_error), ShadowToast.getTextOfLatestToast());
        assertEquals(null, confirmDialog());

        // The password is right this time, but the machine's 3.0 is not in the list of 1.0 and
        // 2.0. So error_version shows instead of a confirmation.
        askUpdate(main, "4321");
        assertEquals(main.getString(R.string.error_version), ShadowToast.getTextOfLatestToast());
        assertEquals(null, confirmDialog());

        // Now 3.0 is listed, but fw30.bin does not exist yet, so the download fails and nothing is
        // sent to the machine.
        versions("[\"3.0\"]", "[\"fw30.bin\"]");
        askUpdate(main, "4321");
        confirmDialog().positiveButton.performClick();
        waitFor(() -> main.getString(R.string.tip_down_faile).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(machine.silent());

        // the link breaks once the machine has the file's length
        Files.writeString(new File(updates, "fw30.bin").toPath(), "FW3.0|".repeat(60));
        askUpdate(main, "4321");
        confirmDialog().positiveButton.performClick();
        assertEquals("THUD360;", machine.read(8));
        // Closing the sink is expected to break the app's next write. The file transfer should
        // then end with the link marked down and tip_conn_faile shown.
        machine.socket.getOutputStreamSink().close();
        waitFor(() -> !AppState.getInstance().isConnected());
        assertEquals(main.getString(R.string.tip_conn_faile), ShadowToast.getTextOfLatestToast());
    }
}
