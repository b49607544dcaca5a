/*
 * Builds a form card from a JSON description and posts its two field values to a server action.
 * The constructor reads title, button and action from the form object and one field each from
 * primary and secondary. The fields cannot be typed into, so a tap hands the field to the
 * Listener, which writes its text. The button collects the two texts under their names and passes
 * them to Listener.submitForm, which can call submit() to send them through ApiClient. The answer
 * reaches the listener as either transaction details or a message.
 */
package widgets;

import com.w38s.R;

import helpers.ApiClient;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import screens.ScreenHost;

/**
 * A main-page form card: a title, two read-only fields that the listener edits, and a button that
 * submits them to the form's action.
 */
public class FormView {
    /**
     * Covers what the form does not do itself: editing field values, deciding whether to submit,
     * and showing results.
     */
    public interface Listener {
        void onPrimaryFieldClick(TextInputEditText field);

        void onSecondaryFieldClick(TextInputEditText field);

        void submitForm(FormView formView, Map params);

        void showMessage(String message);

        void openTransactionDetails(int id, String json);
    }

    public final View root;
    private final ScreenHost host;
    private final String action;
    private final Listener listener;

    public FormView(ScreenHost host, JSONObject form, Listener listener) {
        this.host = host;
        this.listener = listener;
        // A missing action becomes "", and submit() passes it to apiUrl unchanged.
        action = form.optString("action");
        final JSONObject primary = form.optJSONObject("primary");
        final JSONObject secondary = form.optJSONObject("secondary");

        LinearLayout layout = new LinearLayout(host.context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // This padding is in raw pixels, not dp.
        layout.setPadding(32, 32, 32, 32);
        TextView title = new TextView(host.context);
        title.setText(form.optString("title"));
        layout.addView(title);
        TextInputEditText primaryField = addField(layout, primary);
        TextInputEditText secondaryField = addField(layout, secondary);
        // Each field is handed to the listener, so the listener can write the chosen value
        // straight into it.
        primaryField.setOnClickListener(v -> listener.onPrimaryFieldClick(primaryField));
        secondaryField.setOnClickListener(v -> listener.onSecondaryFieldClick(secondaryField));
        MaterialButton button = new MaterialButton(host.context);
        button.setText(form.optString("button"));
        button.setOnClickListener(v -> {
            // The keys are the fields' name values. When both names are equal, including both
            // missing (""), the secondary text replaces the primary one and the map holds a single
            // entry.
            Map<String, String> params = new HashMap<>();
            params.put(primary.optString("name"), String.valueOf(primaryField.getText()));
            params.put(secondary.optString("name"), String.valueOf(secondaryField.getText()));
            listener.submitForm(this, params);
        });
        layout.addView(button);

        MaterialCardView card = new MaterialCardView(host.context);
        card.addView(layout);
        root = card;
    }

    private TextInputEditText addField(LinearLayout layout, JSONObject field) {
        TextInputLayout fieldLayout = new TextInputLayout(host.context);
        fieldLayout.setHint(field.optString("label"));
        TextInputEditText input = new TextInputEditText(fieldLayout.getContext());
        // Not focusable, so the keyboard never opens and a tap goes to the click listener set in
        // the constructor.
        input.setFocusable(false);
        fieldLayout.addView(input);
        layout.addView(fieldLayout);
        return input;
    }

    /** Posts the fields to the form's action; success opens the transaction, else its message. */
    public void submit(Map params) {
        new ApiClient(host.context).request(host.navigator.apiUrl(action), params, new ApiClient.Callback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject data = new JSONObject(result);
                    // Example: {"success":true,"results":{"id":1}} opens transaction 1 with the
                    // whole results object as JSON, while {"success":false,"message":"..."} shows
                    // that message.
                    if (data.getBoolean("success")) {
                        JSONObject results = data.getJSONObject("results");
                        listener.openTransactionDetails(results.getInt("id"), results.toString());
                    } else {
                        listener.showMessage(data.getString("message"));
                    }
                } catch (JSONException e) {
                    // Malformed JSON, or a missing success, results, id or message key, shows the
                    // generic server error instead.
                    listener.showMessage(host.context.getString(R.string.error_server));
                }
            }

            @Override
            public void onError(String message) {
                // Transport failures show ApiClient's message unchanged.
                listener.showMessage(message);
            }
        });
    }
}
