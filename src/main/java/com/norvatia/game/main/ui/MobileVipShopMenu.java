/*
 * Shows a VIP shop overlay over the activity's content. showPayload parses a pipe-separated
 * payload into a balance line, a pending line and tappable option cards, then shows the menu.
 * Tapping a card asks the activity to hide the menu and sends "/lojavipapk" followed by that
 * card's action. The visible flag, set by show and cleared by hide, decides whether
 * showWithoutReset may bring the overlay back.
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

public class MobileVipShopMenu {
    private final SAMP activity;
    private final ConstraintLayout rootLayout;
    private final ConstraintLayout panelLayout;
    private final TextView balanceView;
    private final TextView pendingView;
    private final LinearLayout optionList;

    /**
     * hideWithoutReset leaves this flag true, so a later showWithoutReset brings the menu back.
     */
    private boolean visible;

    public MobileVipShopMenu(SAMP activity) {
        this.activity = activity;
        rootLayout = (ConstraintLayout) activity.getLayoutInflater().inflate(R.layout.mobile_vip_shop_menu, null);
        activity.addContentView(rootLayout, new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT
        ));

        panelLayout = rootLayout.findViewById(R.id.mobile_vip_panel);
        balanceView = rootLayout.findViewById(R.id.mobile_vip_balance);
        pendingView = rootLayout.findViewById(R.id.mobile_vip_pending);
        optionList = rootLayout.findViewById(R.id.mobile_vip_options);

        // Taps on the root outside the panel close the menu, and the empty panel listener consumes
        // taps inside it.
        rootLayout.setVisibility(View.GONE);
        rootLayout.setOnClickListener(view -> activity.hideMobileVipShopMenu());
        panelLayout.setOnClickListener(view -> {
        });

        View closeButton = rootLayout.findViewById(R.id.mobile_vip_close);
        if (closeButton != null) {
            closeButton.setOnClickListener(view -> activity.hideMobileVipShopMenu());
        }

        Util.HideLayout(rootLayout, false);
    }

    /**
     * Renders before showing, so the menu appears with the new content already in place.
     */
    public void showPayload(String payload) {
        renderPayload(payload);
        show();
    }

    /**
     * Every call resets the header texts and removes all cards, so fields missing from a payload
     * fall back to the defaults. An empty payload gives one placeholder card with action "0", and
     * tapping it still sends "/lojavipapk 0".
     */
    private void renderPayload(String payload) {
        if (balanceView != null) {
            balanceView.setText("Saldo: 0 moedas VIP");
        }
        if (pendingView != null) {
            pendingView.setText("Nada pendente");
        }
        if (optionList != null) {
            optionList.removeAllViews();
        }

        if (TextUtils.isEmpty(payload)) {
            addOptionCard("0", "Loja VIP", "Nenhuma informacao foi recebida.", "", 0xff3aa7ff);
            return;
        }

        // Lines: H|balance|pending or O|action|title|subtitle|badge|color
        String[] lines = payload.split("\n");
        for (String line : lines) {
            if (TextUtils.isEmpty(line)) {
                continue;
            }
            // A limit of -1 keeps trailing empty fields, so "O|1|Title|Sub||" still has 6 parts,
            // with an empty badge and a color that falls back to the default blue. Example:
            // "H|250|Nada" sets "Saldo: 250 moedas VIP" and a pending text of "Nada".
            String[] parts = line.split("\\|", -1);
            if (parts.length < 2) {
                continue;
            }

            if ("H".equals(parts[0])) {
                if (parts.length > 1 && balanceView != null) {
                    balanceView.setText("Saldo: " + decodeField(parts[1]) + " moedas VIP");
                }
                if (parts.length > 2 && pendingView != null) {
                    pendingView.setText(decodeField(parts[2]));
                }
            } else if ("O".equals(parts[0]) && parts.length >= 6) {
                addOptionCard(
                        decodeField(parts[1]),
                        decodeField(parts[2]),
                        decodeField(parts[3]),
                        decodeField(parts[4]),
                        parseColor(parts[5])
                );
            }
        }
    }

    /**
     * The action is both the text in the numbered circle and the command argument, sent as its
     * decoded value. mutate() lets this card's circle take its own tint without changing the
     * drawable state the other cards use.
     */
    private void addOptionCard(final String action, String title, String subtitle, String badge, int accentColor) {
        if (optionList == null) {
            return;
        }

        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setBackgroundResource(R.drawable.mobile_vip_option_card_bg);
        card.setPadding(dp(10), dp(9), dp(10), dp(9));
        card.setClickable(true);
        // Hides the menu first, then sends the command for this option.
        card.setOnClickListener(view -> {
            activity.hideMobileVipShopMenu();
            activity.sendCommandV(("/lojavipapk " + action).getBytes(StandardCharsets.UTF_8));
        });

        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cardLp.bottomMargin = dp(6);
        card.setLayoutParams(cardLp);

        TextView number = new TextView(activity);
        number.setText(action);
        number.setTextColor(0xffffffff);
        number.setTypeface(Typeface.DEFAULT_BOLD);
        number.setTextSize(7f);
        number.setGravity(Gravity.CENTER);
        number.setBackgroundResource(R.drawable.mobile_vip_option_number_bg);
        number.getBackground().mutate().setTint(accentColor);
        card.addView(number, new LinearLayout.LayoutParams(dp(24), dp(24)));

        LinearLayout textColumn = new LinearLayout(activity);
        textColumn.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        textLp.leftMargin = dp(8);
        textColumn.setLayoutParams(textLp);

        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextColor(0xffffffff);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextSize(6.8f);
        textColumn.addView(titleView);

        TextView subtitleView = new TextView(activity);
        subtitleView.setText(subtitle);
        subtitleView.setTextColor(0xffb5c8e8);
        subtitleView.setTextSize(5.2f);
        LinearLayout.LayoutParams subtitleLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        subtitleLp.topMargin = dp(2);
        textColumn.addView(subtitleView, subtitleLp);
        card.addView(textColumn);

        if (!TextUtils.isEmpty(badge)) {
            TextView badgeView = new TextView(activity);
            badgeView.setText(badge);
            badgeView.setTextColor(accentColor);
            badgeView.setTypeface(Typeface.DEFAULT_BOLD);
            badgeView.setTextSize(5f);
            badgeView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            card.addView(badgeView);
        }

        optionList.addView(card);
    }

    private String decodeField(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        return Uri.decode(value);
    }

    /**
     * Adds a leading "#" when missing before Color.parseColor, so "ff8800" becomes 0xffff8800.
     * Empty or unparsable values give the default blue.
     */
    private int parseColor(String value) {
        if (TextUtils.isEmpty(value)) {
            return 0xff3aa7ff;
        }
        try {
            String normalized = value.startsWith("#") ? value : ("#" + value);
            return Color.parseColor(normalized);
        } catch (IllegalArgumentException ignored) {
            return 0xff3aa7ff;
        }
    }

    /**
     * Marks the menu visible and makes it visible and in front before Util.ShowLayout runs.
     */
    public void show() {
        visible = true;
        rootLayout.setVisibility(View.VISIBLE);
        rootLayout.bringToFront();
        Util.ShowLayout(rootLayout, true);
    }

    public void hide() {
        visible = false;
        Util.HideLayout(rootLayout, true);
        rootLayout.setVisibility(View.GONE);
    }

    /**
     * Does nothing unless show was the last call that set the flag, so a menu the user closed is
     * not brought back.
     */
    public void showWithoutReset() {
        if (!visible) {
            return;
        }
        rootLayout.setVisibility(View.VISIBLE);
        rootLayout.bringToFront();
    }

    public void hideWithoutReset() {
        rootLayout.setVisibility(View.GONE);
    }

    /**
     * Only hides the view; the visible flag and the built cards stay as they are.
     */
    public void release() {
        hideWithoutReset();
    }

    /**
     * Truncating dp-to-pixel conversion, the same as in the feed menu.
     */
    private int dp(int value) {
        return (int) (value * activity.getResources().getDisplayMetrics().density);
    }
}
