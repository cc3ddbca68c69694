/*
 * Launcher screen: the home fragment fills fragment_place and the settings fragment sits in
 * settings_container, which starts hidden with no fade. toggleSettings fades that container in or
 * out, and startGta opens the game activity.
 */
package com.norvatia.game.launcher;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.norvatia.game.R;
import com.norvatia.game.launcher.fragments.HomeFragment;
import com.norvatia.game.launcher.fragments.SettingsFragment;
import com.norvatia.game.launcher.util.Util;
import com.norvatia.game.main.SAMP;

/**
 * The launcher: the home screen, with the settings panel over it, hidden until asked for.
 */
public class MainActivity extends FragmentActivity {
	private View settingsContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		settingsContainer = findViewById(R.id.settings_container);

		// Fragments are added only on a first creation. After a recreation the fragment manager
		// restores both, and adding them again would stack duplicates.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_place, new HomeFragment())
					.add(R.id.settings_container, new SettingsFragment())
					.commitNow();
		}
		Util.HideLayout(settingsContainer, false);
	}

	public void toggleSettings(boolean show) {
		if (show) Util.ShowLayout(settingsContainer, true);
		else Util.HideLayout(settingsContainer, true);
	}

	public void startGta() {
		startActivity(new Intent(this, SAMP.class));
	}
}
