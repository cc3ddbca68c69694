package com.norvatia.game.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app's entry: installs the default SAMP/settings.ini when it is missing (a new install, or
 * after "reinstall"), then opens MainActivity.
 */
public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		File iniFile = new File(getExternalFilesDir(null) + "/SAMP/settings.ini");
		if (!iniFile.exists()) {
			iniFile.getParentFile().mkdirs();
			try (InputStream in = getAssets().open("SAMP/settings.ini");
			     OutputStream out = new FileOutputStream(iniFile)) {
				byte[] buffer = new byte[4096];
				int read;
				while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
