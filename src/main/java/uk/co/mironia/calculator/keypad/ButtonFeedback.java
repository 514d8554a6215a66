/*
 * Holds the key-press feedback preferences (a vibration length in milliseconds, a sound mode and
 * whether long clicks also get feedback) and stores them in a SettingsStore. The vibration length
 * goes under the base key itself, and the other two values go under the base key with ":sound" and
 * ":longclick" appended. Keypad reads the fields directly, and shouldPlaySound turns the sound
 * mode into a yes or no.
 */
package uk.co.mironia.calculator.keypad;

import android.content.Context;
import android.provider.Settings;

import uk.co.cylavik.calc.settings.SettingsStore;

public class ButtonFeedback {
    public int vibrateMillis;
    public int soundMode;
    public boolean longClickFeedback;

    public ButtonFeedback() {
        // Defaults are a 20 ms vibration, sound mode 0 (which falls to the default branch of
        // shouldPlaySound) and long-click feedback on.
        this(20, 0, true);
    }

    public ButtonFeedback(int duration, int sound, boolean longClick) {
        vibrateMillis = duration;
        soundMode = sound;
        longClickFeedback = longClick;
    }

    public void copyFrom(ButtonFeedback src) {
        vibrateMillis = src.vibrateMillis;
        soundMode = src.soundMode;
        longClickFeedback = src.longClickFeedback;
    }

    public void save(SettingsStore settings, String key) {
        settings.putInt(key, vibrateMillis);
        settings.putInt(key + ":sound", soundMode);
        settings.putBoolean(key + ":longclick", longClickFeedback);
    }

    public void load(SettingsStore settings, String key) {
        // Each stored value falls back to the field's current value, so a key that was never saved
        // leaves that field unchanged.
        vibrateMillis = settings.getInt(key, vibrateMillis);
        soundMode = settings.getInt(key + ":sound", soundMode);
        longClickFeedback = settings.getBoolean(key + ":longclick", longClickFeedback);
    }

    public boolean shouldPlaySound(Context context, boolean isLongClick) {
        boolean play = false;

        // A long click makes no sound when longClickFeedback is false. Otherwise mode 1 never
        // plays, mode 2 always plays, and any other mode follows the system sound-effects setting,
        // which counts as on when it is absent.
        if (!isLongClick || longClickFeedback) {
            switch (soundMode) {
                case 1: {
                    break;
                }
                case 2: {
                    play = true;
                    break;
                }
                default: {
                    play = Settings.System.getInt(context.getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, 1) != 0;
                    break;
                }
            }
        }

        return play;
    }
}
