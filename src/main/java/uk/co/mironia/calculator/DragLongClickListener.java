/*
 * Long-click handler that lets the user drag the display's top line as text. It returns true only
 * when a drag was started, so other long clicks fall through to the view's default handling.
 */
package uk.co.mironia.calculator;

import android.graphics.Bitmap;
import android.view.View;

import uk.co.mironia.calculator.compat.VersionCompat;

class DragLongClickListener implements View.OnLongClickListener {

	final CalculatorActivity activity;

	DragLongClickListener(CalculatorActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onLongClick(View v) {
		// Long taps on the display start a drag of the displayed value
		if (activity.canDrag() && !activity.display.isDragging()) {
			// Empty display text starts no drag and returns false, so the long click is not
			// consumed.
			String value = activity.display.getLineText(0);
			if (value.length() > 0) {
				// The drag image is half size on tablets and three quarters elsewhere.
				float scale = VersionCompat.isTablet() ? 0.5f : 0.75f;
				// The drag image is drawn from the display at the chosen scale before the drag
				// begins, so it shows the value as displayed.
				Bitmap image = activity.display.createDragImage(scale);
				VersionCompat.startTextDrag(activity.display, value, image);
				
				return true;
			}
		}
		return false;
	}
}
