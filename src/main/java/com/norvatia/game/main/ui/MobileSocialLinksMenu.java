/*
 * An Android overlay that shows four social-link rows (Discord, Instagram, YouTube, TikTok) for a
 * server dialog. showDialog records the dialog id, parses "label: url" lines from the dialog text,
 * falls back to built-in URLs for any network not listed, normalizes each URL and binds it to its
 * row before showing the layout. Tapping a usable row passes the label, URL and dialog id to the
 * activity. Tapping outside the panel, or the close button, asks the activity to hide the menu
 * with that id. hide and release clear visible and currentDialogId, while hideWithoutReset and
 * showWithoutReset only toggle the view and keep that state.
 */
package com.norvatia.game.main.ui;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.norvatia.game.R;
import com.norvatia.game.launcher.util.Util;
import com.norvatia.game.main.SAMP;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class MobileSocialLinksMenu {
    /**
     * Fallback URLs used by bindLinks when the dialog content has no line for that network.
     */
    private static final String DEFAULT_DISCORD = "https://discord.gg/exampleserver";
    private static final String DEFAULT_INSTAGRAM = "https://instagram.com/exampleserver";
    private static final String DEFAULT_YOUTUBE = "https://youtube.com/@ExampleServer";
    private static final String DEFAULT_TIKTOK = "https://tiktok.com/@ExampleServer";
    // Matches inline color tags such as {FFFFFF} in dialog text
    private static final Pattern COLOR_PATTERN = Pattern.compile("\\{[0-9A-Fa-f]{6}\\}");

    private final SAMP activity;
    private final ConstraintLayout rootLayout;
    private final View panelLayout;
    private final SocialRow discordRow;
    private final SocialRow instagramRow;
    private final SocialRow youtubeRow;
    private final SocialRow tiktokRow;

    private boolean visible;
    /**
     * -1 means no dialog is bound. The id is passed back to the activity on close and on link
     * open.
     */
    private int currentDialogId = -1;

    public MobileSocialLinksMenu(SAMP activity) {
        this.activity = activity;
        // Inflated with no parent, then attached over the whole activity content by
        // addContentView.
        this.rootLayout = (ConstraintLayout) activity.getLayoutInflater().inflate(R.layout.mobile_social_links_menu, null);
        activity.addContentView(rootLayout, new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT
        ));

        this.panelLayout = rootLayout.findViewById(R.id.mobile_social_links_panel);

        this.discordRow = new SocialRow(
                rootLayout.findViewById(R.id.mobile_social_row_discord),
                rootLayout.findViewById(R.id.mobile_social_row_discord_title),
                rootLayout.findViewById(R.id.mobile_social_row_discord_subtitle),
                rootLayout.findViewById(R.id.mobile_social_row_discord_action)
        );
        this.instagramRow = new SocialRow(
                rootLayout.findViewById(R.id.mobile_social_row_instagram),
                rootLayout.findViewById(R.id.mobile_social_row_instagram_title),
                rootLayout.findViewById(R.id.mobile_social_row_instagram_subtitle),
                rootLayout.findViewById(R.id.mobile_social_row_instagram_action)
        );
        this.youtubeRow = new SocialRow(
                rootLayout.findViewById(R.id.mobile_social_row_youtube),
                rootLayout.findViewById(R.id.mobile_social_row_youtube_title),
                rootLayout.findViewById(R.id.mobile_social_row_youtube_subtitle),
                rootLayout.findViewById(R.id.mobile_social_row_youtube_action)
        );
        this.tiktokRow = new SocialRow(
                rootLayout.findViewById(R.id.mobile_social_row_tiktok),
                rootLayout.findViewById(R.id.mobile_social_row_tiktok_title),
                rootLayout.findViewById(R.id.mobile_social_row_tiktok_subtitle),
                rootLayout.findViewById(R.id.mobile_social_row_tiktok_action)
        );

        rootLayout.setVisibility(View.GONE);
        // The root acts as a backdrop, so a tap anywhere outside the panel closes the menu.
        rootLayout.setOnClickListener(v -> closeWithResponse());

        if (panelLayout != null) {
            // Consume taps on the panel so they don't reach the root and close the menu
            panelLayout.setOnClickListener(v -> {
            });
        }

        View closeButton = rootLayout.findViewById(R.id.mobile_social_links_close);
        if (closeButton != null) {
            closeButton.setOnClickListener(v -> closeWithResponse());
        }

        // The menu starts hidden with visible false, so showWithoutReset does nothing until
        // showDialog has run.
        visible = false;
        Util.HideLayout(rootLayout, false);
    }

    public void showDialog(int dialogId, String content) {
        this.currentDialogId = dialogId;
        // Every row is rebound on each call, so links from an earlier dialog never carry over.
        bindLinks(content);

        visible = true;
        Util.ShowLayout(rootLayout, true);
        rootLayout.bringToFront();
        rootLayout.requestFocus();
    }

    public void hide() {
        visible = false;
        currentDialogId = -1;
        Util.HideLayout(rootLayout, true);
    }

    /**
     * visible and currentDialogId stay unchanged here, so a later showWithoutReset brings back the
     * same dialog without rebinding.
     */
    public void hideWithoutReset() {
        rootLayout.setAlpha(0f);
        rootLayout.setVisibility(View.GONE);
    }

    public void showWithoutReset() {
        if (!visible) {
            return;
        }

        rootLayout.setAlpha(1f);
        rootLayout.setVisibility(View.VISIBLE);
        rootLayout.bringToFront();
    }

    /**
     * Unlike hide, the view is hidden at once through setVisibility rather than through
     * Util.HideLayout.
     */
    public void release() {
        visible = false;
        currentDialogId = -1;
        rootLayout.setVisibility(View.GONE);
    }

    /**
     * If no dialog is bound, -1 is sent.
     */
    private void closeWithResponse() {
        activity.hideMobileSocialLinksMenu(currentDialogId, true);
    }

    private void bindLinks(String content) {
        Map<String, String> links = parseLinks(content);

        // Each row is always bound. A missing key yields that network's default URL, so a row is
        // never left unbound.
        bindRow(discordRow, "Discord", "Suporte e comunicados", links.getOrDefault("discord", DEFAULT_DISCORD));
        bindRow(instagramRow, "Instagram", "Posts e novidades", links.getOrDefault("instagram", DEFAULT_INSTAGRAM));
        bindRow(youtubeRow, "YouTube", "Canal oficial", links.getOrDefault("youtube", DEFAULT_YOUTUBE));
        bindRow(tiktokRow, "TikTok", "Clipes e cortes", links.getOrDefault("tiktok", DEFAULT_TIKTOK));
    }

    /**
     * Only container is null-checked; title, subtitle and action are then used directly. An empty
     * normalized URL shows "INDISP." at 0.45 alpha. The row stays clickable, and openUrl turns the
     * tap into a notification instead.
     */
    private void bindRow(SocialRow row, String label, String subtitle, String rawUrl) {
        if (row == null || row.container == null) {
            return;
        }

        String safeUrl = normalizeUrl(rawUrl);
        row.title.setText(label);
        row.subtitle.setText(subtitle);
        row.action.setText(safeUrl.isEmpty() ? "INDISP." : "ABRIR");
        row.action.setAlpha(safeUrl.isEmpty() ? 0.45f : 1.0f);
        row.container.setVisibility(View.VISIBLE);

        row.action.setOnClickListener(v -> openUrl(label, safeUrl));
        row.container.setOnClickListener(v -> openUrl(label, safeUrl));
    }

    private void openUrl(String label, String url) {
        if (url == null || url.isEmpty()) {
            activity.showInGameNotification(label + " indisponivel no momento.");
            return;
        }

        activity.openExternalSocialLink(label, url, currentDialogId);
    }

    /**
     * Later lines for the same network overwrite earlier ones. Labels are matched by substring in
     * the fixed order discord, instagram, youtube, tiktok, so "Discord oficial: x" counts as
     * discord. Lines matching no network are ignored.
     */
    private Map<String, String> parseLinks(String content) {
        Map<String, String> links = new LinkedHashMap<>();
        if (content == null || content.isEmpty()) {
            return links;
        }

        String cleanContent = COLOR_PATTERN.matcher(content).replaceAll("");
        // A trailing "\r" from CRLF text stays on each line, but trim below removes it.
        String[] lines = cleanContent.split("\\n");
        for (String rawLine : lines) {
            String line = rawLine == null ? "" : rawLine.trim();
            if (line.isEmpty()) {
                continue;
            }

            int separator = line.indexOf(':');
            // A separator of -1 means there is no colon, and 0 means an empty label. A separator
            // at the last index means nothing follows the colon.
            if (separator <= 0 || separator >= line.length() - 1) {
                continue;
            }

            String label = line.substring(0, separator).trim().toLowerCase(Locale.ROOT);
            String value = line.substring(separator + 1).trim();
            if (value.isEmpty()) {
                continue;
            }

            if (label.contains("discord")) {
                links.put("discord", value);
            } else if (label.contains("instagram")) {
                links.put("instagram", value);
            } else if (label.contains("youtube")) {
                links.put("youtube", value);
            } else if (label.contains("tiktok")) {
                links.put("tiktok", value);
            }
        }

        return links;
    }

    private String normalizeUrl(String rawUrl) {
        if (rawUrl == null) {
            return "";
        }

        String url = rawUrl.trim();
        // These placeholder values are treated the same as a missing link, case-insensitively.
        if (url.isEmpty() || url.equalsIgnoreCase("em breve") || url.equalsIgnoreCase("em brebe")) {
            return "";
        }

        // Keep only the first token and make sure it has a scheme
        int firstSpace = url.indexOf(' ');
        // After trim there is no leading space, so any space found splits the URL from trailing
        // text.
        if (firstSpace > 0) {
            url = url.substring(0, firstSpace);
        }

        // The scheme check is case-sensitive.
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "https://" + url;
        }

        return url;
    }

    /**
     * Holds the views of one row as returned by findViewById. Any of them may be null if the
     * layout lacks that id.
     */
    private static final class SocialRow {
        final View container;
        final TextView title;
        final TextView subtitle;
        final TextView action;

        SocialRow(View container, TextView title, TextView subtitle, TextView action) {
            this.container = container;
            this.title = title;
            this.subtitle = subtitle;
            this.action = action;
        }
    }
}
