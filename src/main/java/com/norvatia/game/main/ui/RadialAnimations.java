/*
 * Builds a hidden overlay menu of animation buttons on top of the activity's content. Each button
 * hides the menu and either sends a fixed command or opens a dialog of numbered variants, whose
 * choice is appended to the command. Commands reach the activity's sendCommandV as UTF-8 bytes,
 * but only when the activity is a SAMP. The static flag menuVisibleA, checked together with the
 * flags of RadialMenu and RadialVehicles, blocks opening while another radial menu is shown. show
 * and hide report each visibility change to the SAMP activity.
 */
package com.norvatia.game.main.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.norvatia.game.R;
import com.norvatia.game.launcher.util.Util;
import com.norvatia.game.main.SAMP;

import java.nio.charset.StandardCharsets;

public class RadialAnimations {

    /**
     * Static, so it is shared by every instance and readable by the other radial menu classes.
     */
    public static boolean menuVisibleA = false;

    private final Activity activity;
    private final ConstraintLayout radialLayout;

    public RadialAnimations(Activity activity) {
        this.activity = activity;

        // Inflated with no parent and then attached through addContentView with match-parent size,
        // so the overlay spans the whole content area.
        ConstraintLayout layout =
                (ConstraintLayout) activity.getLayoutInflater()
                        .inflate(R.layout.radial_animations, null);

        activity.addContentView(
                layout,
                new ConstraintLayout.LayoutParams(
                        ConstraintLayout.LayoutParams.MATCH_PARENT,
                        ConstraintLayout.LayoutParams.MATCH_PARENT
                )
        );

        radialLayout = layout.findViewById(R.id.radial_anim);
        radialLayout.setVisibility(View.GONE);

        // A tap on the overlay background closes the menu.
        radialLayout.setOnClickListener(v -> hide());

        View panelClose = radialLayout.findViewById(R.id.radial_anim_close);
        if (panelClose != null) {
            panelClose.setOnClickListener(v -> hide());
        }

        bindSimple(R.id.radial_anim_button_01, "/sentar");
        bindSimple(R.id.radial_anim_button_02, "/rir");
        bindSimple(R.id.radial_anim_button_03, "/chorar");
        // Opens a picker for the values 1 to 4, which sends "/dance 1" up to "/dance 4".
        bindWithRange(R.id.radial_anim_button_04, "/dance",  1, 4);
        bindSimple(R.id.radial_anim_button_05, "/handsup");
        bindSimple(R.id.radial_anim_button_06, "/deitar");
        bindWithRange(R.id.radial_anim_button_07, "/strip",  1, 7);
        bindWithRange(R.id.radial_anim_button_08, "/gang",  1, 4);
        bindSimple(R.id.radial_anim_button_09, "/pararanim");

        Util.HideLayout(radialLayout, false);
        menuVisibleA = false;
    }

    private void bindSimple(int viewId, final String command) {
        View v = radialLayout.findViewById(viewId);
        // A button missing from the layout is skipped without any error.
        if (v == null) return;

        v.setOnClickListener(view -> {
            hide();
            dispatchCommand(command);
        });
    }

    private void bindWithRange(int viewId, final String baseCommand, int min, int max) {
        View v = radialLayout.findViewById(viewId);
        // An empty range (min greater than max) leaves the button without a click handler.
        if (v == null || min > max) return;

        v.setOnClickListener(view -> {
            hide();
            showRangeDialog(baseCommand, min, max);
        });
    }

    private void showRangeDialog(final String baseCommand, int min, int max) {
        // For "/strip" with 1 to 7 this gives 7 items, "1" to "7", and the title "/strip (1-7)".
        // Picking index 2 sends "/strip 3".
        int size = (max - min) + 1;
        String[] items = new String[size];
        for (int i = 0; i < size; i++) {
            items[i] = String.valueOf(min + i);
        }

        new AlertDialog.Builder(activity)
                .setTitle(baseCommand + " (" + min + "-" + max + ")")
                .setItems(items, (dialog, which) -> {
                    if (which < 0 || which >= items.length) return;

                    String cmd = baseCommand + " " + items[which];
                    dispatchCommand(cmd);
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    private void dispatchCommand(final String command) {
        // When the activity is not a SAMP, the command is dropped.
        if (!(activity instanceof SAMP)) return;

        ((SAMP) activity).sendCommandV(
                command.getBytes(StandardCharsets.UTF_8)
        );
    }

    /**
     * Returns without any change if this menu or either other radial menu is already marked
     * visible.
     */
    public void show() {
        // Only one radial menu may be open at a time
        if (menuVisibleA || RadialMenu.menuVisible || RadialVehicles.menuVisibleV) return;

        Util.ShowLayout(radialLayout, true);
        radialLayout.bringToFront();
        radialLayout.requestFocus();
        menuVisibleA = true;

        if (activity instanceof SAMP) {
            ((SAMP) activity).onRadialMenuVisibilityChanged(true);
        }
    }

    public void hide() {
        // Calling hide while the menu is closed does nothing, so the button handlers can call it
        // first without a stray visibility callback.
        if (!menuVisibleA) return;

        Util.HideLayout(radialLayout, true);
        menuVisibleA = false;

        if (activity instanceof SAMP) {
            ((SAMP) activity).onRadialMenuVisibilityChanged(false);
        }
    }
}
