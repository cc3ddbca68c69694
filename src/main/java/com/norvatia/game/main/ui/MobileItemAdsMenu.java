/*
 * Shows a full-screen overlay listing item-ad options built from a newline-separated text payload.
 * showPayload resets the header, clears the list and rebuilds it from H and O lines, then shows
 * the overlay. Each option becomes a card; tapping it asks the activity to hide the menu and sends
 * "/anunciaritemapk" followed by the option's action. A tap on the backdrop or the close button
 * also asks the activity to hide the menu.
 */
package com.norvatia.game.main.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.norvatia.game.R;
import com.norvatia.game.launcher.util.Util;
import com.norvatia.game.main.SAMP;

import java.nio.charset.StandardCharsets;

public class MobileItemAdsMenu {

    private final SAMP activity;
    private final ConstraintLayout rootLayout;
    private final ConstraintLayout panelLayout;
    private final TextView totalView;
    private final TextView costView;
    private final LinearLayout optionList;

    /**
     * Set by show and cleared by hide; showWithoutReset re-displays only while it is true, and
     * hideWithoutReset leaves it as is.
     */
    private boolean visible;

    public MobileItemAdsMenu(SAMP activity) {
        this.activity = activity;

        rootLayout = (ConstraintLayout) activity.getLayoutInflater().inflate(R.layout.mobile_item_ads_menu, null);
        activity.addContentView(rootLayout, new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT
        ));

        panelLayout = rootLayout.findViewById(R.id.mobile_item_ads_panel);
        totalView = rootLayout.findViewById(R.id.mobile_item_ads_total);
        costView = rootLayout.findViewById(R.id.mobile_item_ads_cost);
        optionList = rootLayout.findViewById(R.id.mobile_item_ads_options);

        rootLayout.setVisibility(View.GONE);
        // A tap on the backdrop hides the menu; the empty panel listener consumes taps inside the
        // panel.
        rootLayout.setOnClickListener(v -> activity.hideMobileItemAdsMenu());
        panelLayout.setOnClickListener(v -> {});

        View closeButton = rootLayout.findViewById(R.id.mobile_item_ads_close);
        if (closeButton != null) {
            closeButton.setOnClickListener(v -> activity.hideMobileItemAdsMenu());
        }

