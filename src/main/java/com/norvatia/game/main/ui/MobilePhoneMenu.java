/*
 * Builds an overlay phone screen, with a lock view and a home view, and attaches it to the game
 * activity. App buttons either send a fixed UTF-8 slash command through the activity or open
 * another menu. Each button first asks the activity to close this menu. While the menu is shown, a
 * main-looper handler refreshes the clock and date once a second. The menuVisible flag gates that
 * refresh loop and makes show and hide repeat-safe. The activity can also set the WhatsApp unread
 * badge at any time; the count is held between 0 and 99.
 */
package com.norvatia.game.main.ui;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.norvatia.game.R;
import com.norvatia.game.launcher.util.Util;
import com.norvatia.game.main.SAMP;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MobilePhoneMenu {
    private final SAMP activity;

    private final ConstraintLayout phoneLayout;
    private final View lockContainer;
    private final View homeContainer;
    private final TextView lockTimeView;
    private final TextView lockDateView;
    private final TextView homeTimeView;
    private final TextView whatsappBadgeView;
    /**
     * True from a full showInternal until hide or release; showWithoutReset and hideWithoutReset
     * leave it unchanged.
     */
    private boolean menuVisible;
    private int whatsAppUnreadCount;

    private final Handler clockHandler = new Handler(Looper.getMainLooper());
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, dd 'de' MMM", new Locale("pt", "BR"));

    /**
     * Reschedules itself only while menuVisible is true, so clearing the flag ends the loop after
     * its current tick even if nothing removes the callback.
     */
    private final Runnable clockUpdater = new Runnable() {
        @Override
        public void run() {
            updateClockViews();
            if (menuVisible) {
                clockHandler.postDelayed(this, 1000);
            }
        }
    };

    private static final byte[] CMD_STATUS = "/statuscel".getBytes(StandardCharsets.UTF_8);
    private static final byte[] CMD_WHATSAPP = "/whatsappapk".getBytes(StandardCharsets.UTF_8);
    private static final byte[] CMD_BANK = "/bankapk".getBytes(StandardCharsets.UTF_8);
    private static final byte[] CMD_TWITTER = "/twitterapk".getBytes(StandardCharsets.UTF_8);

    /**
     * The layout must be added to the activity before the views are looked up. All lookups are
     * null-checked, so a layout without a given id simply leaves that feature inactive.
     */
    public MobilePhoneMenu(SAMP context) {
        this.activity = context;

        LayoutInflater inflater = context.getLayoutInflater();
        phoneLayout = (ConstraintLayout) inflater.inflate(R.layout.mobile_phone_menu, null);

        context.addContentView(phoneLayout, new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT));

        lockContainer = phoneLayout.findViewById(R.id.mobile_phone_lock_container);
        homeContainer = phoneLayout.findViewById(R.id.mobile_phone_home_container);
        lockTimeView = phoneLayout.findViewById(R.id.mobile_phone_lock_time);
        lockDateView = phoneLayout.findViewById(R.id.mobile_phone_lock_date);
        homeTimeView = phoneLayout.findViewById(R.id.mobile_phone_home_time);
        whatsappBadgeView = phoneLayout.findViewById(R.id.mobile_phone_app_whatsapp_badge);

        phoneLayout.setVisibility(View.GONE);

        // A tap on the dimmed area around the panel closes the menu; the empty panel listener
        // below stops taps inside the panel from reaching this one.
        phoneLayout.setOnClickListener(v -> activity.hideMobilePhoneMenu());

        View panel = phoneLayout.findViewById(R.id.mobile_phone_panel);
        if (panel != null) {
            panel.setOnClickListener(v -> {
                // Intercept touches so they do not close the menu by tapping the container itself.
            });
        }

        View closeButton = phoneLayout.findViewById(R.id.mobile_phone_close);
        if (closeButton != null) {
            closeButton.setOnClickListener(v -> activity.hideMobilePhoneMenu());
        }

        View unlockButton = phoneLayout.findViewById(R.id.mobile_phone_unlock_button);
        if (unlockButton != null) {
            // Unlocking only swaps the lock and home containers in place; it sends nothing to the
            // server.
            unlockButton.setOnClickListener(v -> showHomeScreen());
        }

        setCommandButton(R.id.mobile_phone_app_status, CMD_STATUS);

        View bankButton = phoneLayout.findViewById(R.id.mobile_phone_app_bank);
        if (bankButton != null) {
            bankButton.setOnClickListener(v -> {
                activity.hideMobilePhoneMenu();
                activity.sendCommandV(CMD_BANK);
            });
        }

        View phoneButton = phoneLayout.findViewById(R.id.mobile_phone_app_phone);
        if (phoneButton != null) {
            phoneButton.setOnClickListener(v -> {
                activity.hideMobilePhoneMenu();
                activity.showMobileDialerMenu();
            });
        }

        View whatsappButton = phoneLayout.findViewById(R.id.mobile_phone_app_whatsapp);
        if (whatsappButton != null) {
            whatsappButton.setOnClickListener(v -> {
                // The badge is reset before the command is sent, so it reads zero even if the app
                // then fails to open.
                clearWhatsAppUnreadCount();
                activity.hideMobilePhoneMenu();
                activity.sendCommandV(CMD_WHATSAPP);
            });
        }

        View configButton = phoneLayout.findViewById(R.id.mobile_phone_app_config);
        if (configButton != null) {
            configButton.setOnClickListener(v -> {
                activity.hideMobilePhoneMenu();
                activity.showMobileExtraApp(MobileExtraAppMenu.APP_CONFIG);
            });
        }

        View youtubeButton = phoneLayout.findViewById(R.id.mobile_phone_app_youtube);
        if (youtubeButton != null) {
            youtubeButton.setOnClickListener(v -> {
                activity.hideMobilePhoneMenu();
                activity.showMobileExtraApp(MobileExtraAppMenu.APP_YOUTUBE);
            });
        }

        View twitterButton = phoneLayout.findViewById(R.id.mobile_phone_app_twitter);
        if (twitterButton != null) {
            twitterButton.setOnClickListener(v -> {
                activity.hideMobilePhoneMenu();
                activity.sendCommandV(CMD_TWITTER);
            });
        }

        menuVisible = false;
        whatsAppUnreadCount = 0;

        // Starts on the lock screen with fresh clock and badge text, so the first show has no
        // stale values.
        showLockScreen();
        updateClockViews();
        updateWhatsAppBadge();

        Util.HideLayout(phoneLayout, false);
    }

    private void updateClockViews() {
        Date now = new Date();
        String time = timeFormat.format(now);

        if (lockTimeView != null) {
            lockTimeView.setText(time);
        }

        if (homeTimeView != null) {
            homeTimeView.setText(time);
        }

        // The date uses a Brazilian Portuguese pattern, and its first letter is upper-cased. For
        // example, the weekday "sábado" at the start becomes "Sábado".
        if (lockDateView != null) {
            String date = dateFormat.format(now);
            if (!date.isEmpty()) {
                date = Character.toUpperCase(date.charAt(0)) + date.substring(1);
            }
            lockDateView.setText(date);
        }
    }

    private void showLockScreen() {
        if (lockContainer != null) {
            lockContainer.setVisibility(View.VISIBLE);
        }

        if (homeContainer != null) {
            homeContainer.setVisibility(View.GONE);
        }
    }

    private void showHomeScreen() {
        if (lockContainer != null) {
            lockContainer.setVisibility(View.GONE);
        }

        if (homeContainer != null) {
            homeContainer.setVisibility(View.VISIBLE);
        }
    }

    private void startClockUpdates() {
        // Removing before posting keeps exactly one updater chain. Without it, each repeated show
        // would add another chain and the clock would refresh several times a second.
        clockHandler.removeCallbacks(clockUpdater);
        clockHandler.post(clockUpdater);
    }

    private void stopClockUpdates() {
        clockHandler.removeCallbacks(clockUpdater);
    }

    private void setCommandButton(int id, byte[] command) {
        View button = phoneLayout.findViewById(id);

        if (button == null) {
            return;
        }

        button.setOnClickListener(v -> {
            activity.hideMobilePhoneMenu();
            activity.sendCommandV(command);
        });
    }

    public void show() {
        showInternal(false);
    }

    public void showHome() {
        showInternal(true);
    }

    /**
     * When the menu is already up, only the lock/home choice is applied and the clock loop is
     * restarted; the full show sequence is skipped.
     */
    private void showInternal(boolean startOnHome) {
        if (menuVisible) {
            showWithoutReset();

            if (startOnHome) {
                showHomeScreen();
            } else {
                showLockScreen();
            }

            return;
        }

        if (startOnHome) {
            showHomeScreen();
        } else {
            showLockScreen();
        }

        updateClockViews();
        startClockUpdates();

        Util.ShowLayout(phoneLayout, true);
        phoneLayout.bringToFront();
        phoneLayout.requestFocus();

        // The flag is set after the updater is posted. The first run executes later on the main
        // looper, so it already sees true here and reschedules.
        menuVisible = true;
    }

    public void hide() {
        if (!menuVisible) {
            return;
        }

        // Stopping the loop first means no pending tick writes to views after the layout is
        // hidden.
        stopClockUpdates();
        Util.HideLayout(phoneLayout, true);
        // Keep the current lock/home state.

        menuVisible = false;
    }

    /**
     * Does not set menuVisible. If the flag is false, the posted updater refreshes the clock once
     * and does not repeat.
     */
    public void showWithoutReset() {
        startClockUpdates();
        phoneLayout.setAlpha(1f);
        phoneLayout.setVisibility(View.VISIBLE);
        phoneLayout.bringToFront();
    }

    /**
     * Alpha and visibility are set directly here, leaving menuVisible untouched so a later
     * showWithoutReset can bring back the same state.
     */
    public void hideWithoutReset() {
        stopClockUpdates();
        phoneLayout.setAlpha(0f);
        phoneLayout.setVisibility(View.GONE);
    }

    public boolean isVisible() {
        return menuVisible;
    }

    public void setWhatsAppUnreadCount(int count) {
        // Clamps into 0..99: for example, 150 becomes 99 and -3 becomes 0.
        whatsAppUnreadCount = Math.max(0, Math.min(count, 99));
        updateWhatsAppBadge();
    }

    public void incrementWhatsAppUnreadCount() {
        // Caps at 99 so repeated calls cannot grow the count without bound.
        if (whatsAppUnreadCount < 99) {
            whatsAppUnreadCount++;
        }
        updateWhatsAppBadge();
    }

    public void clearWhatsAppUnreadCount() {
        whatsAppUnreadCount = 0;
        updateWhatsAppBadge();
    }

    private void updateWhatsAppBadge() {
        if (whatsappBadgeView == null) {
            return;
        }

        // A zero count hides the badge entirely instead of showing "0".
        if (whatsAppUnreadCount <= 0) {
            whatsappBadgeView.setVisibility(View.GONE);
            return;
        }

        whatsappBadgeView.setText(whatsAppUnreadCount > 99 ? "99+" : String.valueOf(whatsAppUnreadCount));
        whatsappBadgeView.setVisibility(View.VISIBLE);
    }

    /**
     * Also clears menuVisible, so any updater tick already queued will not reschedule.
     */
    public void release() {
        stopClockUpdates();
        hideWithoutReset();
        menuVisible = false;
    }
}
