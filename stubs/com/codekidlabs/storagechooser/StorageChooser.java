/*
 * Stand-in for the storage chooser used before Android 10 (not served). Has no folder dialog: show
 * opens nothing, and the select listener is kept for the folder a user would pick.
 */
package com.codekidlabs.storagechooser;

import android.app.Activity;
import android.app.FragmentManager;

public class StorageChooser {

    public static final String DIRECTORY_CHOOSER = "dir";

    public OnSelectListener onSelectListener;

    public interface OnSelectListener {
        void onSelect(String path);
    }

    /**
     * Opens nothing here, so the select listener never fires, whereas StorageChooser shows a
     * folder picker dialog.
     */
    public void show() {
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.onSelectListener = listener;
    }

    public static class Builder {

        public Builder withActivity(Activity activity) {
            return this;
        }

        public Builder withFragmentManager(FragmentManager fragmentManager) {
            return this;
        }

        public Builder setType(String type) {
            return this;
        }

        public StorageChooser build() {
            return new StorageChooser();
        }
    }
}