        Util.HideLayout(rootLayout, false);
    }

    /**
     * Rendering happens before show, so the overlay opens with the new cards.
     */
    public void showPayload(String payload) {
        renderPayload(payload);
        show();
    }

    // Payload lines: "H|total|cost" for the header, "O|action|title|subtitle|badge|color" per option.
    private void renderPayload(String payload) {
        // Header defaults are reset and old cards removed, so a payload without an H line shows
        // zero totals and cards never pile up across calls.
        totalView.setText("0 anuncios");
        costView.setText("Custo: R$0");
        optionList.removeAllViews();

        // A null or empty payload yields one placeholder card whose action is "0", so tapping it
        // sends "/anunciaritemapk 0".
        if (TextUtils.isEmpty(payload)) {
            addOptionCard("0", "Loja de Itens", "Nenhuma informacao recebida.", "", 0xFF8BE45B);
            return;
        }

        String[] lines = payload.split("\n");
        for (String line : lines) {
            if (TextUtils.isEmpty(line)) continue;
            // The -1 limit keeps trailing empty fields: "O|1|Title|Sub||FF0000" keeps an empty
            // badge and still has six parts.
            String[] parts = line.split("\\|", -1);
            if (parts.length < 2) continue;
            // Header fields are percent-decoded: "H|3%20anuncios|Custo%3A%20R%2410" shows "3
            // anuncios" and "Custo: R$10".
            if ("H".equals(parts[0])) {
                if (parts.length > 1) totalView.setText(decodeField(parts[1]));
                if (parts.length > 2) costView.setText(decodeField(parts[2]));
                continue;
            }
            // Lines with any tag other than H or O, and O lines with fewer than six parts, are
            // skipped; parts beyond the sixth are ignored.
            if (!"O".equals(parts[0]) || parts.length < 6) continue;

            String action = decodeField(parts[1]);
            String title = decodeField(parts[2]);
            String subtitle = decodeField(parts[3]);
            String badge = decodeField(parts[4]);
            // The color field is not percent-decoded; it goes straight to parseColor.
            int accent = parseColor(parts[5]);
            addOptionCard(action, title, subtitle, badge, accent);
        }
    }

    /**
     * The card has three parts: a tinted bubble showing the action, a weighted column with title
     * and subtitle, and an optional badge. The decoded action is appended to the command as is.
     */
    private void addOptionCard(String action, String title, String subtitle, String badge, int accentColor) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setBackgroundResource(R.drawable.mobile_item_ads_option_bg);
        card.setPadding(dp(10), dp(9), dp(10), dp(9));
        card.setClickable(true);
        card.setOnClickListener(v -> {
            activity.hideMobileItemAdsMenu();
            activity.sendCommandV(("/anunciaritemapk " + action).getBytes(StandardCharsets.UTF_8));
        });

        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        cardParams.bottomMargin = dp(6);
        card.setLayoutParams(cardParams);

        TextView bubble = new TextView(activity);
        bubble.setText(action);
        bubble.setTextColor(Color.WHITE);
        bubble.setTypeface(Typeface.DEFAULT_BOLD);
        bubble.setTextSize(7f);
        bubble.setGravity(Gravity.CENTER);
        bubble.setBackgroundResource(R.drawable.mobile_item_ads_number_bg);
        // mutate gives this bubble its own drawable state, so the tint does not spread to other
        // cards that use the same background resource.
        bubble.getBackground().mutate().setTint(accentColor);
        card.addView(bubble, new LinearLayout.LayoutParams(dp(24), dp(24)));

        LinearLayout textColumn = new LinearLayout(activity);
        textColumn.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 lets the column fill the space between the fixed 24dp bubble
        // and the badge.
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        textParams.leftMargin = dp(8);
        textColumn.setLayoutParams(textParams);

        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextColor(Color.WHITE);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextSize(6.8f);
        textColumn.addView(titleView);

        TextView subtitleView = new TextView(activity);
        subtitleView.setText(subtitle);
        subtitleView.setTextColor(0xFFD5F5C5);
        subtitleView.setTextSize(5.2f);
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        subtitleParams.topMargin = dp(2);
        textColumn.addView(subtitleView, subtitleParams);
        card.addView(textColumn);

        // The badge view is added only for a non-empty badge, so cards without one end at the text
        // column.
        if (!TextUtils.isEmpty(badge)) {
            TextView badgeView = new TextView(activity);
            badgeView.setText(badge);
            badgeView.setTextColor(accentColor);
            badgeView.setTypeface(Typeface.DEFAULT_BOLD);
            badgeView.setTextSize(5.0f);
            card.addView(badgeView);
        }

        optionList.addView(card);
    }

    /**
     * Empty or null fields become "" and others are percent-decoded, for example "Loja%20X"
     * becomes "Loja X".
     */
    private String decodeField(String value) {
        if (TextUtils.isEmpty(value)) return "";
        return Uri.decode(value);
    }

    /**
     * A missing '#' is added, so "FF0000" parses as "#FF0000". Any unparseable value such as "xyz"
     * falls back to the same accent used for the placeholder card.
     */
    private int parseColor(String value) {
        try {
            return Color.parseColor(value.startsWith("#") ? value : ("#" + value));
        } catch (Exception ignored) {
            return 0xFF8BE45B;
        }
    }

    /**
     * Marks the menu visible, makes it visible, raises it and then runs the animated show.
     */
    public void show() {
        visible = true;
        rootLayout.setVisibility(View.VISIBLE);
        rootLayout.bringToFront();
        Util.ShowLayout(rootLayout, true);
    }

    /**
     * Hides unconditionally, so calling it twice is harmless.
     */
    public void hide() {
        visible = false;
        Util.HideLayout(rootLayout, true);
        rootLayout.setVisibility(View.GONE);
    }

    /**
     * Restores the overlay after hideWithoutReset, but only while it is logically open.
     */
    public void showWithoutReset() {
        if (!visible) return;
        rootLayout.setVisibility(View.VISIBLE);
        rootLayout.bringToFront();
    }

    public void hideWithoutReset() {
        rootLayout.setVisibility(View.GONE);
    }

    /**
     * Only hides the overlay; the visible flag is left unchanged.
     */
    public void release() {
        hideWithoutReset();
    }

    /**
     * Converts dp to pixels and truncates, so dp(9) at density 1.5 is 13.5, which becomes 13.
     */
    private int dp(int value) {
        return (int) (value * activity.getResources().getDisplayMetrics().density);
    }
}
