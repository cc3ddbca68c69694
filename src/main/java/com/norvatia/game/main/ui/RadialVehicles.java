/*
 * Calling show sends "/veiculo" as UTF-8 bytes to the native sendCommandV; RadialAnimations.show
 * reads the static menuVisibleV before opening its own menu.
 */
package com.norvatia.game.main.ui;

import android.app.Activity;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.nio.charset.StandardCharsets;

public class RadialVehicles {

    public static boolean menuVisibleV = false;

    private Activity activity;
    private ConstraintLayout radialLayout;
    private RadialMenu mRadialMenu;

    public void show() {
        sendCommandV("/veiculo".getBytes(StandardCharsets.UTF_8));
    }

    native void sendCommandV(byte[] command);
}
