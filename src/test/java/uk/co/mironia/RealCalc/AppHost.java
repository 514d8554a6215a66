/*
 * Runs the packaged app under Robolectric with native graphics and follows the javadoc's script.
 * start first builds an explicit Intent, either the launcher intent or one for the action's
 * resolved activity. Typed extras are added to it, and the activity is set up through its full
 * lifecycle. The code reads activity.display and the keypad buttons, so the launched class has to
 * be a CalculatorActivity. The output order is the display lines, then the picture path, then, for
 * dialogs only, the result code and sorted extras.
 */
package uk.co.mironia.RealCalc;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import uk.co.cylavik.engine.Key;
import uk.co.mironia.calculator.CalculatorActivity;
import uk.co.mironia.calculator.CalculatorDialog;
import uk.co.mironia.calculator.Keypads;
import uk.co.mironia.calculator.keypad.CalcButton;

/**
 * The host's part of the start command (see README): launches the app's launcher activity from its
 * manifest entry, clicks the on-screen buttons named in -Dkeys, prints the display's lines and saves
 * a picture of the window as target/screen.png. Not a test: surefire runs it only when named.
 * -Daction starts the activity whose intent filter takes that action instead, with the -Dextras
 * "NAME=value" pairs; a dialog then gets OK (cancel when OK is hidden) and its result is printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String action = System.getProperty("action", "").trim();
        // An action replaces the launcher intent with one that is made explicit through
        // resolveActivity, so Class.forName below gets a concrete class name.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (!action.isEmpty()) {
            launch = new Intent(action);
            ActivityInfo info = app.getPackageManager().resolveActivity(launch, 0).activityInfo;
            launch.setClassName(info.packageName, info.name);
        }
        String extras = System.getProperty("extras", "").trim();
        // Extras are split on whitespace. Each must contain '=', or indexOf returns -1 and
        // substring throws; only the first '=' splits, so a value may hold more.
        for (String extra : extras.isEmpty() ? new String[0] : extras.split("\\s+")) {
            String name = extra.substring(0, extra.indexOf('='));
            String value = extra.substring(extra.indexOf('=') + 1);
            // The extra types match what DialogModeTest passes: X, Y and Z as doubles, RADIX as an
            // int, NO-RESULT as a boolean and all else as strings. For example, "X=2.5 RADIX=16"
            // puts 2.5 as a double and 16 as an int.
            if (name.matches("[XYZ]")) {
                launch.putExtra(name, Double.parseDouble(value));
            } else if (name.equals("RADIX")) {
                launch.putExtra(name, Integer.parseInt(value));
            } else if (name.equals("NO-RESULT")) {
                launch.putExtra(name, Boolean.parseBoolean(value));
            } else {
                launch.putExtra(name, value);
            }
        }
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start and resume, so the views exist before any clicks; the cast
        // throws ClassCastException if the activity is not a CalculatorActivity.
        CalculatorActivity activity = (CalculatorActivity) Robolectric.buildActivity(type, launch).setup().get();
        String keys = System.getProperty("keys", "").trim();
        for (String name : keys.isEmpty() ? new String[0] : keys.split("\\s+")) {
            // An unknown key name makes valueOf throw, and a key with no button throws too, so a
            // bad -Dkeys list stops the run before any output.
            Key key = Key.valueOf(name);
            CalcButton button = Keypads.button(activity, key);
            if (button == null) {
                throw new IllegalArgumentException("No button on the keypad for " + name);
            }
            button.performClick();
            // Idling the main looper after each click runs the posted work, so the next click sees
            // the updated state.
            ShadowLooper.idleMainLooper();
        }
        for (int line = 0; line < activity.display.getDisplayRows(); line++) {
            System.out.println(activity.display.getLineText(line));
        }
        View window = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so this needs the decor view to have been
        // laid out by setup().
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
        if (activity instanceof CalculatorDialog) {
            // With NO-RESULT the dialog hides OK, as DialogModeTest checks, so cancel is pressed
            // instead; the one-second idle lets work posted with a delay finish.
            boolean okShown = activity.findViewById(R.id.ok).getVisibility() == View.VISIBLE;
            activity.findViewById(okShown ? R.id.ok : R.id.cancel).performClick();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            System.out.println("Result code: " + Shadows.shadowOf(activity).getResultCode());
            Intent result = Shadows.shadowOf(activity).getResultIntent();
            if (result != null) {
                // A TreeSet sorts the extra names, so the printed order does not depend on the
                // Bundle's order.
                for (String name : new TreeSet<>(result.getExtras().keySet())) {
                    System.out.println(name + "=" + result.getExtras().get(name));
                }
            }
        }
    }
}
