/*
 * Holds the home screen's container and builds its content into it: load appends cards from
 * main-page JSON, while addSection and replaceSection bind section views that take this host for
 * its context and settings. Views are added in call order, so the index passed to replaceSection
 * counts every child, cards from load included.
 */
package screens;

import com.w38s.BaseActivity;

import helpers.SettingsHelper;
import helpers.WebBridge;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.google.android.material.card.MaterialCardView;

import org.json.JSONArray;
import org.json.JSONObject;

import sections.BalanceHeader;
import sections.TopMenuV5;
import ui.home.HomeSectionView;
import widgets.FormView;

/**
 * The home page: builds one card per main-page entry and the top section in the given container.
 * lastEvent follows the activity's lifecycle.
 */
public class ScreenHost {
    public final Context context;
    /**
     * This is the activity's SettingsHelper, which sections use to resolve and open URLs.
     */
    public final SettingsHelper navigator;
    public String lastEvent = "";

    private final BaseActivity activity;
    private final LinearLayout container;
    private final FormView.Listener listener;
    /**
     * Must be set before load for html cards to get the bridge; cards built earlier keep whatever
     * value it had then.
     */
    private WebBridge bridge;

    public ScreenHost(BaseActivity activity, LinearLayout container, FormView.Listener listener) {
        this.activity = activity;
        this.context = activity;
        this.navigator = activity.settings;
        this.container = container;
        this.listener = listener;
    }

    public void setBridge(WebBridge bridge) {
        this.bridge = bridge;
    }

    /** Appends a card for each form and html entry; other types are skipped. */
    public void load(JSONArray mainPage) {
        // Cards are appended without clearing the container, so calling load twice shows the
        // entries twice.
        for (int i = 0; i < mainPage.length(); i++) {
            JSONObject entry = mainPage.optJSONObject(i);
            // Array elements that are not JSON objects are skipped.
            if (entry == null) continue;
            if (entry.optString("type").equals("form")) {
                container.addView(new FormView(this, entry, listener).root);
            } else if (entry.optString("type").equals("html")) {
                MaterialCardView card = new MaterialCardView(context);
                WebView webView = new WebView(context);
                navigator.loadHtml(activity, webView, entry.optString("content"), bridge);
                card.addView(webView);
                container.addView(card);
            }
        }
    }

    public void addSection(HomeSectionView.SectionModel section) {
        put(-1, new HomeSectionView(this, section).bind().root);
    }

    public void addSection(TopMenuV5.Data section) {
        put(-1, new TopMenuV5(this, section).bind().root);
    }

    public void addSection(BalanceHeader.Data section) {
        put(-1, new BalanceHeader(this, section).bind().root);
    }

    public void replaceSection(int index, HomeSectionView.SectionModel section) {
        put(index, new HomeSectionView(this, section).bind().root);
    }

    public void replaceSection(int index, TopMenuV5.Data section) {
        put(index, new TopMenuV5(this, section).bind().root);
    }

    public void replaceSection(int index, BalanceHeader.Data section) {
        put(index, new BalanceHeader(this, section).bind().root);
    }

    /** Puts the view at the end (index -1), or in place of the view at index. */
    private void put(int index, View view) {
        // Example: with children [form card, html card, top section], put(2, v) removes the top
        // section and inserts v at position 2, keeping the others in place; any negative index
        // appends.
        if (index < 0) {
            container.addView(view);
        } else {
            container.removeViewAt(index);
            container.addView(view, index);
        }
    }
}
