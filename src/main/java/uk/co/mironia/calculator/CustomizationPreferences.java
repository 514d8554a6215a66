/*
 * Edits the calculator's custom data file. It can export the private data.xml to external storage,
 * using the bundled raw default when no private copy exists. It can import a copy back after XML
 * validation, or delete the private copy to reset. showExportDialog and showImportDialog check
 * storage before offering a confirm action. checkExportPermission and checkImportPermission run
 * the transfer at once when the storage permission is held; otherwise they request it, and the
 * answer comes back through onRequestPermissionsResult. The reset item is enabled only while the
 * private file is known to exist. The full-screen flag comes from the launching intent, survives
 * recreation through the saved bundle, and is passed on to the help dialog.
 */
package uk.co.mironia.calculator;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.WindowManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

import uk.co.mironia.RealCalc.R;
import uk.co.mironia.calculator.compat.VersionCompat;
import uk.co.mironia.calculator.dialog.AlertDialogs;
import uk.co.mironia.calculator.dialog.RichTextDialog;
import uk.co.mironia.calculator.settings.PrefsSettings;
import uk.co.cylavik.calc.settings.SettingsStore;
import uk.co.cylavik.calc.xml.RealCalcXml;

public class CustomizationPreferences extends PreferenceActivity {
	private static final int PERMISSION_EXPORT = 1;
	private static final int PERMISSION_IMPORT = 2;

	/**
	 * Backed by the private "settings" preferences; this screen clears them only when its layout
	 * fails to load.
	 */
	private SettingsStore settings;
	/**
	 * Private data.xml: the export source when it exists, the import target, and the file reset
	 * deletes.
	 */
	private File dataFile;
	private boolean fullScreen = false;
	private Preference exportPreference = null;
	private Preference importPreference = null;
	private Preference resetPreference = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		settings = new PrefsSettings(getSharedPreferences("settings", Context.MODE_PRIVATE));
		// Only a path in the app's private files directory; the file itself may not exist yet.
		dataFile = getFileStreamPath("data.xml");

        // The saved bundle wins over the intent extra, so a recreated activity keeps the mode it
        // started with.
        if ( savedInstanceState != null )
            fullScreen = savedInstanceState.getBoolean("full-screen", fullScreen);
        else {
        	fullScreen = getIntent().getBooleanExtra("full-screen", fullScreen);
        }
        if ( fullScreen ) {
        	// Applied before the preference content is added, so the first layout is already full
        	// screen.
        	getWindow().setFlags(
        			WindowManager.LayoutParams.FLAG_FULLSCREEN,
        			WindowManager.LayoutParams.FLAG_FULLSCREEN
        			);
        }

		// If the screen cannot be inflated, the settings are cleared and committed
		// before the activity closes. The listeners below are never attached in that case.
		try {
			addPreferencesFromResource(R.xml.prefs_customization);
		} catch ( Exception e ) {
			e.printStackTrace();
			settings.clear();
			settings.commit();
			finish();
			return;
		}
		
		exportPreference = findPreference("customDataExport");
		importPreference = findPreference("customDataImport");
		resetPreference = findPreference("customDataReset");

		exportPreference.setOnPreferenceClickListener(new ExportClickListener(this));
		importPreference.setOnPreferenceClickListener(new ImportClickListener(this));
		resetPreference.setOnPreferenceClickListener(new ResetClickListener(this));
		// Import enables this item and reset disables it; both actions change whether the private
		// file exists.
		resetPreference.setEnabled(dataFile.exists());
		
