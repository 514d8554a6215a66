/*
 * Dialog preference for key-press feedback: vibration length, sound mode (system, on or off) and
 * whether long presses also click. savedSettings mirrors the stored "button-feedback" values, and
 * pendingSettings is the dialog's working copy. The set* methods write pending values and sync any
 * bound controls. OK saves pending and copies it to saved; cancel copies saved back into pending.
 * A test button plays the pending feedback, and the vibration controls are hidden when the device
 * has no vibrator.
 */
package uk.co.mironia.calculator;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

import uk.co.mironia.RealCalc.R;
import uk.co.mironia.calculator.compat.VersionCompat;
import uk.co.mironia.calculator.keypad.ButtonFeedback;
import uk.co.mironia.calculator.settings.PrefsSettings;

public class FeedbackPreference extends DialogPreference {

	private final PrefsSettings settings;
	/**
	 * Null when VersionCompat reports no vibrator; every vibration path checks for this.
	 */
	private final Vibrator vibrator;
    private final AudioManager audioManager;

    private SeekBar.OnSeekBarChangeListener seekListener;
    private final CompoundButton.OnCheckedChangeListener soundListener;
    private final CompoundButton.OnCheckedChangeListener longClickSoundListener;
	private View.OnTouchListener testTouchListener;
    private View.OnLongClickListener testLongClickListener;
    private TextView vibrateLabel;
    private SeekBar vibrateSeekBar;
    RadioButton systemSound;
    RadioButton enabledSound;
    RadioButton disabledSound;
    private CheckBox longClickCheck;
	private Button testButton;

    // saved values
    private final ButtonFeedback savedSettings = new ButtonFeedback();

	// cached values while dialog open
    private final ButtonFeedback pendingSettings = new ButtonFeedback();

	/**
	 * True only while a set* method is changing values and controls.
	 */
	boolean updating = false;

	public FeedbackPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
		setPersistent(false);
        settings = new PrefsSettings(context.getSharedPreferences("settings", Context.MODE_PRIVATE));
        if ( VersionCompat.hasVibrator() )
			vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		else
			vibrator = null;
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

		seekListener = new FeedbackSeekListener(this);
    	soundListener = new FeedbackCheckListener(this);
    	longClickSoundListener = new FeedbackToggleListener(this);
    	testTouchListener = new FeedbackTouchListener(this);
    	testLongClickListener = new FeedbackLongClickListener(this);

