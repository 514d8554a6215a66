/*
 * Builds AlertDialog instances whose message sits in a padded TextView, and shows them. The show
 * methods each build the dialog, call show, then pass it to WindowTracker. The create methods
 * return an unshown dialog and leave tracking to the caller. Every dialog built here has
 * setCancelable(false), so only its buttons close it.
 */
package uk.co.mironia.calculator.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.widget.ScrollView;
import android.widget.TextView;

import uk.co.mironia.calculator.WindowTracker;

/**
 * Helpers for building and showing alert dialogs.
 * <p>
 * Shown dialogs are passed to the {@link WindowTracker}.
 *
 * @see WindowTracker
 */
public class AlertDialogs {
    /**
     * Shared default action for show and create: the platform OK label on the positive button, and
     * a negative label of 0, which createWithAction treats as no negative button.
     */
    private static final DialogAction okAction
            = new OkAction(android.R.string.ok, 0);

    /**
     * WindowTracker.pushDialog is called only after show has returned.
     */
    public static void show(Context context, int iconId, int titleId, CharSequence message) {
        Dialog dlg = createWithAction(context, iconId, titleId, message, okAction);
        dlg.show();
        WindowTracker.pushDialog(dlg);
    }

    /**
     * Same dialog as show, but returned unshown and not pushed to WindowTracker.
     */
    public static AlertDialog create(Context context, int iconId, int titleId, CharSequence message) {
        return createWithAction(context, iconId, titleId, message, okAction);
    }

    public static void showWithAction(Context context, int iconId, int titleId,
            CharSequence message, DialogAction action) {
        Dialog dlg = createWithAction(context, iconId, titleId, message, action);
        dlg.show();
        WindowTracker.pushDialog(dlg);
    }

    /**
     * A titleId or iconId of 0 leaves that part out. The positive button always gets a
     * PositiveListener wrapping action, and a negative button is added only for a non-zero
     * negativeLabel.
     */
    public static AlertDialog createWithAction(Context context, int iconId, int titleId,
            CharSequence message, DialogAction action) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (titleId != 0) {
            builder.setTitle(titleId);
        }
        if (iconId != 0) {
            builder.setIcon(iconId);
        }

        TextView view = new TextView(context);
        view.setText(message);
        view.setTextSize(16);

        float density = context.getResources().getDisplayMetrics().density;
        // Converts 10 dp to pixels, truncating: density 1.5 gives 15 px and density 2.0 gives 20
        // px.
        int space = (int) (10 * density);
        view.setPadding(space, space, space, space);

        // Link handling is set only when the message already carries URLSpan objects.
        if (hasLinks(message)) {
            view.setMovementMethod(LinkMovementMethod.getInstance()); // Handle links
        }
        builder.setView(view);
        builder.setPositiveButton(action.positiveLabel,
                new PositiveListener(action));
        if (action != null && action.negativeLabel != 0) {
            builder.setNegativeButton(action.negativeLabel,
                    new NegativeListener(action));
        }

        // Inhibit the keyboard cancel (Back button)
        builder.setCancelable(false);

        return builder.create();
    }

    public static void showScrollable(Context context, int iconId, CharSequence title,
            CharSequence message) {
        Dialog dlg = createScrollable(context, iconId, title, message);
        dlg.show();
        WindowTracker.pushDialog(dlg);
    }

    /**
     * A null title or an iconId of 0 is left out. The only button is OK, and its CancelListener
     * cancels the dialog.
     */
    private static Dialog createScrollable(Context context, int iconId, CharSequence title,
            CharSequence message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (title != null) {
            builder.setTitle(title);
        }
        if (iconId != 0) {
            builder.setIcon(iconId);
        }

        ScrollView scroller = new ScrollView(context);

        TextView view = new TextView(context);
        view.setText(message);
        view.setTextSize(16);

        float density = context.getResources().getDisplayMetrics().density;
        // Padding is 4 dp on the left and right only, so density 2.0 gives 8 px.
        int space = (int) (4 * density);
        view.setPadding(space, 0, space, 0);
        // Unlike createWithAction, links here are found by scanning the text for web URLs and
        // email addresses.
        Linkify.addLinks(view, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        scroller.addView(view);
        builder.setView(scroller);
        builder.setPositiveButton(android.R.string.ok,
                new CancelListener());

        // Inhibit the keyboard cancel (Back button)
        builder.setCancelable(false);

        return builder.create();
    }

    /**
     * True only for a Spanned with at least one URLSpan over its whole length. A plain String, or
     * spans of other types, gives false.
     */
    private static boolean hasLinks(CharSequence sequence) {
        if (sequence instanceof Spanned) {
            URLSpan[] spans = ((Spanned) sequence).getSpans(0, sequence.length(), URLSpan.class);
            return spans.length > 0;
        }
        return false;
    }
}
