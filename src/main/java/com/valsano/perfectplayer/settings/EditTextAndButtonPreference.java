/*
 * Builds a preference row whose view holds a single-line text field and a button. Both are made
 * once per preference and are moved into whichever row view the list binds. Every edit in the
 * field is stored as a string at once. setPath stores a value and copies it into the field. The
 * initial value is either the stored string or the XML default.
 */
package com.valsano.perfectplayer.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A path setting shown as a text field with a browse button beside it. What is typed in the field
 * is stored at once; the screen that owns it wires the button.
 */
public class EditTextAndButtonPreference extends Preference {

    private final EditText pathField;
    private final ImageButton browseButton;

    public EditTextAndButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        pathField = new EditText(context);
        pathField.setSingleLine(true);
        browseButton = new ImageButton(context);
        // Each keystroke stores the field's full text, so the stored path follows the field with
        // no confirm step.
        pathField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                persistString(s.toString());
            }
        });
    }

    public EditText getPathField() {
        return pathField;
    }

    public ImageButton getBrowseButton() {
        return browseButton;
    }

    public String getPath() {
        return getPersistedString(null);
    }

    public void setPath(String path) {
        persistString(path);
        // Rewriting identical text would fire the watcher again and reset the cursor, so the field
        // is only set when it differs. Null is compared as the empty text an empty field holds.
        if (!TextUtils.equals(pathField.getText().toString(), path == null ? "" : path))
            pathField.setText(path);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // With restorePersistedValue the stored string wins. Otherwise the XML default read by
        // onGetDefaultValue is stored and shown.
        setPath(restorePersistedValue ? getPersistedString(null) : (String) defaultValue);
    }

    /** The title and summary above the field and the button. */
    @Override
    protected View onCreateView(ViewGroup parent) {
        Context context = getContext();
        // 16 dp in pixels for the sides; the top and bottom get half of it.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad / 2, pad, pad / 2);
        TextView title = new TextView(context);
        title.setId(android.R.id.title);
        title.setTextAppearance(android.R.style.TextAppearance_Medium);
        layout.addView(title);
        TextView summary = new TextView(context);
        summary.setId(android.R.id.summary);
        layout.addView(summary);
        LinearLayout row = new LinearLayout(context);
        // Given the widget_frame id so onBindView can find the row in any view this method built.
        row.setId(android.R.id.widget_frame);
        layout.addView(row);
        return layout;
    }

    /** The one field and button move into the row the list shows now. */
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        ViewGroup row = (ViewGroup) view.findViewById(android.R.id.widget_frame);
        // The list may bind a fresh or recycled view, and a view can have only one parent. If the
        // field is already in this row, there is nothing to move.
        if (pathField.getParent() == row) return;
        // The old row holds only the field and the button, so clearing it frees both for the new
        // row.
        if (pathField.getParent() != null) ((ViewGroup) pathField.getParent()).removeAllViews();
        // Zero width with weight 1 lets the field take all the width the button leaves.
        row.addView(pathField, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(browseButton);
    }
}
