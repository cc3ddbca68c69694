/*
 * Phone dialer overlay, inflated and added over the activity's content when built, then kept
 * hidden until show. Keypad taps append digits to numberView, and delete drops the last one. Call
 * hides the dialer and sends the typed number as a chat command through the activity's native
 * sendCommandV. A tap outside the panel or on close goes back to the phone home. The visible flag
 * makes repeated show or hide calls do nothing, so no fade restarts.
 */
package com.norvatia.game.main.ui;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.norvatia.game.R;
import com.norvatia.game.launcher.util.Util;
import com.norvatia.game.main.SAMP;

import java.nio.charset.StandardCharsets;

/**
 * The phone's dialer overlay: the keypad types a number and the call button sends "/ligar <number>".
 */
public class MobileDialerMenu {

    /**
     * Position i holds the id of the key for digit i, which the constructor's loop relies on:
     * KEY_IDS[3] appends "3".
     */
    private static final int[] KEY_IDS = {
            R.id.mobile_dialer_key_0, R.id.mobile_dialer_key_1, R.id.mobile_dialer_key_2,
            R.id.mobile_dialer_key_3, R.id.mobile_dialer_key_4, R.id.mobile_dialer_key_5,
            R.id.mobile_dialer_key_6, R.id.mobile_dialer_key_7, R.id.mobile_dialer_key_8,
            R.id.mobile_dialer_key_9
    };

    private final SAMP activity;
    private final ConstraintLayout rootLayout;
    private final TextView numberView;
    /**
     * Set by show and cleared by hide and release. It decides whether a show or hide call acts at
     * all.
     */
    private boolean visible;

    public MobileDialerMenu(SAMP activity) {
        this.activity = activity;
        rootLayout = (ConstraintLayout) activity.getLayoutInflater()
                .inflate(R.layout.mobile_dialer_menu, null);
        activity.addContentView(rootLayout, new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT));

        numberView = rootLayout.findViewById(R.id.mobile_dialer_number);

        rootLayout.setVisibility(View.GONE);
        // A tap outside the panel returns to the phone home screen; the panel keeps its own taps.
        rootLayout.setOnClickListener(v -> activity.returnToMobilePhoneHome());
        // An empty listener makes the panel clickable, so taps on its blank areas are consumed
        // there instead of reaching rootLayout and leaving the dialer.
        rootLayout.findViewById(R.id.mobile_dialer_panel).setOnClickListener(v -> {});
        rootLayout.findViewById(R.id.mobile_dialer_close).setOnClickListener(v -> activity.returnToMobilePhoneHome());

        for (int i = 0; i < KEY_IDS.length; i++) {
            final String digit = String.valueOf(i);
            rootLayout.findViewById(KEY_IDS[i]).setOnClickListener(v -> numberView.append(digit));
        }

        rootLayout.findViewById(R.id.mobile_dialer_delete).setOnClickListener(v -> {
            CharSequence number = numberView.getText();
            // Deleting on an empty number does nothing, rather than taking a subsequence with a
            // negative end.
            if (number.length() > 0) {
                numberView.setText(number.subSequence(0, number.length() - 1));
            }
        });

        rootLayout.findViewById(R.id.mobile_dialer_call).setOnClickListener(v -> call());

        Util.HideLayout(rootLayout, false);
    }

    private void call() {
        String number = numberView.getText().toString();
        // An empty number only shows a notice: the dialer stays open and nothing is sent. For
        // "912", the bytes sent are "/ligar 912" in UTF-8.
        if (number.isEmpty()) {
            activity.showInGameNotification("Digite um numero.");
            return;
        }
        // The dialer hides before the command is sent, so the typed number stays in the field for
        // the next show.
        hide();
        activity.sendCommandV(("/ligar " + number).getBytes(StandardCharsets.UTF_8));
    }

    public void show() {
        if (visible) {
            return;
        }
        Util.ShowLayout(rootLayout, true);
        rootLayout.bringToFront();
        rootLayout.requestFocus();
        visible = true;
    }

    public void hide() {
        if (!visible) {
            return;
        }
        Util.HideLayout(rootLayout, true);
        visible = false;
    }

    /**
     * The layout stays attached, only hidden.
     */
    public void release() {
        rootLayout.setVisibility(View.GONE);
        visible = false;
    }
}
