/*
 * Builds a full-screen login overlay from an inflated layout, attaches it over the activity's
 * content, and keeps it hidden until show() is called. Each of the four buttons passes a fixed
 * UTF-8 command byte array to the native sendCommand method. show() and showWithoutReset() start
 * the looping theme music, put the fixed background image in place and start the bouncing music
 * bars; hide() and hideWithoutReset() undo those steps. Only show() and hide() change menuVisible,
 * so the WithoutReset pair changes what is on screen without updating that flag. release() frees
 * the media players and stops the animators, but leaves the layout attached.
 */
package com.norvatia.game.main.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.norvatia.game.R;
import com.norvatia.game.launcher.util.Util;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class MobileAuthMenu {

    /**
     * Encoded once as UTF-8, so every click passes the same prebuilt byte array without encoding
     * again.
     */
    private static final byte[] CMD_LOGIN = "/logar".getBytes(StandardCharsets.UTF_8);
    private static final byte[] CMD_REGISTER = "/registrar".getBytes(StandardCharsets.UTF_8);
    private static final byte[] CMD_RECOVER = "/recuperar".getBytes(StandardCharsets.UTF_8);
    private static final byte[] CMD_CREDITS = "/creditos".getBytes(StandardCharsets.UTF_8);

    private final ConstraintLayout authLayout;
    private final ImageView backgroundImage;
    private final PlayerView backgroundVideo;
    private final View musicIndicator;
    /**
     * Three bar views, indexed in step with the durations and values tables in
     * startMusicIndicatorAnimation; an entry is null if the layout lacks that id.
     */
    private final View[] musicBars;
    /**
     * Holds one AnimatorSet per non-null bar while the indicator runs; an empty list means nothing
     * has been started since the last stop.
     */
    private final List<Animator> musicAnimators = new ArrayList<>();
    /**
     * Tracks the animated show/hide state rather than the view's real visibility, because only
     * show() and hide() assign it.
     */
    private boolean menuVisible;
    /**
     * Created lazily on the first start and reused after that; it is null after release() or when
     * MediaPlayer.create failed.
     */
    private MediaPlayer loginThemePlayer;
    private ExoPlayer authVideoPlayer;

    public MobileAuthMenu(Activity activity) {
        // Inflated with a null parent and then attached with MATCH_PARENT params, so the overlay
        // covers the whole activity content.
        authLayout = (ConstraintLayout) activity.getLayoutInflater()
                .inflate(R.layout.mobile_auth_menu, null);
        activity.addContentView(authLayout, new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT));

        authLayout.setVisibility(View.GONE);
        // Registering any listener makes the root clickable, and that is how it consumes the touch
        // instead of passing it to the views underneath.
        authLayout.setOnClickListener(v -> {
            // bloqueia o toque em qualquer lugar
        });

        backgroundImage = authLayout.findViewById(R.id.mobile_auth_background_image);
        backgroundVideo = authLayout.findViewById(R.id.mobile_auth_background_video);
        musicIndicator = authLayout.findViewById(R.id.mobile_auth_music_indicator);
        musicBars = new View[]{
                authLayout.findViewById(R.id.mobile_auth_music_bar_1),
                authLayout.findViewById(R.id.mobile_auth_music_bar_2),
                authLayout.findViewById(R.id.mobile_auth_music_bar_3)
        };
        View menuPanel = authLayout.findViewById(R.id.mobile_auth_menu_panel);
        if (menuPanel != null) {
            // Uses the same empty-listener technique, so taps on the panel's blank areas stop at
            // the panel.
            menuPanel.setOnClickListener(v -> {
            });
        }

        setCommandListener(R.id.mobile_auth_button_login, CMD_LOGIN);
        setCommandListener(R.id.mobile_auth_button_register, CMD_REGISTER);
        setCommandListener(R.id.mobile_auth_button_recover, CMD_RECOVER);
        setCommandListener(R.id.mobile_auth_button_credits, CMD_CREDITS);
        menuVisible = false;
        Util.HideLayout(authLayout, false);
    }

    /**
     * Buttons missing from the layout are skipped without error, so a layout that lacks one of the
     * four ids still loads.
     */
    private void setCommandListener(int buttonId, final byte[] command) {
        View button = authLayout.findViewById(buttonId);
        if (button == null) {
            return;
        }
        button.setOnClickListener(v -> sendCommand(command));
    }

    /**
     * A repeat call while already shown takes the shortcut: it forces alpha and visibility,
     * restarts media, and skips the Util.ShowLayout transition and requestFocus.
     */
    public void show() {
        if (menuVisible) {
            showWithoutReset();
            return;
        }
        Util.ShowLayout(authLayout, true);
        authLayout.bringToFront();
        authLayout.requestFocus();
        startBackgroundVideo();
        startLoginTheme();
        startMusicIndicatorAnimation();
        menuVisible = true;
    }

    /**
     * Returns early unless the menu was opened through show(), so a second hide() does not repeat
     * the media teardown or the hide transition.
     */
    public void hide() {
        if (!menuVisible) {
            return;
        }
        pauseBackgroundVideo();
        stopLoginTheme();
        stopMusicIndicatorAnimation();
        Util.HideLayout(authLayout, true);
        menuVisible = false;
    }

    /**
     * Sets alpha to 1 and visibility to VISIBLE directly, with no transition, and leaves
     * menuVisible unchanged, so isVisible() can differ from what is on screen after this call.
     */
    public void showWithoutReset() {
        authLayout.setAlpha(1f);
        authLayout.setVisibility(View.VISIBLE);
        authLayout.bringToFront();
        startBackgroundVideo();
        startLoginTheme();
        startMusicIndicatorAnimation();
    }

    /**
     * Hides instantly through alpha 0 and GONE, stops media and animation, and does not clear
     * menuVisible.
     */
    public void hideWithoutReset() {
        pauseBackgroundVideo();
        stopLoginTheme();
        stopMusicIndicatorAnimation();
        authLayout.setAlpha(0f);
        authLayout.setVisibility(View.GONE);
    }

    public boolean isVisible() {
        return menuVisible;
    }

    /**
     * Errors from release are swallowed and the field is nulled anyway, so a later startLoginTheme
     * builds a fresh player.
     */
    public void release() {
        stopMusicIndicatorAnimation();
        releaseBackgroundVideo();
        if (loginThemePlayer != null) {
            try {
                loginThemePlayer.release();
            } catch (Exception ignored) {
            }
            loginThemePlayer = null;
        }
    }

    /**
     * Any failure is swallowed, so a broken audio resource leaves the menu silent instead of
     * throwing; the isPlaying check keeps repeated show calls from restarting the track.
     */
    private void startLoginTheme() {
        try {
            if (loginThemePlayer == null) {
                loginThemePlayer = MediaPlayer.create(authLayout.getContext(), R.raw.login_theme);
                // MediaPlayer.create returns null when it cannot prepare a player; leaving the
                // field null lets the next call try again.
                if (loginThemePlayer == null) {
                    return;
                }
                loginThemePlayer.setLooping(true);
            }
            if (!loginThemePlayer.isPlaying()) {
                loginThemePlayer.start();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Pauses instead of stopping and then rewinds to 0, so the same prepared player plays again
     * from the start on the next startLoginTheme.
     */
    private void stopLoginTheme() {
        if (loginThemePlayer == null) {
            return;
        }
        try {
            if (loginThemePlayer.isPlaying()) {
                loginThemePlayer.pause();
            }
            loginThemePlayer.seekTo(0);
        } catch (Exception ignored) {
        }
    }

    /**
     * Releases any player left over from before, then keeps the video view hidden and shows the
     * bg_red image as the background.
     */
    private void startBackgroundVideo() {
        releaseBackgroundVideo();

        // Usa imagem de background fixa em vez do video.
        if (backgroundVideo != null) {
            backgroundVideo.setVisibility(View.GONE);
        }
        if (backgroundImage != null) {
            backgroundImage.setImageResource(R.drawable.bg_red);
            backgroundImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only swaps which view is visible; the player object is left untouched.
     */
    private void pauseBackgroundVideo() {
        if (backgroundVideo != null) {
            backgroundVideo.setVisibility(View.GONE);
        }
        if (backgroundImage != null) {
            backgroundImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Nulls the player even if release threw, and detaches it from the view before hiding the
     * view.
     */
    private void releaseBackgroundVideo() {
        if (authVideoPlayer != null) {
            try {
                authVideoPlayer.release();
            } catch (Exception ignored) {
            }
            authVideoPlayer = null;
        }
        if (backgroundVideo != null) {
            backgroundVideo.setPlayer(null);
            backgroundVideo.setVisibility(View.GONE);
        }
        if (backgroundImage != null) {
            backgroundImage.setImageResource(R.drawable.bg_red);
            backgroundImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs once per cycle: if animators already exist it only resets bar alpha and returns, so
     * repeated show calls do not stack extra animator sets.
     */
    private void startMusicIndicatorAnimation() {
        if (musicIndicator == null || musicBars.length == 0) {
            return;
        }
        musicIndicator.setVisibility(View.VISIBLE);
        if (!musicAnimators.isEmpty()) {
            for (View bar : musicBars) {
                if (bar != null) {
                    bar.setAlpha(1f);
                }
            }
            return;
        }

        // Rows are read by bar index, so there must be at least as many rows as musicBars has
        // entries (three here).
        long[] durations = new long[]{460L, 620L, 540L};
        float[][] values = new float[][]{
                new float[]{0.45f, 1.0f, 0.60f, 0.92f},
                new float[]{0.72f, 0.35f, 1.0f, 0.55f},
                new float[]{0.55f, 0.88f, 0.40f, 1.0f}
        };

        for (int i = 0; i < musicBars.length; i++) {
            View bar = musicBars[i];
            if (bar == null) {
                continue;
            }
            // Puts the pivot on the bottom edge so the bar grows upward; getHeight() is 0 before
            // layout, and then the pivot sits at the top instead.
            bar.setPivotY(bar.getHeight());
            bar.setScaleY(0.65f);
            bar.setAlpha(1f);

            // Each bar runs through its own keyframes, then plays them in reverse without end; for
            // example, bar 0 goes 0.45, 1.0, 0.60, 0.92 over 460 ms. The different durations keep
            // the bars out of step.
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(bar, View.SCALE_Y, values[i]);
            scaleY.setDuration(durations[i]);
            scaleY.setRepeatMode(ValueAnimator.REVERSE);
            scaleY.setRepeatCount(ValueAnimator.INFINITE);

            // Uses the bar's scale duration so the alpha pulse stays locked to the scale cycle.
            ObjectAnimator alpha = ObjectAnimator.ofFloat(bar, View.ALPHA, 0.60f, 1.0f, 0.80f);
            alpha.setDuration(durations[i]);
            alpha.setRepeatMode(ValueAnimator.REVERSE);
            alpha.setRepeatCount(ValueAnimator.INFINITE);

            AnimatorSet set = new AnimatorSet();
            set.playTogether(scaleY, alpha);
            set.start();
            musicAnimators.add(set);
        }
    }

    /**
     * Cancels each stored set and clears the list so the next start builds new ones, then resets
     * scale and alpha to 1 so no bar stays frozen mid-pulse.
     */
    private void stopMusicIndicatorAnimation() {
        if (musicIndicator != null) {
            musicIndicator.setVisibility(View.GONE);
        }
        for (Animator animator : musicAnimators) {
            if (animator != null) {
                animator.cancel();
            }
        }
        musicAnimators.clear();
        for (View bar : musicBars) {
            if (bar != null) {
                bar.setScaleY(1f);
                bar.setAlpha(1f);
            }
        }
    }

    /**
     * Implemented in native code; it receives the raw UTF-8 bytes of one of the four command
     * constants.
     */
    native void sendCommand(byte[] command);
}
