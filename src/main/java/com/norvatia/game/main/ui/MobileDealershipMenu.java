/*
 * Builds a full-screen vehicle dealership overlay and turns each button tap into a "/conceapk
 * <number>" command sent through the activity. Navigation, buy, category, camera and close buttons
 * send fixed codes. The two colour-slot buttons only change which slot is selected locally, and
 * palette cells then send a code based on that slot plus the cell index. An "H" payload line fills
 * the vehicle texts and the two colour previews, or the defaults stay in place. The visible flag
 * decides whether show and hide go through the Util animations or only toggle alpha and visibility
 * directly.
 */
package com.norvatia.game.main.ui;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.norvatia.game.R;
import com.norvatia.game.launcher.util.Util;
import com.norvatia.game.main.SAMP;

import java.nio.charset.StandardCharsets;

public class MobileDealershipMenu {
    private final SAMP activity;
    private final ConstraintLayout rootLayout;
    private final View panelLayout;
    private final TextView vehicleNameView;
    private final TextView categoryView;
    private final TextView priceView;
    private final TextView speedView;
    private final TextView cameraView;
    private final View colorOneButton;
    private final View colorTwoButton;
    private final View colorOnePreview;
    private final View colorTwoPreview;
    /**
     * A value of 5 selects the first colour slot and 6 selects the second. The selected slot sets
     * the base code used by palette cells.
     */
    private int selectedColorAction = 5;
    private boolean visible;

    public MobileDealershipMenu(SAMP activity) {
        this.activity = activity;
        rootLayout = (ConstraintLayout) activity.getLayoutInflater().inflate(R.layout.mobile_dealership_menu, null);
        activity.addContentView(rootLayout, new ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.MATCH_PARENT));

        panelLayout = rootLayout.findViewById(R.id.mobile_dealership_panel);
        vehicleNameView = rootLayout.findViewById(R.id.mobile_dealership_vehicle_name);
        categoryView = rootLayout.findViewById(R.id.mobile_dealership_category);
        priceView = rootLayout.findViewById(R.id.mobile_dealership_price);
        speedView = rootLayout.findViewById(R.id.mobile_dealership_speed);
        cameraView = rootLayout.findViewById(R.id.mobile_dealership_camera);
        colorOneButton = rootLayout.findViewById(R.id.mobile_dealership_color_one_button);
        colorTwoButton = rootLayout.findViewById(R.id.mobile_dealership_color_two_button);
        colorOnePreview = rootLayout.findViewById(R.id.mobile_dealership_color_one_preview);
        colorTwoPreview = rootLayout.findViewById(R.id.mobile_dealership_color_two_preview);

        rootLayout.setVisibility(View.GONE);
        // An empty listener makes the backdrop consume taps, so touches do not reach views
        // underneath. Unlike a dismissable overlay, tapping outside the panel does nothing here.
        rootLayout.setOnClickListener(v -> {
        });

        if (panelLayout != null) {
            panelLayout.setOnClickListener(v -> {
            });
        }

        // Codes sent: 0 previous, 1 next, 2 buy, 3 category, 4 camera, 7 close. The close button
        // only sends 7 and does not hide the overlay itself.
        bindAction(R.id.mobile_dealership_prev, 0);
        bindAction(R.id.mobile_dealership_next, 1);
        bindAction(R.id.mobile_dealership_buy, 2);
        bindAction(R.id.mobile_dealership_category_button, 3);
        bindAction(R.id.mobile_dealership_camera_button, 4);
        bindAction(R.id.mobile_dealership_close, 7);
        bindColorSelector(R.id.mobile_dealership_color_one_button, 5);
        bindColorSelector(R.id.mobile_dealership_color_two_button, 6);

        // Palette cell indices run from 0 to 8 and are added to the slot base when a cell is
        // tapped.
        bindPaletteCell(R.id.mobile_dealership_palette_1, 0);
        bindPaletteCell(R.id.mobile_dealership_palette_2, 1);
        bindPaletteCell(R.id.mobile_dealership_palette_3, 2);
        bindPaletteCell(R.id.mobile_dealership_palette_4, 3);
        bindPaletteCell(R.id.mobile_dealership_palette_5, 4);
        bindPaletteCell(R.id.mobile_dealership_palette_6, 5);
        bindPaletteCell(R.id.mobile_dealership_palette_7, 6);
        bindPaletteCell(R.id.mobile_dealership_palette_8, 7);
        bindPaletteCell(R.id.mobile_dealership_palette_9, 8);

        // Applies the initial state: slot one is fully opaque and slot two is dimmed.
        updateColorSelectorState();

