/*
 * Holds one global flag, menuVisible, false at start, shared statically.
 */
package com.norvatia.game.main.ui;

public class RadialMenu {

    public static boolean menuVisible = false;
}
