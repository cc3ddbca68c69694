/*
 * Shows an in-call overlay whose content comes entirely from showState payloads, where four
 * pipe-separated, URI-decoded fields give the mode, contact name, number and status. Mode IN shows
 * the answer button, ACT shows the voice hint, and any other value is shown as an outgoing call.
 * The answer and decline buttons send fixed UTF-8 commands through activity.sendCommandV and do
 * not hide the overlay themselves. show() and hide() track the visible flag, while the
 * WithoutReset variants only change alpha and visibility.
 */
package com.norvatia.game.main.ui;

import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.norvatia.game.R;
import com.norvatia.game.launcher.util.Util;
import com.norvatia.game.main.SAMP;

import java.nio.charset.StandardCharsets;

public class MobileCallMenu {

    private static final byte[] CMD_ANSWER = "/at".getBytes(StandardCharsets.UTF_8);
    private static final byte[] CMD_HANGUP = "/des".getBytes(StandardCharsets.UTF_8);

    private final SAMP activity;
    private final ConstraintLayout rootLayout;
    private final ConstraintLayout panelLayout;
    private final TextView titleView;
    private final TextView nameView;
    private final TextView numberView;
    private final TextView statusView;
    private final TextView voiceHintView;
    private final View answerButton;
    private final View declineButton;
    private final TextView answerLabel;
    private final TextView declineLabel;
    private boolean visible;

    public MobileCallMenu(SAMP activity) {
        this.activity = activity;
        rootLayout = (ConstraintLayout) activity.getLayoutInflater()
                .inflate(R.layout.mobile_call_menu, null);
        activity.addContentView(rootLayout, new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT));

        panelLayout = rootLayout.findViewById(R.id.mobile_call_panel);
        titleView = rootLayout.findViewById(R.id.mobile_call_title);
        nameView = rootLayout.findViewById(R.id.mobile_call_name);
        numberView = rootLayout.findViewById(R.id.mobile_call_number);
        statusView = rootLayout.findViewById(R.id.mobile_call_status);
        voiceHintView = rootLayout.findViewById(R.id.mobile_call_voice_hint);
        answerButton = rootLayout.findViewById(R.id.mobile_call_answer);
        declineButton = rootLayout.findViewById(R.id.mobile_call_decline);
        answerLabel = rootLayout.findViewById(R.id.mobile_call_answer_label);
        declineLabel = rootLayout.findViewById(R.id.mobile_call_decline_label);

        rootLayout.setVisibility(View.GONE);
        // The root is made non-clickable and non-focusable, so touches outside the panel are not
        // consumed here and reach the views beneath; the empty panel listener still consumes taps
        // on the panel.
        rootLayout.setClickable(false);
        rootLayout.setFocusable(false);
        panelLayout.setOnClickListener(v -> {});

        if (answerButton != null) {
            answerButton.setOnClickListener(v -> activity.sendCommandV(CMD_ANSWER));
        }
        if (declineButton != null) {
            declineButton.setOnClickListener(v -> activity.sendCommandV(CMD_HANGUP));
        }

        Util.HideLayout(rootLayout, false);
    }

    public void showState(String payload) {
        // All four fields are required, and the limit of 4 keeps extra pipes in the status, so
        // "ACT|A|5551|ok|x" gives the status "ok|x".
        String[] parts = splitLine(payload, 4);
        if (parts == null) {
            return;
        }

        String mode = decodeField(parts[0]);
        String contactName = decodeField(parts[1]);
        String contactNumber = decodeField(parts[2]);
        String status = decodeField(parts[3]);

        // For example, "IN||123|" gives the title RECEBENDO, the fallback name "Ligacao", the
        // number 123 and the IN default status.
        titleView.setText(getTitleForMode(mode));
        nameView.setText(contactName.isEmpty() ? "Ligacao" : contactName);
        numberView.setText(contactNumber);
        statusView.setText(status.isEmpty() ? getDefaultStatusForMode(mode) : status);
        // The voice hint appears only for a connected call.
        voiceHintView.setVisibility("ACT".equals(mode) ? View.VISIBLE : View.GONE);

        // Only IN shows the answer control; for ACT and any unknown mode the remaining button
        // works as hang-up, and its label is changed to match.
        if ("IN".equals(mode)) {
            answerButton.setVisibility(View.VISIBLE);
            answerLabel.setVisibility(View.VISIBLE);
            declineLabel.setText("Recusar");
        } else {
            answerButton.setVisibility(View.GONE);
            answerLabel.setVisibility(View.GONE);
            declineLabel.setText("Desligar");
        }

        show();
    }

    /**
     * Any mode other than IN or ACT, including empty or unknown text, gets the outgoing-call
     * title.
     */
    private String getTitleForMode(String mode) {
        if ("IN".equals(mode)) {
            return "RECEBENDO";
        }
        if ("ACT".equals(mode)) {
            return "EM LIGACAO";
        }
        return "LIGANDO";
    }

    /**
     * Uses the same fallback order as getTitleForMode, and is used only when the payload's status
     * field is empty.
     */
    private String getDefaultStatusForMode(String mode) {
        if ("IN".equals(mode)) {
            return "Ligando para voce";
        }
        if ("ACT".equals(mode)) {
            return "Chamada conectada";
        }
        return "Chamando...";
    }

    /**
     * Returns null on null, empty or short input, so showState drops that update and keeps the
     * current display.
     */
    private String[] splitLine(String payload, int expectedParts) {
        if (payload == null || payload.isEmpty()) {
            return null;
        }
        String[] parts = payload.split("\\|", expectedParts);
        if (parts.length < expectedParts) {
            return null;
        }
        return parts;
    }

    /**
     * Null or empty becomes ""; anything else is percent-decoded, so "%7C" inside a field gives a
     * literal pipe.
     */
    private String decodeField(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        return Uri.decode(value);
    }

    /**
     * A repeat call while visible skips the Util transition and only forces alpha, visibility and
     * z-order.
     */
    public void show() {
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
     * Does nothing unless opened through show(), so a second hide() does not repeat the
     * transition.
     */
    public void hide() {
        if (!visible) {
            return;
        }
        Util.HideLayout(rootLayout, true);
        visible = false;
    }

    public void showWithoutReset() {
        rootLayout.setAlpha(1f);
        rootLayout.setVisibility(View.VISIBLE);
        rootLayout.bringToFront();
    }

    public void hideWithoutReset() {
        rootLayout.setAlpha(0f);
        rootLayout.setVisibility(View.GONE);
    }

    /**
     * Hides instantly and clears the flag, so the next show() runs the full Util transition again.
     */
    public void release() {
        hideWithoutReset();
        visible = false;
    }
}