        Util.HideLayout(rootLayout, false);
    }

    private void bindAction(int viewId, int action) {
        View view = rootLayout.findViewById(viewId);
        if (view == null) return;
        view.setOnClickListener(v -> sendAction(action));
    }

    /**
     * Selecting a slot sends no command. It only records the choice and updates the dimming.
     */
    private void bindColorSelector(int viewId, int action) {
        View view = rootLayout.findViewById(viewId);
        if (view == null) return;
        view.setOnClickListener(v -> {
            selectedColorAction = action;
            updateColorSelectorState();
        });
    }

    private void bindPaletteCell(int viewId, int paletteIndex) {
        View view = rootLayout.findViewById(viewId);
        if (view == null) return;
        view.setTag(paletteIndex);
        view.setOnClickListener(v -> {
            // The index is read back from the view tag. With slot two selected and cell index 3
            // tapped, the command sent is 63. With slot one selected it is 53.
            Integer slot = (Integer) v.getTag();
            if (slot == null) return;
            // Any selection other than 5 uses base 60.
            int baseAction = selectedColorAction == 5 ? 50 : 60;
            sendAction(baseAction + slot);
        });
    }

    private void sendAction(int action) {
        activity.sendCommandV(("/conceapk " + action).getBytes(StandardCharsets.UTF_8));
    }

    private void updateColorSelectorState() {
        setSelectorActive(colorOneButton, selectedColorAction == 5);
        setSelectorActive(colorTwoButton, selectedColorAction == 6);
    }

    private void setSelectorActive(View view, boolean active) {
        if (view == null) return;
        // An inactive selector is shown at 62% opacity.
        view.setAlpha(active ? 1f : 0.62f);
    }

    public void showPayload(String payload) {
        renderPayload(payload);
        show();
    }

    /**
     * Defaults are written on every call, so a payload with no valid "H" line shows the default
     * vehicle rather than the previous one.
     */
    private void renderPayload(String payload) {
        setText(vehicleNameView, "Landstalker");
        setText(categoryView, "Off-Road");
        setText(priceView, "R$90.000");
        setText(speedView, "157 km/h");
        setText(cameraView, "Vista 1");
        applyColorPreview(colorOnePreview, "#2F9CFF");
        applyColorPreview(colorTwoPreview, "#0ED58A");

        if (TextUtils.isEmpty(payload)) return;

        String[] lines = payload.split("\n");
        for (String line : lines) {
            if (TextUtils.isEmpty(line)) continue;
            String[] parts = line.split("\\|", -1);
            // Only "H" lines with at least eight fields count, and when there are several the last
            // one wins. The colour fields are not decoded and go straight to parseColor.
            if (parts.length < 8 || !"H".equals(parts[0])) continue;
            setText(vehicleNameView, decode(parts[1]));
            setText(categoryView, decode(parts[2]));
            setText(priceView, decode(parts[3]));
            setText(speedView, decode(parts[4]));
            applyColorPreview(colorOnePreview, parts[5]);
            applyColorPreview(colorTwoPreview, parts[6]);
            setText(cameraView, decode(parts[7]));
        }
    }

    private void setText(TextView view, String value) {
        if (view != null) view.setText(value);
    }

    private String decode(String value) {
        return value == null || value.isEmpty() ? "" : Uri.decode(value);
    }

    /**
     * A new oval with a 1dp white outline is created on each call and filled with the parsed
     * colour.
     */
    private void applyColorPreview(View preview, String hex) {
        if (preview == null) return;
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setStroke(dp(1), 0xFFFFFFFF);
        drawable.setColor(parseColor(hex));
        preview.setBackground(drawable);
    }

    /**
     * Empty or invalid hex falls back to 0xFF2F9CFF. For example, "0ED58A" parses as "#0ED58A".
     */
    private int parseColor(String hex) {
        if (TextUtils.isEmpty(hex)) return 0xFF2F9CFF;
        try {
            return Color.parseColor(hex.startsWith("#") ? hex : "#" + hex);
        } catch (IllegalArgumentException ignored) {
            return 0xFF2F9CFF;
        }
    }

    public void show() {
        // When the overlay is already showing, it is only forced opaque and raised, without
        // calling Util.ShowLayout again.
        if (visible) {
            showWithoutReset();
            return;
        }
        Util.ShowLayout(rootLayout, true);
        rootLayout.bringToFront();
        visible = true;
    }

    public void hide() {
        // Does nothing unless show was the last state change.
        if (!visible) return;
        Util.HideLayout(rootLayout, true);
        visible = false;
    }

    /**
     * Unlike show, this ignores the visible flag and always restores full alpha and visibility.
     */
    public void showWithoutReset() {
        rootLayout.setAlpha(1f);
        rootLayout.setVisibility(View.VISIBLE);
        rootLayout.bringToFront();
    }

    /**
     * The visible flag is left unchanged, so a later show() routes through showWithoutReset and
     * restores the alpha.
     */
    public void hideWithoutReset() {
        rootLayout.setAlpha(0f);
        rootLayout.setVisibility(View.GONE);
    }

    /**
     * Also clears visible, so the next show() goes through Util.ShowLayout.
     */
    public void release() {
        hideWithoutReset();
        visible = false;
    }

    private int dp(int value) {
        // The result is rounded: at density 2.75, dp(1) is 2.75, which becomes 3.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
