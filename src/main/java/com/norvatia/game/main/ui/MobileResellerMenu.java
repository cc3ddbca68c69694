/*
 * Shows a vehicle reseller panel over the game activity and rebuilds its contents from a text
 * payload. The payload has one header line for the selected vehicle and one line per owned
 * vehicle. Each field is pipe-separated and URL-decoded. Taps on cards and action buttons are sent
 * back as "/revendedoraapk <action> <slot>" commands. Those commands use action codes 0 to 3,
 * where 3 also carries a transfer target. The selection held here changes only when a new payload
 * is rendered, and the sell, insurance and transfer actions do nothing until a header line has set
 * a slot of 0 or more.
 */
package com.norvatia.game.main.ui;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.norvatia.game.R;
import com.norvatia.game.launcher.util.Util;
import com.norvatia.game.main.SAMP;

import java.nio.charset.StandardCharsets;

public class MobileResellerMenu {
    private final SAMP activity;
    private final ConstraintLayout rootLayout;
    private final View panelLayout;
    private final LinearLayout vehicleList;
    private final TextView selectedNameView;
    private final TextView selectedPlateView;
    private final TextView selectedResaleView;
    private final TextView selectedInsuranceView;
    private final TextView transferFeeView;
    private final TextView insuranceButton;
    private final TextView emptyView;

    /**
     * Slot of the vehicle named in the last header line; -1 means nothing is selected and blocks
     * every selection-based action.
     */
    private int selectedSlot = -1;
    private boolean selectedInsured = false;
    /**
     * Set only by show and hide; showWithoutReset checks it so an overlay that the player closed
     * is not brought back.
     */
    private boolean visible;

    public MobileResellerMenu(SAMP activity) {
        this.activity = activity;

        LayoutInflater inflater = activity.getLayoutInflater();
        rootLayout = (ConstraintLayout) inflater.inflate(R.layout.mobile_reseller_menu, null);
        activity.addContentView(rootLayout, new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT));

        panelLayout = rootLayout.findViewById(R.id.mobile_reseller_panel);
        vehicleList = rootLayout.findViewById(R.id.mobile_reseller_vehicle_list);
        selectedNameView = rootLayout.findViewById(R.id.mobile_reseller_selected_name);
        selectedPlateView = rootLayout.findViewById(R.id.mobile_reseller_selected_plate);
        selectedResaleView = rootLayout.findViewById(R.id.mobile_reseller_selected_resale);
        selectedInsuranceView = rootLayout.findViewById(R.id.mobile_reseller_selected_insurance);
        transferFeeView = rootLayout.findViewById(R.id.mobile_reseller_transfer_fee);
        insuranceButton = rootLayout.findViewById(R.id.mobile_reseller_action_insurance);
        emptyView = rootLayout.findViewById(R.id.mobile_reseller_empty);

        rootLayout.setVisibility(View.GONE);
        // Tapping outside the panel closes it; the panel's empty listener consumes its own taps so
        // they do not close it.
        rootLayout.setOnClickListener(v -> activity.hideMobileResellerMenu());
        if (panelLayout != null) {
            panelLayout.setOnClickListener(v -> {
            });
        }

        View closeButton = rootLayout.findViewById(R.id.mobile_reseller_close);
        if (closeButton != null) {
            closeButton.setOnClickListener(v -> activity.hideMobileResellerMenu());
        }

        // Sell and insurance map to action codes 1 and 2; transfer needs a target and goes through
        // a dialog instead.
        bindAction(R.id.mobile_reseller_action_sell, 1);
        bindAction(R.id.mobile_reseller_action_insurance, 2);

        View transferButton = rootLayout.findViewById(R.id.mobile_reseller_action_transfer);
        if (transferButton != null) {
            transferButton.setOnClickListener(v -> showTransferDialog());
        }

