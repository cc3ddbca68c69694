/*
 * Shows an in-game social feed as an overlay added on top of the activity's content view, with a
 * feed mode and a compose mode sharing one panel. A newline-separated payload passed to showFeed
 * is parsed into post cards with like and dislike buttons. Refresh, reactions and new posts are
 * sent as slash commands through activity.sendCommandV, and the list only changes when showFeed is
 * called again with a new payload. The visible flag decides whether a show runs Util.ShowLayout
 * again. The pendingPost flag links a submitted post to the next feed that arrives, which clears
 * the composer.
 */
package com.norvatia.game.main.ui;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.norvatia.game.R;
import com.norvatia.game.launcher.util.Util;
import com.norvatia.game.main.SAMP;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class MobileTwitterMenu {
    /**
     * Upper bound that submitPost checks against the trimmed text length in UTF-16 chars; the
     * error message there repeats 140 as literal text, so both must change together.
     */
    private static final int MAX_POST_LENGTH = 140;
    /**
     * Sent unchanged by the refresh button; the feed on screen stays as it is until showFeed is
     * called again.
     */
    private static final byte[] CMD_OPEN_FEED = "/twitterapk".getBytes(StandardCharsets.UTF_8);

    private final SAMP activity;
    private final ConstraintLayout rootLayout;
    private final ConstraintLayout panelLayout;
    private final TextView titleView;
    private final TextView subtitleView;
    private final TextView emptyView;
    private final ScrollView feedScroll;
    private final LinearLayout feedList;
    private final View feedContainer;
    private final View composeContainer;
    private final EditText composeInput;
    private final TextView composeStatus;

    /**
     * Set only by showInternal and cleared by hide and release; hideWithoutReset leaves it true,
     * so a later showFeed takes the showWithoutReset path.
     */
    private boolean visible;
    /**
     * Set when a post command is sent, so the next showFeed clears the draft and status; a feed
     * arriving without a submit leaves the draft text alone.
     */
    private boolean pendingPost;

    public MobileTwitterMenu(SAMP activity) {
        this.activity = activity;
        // Inflated with no parent and then added at full size over the activity content, so it
        // covers the game view.
        rootLayout = (ConstraintLayout) activity.getLayoutInflater().inflate(R.layout.mobile_twitter_menu, null);
        activity.addContentView(rootLayout, new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT
        ));

        panelLayout = rootLayout.findViewById(R.id.mobile_twitter_panel);
        titleView = rootLayout.findViewById(R.id.mobile_twitter_title);
        subtitleView = rootLayout.findViewById(R.id.mobile_twitter_subtitle);
        emptyView = rootLayout.findViewById(R.id.mobile_twitter_empty);
        feedScroll = rootLayout.findViewById(R.id.mobile_twitter_feed_scroll);
        feedList = rootLayout.findViewById(R.id.mobile_twitter_feed_list);
        feedContainer = rootLayout.findViewById(R.id.mobile_twitter_feed_container);
        composeContainer = rootLayout.findViewById(R.id.mobile_twitter_compose_container);
        composeInput = rootLayout.findViewById(R.id.mobile_twitter_compose_input);
        composeStatus = rootLayout.findViewById(R.id.mobile_twitter_compose_status);

        // Starts hidden. A tap on the root outside the panel returns to the phone home screen, and
        // the panel's empty listener consumes taps inside it so they never reach the root.
        rootLayout.setVisibility(View.GONE);
        rootLayout.setOnClickListener(view -> activity.returnToMobilePhoneHome());
        panelLayout.setOnClickListener(view -> {
        });

        // Each optional button is null-checked, so a layout without that id just lacks the action
        // instead of crashing.
        View backButton = rootLayout.findViewById(R.id.mobile_twitter_back);
        if (backButton != null) {
            backButton.setOnClickListener(view -> handleBack());
        }

        View closeButton = rootLayout.findViewById(R.id.mobile_twitter_close);
        if (closeButton != null) {
            closeButton.setOnClickListener(view -> closeToGame());
        }

        View refreshButton = rootLayout.findViewById(R.id.mobile_twitter_refresh);
        if (refreshButton != null) {
            refreshButton.setOnClickListener(view -> activity.sendCommandV(CMD_OPEN_FEED));
        }

        View composeButton = rootLayout.findViewById(R.id.mobile_twitter_compose_button);
        if (composeButton != null) {
            composeButton.setOnClickListener(view -> openComposer());
        }

        View cancelComposeButton = rootLayout.findViewById(R.id.mobile_twitter_compose_cancel);
        if (cancelComposeButton != null) {
            cancelComposeButton.setOnClickListener(view -> showFeedMode());
        }

        View sendComposeButton = rootLayout.findViewById(R.id.mobile_twitter_compose_send);
        if (sendComposeButton != null) {
            sendComposeButton.setOnClickListener(view -> submitPost());
        }

        // The menu starts in feed mode and is hidden through Util.HideLayout with false.
        showFeedMode();
        Util.HideLayout(rootLayout, false);
    }

    /**
     * Shows the overlay, rebuilds the list, then clears the draft only if a post was pending, and
     * always ends in feed mode, which closes the composer after a successful post.
     */
    public void showFeed(String payload) {
        showInternal();
        renderFeed(payload);
        if (pendingPost) {
            pendingPost = false;
            if (composeInput != null) {
                composeInput.setText("");
            }
            if (composeStatus != null) {
                composeStatus.setText("Sua publicacao entra na linha do tempo assim que for salva.");
            }
        }
        showFeedMode();
    }

    /**
     * Rebuilds feedList from scratch. Only lines with at least 10 pipe-separated parts and the tag
     * T become cards, and any other line is skipped. With split limit 10 the last field takes any
     * extra text, and a raw pipe inside a field shifts the columns; text fields go through
     * Uri.decode. Example: "T|7|Ana%20Lima|oi|12:00|1|0|3|1|1" gives post 7 by "Ana Lima", mine,
     * not verified, 3 likes, 1 dislike, liked by this player.
     */
    private void renderFeed(String payload) {
        if (feedList == null) {
            return;
        }

        // Clearing before parsing means an empty or fully invalid payload leaves no cards and
        // shows emptyView.
        feedList.removeAllViews();

        int rendered = 0;
        if (!TextUtils.isEmpty(payload)) {
            String[] lines = payload.split("\n");
            for (String line : lines) {
                if (TextUtils.isEmpty(line)) {
                    continue;
                }
                // Post line: T|id|author|message|time|mine|verified|likes|dislikes|myReaction
                String[] parts = line.split("\\|", 10);
                if (parts.length < 10 || !"T".equals(parts[0])) {
                    continue;
                }

                // A non-numeric id or count becomes 0 through parseInt instead of skipping the
                // line, so such a post still renders and reacts as post 0.
                int postId = parseInt(parts[1]);
                String author = decodeField(parts[2]);
                String message = decodeField(parts[3]);
                String time = decodeField(parts[4]);
                // Only the exact string "1" counts as true; "true" or "01" are false.
                boolean mine = "1".equals(parts[5]);
                boolean verified = "1".equals(parts[6]);
                int likes = parseInt(parts[7]);
                int dislikes = parseInt(parts[8]);
                int myReaction = parseInt(parts[9]);

                feedList.addView(createPostItem(postId, author, message, time, mine, verified, likes, dislikes, myReaction));
                rendered++;
            }
        }

        if (emptyView != null) {
            emptyView.setVisibility(rendered == 0 ? View.VISIBLE : View.GONE);
        }
        if (feedScroll != null) {
            // Posted so the scroll runs after the new children are laid out; every render jumps
            // back to the top.
            feedScroll.post(() -> feedScroll.fullScroll(View.FOCUS_UP));
        }
    }

    /**
     * Builds one card: a round avatar with the author's initial, then a column holding the header
     * (name, optional badge, handle and time line, "..." label), the message and a row of two
     * reaction buttons. mine switches the card background and the avatar gradient colors.
     */
    private View createPostItem(
            final int postId,
            final String author,
            final String message,
            final String time,
            final boolean mine,
            final boolean verified,
            final int likes,
            final int dislikes,
            final int myReaction) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setBackgroundResource(mine ? R.drawable.mobile_twitter_item_mine_bg : R.drawable.mobile_twitter_item_bg);
        card.setGravity(Gravity.TOP);
        card.setPadding(dp(10), dp(10), dp(10), dp(10));

        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cardLp.bottomMargin = dp(7);
        card.setLayoutParams(cardLp);

        TextView avatar = new TextView(activity);
        avatar.setText(getAvatarLetter(author));
        avatar.setTextColor(0xffffffff);
        avatar.setTextSize(7.6f);
        avatar.setTypeface(Typeface.DEFAULT_BOLD);
        avatar.setGravity(Gravity.CENTER);

        GradientDrawable avatarBg = new GradientDrawable();
        avatarBg.setShape(GradientDrawable.OVAL);
        avatarBg.setColors(mine
                ? new int[] {0xff1d9bf0, 0xff2c7be5}
                : new int[] {0xff3baaf5, 0xff1479ff});
        avatarBg.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        avatarBg.setOrientation(GradientDrawable.Orientation.TL_BR);
        avatar.setBackground(avatarBg);

        LinearLayout.LayoutParams avatarLp = new LinearLayout.LayoutParams(dp(28), dp(28));
        avatarLp.rightMargin = dp(8);
        card.addView(avatar, avatarLp);

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.TOP);
        content.setMinimumWidth(0);
        // Zero width with weight 1 gives the content column the width left after the avatar, so
        // long text wraps inside the card.
        card.addView(content, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.TOP);
        content.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout headerLeft = new LinearLayout(activity);
        headerLeft.setOrientation(LinearLayout.VERTICAL);
        headerLeft.setMinimumWidth(0);
        header.addView(headerLeft, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        LinearLayout authorRow = new LinearLayout(activity);
        authorRow.setOrientation(LinearLayout.HORIZONTAL);
        authorRow.setGravity(Gravity.CENTER_VERTICAL);
        headerLeft.addView(authorRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView authorView = new TextView(activity);
        // Empty decoded fields fall back to placeholder text here and for the message.
        authorView.setText(TextUtils.isEmpty(author) ? "Desconhecido" : author);
        authorView.setTextColor(0xff111827);
        authorView.setTextSize(7.4f);
        authorView.setTypeface(Typeface.DEFAULT_BOLD);
        authorView.setSingleLine(true);
        authorView.setEllipsize(TextUtils.TruncateAt.END);
        authorRow.addView(authorView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        if (verified) {
            ImageView verifiedView = new ImageView(activity);
            verifiedView.setImageResource(R.drawable.ic_twitter_verified_badge);
            LinearLayout.LayoutParams verifiedLp = new LinearLayout.LayoutParams(dp(10), dp(10));
            verifiedLp.leftMargin = dp(4);
            authorRow.addView(verifiedView, verifiedLp);
        }

        TextView metaView = new TextView(activity);
        metaView.setText(buildMeta(author, time));
        metaView.setTextColor(0xff64748b);
        metaView.setTextSize(5.6f);
        metaView.setSingleLine(true);
        metaView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams metaLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        metaLp.topMargin = dp(1);
        headerLeft.addView(metaView, metaLp);

        // A plain label with no click listener.
        TextView more = new TextView(activity);
        more.setText("...");
        more.setTextColor(0xff94a3b8);
        more.setTextSize(8f);
        more.setGravity(Gravity.TOP | Gravity.END);
        LinearLayout.LayoutParams moreLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        moreLp.leftMargin = dp(6);
        header.addView(more, moreLp);

        TextView messageView = new TextView(activity);
        messageView.setText(TextUtils.isEmpty(message) ? "..." : message);
        messageView.setTextColor(0xff0f172a);
        messageView.setTextSize(6.9f);
        messageView.setGravity(Gravity.START);
        messageView.setLineSpacing(0f, 1.14f);
        LinearLayout.LayoutParams messageLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        messageLp.topMargin = dp(6);
        content.addView(messageView, messageLp);

        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams actionsLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        actionsLp.topMargin = dp(8);
        content.addView(actions, actionsLp);

        // Reaction values are 1 for like, -1 for dislike and anything else for none. Tapping the
        // active reaction sends 0 to remove it, and tapping the other sends its own value. With
        // myReaction 1, like sends 0 and dislike sends -1. Counts are not changed locally, so the
        // buttons show the new state only after the next showFeed.
        boolean likeActive = myReaction == 1;
        actions.addView(createReactionButton(
                R.drawable.ic_twitter_like,
                likes,
                likeActive,
                0xff1d9bf0,
                view -> sendReaction(postId, myReaction == 1 ? 0 : 1)));
        actions.addView(createActionSpacer(8));
        boolean dislikeActive = myReaction == -1;
        actions.addView(createReactionButton(
                R.drawable.ic_twitter_dislike,
                dislikes,
                dislikeActive,
                0xffef4444,
                view -> sendReaction(postId, myReaction == -1 ? 0 : -1)));

        return card;
    }

    private String buildMeta(String author, String time) {
        String handle = "@" + normalizeHandle(author);
        if (TextUtils.isEmpty(time)) {
            return handle;
        }
        return handle + "  \u2022  " + time;
    }

    private LinearLayout createActionLabel(String iconText, String countText) {
        LinearLayout action = new LinearLayout(activity);
        action.setOrientation(LinearLayout.HORIZONTAL);
        action.setGravity(Gravity.CENTER_VERTICAL);

        TextView iconView = new TextView(activity);
        iconView.setText(iconText);
        iconView.setTextColor(0xff64748b);
        iconView.setTextSize(5.6f);
        action.addView(iconView);

        if (!TextUtils.isEmpty(countText)) {
            TextView countView = new TextView(activity);
            countView.setText(" " + countText);
            countView.setTextColor(0xff64748b);
            countView.setTextSize(5.6f);
            action.addView(countView);
        }
        return action;
    }

    /**
     * The active state fills the pill with the given color and turns the icon and count white; the
     * inactive state uses a light fill and slate tint. Zero width with weight 1 makes the two
     * buttons split the row equally around the fixed spacer.
     */
    private LinearLayout createReactionButton(
            int iconRes,
            int count,
            boolean active,
            int activeBackgroundColor,
            View.OnClickListener onClickListener) {
        LinearLayout button = new LinearLayout(activity);
        button.setOrientation(LinearLayout.HORIZONTAL);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(6), dp(4), dp(6), dp(4));
        button.setClickable(true);
        button.setFocusable(true);

        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(8));
        background.setColor(active ? activeBackgroundColor : 0xfff8fafc);
        background.setStroke(dp(1), active ? 0x33000000 : 0x223b82e6);
        button.setBackground(background);
        button.setOnClickListener(onClickListener);

        LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        button.setLayoutParams(buttonLp);

        ImageView iconView = new ImageView(activity);
        iconView.setImageResource(iconRes);
        iconView.setColorFilter(active ? 0xffffffff : 0xff475569);
        button.addView(iconView, new LinearLayout.LayoutParams(dp(11), dp(11)));

        TextView countView = new TextView(activity);
        countView.setText(String.valueOf(count));
        countView.setTextSize(5.8f);
        countView.setTypeface(Typeface.DEFAULT_BOLD);
        countView.setTextColor(active ? 0xffffffff : 0xff475569);
        countView.setSingleLine(true);
        LinearLayout.LayoutParams countLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        countLp.leftMargin = dp(4);
        button.addView(countView, countLp);

        return button;
    }

    /**
     * Fixed-width gap one pixel tall, used between the two reaction buttons.
     */
    private View createActionSpacer(int widthDp) {
        View spacer = new View(activity);
        spacer.setLayoutParams(new LinearLayout.LayoutParams(dp(widthDp), 1));
        return spacer;
    }

    /**
     * Uses the upper-cased first char, or "T" when the author is null or empty.
     */
    private String getAvatarLetter(String author) {
        if (author == null || author.isEmpty()) {
            return "T";
        }
        return String.valueOf(Character.toUpperCase(author.charAt(0)));
    }

    /**
     * Locale.US keeps %d in ASCII digits whatever the device locale; post 7 with reaction -1 sends
     * "/twitterapkreaction 7 -1".
     */
    private void sendReaction(int postId, int reaction) {
        String command = String.format(Locale.US, "/twitterapkreaction %d %d", postId, reaction);
        activity.sendCommandV(command.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Swaps the containers and subtitle only; the draft text, status and pendingPost are left as
     * they were.
     */
    private void openComposer() {
        if (feedContainer != null) {
            feedContainer.setVisibility(View.GONE);
        }
        if (composeContainer != null) {
            composeContainer.setVisibility(View.VISIBLE);
        }
        if (titleView != null) {
            titleView.setText("Twitter");
        }
        if (subtitleView != null) {
            subtitleView.setText("Nova publicacao");
        }
    }

    private void showFeedMode() {
        if (feedContainer != null) {
            feedContainer.setVisibility(View.VISIBLE);
        }
        if (composeContainer != null) {
            composeContainer.setVisibility(View.GONE);
        }
        if (titleView != null) {
            titleView.setText("Twitter");
        }
        if (subtitleView != null) {
            subtitleView.setText("Linha do tempo");
        }
    }

    /**
     * Rejects empty or over-long trimmed text by setting an error on the input without sending
     * anything. On success it sets pendingPost and the status before sending and stays in compose
     * mode until showFeed arrives. Line breaks become spaces so the command stays on one line;
     * this does not change the length that was checked.
     */
    private void submitPost() {
        String text = composeInput != null ? composeInput.getText().toString().trim() : "";
        if (TextUtils.isEmpty(text)) {
            if (composeInput != null) {
                composeInput.setError("Digite algo");
            }
            return;
        }
        if (text.length() > MAX_POST_LENGTH) {
            if (composeInput != null) {
                composeInput.setError("Limite de 140 caracteres");
            }
            return;
        }

        pendingPost = true;
        if (composeStatus != null) {
            composeStatus.setText("Publicando agora...");
        }
        String normalizedText = text.replace('\n', ' ').replace('\r', ' ');
        String command = "/twitterapkpost " + normalizedText;
        activity.sendCommandV(command.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Back first leaves the composer if it is open, and only from the feed returns to the phone
     * home screen.
     */
    private void handleBack() {
        if (composeContainer != null && composeContainer.getVisibility() == View.VISIBLE) {
            showFeedMode();
            return;
        }
        activity.returnToMobilePhoneHome();
    }

    private void closeToGame() {
        activity.hideMobileTwitterMenu();
    }

    /**
     * The first show runs Util.ShowLayout, brings the overlay to the front and takes focus. Later
     * calls while visible only use showWithoutReset, so Util.ShowLayout is not repeated.
     */
    private void showInternal() {
        if (visible) {
            showWithoutReset();
            return;
        }

        Util.ShowLayout(rootLayout, true);
        rootLayout.bringToFront();
        rootLayout.requestFocus();
        visible = true;
    }

    /**
     * Percent-decodes a payload field; null or empty gives "".
     */
    private String decodeField(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        return Uri.decode(value);
    }

    /**
     * Locale.ROOT keeps lowercasing independent of the device language, for example the Turkish
     * dotless i. Spaces become underscores and all other chars stay as they are.
     */
    private String normalizeHandle(String author) {
        if (author == null || author.isEmpty()) {
            return "jogador";
        }
        return author.toLowerCase(Locale.ROOT).replace(' ', '_');
    }

    /**
     * Integer.parseInt throws NumberFormatException for null, non-numeric and out-of-range input,
     * so all of these give 0.
     */
    private int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * The cast truncates: at density 2.75, dp(7) is 19.25 and becomes 19.
     */
    private int dp(int value) {
        return (int) (value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Restores alpha and visibility without touching the flags or the content, so the activity can
     * bring back an overlay it hid for a while.
     */
    public void showWithoutReset() {
        rootLayout.setAlpha(1f);
        rootLayout.setVisibility(View.VISIBLE);
        rootLayout.bringToFront();
    }

    /**
     * Hides by alpha and visibility but keeps visible and pendingPost as they are.
     */
    public void hideWithoutReset() {
        rootLayout.setAlpha(0f);
        rootLayout.setVisibility(View.GONE);
    }

    /**
     * Does nothing when not shown. Otherwise it hides through Util.HideLayout, clears both flags
     * and resets to feed mode, while the draft text in composeInput is kept.
     */
    public void hide() {
        if (!visible) {
            return;
        }
        Util.HideLayout(rootLayout, true);
        visible = false;
        pendingPost = false;
        showFeedMode();
    }

    /**
     * Hides with no check and no Util.HideLayout call, then resets the same state as hide; the
     * view stays attached to the activity.
     */
    public void release() {
        hideWithoutReset();
        visible = false;
        pendingPost = false;
        showFeedMode();
    }
}
