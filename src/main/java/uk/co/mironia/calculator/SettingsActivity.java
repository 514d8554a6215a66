/*
 * Hosts the settings screen. On a fresh start it reads the full-screen and test-data flags from
 * the launching Intent and adds a SettingsFragment configured with them. On recreation it reads
 * the flags from the saved state and leaves restoring the fragment to the fragment manager. In
 * both cases the window is then set up from the shared "settings" preferences and the full-screen
 * flag.
 */
package uk.co.mironia.calculator;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import storage.PreferenceStore;
import util.CanvasHelper;

public class SettingsActivity extends AppCompatActivity {

	private static final String FULL_SCREEN = "4D203A8F";
	private static final String TEST_DATA = "";

	private boolean fullScreen;
	private boolean useTestData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_activity);
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			// When an extra is absent from the Intent, the flag falls back to the field's current
			// value, which is false on a new instance.
			fullScreen = intent.getBooleanExtra(FULL_SCREEN, fullScreen);
			useTestData = intent.getBooleanExtra(TEST_DATA, useTestData);

			SettingsFragment fragment = new SettingsFragment();
			fragment.setFullScreenMode(fullScreen);
			fragment.setUseTestData(useTestData);
			getSupportFragmentManager().beginTransaction()
					.o(R.id.settings, fragment, "73BD69BE")
					.g();
		} else {
			fullScreen = savedInstanceState.getBoolean(FULL_SCREEN, fullScreen);
			useTestData = savedInstanceState.getBoolean(TEST_DATA, useTestData);
		}
		// Runs on both paths, so a recreated activity gets the same window setup as a fresh one.
		CanvasHelper.setupWindow(this, new PreferenceStore(getSharedPreferences("settings", MODE_PRIVATE)), fullScreen);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(FULL_SCREEN, fullScreen);
	}
}
