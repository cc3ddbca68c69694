/*
 * Builds a full-screen overlay listing coin advertising options and fills it from a
 * newline-separated, pipe-delimited text payload. An "H" record sets the two header texts, and
 * each "O" record adds a tappable card whose fields are percent-decoded before display. Tapping a
 * card closes the menu through the activity and sends a slash command carrying that card's action
 * string. The visible flag records whether show or hide was called last, and showWithoutReset uses
 * it to decide whether to restore the overlay.
 */
package com.norvatia.game.main.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.norvatia.game.R;
import com.norvatia.game.launcher.util.Util;
import com.norvatia.game.main.SAMP;

import java.nio.charset.StandardCharsets;

public class MobileCoinAdsMenu {
    private final SAMP activity;
    private final ConstraintLayout rootLayout;
    private final ConstraintLayout panelLayout;
    private final TextView totalView;
    private final TextView ownedView;
    private final LinearLayout optionList;
    /**
     * Set only by show and hide; hideWithoutReset leaves it true so a later showWithoutReset can
     * bring the overlay back.
     */
    private boolean visible;

    public MobileCoinAdsMenu(SAMP activity) {
        this.activity = activity;
        rootLayout = (ConstraintLayout) activity.getLayoutInflater().inflate(R.layout.mobile_coin_ads_menu, null);
        activity.addContentView(rootLayout, new ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.MATCH_PARENT));

        panelLayout = rootLayout.findViewById(R.id.mobile_coin_ads_panel);
        totalView = rootLayout.findViewById(R.id.mobile_coin_ads_total);
        ownedView = rootLayout.findViewById(R.id.mobile_coin_ads_owned);
        optionList = rootLayout.findViewById(R.id.mobile_coin_ads_options);

        rootLayout.setVisibility(View.GONE);
        // Tapping the dimmed backdrop outside the panel dismisses the menu.
        rootLayout.setOnClickListener(v -> activity.hideMobileCoinAdsMenu());
        // An empty listener makes the panel consume its own taps, so taps inside the panel do not
        // fall through to the backdrop listener and close the menu.
        panelLayout.setOnClickListener(v -> {
        });

        View closeButton = rootLayout.findViewById(R.id.mobile_coin_ads_close);
        // The close button is optional in the layout, so a missing id is skipped.
        if (closeButton != null) {
            closeButton.setOnClickListener(v -> activity.hideMobileCoinAdsMenu());
        }