		Preference helpPreference = findPreference("customDataHelp");
        helpPreference.setOnPreferenceClickListener(new HelpClickListener(this));
	}

	@Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed and set back to null on pause, so the tracker does not
        // keep a paused instance of this screen.
        WindowTracker.setCurrentActivity(this);
    }

	@Override
    protected void onPause() {
        super.onPause();
        WindowTracker.setCurrentActivity(null);
    }

	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("full-screen", fullScreen);
	}
	
	/**
	 * Returns true only for MEDIA_MOUNTED. A shared state, where the storage is exposed to a
	 * connected computer, and every other state each show their own error dialog and return false.
	 */
	private boolean isStorageReady () {
		boolean ready = false;
		String state = Environment.getExternalStorageState();
		if ( Environment.MEDIA_SHARED.equals(state) )
			AlertDialogs.show(this,
					android.R.drawable.ic_dialog_alert,
					R.string.error, getText(R.string.custom_sd_shared)
					);
		else if ( !Environment.MEDIA_MOUNTED.equals(state) )
			AlertDialogs.show(this,
					android.R.drawable.ic_dialog_alert,
					R.string.error, getText(R.string.custom_sd_not_found)
					);
		else
			ready = true;

		return ready;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Any other request code falls through with no action.
		switch ( requestCode ) {
		case PERMISSION_EXPORT:
			// Each request code asks for exactly one permission, so index 0 holds its result. A
			// cancelled request has no results and is taken as denied.
			if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
				exportData();
			} else {
				AlertDialogs.show(this, android.R.drawable.ic_dialog_alert, R.string.error,
						getText(R.string.custom_export_denied));
			}
			break;
		case PERMISSION_IMPORT:
			if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
				importData();
			} else {
				AlertDialogs.show(this, android.R.drawable.ic_dialog_alert, R.string.error,
						getText(R.string.custom_import_denied));
			}
			break;
		}
	}

    final void showExportDialog() {
    	// When storage is not ready, the error dialog from isStorageReady is shown instead of the
    	// prompt.
    	if ( isStorageReady() )
    		AlertDialogs.showWithAction(this,
    				android.R.drawable.ic_dialog_alert,
    				R.string.custom_export,
    				TextFileReader.getFormattedString(this, R.string.custom_export_prompt, "realcalc/data.xml"),
    				new ExportConfirmAction(this, R.string.yes, R.string.no)
    				);
    }

	/**
	 * Export needs write access; import only asks for read access.
	 */
	final void checkExportPermission() {
		if ( VersionCompat.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
			exportData();
		} else {
			VersionCompat.requestPermissions(this, new String [] {
				Manifest.permission.WRITE_EXTERNAL_STORAGE
			}, PERMISSION_EXPORT);
		}
	}
	
	/**
	 * Copies the private file, or the bundled default if none exists, to data.xml in the export
	 * directory, then reports success or failure in a dialog.
	 */
	private void exportData () {
		try {
			String text;
			if ( dataFile.exists() )
				text = TextFileReader.readFile(dataFile);
			else
				text = TextFileReader.readRawResource(this, R.raw.data);
			
			File dataDir = getExportDirectory();
			// An already existing directory is fine here; a real failure surfaces when the writer
			// opens the file.
			dataDir.mkdirs();
			File exportFile = new File(dataDir, "data.xml");
			try ( FileWriter exportWriter = new FileWriter(exportFile) ) {
				exportWriter.write(text);
			}
			// Passes the new file's absolute path to VersionCompat.scanMediaFiles once the writer
			// has been closed by try-with-resources.
			VersionCompat.scanMediaFiles(this, new String[] {
				exportFile.getAbsolutePath()
			});
			
			AlertDialogs.show(this, 0, R.string.custom_saved,
					TextFileReader.getFormattedString(this, R.string.custom_export_ok, "realcalc/data.xml")
					);
		} catch ( IOException e ) {
			AlertDialogs.show(this, android.R.drawable.ic_dialog_alert,
					R.string.error, getText(R.string.custom_export_failed)
					);
			e.printStackTrace();
		} catch ( SecurityException e ) {
			AlertDialogs.show(this, android.R.drawable.ic_dialog_alert,
					R.string.error, getText(R.string.custom_export_failed)
					);
			e.printStackTrace();
		}
	}

    final void showImportDialog() {
    	if ( isStorageReady() )
    		AlertDialogs.showWithAction(this,
    				android.R.drawable.ic_dialog_alert,
    				R.string.custom_import,
    				TextFileReader.getFormattedString(this, R.string.custom_import_prompt, "realcalc/data.xml"),
    				new ImportConfirmAction(this, R.string.yes, R.string.no)
    				);
    }

	final void checkImportPermission() {
		if ( VersionCompat.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) ) {
			importData();
		} else {
			VersionCompat.requestPermissions(this, new String [] {
				Manifest.permission.READ_EXTERNAL_STORAGE
			}, PERMISSION_IMPORT);
		}
	}
	
	/**
	 * Reads data.xml from the export directory, trims anything before the XML declaration, and
	 * validates the text with RealCalcXml. The private file is overwritten only if the XML parses
	 * without error, so a bad file leaves the current data untouched.
	 */
	private void importData() {
		String text;
		try {
			File dataDir = getExportDirectory();
			File importFile = new File(dataDir, "data.xml");

			text = TextFileReader.readFile(importFile);
			
			// skip past anything before the XML declaration
			int i = text.indexOf("<?xml");
			// A declaration at index 0 needs no trimming, and -1 (no declaration) keeps the whole
			// text for the parser to reject. One stray leading character gives i = 1 and drops
			// just that character.
			if ( i > 0 )
				text = text.substring(i);
		} catch ( FileNotFoundException e ) {
			AlertDialogs.show(this, android.R.drawable.ic_dialog_alert,
					R.string.error, TextFileReader.getFormattedString(this, R.string.custom_import_not_found, "realcalc/data.xml")
					);
			return;
		}
		
		// parse the contents to check it is good
		RealCalcXml xml = new RealCalcXml(text);
		if ( xml.getError() != null ) {
			AlertDialogs.showScrollable(this, android.R.drawable.ic_dialog_alert,
					getText(R.string.custom_import_failed), xml.getError()
					);
		} else {
			// write it out
			try {
				// Written as UTF-8 through writeFile.
				writeFile(text, dataFile);
			} catch ( IOException e ) {
				AlertDialogs.show(this, android.R.drawable.ic_dialog_alert,
						R.string.error, getText(R.string.custom_export_failed)
						);
				return;
			}
			AlertDialogs.show(this, 0, R.string.custom_import,
					getText(R.string.custom_import_ok)
					);
			// The private copy now exists, so reset becomes available.
			resetPreference.setEnabled(true);
		}
	}
	
	final void showResetDialog() {
		AlertDialogs.showWithAction(this,
				android.R.drawable.ic_dialog_alert,
				R.string.reset,
				getText(R.string.custom_reset_prompt),
				new ResetConfirmAction(this, R.string.yes, R.string.no)
				);
	}

	/**
	 * After deletion, export falls back to the bundled raw resource. The dialog and the disabling
	 * of reset follow whatever delete returns.
	 */
	final void resetData() {
		dataFile.delete();
		AlertDialogs.show(this, 0, R.string.reset, getText(R.string.custom_reset_ok));
		resetPreference.setEnabled(false);
	}
	
	final void showHelpDialog() {
		// Follows the activity's full-screen mode and offers a single close button.
		RichTextDialog dlg = new RichTextDialog(this, fullScreen, null, true,
	    		R.string.custom_help_title, R.array.customization,
	    		new int [] {
	    			R.string.close,
	    		});
		dlg.setListener(new DismissClickListener(this));
		dlg.show();
	}
	
	/**
	 * Writes text to file as UTF-8, replacing any previous contents.
	 */
	private void writeFile ( String text, File file ) throws IOException {
		OutputStreamWriter writer = null;
		try {
			writer = new OutputStreamWriter(new FileOutputStream(file), Charset.forName("UTF-8"));
			writer.write(text);
			// Closing flushes the buffered text, so its failure is the caller's too.
			writer.close();
		} finally {
			if ( writer != null ) {
				try { writer.close(); }
				catch ( IOException e )  {}
			}
		}
	}
	
	/**
	 * A realcalc folder at the external storage root; export and import both use data.xml inside
	 * it.
	 */
	private File getExportDirectory () {
		File root = Environment.getExternalStorageDirectory();
		return new File(root, "realcalc");
	}
}
