/*
 * Holds a dialog's active, enabled, orientation and expanded flags, plus an optional Bundle, read
 * either from a launching Intent or from a saved instance Bundle. Each restore method first calls
 * reset, so any field missing from the source keeps its default. An Intent counts only when its
 * string extra hashes to a stored value, while a Bundle needs only its active flag. saveToBundle
 * writes the four scalar fields that restoreFromBundle reads back, but not hasBundle or the
 * bundle.
 */
package uk.co.mironia.calculator;

import android.content.Intent;
import android.os.Bundle;

import uk.co.mironia.calculator.compat.Md5Util;

/**
 * Dialog state carried in an Intent or a saved Bundle. reset() defines the defaults: inactive,
 * enabled, no requested orientation (-1), collapsed, no bundle.
 */
class SavedState {
	private static final String EXTRA_IS_ACTIVE = "bca6329a79fde0c9a4e6dc0b7a30e7a3";
	private static final String MAGIC_VALUE = "1a358cd21c0d2edced0d9a2ac91c39eb";
	private static final String EXTRA_REQUESTED_ORIENTATION = "ed4d6f71b11e615c9f92ea020a7bb8c8";
	private static final String EXTRA_ENABLED = "8269cd2077843c31d1f0dde3864192ea";
	private static final String EXTRA_KEY_EXPANDED = "12ff673985ad7e954429543811aa5cb8";
	private static final String EXTRA_KEY_ACTIVE = "a376fc31bf333e6b589719295de66f09";
	private static final String EXTRA_BUNDLE = "594bd55b14c74512017fa38a1218c1d8";

	boolean active = false;
	boolean enabled = true;
	int requestedOrientation = -1;
	boolean expanded = false;
	boolean hasBundle = false;
	Bundle bundle = null;

	private void reset() {
		active = false;
		enabled = true;
		requestedOrientation = -1;
		expanded = false;
		hasBundle = false; 
		bundle = null;
	}

	final void restoreFromIntent(Intent intent) {
		reset();
		String magic = intent.getStringExtra(EXTRA_IS_ACTIVE);
		// The extra is hashed with Md5Util and compared with MAGIC_VALUE; a missing extra or a
		// mismatch leaves every field at its reset default.
		if (magic != null && MAGIC_VALUE.equals(Md5Util.md5(magic))) {
			active = true;
			// Unlike reset, a missing enabled extra gives false here.
			enabled = intent.getBooleanExtra(EXTRA_ENABLED, false);
			requestedOrientation = intent.getIntExtra(EXTRA_REQUESTED_ORIENTATION, requestedOrientation); 
			expanded = intent.getBooleanExtra(EXTRA_KEY_EXPANDED, expanded);
			hasBundle = intent.getBooleanExtra(EXTRA_KEY_ACTIVE, hasBundle);
			if (hasBundle) {
				bundle = intent.getBundleExtra(EXTRA_BUNDLE);	
			}
		}
	}

	final void saveToBundle(Bundle out) {
		// An inactive state writes nothing, so restoreFromBundle then reads active as false and
		// keeps every default.
		if (active) {
			out.putBoolean(EXTRA_IS_ACTIVE, active);
			out.putBoolean(EXTRA_ENABLED, enabled);
			out.putInt(EXTRA_REQUESTED_ORIENTATION, requestedOrientation);
			out.putBoolean(EXTRA_KEY_EXPANDED, expanded);
		}
	}

	final void restoreFromBundle(Bundle in) {
		reset();
		active = in.getBoolean(EXTRA_IS_ACTIVE, active);
		if (active) {
			enabled = in.getBoolean(EXTRA_ENABLED, enabled);
			requestedOrientation = in.getInt(EXTRA_REQUESTED_ORIENTATION, requestedOrientation); 
			expanded = in.getBoolean(EXTRA_KEY_EXPANDED, expanded);
		}
	}
}
