/*
 * Builds the launcher's settings screen and keeps each choice in an INI file under the app's
 * external files directory. onCreateView opens or creates that file into mWini before it calls the
 * setup methods, because each of them reads its starting value from mWini. Each one falls back to
 * a fixed default when the file could not be opened or the stored value is not one the screen
 * offers. Every click writes straight through saveIniString and then restyles its button group
 * through updateButtonVisual.
 */
package com.norvatia.game.launcher.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norvatia.game.R;
import com.norvatia.game.launcher.MainActivity;
import com.norvatia.game.launcher.SplashActivity;
import com.norvatia.game.launcher.util.Util;

import java.io.File;
import java.io.IOException;

import org.ini4j.Wini;

public class SettingsFragment extends Fragment {
	/**
	 * Null when the settings file could not be created or parsed; the setup methods then show
	 * defaults and saveIniString writes nothing.
	 */
	private Wini mWini = null;
	/**
	 * Used whenever the stored value fails the matching isAllowed check, which is also false for
	 * null.
	 */
	private static final String CHAT_LINES_DEFAULT = "7";
	private static final String CHAT_FONT_DEFAULT = "6";
	private static final String FPS_LIMIT_DEFAULT = "120";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings, container, false);

		ImageButton btnBack = view.findViewById(R.id.btn_back_settings);
		if (btnBack != null) {
			// Closing is left to MainActivity; in any other host activity the button does nothing.
			btnBack.setOnClickListener(v -> {
				if (getActivity() instanceof MainActivity)
					((MainActivity) getActivity()).toggleSettings(false);
			});
		}

		// The file and its parent folder are created empty on first run so Wini has something to
		// load; an IOException here leaves mWini null.
		File iniFile = new File(getActivity().getExternalFilesDir(null) + "/SAMP/settings.ini");
		try {
			if (!iniFile.exists()) {
				iniFile.getParentFile().mkdirs();
				iniFile.createNewFile();
			}
			mWini = new Wini(iniFile);
		} catch (IOException e) {
			e.printStackTrace();
		}

		setupLineButtons(view);
		setupChatFontButtons(view);
		setupVoipButtons(view);
		setupFpsButtons(view);
		setupFpsLimitButtons(view);
		setupBottomButtons(view);

		return view;
	}

	/**
	 * The stored value is matched against the buttons' own text, so each label is also the value
	 * its click saves; e.g. a stored 9 fails isAllowedChatLineOption, the button labelled 7 is
	 * highlighted, and nothing is written until a click.
	 */
	private void setupLineButtons(View rootView) {
		final int[] ids = {R.id.lines_7, R.id.lines_10, R.id.lines_13};

		String initialValue = CHAT_LINES_DEFAULT;
		if (mWini != null) {
			String currentVal = mWini.get("gui", "ChatMaxMessages");
			if (isAllowedChatLineOption(currentVal))
				initialValue = currentVal;
		}

		for (int id : ids) {
			final TextView btn = rootView.findViewById(id);
			if (btn != null) {
				final String val = btn.getText().toString();
				updateButtonVisual(btn, val.equals(initialValue));

				// The handler looks every button in the group up again and highlights only the
				// clicked one.
				btn.setOnClickListener(v -> {
					saveIniString("gui", "ChatMaxMessages", val);
					for (int otherId : ids) {
						TextView otherBtn = rootView.findViewById(otherId);
						updateButtonVisual(otherBtn, otherBtn == v);
					}
				});
			}
		}
	}

	private void setupChatFontButtons(View rootView) {
		final int[] ids = {R.id.chat_font_5, R.id.chat_font_6, R.id.chat_font_7};

		String initialValue = CHAT_FONT_DEFAULT;
		if (mWini != null) {
			String currentVal = mWini.get("gui", "ChatOverlayFontSize");
			if (isAllowedChatFontOption(currentVal))
				initialValue = currentVal;
		}

		for (int id : ids) {
			final TextView btn = rootView.findViewById(id);
			if (btn != null) {
				final String val = btn.getText().toString();
				updateButtonVisual(btn, val.equals(initialValue));

				btn.setOnClickListener(v -> {
					saveIniString("gui", "ChatOverlayFontSize", val);
					for (int otherId : ids) {
						TextView otherBtn = rootView.findViewById(otherId);
						updateButtonVisual(otherBtn, otherBtn == v);
					}
				});
			}
		}
	}

	/**
	 * A missing or unrecognised VoiceChatEnable shows voice chat as on; clicks store only the
	 * literal true or false, not the other spellings readIniBoolean accepts.
	 */
	private void setupVoipButtons(View rootView) {
		final TextView btnOn  = rootView.findViewById(R.id.voip_on);
		final TextView btnOff = rootView.findViewById(R.id.voip_off);

		// Both buttons are required since each click restyles the pair.
		if (btnOn == null || btnOff == null) return;

		final boolean isEnabled = readIniBoolean("gui", "VoiceChatEnable", true);

		updateButtonVisual(btnOn, isEnabled);
		updateButtonVisual(btnOff, !isEnabled);

		btnOn.setOnClickListener(v -> {
			saveIniString("gui", "VoiceChatEnable", "true");
			updateButtonVisual(btnOn, true);
			updateButtonVisual(btnOff, false);
		});

		btnOff.setOnClickListener(v -> {
			saveIniString("gui", "VoiceChatEnable", "false");
			updateButtonVisual(btnOn, false);
			updateButtonVisual(btnOff, true);
		});
	}

	/**
	 * Same on/off pair as setupVoipButtons, stored under the fps key and shown as on by default.
	 */
	private void setupFpsButtons(View rootView) {
		final TextView btnOn  = rootView.findViewById(R.id.fps_on);
		final TextView btnOff = rootView.findViewById(R.id.fps_off);

		if (btnOn == null || btnOff == null) return;

		final boolean isEnabled = readIniBoolean("gui", "fps", true);

		updateButtonVisual(btnOn, isEnabled);
		updateButtonVisual(btnOff, !isEnabled);

		btnOn.setOnClickListener(v -> {
			saveIniString("gui", "fps", "true");
			updateButtonVisual(btnOn, true);
			updateButtonVisual(btnOff, false);
		});

		btnOff.setOnClickListener(v -> {
			saveIniString("gui", "fps", "false");
			updateButtonVisual(btnOn, false);
			updateButtonVisual(btnOff, true);
		});
	}

	/**
	 * Four-option group built like setupLineButtons; a missing or unlisted FPSLimit shows 120 as
	 * selected.
	 */
	private void setupFpsLimitButtons(View rootView) {
		final int[] ids = {R.id.fps_limit_30, R.id.fps_limit_60, R.id.fps_limit_90, R.id.fps_limit_120};

		String initialValue = FPS_LIMIT_DEFAULT;
		if (mWini != null) {
			String currentVal = mWini.get("gui", "FPSLimit");
			if (isAllowedFpsLimitOption(currentVal))
				initialValue = currentVal;
		}

		for (int id : ids) {
			final TextView btn = rootView.findViewById(id);
			if (btn != null) {
				final String val = btn.getText().toString();
				updateButtonVisual(btn, val.equals(initialValue));

				btn.setOnClickListener(v -> {
					saveIniString("gui", "FPSLimit", val);
					for (int otherId : ids) {
						TextView otherBtn = rootView.findViewById(otherId);
						updateButtonVisual(otherBtn, otherBtn == v);
					}
				});
			}
		}
	}

	// Unrecognised values fall back to the default
	private boolean readIniBoolean(String section, String key, boolean defaultValue) {
		// Example: a stored " On " becomes "on" and returns true, while "2" returns defaultValue.
		if (mWini == null) return defaultValue;
		String value = mWini.get(section, key);
		if (value == null) return defaultValue;
		value = value.trim().toLowerCase();
		if ("1".equals(value) || "true".equals(value) || "yes".equals(value) || "on".equals(value)) return true;
		if ("0".equals(value) || "false".equals(value) || "no".equals(value) || "off".equals(value)) return false;
		return defaultValue;
	}

	/**
	 * Does nothing when no file was loaded; IO errors are only printed, and callers restyle their
	 * buttons either way.
	 */
	private void saveIniString(String section, String key, String val) {
		if (mWini == null) return;
		try {
			// Read again first, so keys written elsewhere since (the nick) stay.
			mWini = new Wini(mWini.getFile());
			// Store writes the freshly read contents back together with this one key.
			mWini.put(section, key, val);
			mWini.store();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Null-safe because the literal is the receiver; these lists must equal the button labels for
	 * a stored value to highlight anything.
	 */
	private boolean isAllowedChatLineOption(String value) {
		return "7".equals(value) || "10".equals(value) || "13".equals(value);
	}

	private boolean isAllowedChatFontOption(String value) {
		return "5".equals(value) || "6".equals(value) || "7".equals(value);
	}

	private boolean isAllowedFpsLimitOption(String value) {
		return "30".equals(value) || "60".equals(value) || "90".equals(value) || "120".equals(value);
	}

	/**
	 * Selected buttons get the dark background at full opacity, others lose their background and
	 * drop to half opacity; null is ignored because the lookups in the click handlers may return
	 * null.
	 */
	private void updateButtonVisual(TextView btn, boolean isActive) {
		if (btn == null) return;

		if (isActive) {
			btn.setBackgroundResource(R.drawable.bg_moderno_dark);
			btn.setTextColor(Color.WHITE);
			btn.setAlpha(1.0f);
		} else {
			btn.setBackground(null);
			btn.setTextColor(Color.WHITE);
			btn.setAlpha(0.5f);
		}
	}

	private void setupBottomButtons(View rootView) {
	final TextView buttonReinstall = rootView.findViewById(R.id.button_reinstall);
	if (buttonReinstall != null) {
		// Hands the whole external files directory, which holds the settings file, to Util.delete,
		// then starts SplashActivity and finishes the host activity.
		buttonReinstall.setOnClickListener(v -> {
			File dir = new File(getActivity().getExternalFilesDir(null) + "/");
			Util.delete(dir);
				startActivity(new Intent(getActivity(), SplashActivity.class));
				getActivity().finish();
			});
		}

	}
}
