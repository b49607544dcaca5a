/*
 * Robolectric tests for the home screen's cards: the form card, the HTML card and the banner
 * slider. startWithForm turns off the privacy prompt, stores a null popup section, starts the
 * activity and waits until two form fields and the greeting title appear. The helpers walk the
 * view tree under home_cards_container, edit a field through the dialog its click opens, and press
 * the button labelled "Beli". The activity, its controller and await come from HomeTestBase.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import helpers.WebBridge;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class HomeCardsTest extends HomeTestBase {
    /** The views of the given type in the cards container, in order. */
    private <T extends View> List<T> find(Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(activity.findViewById(R.id.home_cards_container), type, out);
        return out;
    }

    /**
     * Walks depth-first with each parent before its children, so the list follows child order
     * within every container.
     */
    private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, out);
        }
    }

    private void startWithForm() throws Exception {
        prefs().edit().putBoolean("show_privacy_policy", false).apply();
        storeSection("popup", null);
        start();
        // A title starting with "Hai" shows the account answer has been applied, so later steps
        // see the settled layout.
        await(() -> find(TextInputEditText.class).size() == 2 && activity.getTitle().toString().startsWith("Hai"));
    }

    /**
     * The click opens an editor dialog. The value goes into the first EditText in the dialog's
     * decor view, and the positive button writes it back. Idling the main looper lets the dialog's
     * callbacks run before the caller reads the field.
     */
    private void edit(TextInputEditText field, String value) {
        field.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView()).setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the two values into the form's fields through their editors. */
    private List<TextInputEditText> fill(String first, String second) {
        List<TextInputEditText> fields = find(TextInputEditText.class);
        edit(fields.get(0), first);
        edit(fields.get(1), second);
        return fields;
    }

    /**
     * Returns the first EditText under view, or throws IndexOutOfBoundsException if there is none.
     */
    private static EditText find(View view) {
        List<EditText> out = new ArrayList<>();
        collect(view, EditText.class, out);
        return out.get(0);
    }

    private void submit() {
        for (MaterialButton button : find(MaterialButton.class)) {
            // Matches by label, so every other MaterialButton in the cards is left alone.
            if (button.getText().toString().equals("Beli")) button.performClick();
        }
    }

    @Test
    public void formFieldsOpenTheEditorAndTakeTheTypedValue() throws Exception {
        startWithForm();
        List<TextInputEditText> fields = fill("081234", "Pulsa 10.000");
        assertEquals("081234", fields.get(0).getText().toString());
        assertEquals("Pulsa 10.000", fields.get(1).getText().toString());
    }

    @Test
    public void submittingAFilledFormOpensTheTransaction() throws Exception {
        startWithForm();
        fill("081234", "Pulsa");
        submit();
        // A successful submission finishes the home activity. The started intents are then skipped
        // until the one for TransactionDetailsActivity.
        await(() -> activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        while (next != null && !TransactionDetailsActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        // The id and data extras carry results.id and results as JSON. The test expects the number
        // typed into the first field to come back inside data.
        assertEquals(1, next.getIntExtra("id", 0));
        assertEquals("081234", new JSONObject(next.getStringExtra("data")).getString("phone"));
    }

    @Test
    public void anEmptyFieldShowsTheServersMessageAndStays() throws Exception {
        startWithForm();
        // Only the first field is filled. The server's failure message must appear in a dialog,
        // and the activity must not finish.
        edit(find(TextInputEditText.class).get(0), "081234");
        submit();
        await(() -> dialogText().contains("product wajib diisi"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void htmlCardHasTheBridge() throws Exception {
        startWithForm();
        WebView card = find(WebView.class).get(0);
        assertTrue(shadowOf(card).getLastLoadDataWithBaseURL().data.contains("Selamat datang"));
        assertTrue(shadowOf(card).getJavascriptInterface("w38s") instanceof WebBridge);
    }

    @Test
    public void lastEventFollowsTheActivityAndPausesTheSlider() throws Exception {
        startWithForm();
        ViewPager2 pager = find(ViewPager2.class).get(0);
        int first = pager.getCurrentItem();
        // 4100 ms of main-looper time must move the pager away from its first page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
        assertNotEquals(first, pager.getCurrentItem());

        controller.pause();
        assertEquals("onPause", activity.homeContent.lastEvent);
        int paused = pager.getCurrentItem();
        // While paused, 8200 ms pass with no page change, so the slider's timer is stopped on
        // pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8200));
        assertEquals(paused, pager.getCurrentItem());
        controller.stop();
        assertEquals("onStop", activity.homeContent.lastEvent);
        // Going back through restart, start and resume must start the slider advancing again.
        controller.restart().start().resume();
        assertEquals("onResume", activity.homeContent.lastEvent);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
        assertNotEquals(paused, pager.getCurrentItem());
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
        // After destroy, no task is left scheduled on the main looper, so the slider leaves no
        // pending callback behind.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
