/*
 * Drives a phone-style bank overlay with three panes (home, Pix form and receipt) and switches
 * between them with switchMode, which also sets the title and subtitle. Data arrives as
 * pipe-separated, URI-encoded payloads: showState fills the home balances and showReceipt fills
 * the receipt, and both then show the overlay. Outgoing actions go through activity.sendCommandV
 * as UTF-8 commands: a refresh, and a Pix transfer built from the two inputs. pendingPixSubmission
 * is set when a transfer is sent and blocks a second send. Back, done, outside taps, refresh,
 * hide, release and an arriving receipt all clear it.
 */
package com.norvatia.game.main.ui;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.norvatia.game.R;
import com.norvatia.game.launcher.util.Util;
import com.norvatia.game.main.SAMP;

import java.nio.charset.StandardCharsets;

public class MobileBankMenu {

    /**
     * Pane ids for switchMode; currentMode always holds one of these three.
     */
    private static final int MODE_HOME = 0;
    private static final int MODE_PIX = 1;
    private static final int MODE_RECEIPT = 2;
    private static final byte[] CMD_REFRESH = "/bankapk".getBytes(StandardCharsets.UTF_8);

    private final SAMP activity;
    private final ConstraintLayout rootLayout;
    private final ConstraintLayout panelLayout;
    private final View homeContent;
    private final View pixContent;
    private final View receiptContent;
    private final TextView titleView;
    private final TextView subtitleView;
    private final TextView balanceView;
    private final TextView cashView;
    private final TextView cpfView;
    private final TextView pixStatusView;
    private final EditText pixTargetInput;
    private final EditText pixValueInput;
    private final TextView pixSummaryView;
    private final TextView pixSubmitButton;
    private final TextView receiptTargetView;
    private final TextView receiptCpfView;
    private final TextView receiptValueView;
    private final TextView receiptBalanceView;
    private final TextView receiptTransactionView;
    private final TextView receiptDateView;
    private boolean visible;
    /**
     * Set from a sent Pix command until a receipt, a refresh or a reset path clears it; while it
     * is set, showState does not jump back to the home pane.
     */
    private boolean pendingPixSubmission;
    private int currentMode = MODE_HOME;

    public MobileBankMenu(SAMP activity) {
        this.activity = activity;
        rootLayout = (ConstraintLayout) activity.getLayoutInflater()
                .inflate(R.layout.mobile_bank_menu, null);
        activity.addContentView(rootLayout, new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT));

        panelLayout = rootLayout.findViewById(R.id.mobile_bank_panel);
        homeContent = rootLayout.findViewById(R.id.mobile_bank_home_content);
        pixContent = rootLayout.findViewById(R.id.mobile_bank_pix_content);
        receiptContent = rootLayout.findViewById(R.id.mobile_bank_receipt_content);
        titleView = rootLayout.findViewById(R.id.mobile_bank_title);
        subtitleView = rootLayout.findViewById(R.id.mobile_bank_subtitle);
        balanceView = rootLayout.findViewById(R.id.mobile_bank_balance);
        cashView = rootLayout.findViewById(R.id.mobile_bank_cash);
        cpfView = rootLayout.findViewById(R.id.mobile_bank_cpf);
        pixStatusView = rootLayout.findViewById(R.id.mobile_bank_pix_status);
        pixTargetInput = rootLayout.findViewById(R.id.mobile_bank_pix_target);
        pixValueInput = rootLayout.findViewById(R.id.mobile_bank_pix_value);
        pixSummaryView = rootLayout.findViewById(R.id.mobile_bank_pix_summary);
        pixSubmitButton = rootLayout.findViewById(R.id.mobile_bank_pix_submit);
        receiptTargetView = rootLayout.findViewById(R.id.mobile_bank_receipt_target);
        receiptCpfView = rootLayout.findViewById(R.id.mobile_bank_receipt_cpf);
        receiptValueView = rootLayout.findViewById(R.id.mobile_bank_receipt_value);
        receiptBalanceView = rootLayout.findViewById(R.id.mobile_bank_receipt_balance);
        receiptTransactionView = rootLayout.findViewById(R.id.mobile_bank_receipt_transaction);
        receiptDateView = rootLayout.findViewById(R.id.mobile_bank_receipt_date);

