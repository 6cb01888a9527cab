/*
 * Receives the directory picked in a storage chooser, records it on the fragment and writes the
 * configuration there under fileName, together with the notes text, the timestamp held in the
 * AtomicLong and the fragment's exportRepo value. Success is reported with a toast, and so is an
 * IllegalArgumentException from the export.
 */
package app.server.ui;

import android.widget.EditText;
import android.widget.Toast;

import com.belmera.android.R;

import com.codekidlabs.storagechooser.StorageChooser;

import app.tunnel.ConfigManager;

import java.util.concurrent.atomic.AtomicLong;

public class ExportCallback implements StorageChooser.OnSelectListener {
    public final MainFragment fragment;
    public final ConfigManager configManager;
    public final String fileName;
    public final EditText notesText;
    /**
     * Read with get() only when a directory is chosen, so the exported value is whatever was set
     * last before the selection.
     */
    public final AtomicLong unixDate;

    public ExportCallback(MainFragment fragment, ConfigManager configManager, String fileName, EditText notesText, AtomicLong unixDate) {
        this.fragment = fragment;
        this.configManager = configManager;
        this.fileName = fileName;
        this.notesText = notesText;
        this.unixDate = unixDate;
    }

    @Override
    public void onSelect(String path) {
        this.fragment.exportPath = path;
        try {
            this.configManager.exportConfig(this.fragment.exportPath, this.fileName, this.notesText.getText().toString(), this.unixDate.get(), this.fragment.exportRepo);
            // The toast builds the path itself from the directory, a slash, fileName and ".cat".
            // For example, "/x/Download" and "servers" give "/x/Download/servers.cat".
            Toast.makeText(this.fragment.getContext(), String.format(this.fragment.getString(R.string.exported_at), this.fragment.exportPath + "/" + this.fileName + ".cat"), Toast.LENGTH_SHORT).show();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Toast.makeText(this.fragment.getContext(), "The allowed saving directory is only 'Download'", Toast.LENGTH_SHORT).show();
        }
    }
}
