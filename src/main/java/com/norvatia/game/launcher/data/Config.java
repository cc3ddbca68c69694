/*
 * Holds process-wide static slots for a server response code and text, news bitmaps and texts,
 * per-server stat arrays and a main Context, which any class can read or assign.
 */
package com.norvatia.game.launcher.data;

import android.content.Context;
import android.graphics.Bitmap;

public class Config {

    public static int responseInt;
    public static String responseServer;

    public static Bitmap[] mBitmap;
    public static String[] mNewsImage;
    public static String[] mNewsTitle;
    public static String[] mNewsDescription;

    public static int[] mServersDoubling;
    public static String[] mServersOnline;
    public static int[] mServersPing;
    public static int[] mServersIsNew;

    public static Context mainContext;
}