        Util.HideLayout(rootLayout, false);
    }

    /**
     * The slot is read when the button is clicked, not when it is bound, so it always uses the
     * latest rendered selection. For example, action 2 with slot 4 sends "/revendedoraapk 2 4".
     */
    private void bindAction(int id, int action) {
        View button = rootLayout.findViewById(id);
        if (button == null) {
            return;
        }
        button.setOnClickListener(v -> {
            if (selectedSlot < 0) {
                return;
            }
            activity.sendCommandV(("/revendedoraapk " + action + " " + selectedSlot).getBytes(StandardCharsets.UTF_8));
        });
    }

    public void showPayload(String data) {
        renderPayload(data);
        show();
    }

    /**
     * Every call starts from the defaults and an emptied list, so a payload without an H line
     * leaves nothing selected.
     */
    private void renderPayload(String data) {
        selectedSlot = -1;
        selectedInsured = false;
        setText(selectedNameView, "Nenhum veiculo");
        setText(selectedPlateView, "Selecione um veiculo");
        setText(selectedResaleView, "R$0");
        setText(selectedInsuranceView, "R$0");
        setText(transferFeeView, "Taxa de transferencia: R$20.000");

        if (vehicleList != null) {
            vehicleList.removeAllViews();
        }

        int count = 0;
        if (!TextUtils.isEmpty(data)) {
            String[] lines = data.split("\n");
            for (String line : lines) {
                if (TextUtils.isEmpty(line)) {
                    continue;
                }
                // The -1 limit keeps trailing empty fields. A line like "V|3|a|b|c||0" still
                // yields 7 parts, so field positions do not shift.
                String[] parts = line.split("\\|", -1);
                if (parts.length < 2) {
                    continue;
                }
                // The header needs 9 fields: slot, name, plate, resale, insurance, fee, insured
                // flag (1 means insured) and an extra text shown after the fee. Shorter H lines
                // are skipped.
                if ("H".equals(parts[0]) && parts.length >= 9) {
                    selectedSlot = parseInt(parts[1], -1);
                    setText(selectedNameView, decode(parts[2]));
                    setText(selectedPlateView, decode(parts[3]));
                    setText(selectedResaleView, decode(parts[4]));
                    setText(selectedInsuranceView, decode(parts[5]));
                    setText(transferFeeView, "Taxa de transferencia: " + decode(parts[6]) + "  \u2022  " + decode(parts[8]));
                    selectedInsured = parseInt(parts[7], 0) == 1;
                } else if ("V".equals(parts[0]) && parts.length >= 7) {
                    int slot = parseInt(parts[1], -1);
                    String name = decode(parts[2]);
                    String plate = decode(parts[3]);
                    String resale = decode(parts[4]);
                    String insurance = decode(parts[5]);
                    boolean insured = parseInt(parts[6], 0) == 1;
                    addVehicleCard(slot, name, plate, resale, insurance, insured);
                    count++;
                }
            }
        }

        // Runs after all lines are parsed, because the button state depends on both the selected
        // slot and its insured flag.
        updateInsuranceButton();
        if (emptyView != null) {
            emptyView.setVisibility(count > 0 ? View.GONE : View.VISIBLE);
        }
    }

    private void addVehicleCard(int slot, String name, String plate, String resale, String insurance, boolean insured) {
        if (vehicleList == null) {
            return;
        }

        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        // Insured vehicles get the highlighted background; the card background shows insurance
        // status, not which vehicle is selected.
        card.setBackgroundResource(insured ? R.drawable.mobile_reseller_vehicle_card_selected_bg : R.drawable.mobile_reseller_vehicle_card_bg);
        card.setPadding(dp(10), dp(9), dp(10), dp(9));
        card.setClickable(true);
        // Card taps send action 0 with the card's slot and do not change selectedSlot locally; the
        // selection changes only through renderPayload.
        card.setOnClickListener(v -> activity.sendCommandV(("/revendedoraapk 0 " + slot).getBytes(StandardCharsets.UTF_8)));

        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.bottomMargin = dp(6);
        card.setLayoutParams(cardParams);

        TextView nameView = new TextView(activity);
        nameView.setText(name);
        nameView.setTextColor(0xFFFFFFFF);
        nameView.setTypeface(Typeface.DEFAULT_BOLD);
        nameView.setTextSize(7.0f);
        nameView.setMaxLines(1);
        card.addView(nameView);

        TextView plateView = new TextView(activity);
        plateView.setText(plate);
        plateView.setTextColor(0xFFA9C0EA);
        plateView.setTextSize(5.2f);
        plateView.setMaxLines(1);
        LinearLayout.LayoutParams plateParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        plateParams.topMargin = dp(2);
        card.addView(plateView, plateParams);

        TextView resaleView = new TextView(activity);
        resaleView.setText(resale);
        resaleView.setTextColor(0xFF8EE9C2);
        resaleView.setTypeface(Typeface.DEFAULT_BOLD);
        resaleView.setTextSize(5.4f);
        LinearLayout.LayoutParams resaleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        resaleParams.topMargin = dp(6);
        card.addView(resaleView, resaleParams);

        TextView insuranceView = new TextView(activity);
        insuranceView.setText(insurance);
        insuranceView.setTextColor(0xFFD8E5FF);
        insuranceView.setTextSize(5.0f);
        insuranceView.setMaxLines(2);
        LinearLayout.LayoutParams insuranceParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        insuranceParams.topMargin = dp(2);
        card.addView(insuranceView, insuranceParams);

        vehicleList.addView(card);
    }

    private void updateInsuranceButton() {
        if (insuranceButton == null) {
            return;
        }
        // Enabled only for a selected vehicle that is not yet insured. The dimmed alpha is only
        // visual; bindAction's own check still blocks clicks when no slot is set.
        boolean enabled = selectedSlot >= 0 && !selectedInsured;
        insuranceButton.setEnabled(enabled);
        insuranceButton.setAlpha(enabled ? 1.0f : 0.48f);
        insuranceButton.setText(selectedInsured ? "SEGURADO" : "FAZER SEGURO");
    }

    /**
     * Without a selected slot no dialog opens.
     */
    private void showTransferDialog() {
        if (selectedSlot < 0) {
            return;
        }

        EditText input = new EditText(activity);
        input.setHint("ID ou Nick");
        input.setSingleLine(true);
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        input.setTextColor(0xFF0E1830);
        input.setHintTextColor(0xFF8A97B5);
        input.setPadding(dp(10), dp(10), dp(10), dp(10));

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Transferir veiculo")
                .setMessage("Digite o ID ou Nick do jogador.\nTaxa: R$20.000")
                .setView(input)
                .setPositiveButton("Transferir", (d, which) -> {
                    // The target is trimmed, and a blank entry closes the dialog without sending
                    // anything.
                    String target = input.getText() == null ? "" : input.getText().toString().trim();
                    if (target.isEmpty()) {
                        return;
                    }
                    // selectedSlot is read when the confirm button is pressed, so a payload
                    // rendered while the dialog is open changes which slot is transferred.
                    activity.sendCommandV(("/revendedoraapk 3 " + selectedSlot + " " + target).getBytes(StandardCharsets.UTF_8));
                })
                .setNegativeButton("Cancelar", null)
                .create();
        dialog.show();
    }

    private String decode(String text) {
        // Null or empty input gives an empty string; otherwise percent escapes are decoded, so
        // "%20" becomes a space.
        return TextUtils.isEmpty(text) ? "" : Uri.decode(text);
    }

    /**
     * Any failure returns the fallback. That includes null and text with spaces: " 5" is rejected
     * because Integer.parseInt does not trim.
     */
    private int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private void setText(TextView view, String text) {
        if (view != null) {
            view.setText(text);
        }
    }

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
     * Restores the panel only if it was open before a hideWithoutReset; it does not touch the
     * content.
     */
    public void showWithoutReset() {
        if (!visible) {
            return;
        }
        rootLayout.setVisibility(View.VISIBLE);
        rootLayout.bringToFront();
    }

    /**
     * Leaves visible unchanged so a later showWithoutReset can restore the panel.
     */
    public void hideWithoutReset() {
        rootLayout.setVisibility(View.GONE);
    }

    /**
     * Because visible stays as it was, a panel released while open can still be restored by
     * showWithoutReset.
     */
    public void release() {
        hideWithoutReset();
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel: at density 1.5, dp(9) is 13.5 and
     * becomes 14.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
