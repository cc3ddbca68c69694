package com.norvatia.game.launcher.util;

import android.view.View;

import java.io.File;

/**
 * Small helpers shared by the launcher and the in-game overlays.
 */
public final class Util {
	private static final long FADE_DURATION = 250;

	private Util() {
	}

	/**
	 * Makes the view visible at full alpha, fading it in from 0 when animate is true.
	 */
	public static void ShowLayout(View view, boolean animate) {
		if (view == null) return;
		view.animate().cancel();
		view.setVisibility(View.VISIBLE);
		if (animate) {
			view.setAlpha(0f);
			view.animate().alpha(1f).setDuration(FADE_DURATION);
		} else {
			view.setAlpha(1f);
		}
	}

	/**
	 * Makes the view GONE; when animate is true its alpha fades out first.
	 */
	public static void HideLayout(View view, boolean animate) {
		if (view == null) return;
		view.animate().cancel();
		if (animate) {
			view.animate().alpha(0f).setDuration(FADE_DURATION).withEndAction(() -> view.setVisibility(View.GONE));
		} else {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Removes a file, or a folder with everything in it.
	 */
	public static void delete(File file) {
		if (file == null || !file.exists()) return;
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) delete(child);
		}
		file.delete();
	}
}