        rootLayout.setVisibility(View.GONE);
        // A tap on the area outside the panel leaves the bank for the phone home screen; the empty
        // panel listener stops taps on the panel itself from reaching this handler.
        rootLayout.setOnClickListener(v -> closeToPhoneMenu());
        panelLayout.setOnClickListener(v -> {});

        View backButton = rootLayout.findViewById(R.id.mobile_bank_back);
        if (backButton != null) {
            backButton.setOnClickListener(v -> handleBack());
        }

        View refreshButton = rootLayout.findViewById(R.id.mobile_bank_refresh);
        if (refreshButton != null) {
            refreshButton.setOnClickListener(v -> {
                // Clears the pending flag before asking for fresh state, so the showState that
                // answers can return to the home pane.
                pendingPixSubmission = false;
                activity.sendCommandV(CMD_REFRESH);
            });
        }

        View pixButton = rootLayout.findViewById(R.id.mobile_bank_pix_button);
        if (pixButton != null) {
            pixButton.setOnClickListener(v -> switchMode(MODE_PIX));
        }

        if (pixSubmitButton != null) {
            pixSubmitButton.setOnClickListener(v -> submitPix());
        }

        View receiptDoneButton = rootLayout.findViewById(R.id.mobile_bank_receipt_done);
        if (receiptDoneButton != null) {
            receiptDoneButton.setOnClickListener(v -> {
                pendingPixSubmission = false;
                clearPixForm();
                switchMode(MODE_HOME);
            });
        }

