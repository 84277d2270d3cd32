package com.valsano.perfectplayer.settings;

import android.app.Fragment;

/** A folder's path: typed, or chosen with Browse in the FilePicker, which then lists folders only. */
public class FolderPreference extends FilePreference {

    public FolderPreference(Fragment fragment) {
        super(fragment);
    }

    @Override
    protected boolean selectsDir() {
        // Sent to the picker as selectDir.
        return true;
    }
}
