package com.valsano.perfectplayer.settings;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;

import com.hypespp.po.R;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.util.FileDownloader;
import com.valsano.perfectplayer.util.FilePicker;

import java.io.File;

/**
 * A URL or a file's path: typed in its dialog, or chosen with the dialog's Browse button in the
 * FilePicker, whose answer the settings screen hands to setPath.
 */
public class FilePreference extends EditTextPreference {

    /**
     * The picker's answer comes back to this fragment.
     */
    private final Fragment fragment;

    public FilePreference(Fragment fragment) {
        super(fragment.getActivity());
        this.fragment = fragment;
    }

    /** Whether the picker chooses a folder instead of a file. */
    protected boolean selectsDir() {
        return false;
    }

    /** The chosen path, taken as if typed and confirmed. */
    public void setPath(String path) {
        // The change listener may refuse the path; the text then stays as it was.
        if (callChangeListener(path)) setText(path);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        builder.setNeutralButton(R.string.text_browse, this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // super records the button. Only Browse goes on to open the picker.
        super.onClick(dialog, which);
        if (which != DialogInterface.BUTTON_NEUTRAL) return;
        // Without permission to read storage, Browse does nothing.
        if (!MainActivity.instance.hasReadStoragePermission()) return;
        Intent intent = new Intent(fragment.getActivity(), FilePicker.class);
        String text = getEditText().getText().toString().trim();
        if (FileDownloader.isLocalPath(text)) {
            File start = new File(text.replaceFirst("^file://", ""));
            intent.putExtra("startDir", start.isDirectory() ? start.getPath() : start.getParent());
        }
        intent.putExtra("selectDir", selectsDir());
        // The key tells the settings screen which preference gets the answer.
        intent.putExtra("caller", getKey());
        fragment.startActivityForResult(intent, SettingsFragment.FILE_PICKER_ACTION);
    }
}
