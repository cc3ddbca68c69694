/*
 * Builds a full-screen overlay that lists server organizations from a line-based text payload, and
 * controls when it is visible. showPayload clears the section list and parses each record. Group
 * records become cards, and organization records become rows added to the most recently built
 * card, so record order decides which card holds a row. Field values are percent-decoded and
 * colours are read from hex strings. show, hide and release share the visible flag, while the two
 * WithoutReset methods change only the view's alpha and visibility.
 */
package com.norvatia.game.main.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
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

public class MobileOrgsMenu {
    private final SAMP activity;
    private final ConstraintLayout rootLayout;
    private final ConstraintLayout panelLayout;
    private final TextView totalView;
    private final LinearLayout sectionList;
    /**
     * Body of the last card built by addSectionCard; organization rows are appended here, and
     * while it is null they are dropped.
     */
    private LinearLayout currentSectionBody;
    /**
     * True after show until hide or release runs; hideWithoutReset leaves it unchanged.
     */
    private boolean visible;

    public MobileOrgsMenu(SAMP activity) {
        this.activity = activity;

        // Inflated without a parent, then attached over the activity's existing content at full
        // width and height.
        rootLayout = (ConstraintLayout) activity.getLayoutInflater().inflate(R.layout.mobile_orgs_menu, null);
        activity.addContentView(rootLayout, new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT));

        panelLayout = rootLayout.findViewById(R.id.mobile_orgs_panel);
        totalView = rootLayout.findViewById(R.id.mobile_orgs_total);
        sectionList = rootLayout.findViewById(R.id.mobile_orgs_sections);

        rootLayout.setVisibility(View.GONE);
        // A tap anywhere on the root outside the panel closes the menu through the activity.
        rootLayout.setOnClickListener(view -> activity.hideMobileOrgsMenu());
        // The empty listener makes the panel consume its own taps, so they do not reach the root
        // listener and close the menu.
        panelLayout.setOnClickListener(view -> {
        });

        View closeButton = rootLayout.findViewById(R.id.mobile_orgs_close);
        // The close button is optional in the layout; without it the menu closes only by tapping
        // outside the panel.
        if (closeButton != null) {
            closeButton.setOnClickListener(view -> activity.hideMobileOrgsMenu());
        }

