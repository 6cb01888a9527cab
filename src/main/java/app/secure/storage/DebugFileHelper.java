/*
 * Wraps a Context and offers a static helper that opens a PrintWriter on a file.
 */
package app.secure.storage;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;

public class DebugFileHelper {
    public Context context;
    public DebugFileHelper(Context context){
        this.context = context;
    }

    /**
     * Returns null when the file cannot be opened or created, after printing the stack trace, so
     * callers must check before writing.
     */
    public static PrintWriter openWriter(File file) {
        PrintWriter pw = null;
        try {
            pw = new PrintWriter(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return pw;
    }
}