        // switchMode(MODE_HOME) sets pane visibility and title text before the overlay is first
        // shown.
        rootLayout.setVisibility(View.GONE);
        switchMode(MODE_HOME);
        Util.HideLayout(rootLayout, false);
    }

    /**
     * Needs five pipe fields, and parts[0] is not read. Fields 1-3 are decoded into balance, cash
     * and CPF, and field 4 must be exactly "1" for Pix to show as active. For example,
     * "x|100%2C00|5|123|1" shows "100,00", "5", "123" and "Pix ativo".
     */
    public void showState(String payload) {
        String[] parts = splitLine(payload, 5);
        if (parts == null) {
            return;
        }

        balanceView.setText(decodeField(parts[1]));
        cashView.setText(decodeField(parts[2]));
        cpfView.setText(decodeField(parts[3]));
        pixStatusView.setText("1".equals(parts[4]) ? "Pix ativo" : "Pix indisponivel");

        // A state update during a transfer, or while the receipt is on screen, keeps the current
        // pane, so the user is not pulled off the form or the receipt.
        if (!pendingPixSubmission && currentMode != MODE_RECEIPT) {
            switchMode(MODE_HOME);
        }
        show();
    }

    public void showReceipt(String payload) {
        // Needs seven pipe fields, and parts[0] is unused. Fields 1-6 fill target, CPF, value,
        // balance, transaction and date, and fixed prefixes are added to the CPF and the two
        // amounts.
        String[] parts = splitLine(payload, 7);
        if (parts == null) {
            return;
        }

        receiptTargetView.setText(decodeField(parts[1]));
        receiptCpfView.setText("CPF: " + decodeField(parts[2]));
        receiptValueView.setText("R$ " + decodeField(parts[3]));
        receiptBalanceView.setText("R$ " + decodeField(parts[4]));
        receiptTransactionView.setText(decodeField(parts[5]));
        receiptDateView.setText(decodeField(parts[6]));

        // The receipt ends the transfer: the flag and form are reset before the receipt pane
        // appears.
        pendingPixSubmission = false;
        clearPixForm();
        switchMode(MODE_RECEIPT);
        show();
    }

    /**
     * Does nothing while a submission is pending. Only emptiness is checked. Both values go into
     * the command as typed, e.g. "12" and "50" give "/bankapkpix 12 50".
     */
    private void submitPix() {
        if (pendingPixSubmission) {
            return;
        }
        // A null input counts as empty, so a layout without these fields can never send.
        String target = pixTargetInput != null ? pixTargetInput.getText().toString().trim() : "";
        String amount = pixValueInput != null ? pixValueInput.getText().toString().trim() : "";
        if (target.isEmpty()) {
            if (pixTargetInput != null) {
                pixTargetInput.setError("ID ou nick invalido");
            }
            return;
        }
        if (TextUtils.isEmpty(amount)) {
            if (pixValueInput != null) {
                pixValueInput.setError("Valor invalido");
            }
            return;
        }

        // The flag is set before sending so a double tap cannot send the command twice.
        pendingPixSubmission = true;
        if (pixSummaryView != null) {
            pixSummaryView.setText("Processando envio de R$ " + amount + " para " + target + ".");
        }

        String command = "/bankapkpix " + target + " " + amount;
        activity.sendCommandV(command.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * From the Pix or receipt pane, back returns to home inside the bank; only from home does it
     * leave to the phone menu.
     */
    private void handleBack() {
        if (currentMode == MODE_PIX || currentMode == MODE_RECEIPT) {
            pendingPixSubmission = false;
            clearPixForm();
            switchMode(MODE_HOME);
            return;
        }

        closeToPhoneMenu();
    }

    /**
     * Null panes are skipped, and titles are set only when both title views exist. Entering
     * MODE_PIX also restores the default summary, which replaces any "Processando" text.
     */
    private void switchMode(int mode) {
        currentMode = mode;
        if (homeContent != null) {
            homeContent.setVisibility(mode == MODE_HOME ? View.VISIBLE : View.GONE);
        }
        if (pixContent != null) {
            pixContent.setVisibility(mode == MODE_PIX ? View.VISIBLE : View.GONE);
        }
        if (receiptContent != null) {
            receiptContent.setVisibility(mode == MODE_RECEIPT ? View.VISIBLE : View.GONE);
        }
        if (titleView == null || subtitleView == null) {
            return;
        }

        if (mode == MODE_PIX) {
            titleView.setText("PIX");
            subtitleView.setText("Transferencia instantanea");
            if (pixSummaryView != null) {
                pixSummaryView.setText("O envio sera processado usando o saldo da conta bancaria.");
            }
        } else if (mode == MODE_RECEIPT) {
            titleView.setText("COMPROVANTE");
            subtitleView.setText("Pix concluido com sucesso");
        } else {
            titleView.setText("BANCO");
            subtitleView.setText("Conta digital");
        }
    }

    /**
     * Clears the text and error markers on both inputs and restores the default summary; it does
     * not touch pendingPixSubmission, so callers reset that flag themselves.
     */
    private void clearPixForm() {
        if (pixTargetInput != null) {
            pixTargetInput.setText("");
            pixTargetInput.setError(null);
        }
        if (pixValueInput != null) {
            pixValueInput.setText("");
            pixValueInput.setError(null);
        }
        if (pixSummaryView != null) {
            pixSummaryView.setText("O envio sera processado usando o saldo da conta bancaria.");
        }
    }

    /**
     * Resets to the home pane with an empty form before calling returnToMobilePhoneHome; this
     * method does not hide the overlay itself.
     */
    private void closeToPhoneMenu() {
        pendingPixSubmission = false;
        clearPixForm();
        switchMode(MODE_HOME);
        activity.returnToMobilePhoneHome();
    }

    /**
     * Splits on a literal '|' with a limit, so at most expectedParts fields come back and the last
     * one keeps any further pipes. Null, empty or short input yields null and the caller drops the
     * update. For example, "a|b" with 5 gives null, while "a|b|||" gives five fields, three of
     * them empty.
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
     * Null or empty becomes ""; anything else is percent-decoded, so a value can carry a pipe as
     * %7C without breaking the split.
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
     * Acts only after show(), and also resets the pending flag, the form and the pane, so the next
     * opening starts on home.
     */
    public void hide() {
        if (!visible) {
            return;
        }
        Util.HideLayout(rootLayout, true);
        visible = false;
        pendingPixSubmission = false;
        clearPixForm();
        switchMode(MODE_HOME);
    }

    /**
     * Leaves visible unchanged, so a later hide() still runs its full reset.
     */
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
     * Hides instantly and resets every piece of state; the layout stays attached to the activity.
     */
    public void release() {
        hideWithoutReset();
        visible = false;
        pendingPixSubmission = false;
        clearPixForm();
        switchMode(MODE_HOME);
    }
}
