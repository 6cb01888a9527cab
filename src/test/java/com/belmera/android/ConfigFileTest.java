/*
 * Robolectric tests of writing a .cat config through the media store's downloads collection and
 * reading one back through the document picker. Each test starts MainActivity and takes its
 * MainFragment and the shadow content resolver. An export registers a byte buffer as the stream
 * for the next inserted download. An import writes the bytes into the cache folder, serves them
 * through PickedFiles and feeds the picker's result back through the activity result registry. The
 * tests cover the imported config's lock, expiry, protocol matching, corrupt input, streams that
 * under-report, and the repository limit.
 */
package com.belmera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belmera.android.models.Protocol;
import com.belmera.android.ui.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.Calendar;

import app.server.ui.MainFragment;
import app.tunnel.ConfigManager;
import app.tunnel.ProfileState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Export of a .cat config into Downloads and its import through the file picker.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigFileTest extends TestSupport {

    public MainActivity activity;
    public MainFragment main;
    public ShadowContentResolver resolver;

    @Before
    public void setUp() {
        activity = TestSupport.startMain();
        main = (MainFragment) TestSupport.shown(activity);
        // The resolver shadow records inserts, which downloadsFile counts to predict the URI of
        // the next download.
        resolver = shadowOf(activity.getContentResolver());
    }

    @Test
    public void exportThenImportLocksTheImportedConfig() throws IOException {
        // A payload option is set so the export carries something that can be checked after
        // import.
        ProfileState.getInstance().setProtocolOptions(activity, ConnectTest.options("payload", "CONNECT [host_port] [protocol][crlf][crlf]"));
        byte[] file = exportFromTheMenu(true);
        assertEquals("Exported at /Download/work.cat", ShadowToast.getTextOfLatestToast());
        // The display name of the first inserted row is the chosen file name plus the .cat
        // extension.
        assertEquals("work.cat", resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));

        // another protocol is chosen before the file comes back
        main.onMenuItemClick(new RoboMenuItem(R.id.reset_config));
        ProfileState.getInstance().setProtocol(activity, ProfileState.getInstance().server.getProtocol().get(1));
        assertTrue(importFromTheMenu(file));
        assertEquals("Config imported", ShadowToast.getTextOfLatestToast());
        assertEquals("HTTP Injection", TestSupport.text(activity, R.id.currentProtocol));
        // An imported config enables the tunnel and keeps the repository named in the file, since
        // this export was made with the repo limit on.
        assertTrue(ProfileState.getInstance().tunnelEnabled);
        assertEquals("@example_repo", ProfileState.getInstance().protocolOptions.getExportDetails().getRepo());

        // The import marked the options as exported, and the menu refuses to export such a config
        // again.
        main.onMenuItemClick(new RoboMenuItem(R.id.config_export));
        assertEquals("An imported config can't be exported", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void expiredFileIsRefused() throws IOException {
        // An expiry of 1000 lies in the past, so the import refuses the file as expired.
        byte[] file = export(1000L);
        assertFalse(importFromTheMenu(file));
        assertEquals("The config has expired", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileOfAProtocolTheServerLacksIsRefused() throws IOException {
        Protocol fastDns = new Protocol();
        fastDns.setType(Protocol.Tunnel.FAST_DNS);
        // The export is made with a FAST_DNS protocol the server doesn't list, then the server's
        // first protocol is restored, so the import finds no matching protocol.
        ProfileState.getInstance().setProtocol(activity, fastDns);
        byte[] file = export(0L);
        ProfileState.getInstance().setProtocol(activity, ProfileState.getInstance().server.getProtocol().get(0));
        assertFalse(importFromTheMenu(file));
        assertEquals("The current server has no FAST_DNS protocol", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void corruptFileIsRefusedAndTheCurrentOptionsStay() throws Exception {
        ProfileState.getInstance().setProtocolOptions(activity, ConnectTest.options("payload", "CONNECT [host_port] [protocol][crlf][crlf]"));
        // Bytes that aren't a config are refused, and the options saved before stay in the stored
        // config unchanged.
        assertFalse(importFromTheMenu("not a config".getBytes()));
        assertEquals("The config file can't be read", ShadowToast.getTextOfLatestToast());
        assertEquals("CONNECT [host_port] [protocol][crlf][crlf]",
                new ConfigManager(activity).loadConfig().options.getOptionsList().get(0).getValue());
    }

    @Test
    public void fileFromAStreamThatTellsLessThanItHoldsIsImported() {
        byte[] file = export(0L);
        // available() of such a stream tells only its first part
        InputStream stream = new SequenceInputStream(new ByteArrayInputStream(file, 0, 10),
                new ByteArrayInputStream(file, 10, file.length - 10));
        // The split at byte 10 makes the stream report only 10 bytes available while the rest
        // follows, so importConfig succeeds only by reading to the end.
        assertTrue(new ConfigManager(activity).importConfig(stream));
    }

    @Test
    public void exportWithoutTheRepoLimitCarriesNoRepo() throws IOException {
        // An export with the repo limit on comes first. The empty repo after the second import
        // therefore comes from turning the limit off, not from a repo never having been set.
        exportFromTheMenu(true);
        byte[] file = exportFromTheMenu(false);
        assertTrue(importFromTheMenu(file));
        assertEquals("", ProfileState.getInstance().protocolOptions.getExportDetails().getRepo());
    }

    /**
     * The export dialog as a user fills it: name, notes, an expiry a year ahead, limit to repo or not.
     */
    public byte[] exportFromTheMenu(boolean limitRepo) {
        // The buffer must be registered before the export inserts its row, since its URI is
        // predicted from the insert count.
        ByteArrayOutputStream file = downloadsFile();
        main.onMenuItemClick(new RoboMenuItem(R.id.config_export));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A new export dialog starts with no expiry.
        assertEquals("Expiration: none", ((TextView) dialog.findViewById(R.id.expirationDate)).getText().toString());
        ((EditText) dialog.findViewById(R.id.filename)).setText("work");
        ((EditText) dialog.findViewById(R.id.notes)).setText("office");
        ((CheckBox) dialog.findViewById(R.id.limitRepo)).setChecked(limitRepo);

        dialog.findViewById(R.id.setDateBtn).performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar next = Calendar.getInstance();
        // Months are zero-based here, so 0 is January, which the label shows as 01; idling the
        // main looper after each confirm lets the date picker open the time picker and the dialog
        // update its label.
        datePicker.updateDate(next.get(Calendar.YEAR) + 1, 0, 1);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(12, 30);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Expiration: " + (next.get(Calendar.YEAR) + 1) + "-01-01 12:30:00",
                ((TextView) dialog.findViewById(R.id.expirationDate)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets any work queued by the positive button finish before the buffer is read.
        ShadowLooper.idleMainLooper();
        return file.toByteArray();
    }

    public byte[] export(long expire) {
        ByteArrayOutputStream file = downloadsFile();
        // Exports straight through ConfigManager with empty notes and repo, skipping the dialog;
        // callers pass 0 for a file that imports and 1000 for one that has expired.
        new ConfigManager(activity).exportConfig("/Download", "work", "", expire, "");
        return file.toByteArray();
    }

    /**
     * Where the host's media store puts the next download.
     */
    public ByteArrayOutputStream downloadsFile() {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // The next insert is numbered one more than the inserts recorded so far; after one earlier
        // export, for example, the next file goes to downloads entry 2.
        String next = String.valueOf(resolver.getInsertStatements().size() + 1);
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, next), file);
        return file;
    }

    /**
     * The menu's import, with the picked file handed back as the host hands the picker's result.
     */
    public boolean importFromTheMenu(byte[] file) throws IOException {
        main.onMenuItemClick(new RoboMenuItem(R.id.config_import));
        // The import item must start an open-document picker for a result; its request code is
        // used below to deliver the answer.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // The bytes go into the cache folder, which PickedFiles serves by the URI's last path
        // segment.
        Files.write(new File(activity.getCacheDir(), "work.cat").toPath(), file);
        Robolectric.setupContentProvider(PickedFiles.class, PickedFiles.AUTHORITY);
        Intent result = new Intent().setData(Uri.parse("content://" + PickedFiles.AUTHORITY + "/document/work.cat"));
        // Delivering RESULT_OK with the document URI through the registry reaches the callback
        // registered for the picker, as a real pick would.
        activity.getActivityResultRegistry().dispatchResult(picker.requestCode, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
        // Success is judged by the exported flag on the current options.
        return ProfileState.getInstance().protocolOptions.isExported();
    }

    /**
     * The documents provider behind the picker: serves files of the cache folder.
     */
    public static class PickedFiles extends ContentProvider {

        public static final String AUTHORITY = "com.belmera.android.test.documents";

        @Override
        public boolean onCreate() {
            return true;
        }

        public File file(Uri uri) {
            // Only the last path segment is used, so the document URI ending in work.cat maps to
            // work.cat in the cache folder.
            return new File(getContext().getCacheDir(), uri.getLastPathSegment());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Every query gets one row with the MIME type, display name and zero flags, the
            // columns a document lookup asks for.
            MatrixCursor cursor = new MatrixCursor(new String[]{DocumentsContract.Document.COLUMN_MIME_TYPE,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_FLAGS});
            cursor.addRow(new Object[]{getType(uri), uri.getLastPathSegment(), 0});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Files are always opened read-only; the mode argument is ignored.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            // Every document reports the same MIME type, whatever the URI.
            return "application/vnd.ms-pki.seccat";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are refused; the picker only reads documents.
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }
    }
}