        Util.HideLayout(rootLayout, false);
    }

    /**
     * The list is rebuilt before showing, so every call replaces all previous content.
     */
    public void showPayload(String payload) {
        renderPayload(payload);
        show();
    }

    private void renderPayload(String payload) {
        if (sectionList != null) {
            sectionList.removeAllViews();
        }
        // Cleared so rows cannot attach to a card from the previous payload that was just removed.
        currentSectionBody = null;

        if (totalView != null) {
            // Default header text, kept unless an H record supplies a count.
            totalView.setText("26 organizacoes ativas no servidor");
        }

        // A null or empty payload yields one fallback card with a message row and nothing else.
        if (TextUtils.isEmpty(payload)) {
            addFallbackSection("Organizacoes", "Nenhuma informacao foi recebida do servidor.");
            return;
        }

        // One record per line, fields separated by '|': H = header total, G = group card, O = organization row
        String[] records = payload.split("\n");
        for (String record : records) {
            // Blank lines between records are skipped.
            if (TextUtils.isEmpty(record)) {
                continue;
            }

            // The -1 limit keeps trailing empty fields, so "O|3|1A2B3C|Name|0|||" still gives 8
            // parts instead of 5, and the row is kept with an empty leader and last login.
            String[] parts = record.split("\\|", -1);
            // Records with only a type field are ignored, as are unknown types in the default
            // branch.
            if (parts.length < 2) {
                continue;
            }

            switch (parts[0]) {
                case "H":
                    if (totalView != null) {
                        totalView.setText(decodeField(parts[1]) + " organizacoes no servidor");
                    }
                    break;
                case "G":
                    // G needs title, count and subtitle fields; shorter records are skipped
                    // without creating a card.
                    if (parts.length >= 4) {
                        addSectionCard(decodeField(parts[1]), decodeField(parts[2]), decodeField(parts[3]));
                    }
                    break;
                case "O":
                    if (parts.length >= 8) {
                        // The flags are compared before decoding, and only the exact text "1"
                        // counts as true.
                        boolean disabled = "1".equals(parts[4]);
                        boolean online = "1".equals(parts[6]);
                        addOrgRow(
                                decodeField(parts[1]),
                                decodeField(parts[2]),
                                decodeField(parts[3]),
                                disabled,
                                decodeField(parts[5]),
                                online,
                                decodeField(parts[7])
                        );
                    }
                    break;
                default:
                    break;
            }
        }

        // If no G record produced a card, for example when only O records arrived and had no card
        // to go into, a fallback card replaces the empty list.
        if (sectionList != null && sectionList.getChildCount() == 0) {
            addFallbackSection("Organizacoes", "Nenhuma organizacao foi encontrada.");
        }
    }

    private void addFallbackSection(String title, String message) {
        // An empty count leaves the count blank, and an empty subtitle skips that view entirely.
        addSectionCard(title, "", "");
        // The message is shown as the row's name; with online false and no leader or last login,
        // the row shows only the ID "--", the message and the OFF status.
        addOrgRow("--", "58ACFA", message, false, "", false, "");
    }

    private void addSectionCard(String title, String count, String activeText) {
        // Without the section container nothing is built and currentSectionBody keeps its previous
        // value.
        if (sectionList == null) {
            return;
        }

        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.mobile_orgs_section_bg);
        card.setPadding(dp(11), dp(10), dp(11), dp(10));
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        cardParams.bottomMargin = dp(7);
        card.setLayoutParams(cardParams);

        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        card.addView(header, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextColor(Color.WHITE);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextSize(8.3f);
        // Zero width with weight 1 lets the title take the remaining space, pushing the count to
        // the right edge.
        header.addView(titleView, new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
        ));

        TextView countView = new TextView(activity);
        countView.setText(count);
        countView.setTextColor(0xFF89E0FF);
        countView.setTypeface(Typeface.DEFAULT_BOLD);
        countView.setTextSize(6.2f);
        header.addView(countView);

        if (!TextUtils.isEmpty(activeText)) {
            TextView subtitle = new TextView(activity);
            subtitle.setText(activeText);
            subtitle.setTextColor(0xFF9DB1D6);
            subtitle.setTextSize(5.6f);
            LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            subtitleParams.topMargin = dp(3);
            card.addView(subtitle, subtitleParams);
        }

        // Created empty; the following O records fill it through currentSectionBody.
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        bodyParams.topMargin = dp(7);
        card.addView(body, bodyParams);
        // Set before the card is added, so later rows go into this body until the next G record
        // builds a new card.
        currentSectionBody = body;
        sectionList.addView(card);
    }

    private void addOrgRow(String id, String color, String name, boolean disabled, String leader, boolean online, String lastLogin) {
        // Rows that arrive before any group card are discarded.
        if (currentSectionBody == null) {
            return;
        }

        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setBackgroundResource(R.drawable.mobile_orgs_item_bg);
        row.setPadding(dp(9), dp(7), dp(9), dp(7));
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        rowParams.bottomMargin = dp(5);
        row.setLayoutParams(rowParams);

        View accent = new View(activity);
        GradientDrawable accentDrawable = new GradientDrawable();
        accentDrawable.setShape(GradientDrawable.RECTANGLE);
        accentDrawable.setCornerRadius(dp(4));
        // The same parsed colour tints both the accent bar and the name text.
        accentDrawable.setColor(parseColor(color));
        accent.setBackground(accentDrawable);

        LinearLayout top = new LinearLayout(activity);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(top, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        LinearLayout.LayoutParams accentParams = new LinearLayout.LayoutParams(dp(4), dp(16));
        accentParams.rightMargin = dp(6);
        top.addView(accent, accentParams);

        TextView nameView = new TextView(activity);
        nameView.setText("(ID:" + id + ") " + name);
        nameView.setTextColor(parseColor(color));
        nameView.setTypeface(Typeface.DEFAULT_BOLD);
        nameView.setTextSize(6.8f);
        top.addView(nameView, new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
        ));

        TextView status = new TextView(activity);
        // Disabled takes precedence over the online flag; only when not disabled does online
        // choose between ON and OFF, and each of the three states has its own text colour.
        status.setText(disabled ? "Desativada" : (online ? "ON" : "OFF"));
        status.setTextColor(disabled ? 0xFFFF7C7C : (online ? 0xFF4DFF88 : 0xFFFFB45D));
        status.setTypeface(Typeface.DEFAULT_BOLD);
        status.setTextSize(5.4f);
        top.addView(status);

        // The leader and last-login lines are added only when their decoded text is non-empty.
        if (!TextUtils.isEmpty(leader)) {
            TextView leaderView = new TextView(activity);
            leaderView.setText("Lider: " + leader);
            leaderView.setTextColor(0xFFF2F6FF);
            leaderView.setTextSize(5.6f);
            LinearLayout.LayoutParams leaderParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            leaderParams.topMargin = dp(4);
            row.addView(leaderView, leaderParams);
        }

        if (!TextUtils.isEmpty(lastLogin)) {
            TextView loginView = new TextView(activity);
            loginView.setText("Ultimo login: " + lastLogin);
            loginView.setTextColor(0xFF96A8CB);
            loginView.setTextSize(5.1f);
            LinearLayout.LayoutParams loginParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            loginParams.topMargin = dp(2);
            row.addView(loginView, loginParams);
        }

        currentSectionBody.addView(row);
    }

    private int parseColor(String rgbHex) {
        // Empty input, or input that fails to parse, falls back to white.
        if (TextUtils.isEmpty(rgbHex)) {
            return Color.WHITE;
        }

        try {
            // Parsing as a long keeps values above 7FFFFFFF from failing. Setting the top byte
            // makes "1A2B3C" the opaque colour 0xFF1A2B3C, and any alpha given in an eight-digit
            // input is overridden to opaque.
            long value = Long.parseLong(rgbHex, 16);
            return (int) (0xFF000000L | value);
        } catch (NumberFormatException ignored) {
            return Color.WHITE;
        }
    }

    /**
     * Null or empty gives an empty string. Otherwise percent escapes such as %7C are decoded,
     * which lets a field carry the '|' separator or line breaks.
     */
    private String decodeField(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }

        return Uri.decode(value);
    }

    /**
     * Converts density-independent units to pixels with rounding; at density 1.5, dp(11) is 16.5,
     * which rounds to 17.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    public void show() {
        // When already visible, only alpha and visibility are restored instead of calling
        // Util.ShowLayout again.
        if (visible) {
            showWithoutReset();
            return;
        }

        Util.ShowLayout(rootLayout, true);
        rootLayout.bringToFront();
        rootLayout.requestFocus();
        visible = true;
    }

    public void hide() {
        // Calling hide while already hidden does nothing, so Util.HideLayout runs only for a
        // visible menu.
        if (!visible) {
            return;
        }

        Util.HideLayout(rootLayout, true);
        visible = false;
    }

    public void showWithoutReset() {
        // Sets alpha and visibility directly, bypassing Util and leaving the visible flag as it
        // was.
        rootLayout.setAlpha(1.0f);
        rootLayout.setVisibility(View.VISIBLE);
        rootLayout.bringToFront();
    }

    public void hideWithoutReset() {
        // Does not clear visible, so a later show() takes the showWithoutReset path.
        rootLayout.setAlpha(0.0f);
        rootLayout.setVisibility(View.GONE);
    }

    public void release() {
        // Unlike hide, this forces the view gone whatever the flag says and then clears the flag,
        // so the next show goes through Util.ShowLayout.
        hideWithoutReset();
        visible = false;
    }
}
