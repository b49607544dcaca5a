/*
 * Shared base for the app's screens: onCreate fills context and settings, and the helpers below
 * build on them. openFieldEditor copies a text field's hint and text into a dialog and passes what
 * the user confirms to a FieldCallback, which can write it back with applyFieldValue.
 * styleMenuItem tints menu icons from the stored config.
 */
package com.w38s;

import helpers.SettingsHelper;
import helpers.WebBridge;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;

import widgets.DialogBuilder;

/**
 * The app's screens: the settings helper, the web bridge and the shared form and menu helpers.
 */
public class BaseActivity extends AppCompatActivity {
    public Context context;
    public SettingsHelper settings;
    public WebBridge webBridge;

    public interface FieldCallback {
        void onValue(String value, String label, String hint);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // settings is null until this runs, so subclasses must call super.onCreate before anything
        // that reads it.
        settings = new SettingsHelper(this);
    }

    /** A dialog with one text input holding the field's text; OK hands the typed value on. */
    public void openFieldEditor(TextInputEditText field, FieldCallback callback) {
        final String label = String.valueOf(field.getHint());
        final EditText input = new EditText(this);
        input.setText(field.getText());
        input.setHint(label);
        // The OK handler reads the input when it is pressed, so the callback gets the edited text;
        // the label is passed both as label and as hint.
        new DialogBuilder(this)
                .setTitle(label)
                .setView(input)
                .setPositiveButton(android.R.string.ok,
                        (dialog, which) -> callback.onValue(input.getText().toString(), label, label))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public void applyFieldValue(TextInputEditText field, String value) {
        field.setText(value);
    }

    /** Tints the item's icon with the configured toolbar colour, unless colours are disabled. */
    public void styleMenuItem(MenuItem item) {
        // toolbar_color must be a string in the config, since the value is cast; a missing key
        // gives "" and leaves the icon as it is.
        final String color = (String) settings.getValue("toolbar_color", "");
        if (!settings.isRestricted() && !color.isEmpty() && item.getIcon() != null) {
            // mutate gives this item its own drawable state, so the tint does not spread to other
            // users of the same icon resource.
            Drawable icon = item.getIcon().mutate();
            icon.setTint(Color.parseColor(color));
            item.setIcon(icon);
        }
    }
}