		// The set* calls copy the loaded values into pendingSettings, clamping the vibration. A
		// stored 23 ms becomes 20 ms in pending, while savedSettings keeps 23 until the next OK.
		savedSettings.load(settings, "button-feedback");
		setVibrateLength(savedSettings.vibrateMillis);
		setSoundMode(savedSettings.soundMode);
		setLongClickEnabled(savedSettings.longClickFeedback);
		updateSummary();
	}

	@Override
	protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        testButton = (Button)view.findViewById(R.id.test);
        testButton.setOnTouchListener(testTouchListener);
        testButton.setOnLongClickListener(testLongClickListener);
        // The platform's own haptic and click are off, so the test button gives only what
        // playFeedback produces.
        testButton.setHapticFeedbackEnabled(false);
        testButton.setSoundEffectsEnabled(false);

        vibrateLabel = (TextView)view.findViewById(R.id.vibrate_label);
        vibrateSeekBar = (SeekBar)view.findViewById(R.id.vibrate_length);
        // 20 steps of 5 ms cover the 0 to 100 ms range allowed by setVibrateLength.
        vibrateSeekBar.setMax(20);
        vibrateSeekBar.setOnSeekBarChangeListener(seekListener);

        systemSound = (RadioButton)view.findViewById(R.id.sound_system);
		enabledSound = (RadioButton)view.findViewById(R.id.sound_enabled);
		disabledSound = (RadioButton)view.findViewById(R.id.sound_disabled);
        longClickCheck = (CheckBox)view.findViewById(R.id.sound_long_click);

        systemSound.setOnCheckedChangeListener(soundListener);
        enabledSound.setOnCheckedChangeListener(soundListener);
        disabledSound.setOnCheckedChangeListener(soundListener);
        longClickCheck.setOnCheckedChangeListener(longClickSoundListener);

		if ( vibrator == null ) {
			vibrateLabel.setVisibility(View.GONE);
			vibrateSeekBar.setVisibility(View.GONE);
		}

		// Re-applies the pending values so the new controls match them, including after a cancel
		// has restored them.
		setVibrateLength(pendingSettings.vibrateMillis);
        setSoundMode(pendingSettings.soundMode);
        setLongClickEnabled(pendingSettings.longClickFeedback);
	}

	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);
		WindowTracker.pushDialog(getDialog());
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			pendingSettings.save(settings, "button-feedback");
			settings.commit();
			savedSettings.copyFrom(pendingSettings);
		} else {
			// Discards the dialog's changes; pendingSettings is what the next opening shows.
			pendingSettings.copyFrom(savedSettings);
		}
		updateSummary();

		super.onDialogClosed(positiveResult);
	}

	void setVibrateLength(int vibrateLength) {
		updating = true;
		// round down to a multiple of 5ms and clamp to 0..100ms
		vibrateLength = vibrateLength / 5 * 5;
		if ( vibrateLength < 0 )
			vibrateLength = 0;
		if ( vibrateLength > 100 )
			vibrateLength = 100;
		pendingSettings.vibrateMillis = vibrateLength;

		if ( vibrateSeekBar != null )
			vibrateSeekBar.setProgress(vibrateLength / 5);
		if ( vibrateLabel != null )
			vibrateLabel.setText(vibrateText());
		updating = false;
	}

    /**
     * Mode 1 is off, 2 is on, and any other value selects the system setting. Long-press sound is
     * disabled only in mode 1.
     */
    void setSoundMode(int mode) {
		updating = true;
        pendingSettings.soundMode = mode;

        switch (mode) {
            case 1: syncButton(disabledSound, true); break;
            case 2: syncButton(enabledSound, true); break;
			default: syncButton(systemSound, true); break;
        }
        if (longClickCheck != null) {
			longClickCheck.setEnabled(pendingSettings.soundMode != 1);
		}
		updating = false;
    }

	void setLongClickEnabled(boolean check) {
		updating = true;
        pendingSettings.longClickFeedback = check;
        syncButton(longClickCheck, check);
		updating = false;
	}

	private void syncButton(CompoundButton button, boolean check) {
		if (button != null && check != button.isChecked()) {
			button.setChecked(check);
		}
	}
	
	private void updateSummary () {
		StringBuilder summary = new StringBuilder();
		// Vibration is left out of the summary on devices without a vibrator.
		if ( vibrator != null ) {
			summary.append(vibrateText()).append(", ");
		}
        summary.append(getContext().getString(R.string.pref_feedback_sound));
		summary.append(": ").append(soundModeText());
		setSummary(summary.toString());
	}

	/**
	 * Plays the pending settings, so the user can test changes before pressing OK. Vibration is
	 * skipped at 0 ms, and the click plays at half volume when ButtonFeedback allows it for this
	 * press type.
	 */
	void playFeedback(boolean longPress) {
        if (vibrator != null && pendingSettings.vibrateMillis > 0)
            vibrator.vibrate(pendingSettings.vibrateMillis);
        if (audioManager != null && pendingSettings.shouldPlaySound(getContext(), longPress)) {
            audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK, 0.5f);
        }
    }

    private String vibrateText() {
		String vibrate = getContext().getString(R.string.pref_feedback_vibrate);
		String summary;
		// A length of 0 is shown as off instead of "0ms".
		if ( pendingSettings.vibrateMillis == 0 ) {
			String off = getContext().getString(R.string.pref_feedback_off);
			summary = String.format(Locale.US, "%s: %s", vibrate, off);
		} else {
			summary = String.format(Locale.US, "%s: %dms", vibrate, pendingSettings.vibrateMillis);
		}
		return summary;
	}

    private String soundModeText() {
        String summary;
        switch (pendingSettings.soundMode) {
            case 1: summary = getContext().getString(R.string.pref_feedback_sound_disabled); break;
            case 2: summary = getContext().getString(R.string.pref_feedback_sound_enabled); break;
            default: summary = getContext().getString(R.string.pref_feedback_sound_system); break;
        }
        return summary;
    }
}
