package com.valsano.perfectplayer.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.hypespp.po.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the folders (and the files, unless the extra selectDir is set; only those ending in the
 * extra filterExt when given) of the extra startDir, or of the external storage. The parent entry
 * goes up, a folder is opened; a file, or the folder shown with the select entry, is the answer:
 * its path as the result's chosenDir, with the caller extra it was given.
 */
public class FilePicker extends Activity implements AdapterView.OnItemClickListener {

    private boolean selectDir;
    private String filterExt;
    private File dir;
    private final ArrayList<File> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView pathView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        selectDir = intent.getBooleanExtra("selectDir", false);
        filterExt = intent.getStringExtra("filterExt");
        String startDir = intent.getStringExtra("startDir");
        File start = startDir != null ? new File(startDir) : Environment.getExternalStorageDirectory();

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        pathView = new TextView(this);
        pathView.setTextAppearance(android.R.style.TextAppearance_Medium);
        layout.addView(pathView);
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        layout.addView(list);
        setContentView(layout);
        // A startDir that is not an existing folder falls back to external storage.
        show(start.isDirectory() ? start : Environment.getExternalStorageDirectory());
    }

    private void show(File folder) {
        dir = folder;
        pathView.setText(folder.getAbsolutePath());
        entries.clear();
        adapter.clear();
        // The parent comes first and the select entry second. add keeps entries and the adapter in
        // step, so a row's position indexes its File.
        if (folder.getParentFile() != null) add(folder.getParentFile(), getString(R.string.text_file_picker_parent));
        if (selectDir) add(folder, getString(R.string.text_file_picker_select_folder));
        File[] files = folder.listFiles();
        // An unreadable folder lists as empty, leaving only the parent and select entries.
        if (files == null) files = new File[0];
        // File sorts by path, case-sensitively, so upper-case names come before lower-case ones.
        Arrays.sort(files);
        // Folders are listed before files.
        for (File file : files)
            if (file.isDirectory()) add(file, file.getName() + "/");
        if (!selectDir) {
            // filterExt is compared with the lower-cased name, so only a lower-case filterExt can
            // match. Only the files whose names end in it are listed.
            for (File file : files)
                if (file.isFile() && (filterExt == null || file.getName().toLowerCase().endsWith(filterExt))) add(file, file.getName());
        }
    }

    private void add(File file, String label) {
        entries.add(file);
        adapter.add(label);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File file = entries.get(position);
        // the select entry is the folder shown
        if (file.isDirectory() && !file.equals(dir)) {
            show(file);
            return;
        }
        Intent result = new Intent();
        result.putExtra("chosenDir", file.getAbsolutePath());
        result.putExtra("caller", getIntent().getStringExtra("caller"));
        setResult(RESULT_OK, result);
        finish();
    }
}