        Util.HideLayout(rootLayout, false);
    }

    public void showPayload(String payload) {
        renderPayload(payload);
        show();
    }

    /**
     * Header texts are reset and every old card is removed first, so repeated calls never stack
     * cards from an earlier payload.
     */
    private void renderPayload(String payload) {
        totalView.setText("0 anuncios");
        ownedView.setText("0 moedas VIP");
        optionList.removeAllViews();

        // A null or empty payload yields a single placeholder card with action "0", no badge and
        // the default accent colour.
        if (TextUtils.isEmpty(payload)) {
            addOptionCard("0", "Loja de Moedas", "Nenhuma informacao recebida.", "", 0xFF58C7FF);
            return;
        }

        String[] lines = payload.split("\n");
        for (String line : lines) {
            if (TextUtils.isEmpty(line)) continue;
            // The -1 limit keeps trailing empty fields, so "O|1|T|S||" still yields six parts,
            // with an empty badge and an empty colour that falls back to the default.
            String[] parts = line.split("\\|", -1);
            if (parts.length < 2) continue;

            if ("H".equals(parts[0])) {
                // In "H|5%20anuncios", the second field becomes "5 anuncios" and the owned text
                // keeps its default because there is no third field.
                if (parts.length > 1) totalView.setText(decodeField(parts[1]));
                if (parts.length > 2) ownedView.setText(decodeField(parts[2]));
                continue;
            }

            // Unknown tags and "O" records with fewer than six fields are ignored. Any fields past
            // the sixth are dropped.
            if ("O".equals(parts[0]) && parts.length >= 6) {
                addOptionCard(
                    decodeField(parts[1]),
                    decodeField(parts[2]),
                    decodeField(parts[3]),
                    decodeField(parts[4]),
                    parseColor(parts[5]));
            }
        }
    }

    /**
     * Each row holds a tinted number bubble, a title and subtitle column, and an optional badge,
     * and is appended below the existing cards.
     */
    private void addOptionCard(String action, String title, String subtitle, String badge, int accentColor) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setBackgroundResource(R.drawable.mobile_coin_ads_option_bg);
        card.setPadding(dp(10), dp(9), dp(10), dp(9));
        card.setClickable(true);
        // The menu is hidden before the command goes out. For action "3" the bytes sent are the
        // UTF-8 encoding of "/anunciarmoedasapk 3".
        card.setOnClickListener(v -> {
            activity.hideMobileCoinAdsMenu();
            activity.sendCommandV(("/anunciarmoedasapk " + action).getBytes(StandardCharsets.UTF_8));
        });

        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        cardParams.bottomMargin = dp(6);
        card.setLayoutParams(cardParams);

        TextView bubble = new TextView(activity);
        bubble.setText(action);
        bubble.setTextColor(0xFFFFFFFF);
        bubble.setTypeface(Typeface.DEFAULT_BOLD);
        bubble.setTextSize(7f);
        bubble.setGravity(Gravity.CENTER);
        bubble.setBackgroundResource(R.drawable.mobile_coin_ads_number_bg);
        // mutate() gives this bubble its own drawable state, so tinting one card does not recolour
        // other views that use the same resource.
        bubble.getBackground().mutate().setTint(accentColor);
        card.addView(bubble, new LinearLayout.LayoutParams(dp(24), dp(24)));

        LinearLayout textColumn = new LinearLayout(activity);
        textColumn.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 lets the text column take all remaining width, which keeps the
        // badge at the card's right edge.
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1f);
        textParams.leftMargin = dp(8);
        textColumn.setLayoutParams(textParams);

        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextColor(0xFFFFFFFF);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextSize(6.8f);
        textColumn.addView(titleView);

        TextView subtitleView = new TextView(activity);
        subtitleView.setText(subtitle);
        subtitleView.setTextColor(0xFFCBE9FF);
        subtitleView.setTextSize(5.2f);
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        subtitleParams.topMargin = dp(2);
        textColumn.addView(subtitleView, subtitleParams);

        card.addView(textColumn);

        // The badge view is added only when the decoded badge text is non-empty.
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

    private String decodeField(String value) {
        if (TextUtils.isEmpty(value)) return "";
        return Uri.decode(value);
    }

    /**
     * A leading "#" is added when absent, so "58C7FF" parses as "#58C7FF". Any parse failure
     * returns the default light-blue accent.
     */
    private int parseColor(String value) {
        try {
            return Color.parseColor(value.startsWith("#") ? value : "#" + value);
        } catch (Exception ignored) {
            return 0xFF58C7FF;
        }
    }

    public void show() {
        visible = true;
        rootLayout.setVisibility(View.VISIBLE);
        // Brings the overlay above content views that were added after it.
        rootLayout.bringToFront();
        Util.ShowLayout(rootLayout, true);
    }

    public void hide() {
        visible = false;
        Util.HideLayout(rootLayout, true);
        rootLayout.setVisibility(View.GONE);
    }

    /**
     * Restores the overlay only if show was the last call. The content is not re-rendered.
     */
    public void showWithoutReset() {
        if (!visible) return;
        rootLayout.setVisibility(View.VISIBLE);
        rootLayout.bringToFront();
    }

    /**
     * Leaves visible untouched, so showWithoutReset can undo this call.
     */
    public void hideWithoutReset() {
        rootLayout.setVisibility(View.GONE);
    }

    public void release() {
        hideWithoutReset();
    }

    /**
     * The result is truncated: at density 2.75, dp(9) is 24.75, which becomes 24.
     */
    private int dp(int value) {
        return (int) (value * activity.getResources().getDisplayMetrics().density);
    }
}
