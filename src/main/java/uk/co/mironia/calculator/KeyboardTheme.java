package uk.co.mironia.calculator;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.mironia.RealCalc.R;
import uk.co.mironia.calculator.compat.VersionCompat;
import uk.co.cylavik.engine.Key;
import uk.co.cylavik.engine.KeyState;

/**
 * Holder class for predefined keyboard colour combinations.
 */
public class KeyboardTheme {

	/**
	 * State sets for the key background. An empty set matches any state, so noStates must be added
	 * after the others.
	 */
	private static final int[] enabledPressedStates = {android.R.attr.state_enabled, android.R.attr.state_pressed},
			focusedStates      = {android.R.attr.state_focused},
			noStates           = {};

	/**
	 * Shared by every theme. Cached bitmaps keep the tint they were drawn with, because the cache
	 * key does not include this flag.
	 */
	public static boolean pixelTintMode = false;
	
	/**
	 * Themes are kept in the order they are added. findByName returns the first one whose name
	 * matches.
	 */
	private final static List themes = new ArrayList();
	
	/**
	 * Declared after themes, so the list already exists when the static block below adds to it.
	 */
	public final static KeyboardTheme DEFAULT = new KeyboardTheme("Default");
	
	static {
		// Default colour scheme
		DEFAULT.setKeyFillColor(0xFFFFD020, new Key[] { Key.SHIFT });
		DEFAULT.setSymbolColor(0xFF000000, Key.SHIFT);

		DEFAULT.setKeyFillColor(0xFFE00000, new Key[] { Key.CLR, Key.CLS, Key.DEL, Key.BSP });
		DEFAULT.setSymbolColor(0xFFFFFFFF, Key.CLR, Key.CLS, Key.DEL, Key.BSP);
	
		DEFAULT.setSymbolColor(0xFF8080FF, Key.MP, Key.MM, Key.MS, Key.MR);

		DEFAULT.setSymbolColor(0xFFF02020, Key.DROP, Key.ROLL, Key.SWAPXY, Key.SWAP12, Key.LSTX, Key.VSTK);

		themes.add(DEFAULT);
	
		KeyboardTheme light = new KeyboardTheme("Light");
		
		light.backgroundColor = 0xFFF0F0F0;
		light.keyFillColor = 0xFF808080;
		light.symbolColor = 0xFFFFFFFF;
		light.accentColor = 0xFFFF8000;
		light.borderColor = 0xFF909090;
		
		light.setKeyFillColor(0xFFFFC000, new Key[] { Key.SHIFT });
		light.setSymbolColor(0xFFFFFFFF, Key.SHIFT);

		light.setKeyFillColor(0xFF606060, new Key[] { Key.KP0, Key.KP1, Key.KP2, Key.KP3, Key.KP4, Key.KP5, Key.KP6, Key.KP7, Key.KP8, Key.KP9 });
		light.setKeyFillColor(0xFF606060, new Key[] { Key.KPA, Key.KPB, Key.KPC, Key.KPD, Key.KPE, Key.KPF });
		light.setKeyFillColor(0xFF606060, new Key[] { Key.ADD, Key.SUB, Key.MUL, Key.DIV, Key.SGN, Key.PNT, Key.EXP, Key.EQU, Key.ENTER });

		light.setKeyFillColor(0xFFE04040, new Key[] { Key.CLR, Key.CLS, Key.DEL, Key.BSP });
		light.setSymbolColor(0xFFFFFFFF, Key.CLR, Key.CLS, Key.DEL, Key.BSP);
	
		light.setKeyFillColor(0xFF8080FF, new Key[] { Key.MP, Key.MM, Key.MS, Key.MR });

		light.setSymbolColor(0xFFFF6060, Key.DROP, Key.ROLL, Key.SWAPXY, Key.SWAP12, Key.LSTX, Key.VSTK);

		themes.add(light);

		KeyboardTheme night = new KeyboardTheme("Night Mode");
		
		night.backgroundColor = 0xFF000000;
		night.displayColor = 0xFF000000;
		night.displayTextColor = 0xFF800000;
		night.displayShadowColor = 0x08800000;
		night.displayBorderColor = 0xFF200000;
		night.keyFillColor = 0xFF200000;
		night.symbolColor = 0xFF800000;
		night.pressedColor = 0xFF400000;
		night.focusColor = 0xFF400000;
		night.accentColor = 0xFF800000;
		night.borderColor = 0xFF400000;

		// An alpha of 0 makes the gloss overlay invisible on this theme's keys.
		night.overlayAlpha = 0;
		
		themes.add(night);

	}
	
	public final String name;

	/**
	 * Renderer for keys in this theme.
	 */
	public final KeyRenderer renderer;

	/**
	 * Color for the layout background.
	 */
	public int backgroundColor = 0xFF585858;
	
	/**
	 * Color for the display background.
	 */
	public int displayColor = 0xFF8EB498;
	
	/**
	 * Color for the display text.
	 */
	public int displayTextColor = 0xFF000000;
	
	/**
	 * Color for the display shadow.
	 */
	public int displayShadowColor = 0x00000000;
	
	/**
	 * Color for the display border.
	 */
	public int displayBorderColor = 0x000000000;
	
	/**
	 * Default key fill color.
	 */
	public int keyFillColor = 0xFF3C3C3C;
	
	/**
	 * Color for the focused key background.
	 */
	public int focusColor = 0xFFEE6400;
	
	/**
	 * Color for the key background in the pressed state.
	 */
	public int pressedColor = 0xFF00C000;
	
	/**
	 * Default color for key symbols.
	 */
	public int symbolColor = 0xFFFFFFFF;
	
	/**
	 * Color for key borders.
	 */
	public int borderColor = 0xFF808080;
	
	/**
	 * Symbol color for highlighted key labels.
	 */
	public int accentColor = 0xFFFFD020;
	
	/**
	 * Alpha setting for overlay gloss effect.
	 */
	public int overlayAlpha = 0xFF;

	/**
	 * Keys map to Integer colours. A key with no entry falls back to keyFillColor or symbolColor.
	 */
	private final Map keyFillColorMap = new EnumMap(Key.class);

	private final Map keySymbolColorMap = new EnumMap(Key.class);

	/**
	 * Maps a cacheKey value to a WeakReference. Entries are never removed; a cleared reference is
	 * replaced the next time that key is requested.
	 */
	private final Map bitmapCache = new HashMap();

	/**
	 * Keyed by KeyState only and holds bitmaps strongly. A later call with a different height
	 * returns the bitmap first cached for that state.
	 */
	private final Map labelCache = new HashMap();

	/**
	 * rect and both paints are reused by every createLabelBitmap call, so calls must not overlap
	 * across threads.
	 */
	private final RectF rect = new RectF();

	private final Paint fillPaint = PaintUtils.createFillPaint(0xFF000000);

	private final Paint strokePaint = PaintUtils.createStrokePaint(0xFF808080, 1);

	public KeyboardTheme(String name) {
		this.name = name;
		// Every theme starts with the TICK and CROSS overrides. Later set calls on the same keys
		// replace them.
		renderer = new KeyRenderer();

		// Colour overrides for the TICK and CROSS keys
		setKeyFillColor(0xFF3C3C3C, new Key[] { Key.TICK, Key.CROSS });
		setSymbolColor(0xFFFFFFFF, Key.TICK, Key.CROSS);
	}

	/**
	 * Set the fill colour for a key and register it with this class.
	 */
	public void setKeyFillColor(int fillColor, Key... keys) {
		for (Key key : keys) {
			keyFillColorMap.put(key, fillColor);
		}
	}

	/**
	 * Set the symbol colour for a key and register it with this class.
	 * This must be done for all keys having a non-default symbol colour.
	 */
	public void setSymbolColor(int symbolColor, Key... keys) {
		for (Key key : keys) {
			keySymbolColorMap.put(key, symbolColor);
		}
	}

	/**
	 * Get the fill colour for a key.
	 */
	public int getKeyFillColor(Key key) {
		// A null key gets the theme default rather than a map lookup.
		if((key == null) || !keyFillColorMap.containsKey(key)) {
			return keyFillColor;
		} else {
			return (Integer)keyFillColorMap.get(key);
		}
	}

	/**
	 * Get the symbol colour for a key.
	 */
	public int getSymbolColor(Key key) {
		if((key == null) || !keySymbolColorMap.containsKey(key)) {
			return symbolColor;
		} else {
			return (Integer)keySymbolColorMap.get(key);
		}
	}

	/**
	 * Create and return a state list drawable for use as a key background.  The bitmaps for
	 * each state are taken from the bitmap cache where possible.
	 */
	public StateListDrawable createStateDrawable(Resources resources, int width, int height, int keyColor) {

		// Only the pressed bitmap uses the pressed drawables.
		Bitmap pressed = createKeyBitmap(resources, width, height, pressedColor, true);
		Bitmap focused = createKeyBitmap(resources, width, height, focusColor, false);
		Bitmap normal  = createKeyBitmap(resources, width, height, keyColor, false);

		StateListDrawable drawable = new StateListDrawable();

        // StateListDrawable uses the first state set that matches, so the catch-all noStates entry
        // has to be added last.
        drawable.addState(enabledPressedStates, VersionCompat.createBitmapDrawable(resources, pressed));
        drawable.addState(focusedStates, VersionCompat.createBitmapDrawable(resources, focused));
        drawable.addState(noStates, VersionCompat.createBitmapDrawable(resources, normal));
        
        return drawable;
	}

	/**
	 * Create a key background bitmap, reusing a cached one while it is still referenced.
	 */
	public Bitmap createKeyBitmap(Resources resources, int width, int height, int color, boolean pressed) {
		
		// Cached per size, colour and pressed flag. Reading the reference once gives null when
		// nothing is cached or the bitmap has been collected.
		long bitmapKey = cacheKey(width, height, color, pressed);
		WeakReference ref = (WeakReference)bitmapCache.get(bitmapKey);
		Bitmap bitmap = (ref == null || ref.get() == null ? null : (Bitmap)ref.get());
		
		if (bitmap == null) {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			
			Drawable fillImage = resources.getDrawable(pressed ? R.drawable.key_fill_pressed : R.drawable.key_fill_normal);
			Drawable overImage = resources.getDrawable(pressed ? R.drawable.key_over_pressed : R.drawable.key_over_normal);
	
			Canvas canvas = new Canvas(bitmap);
	
			fillImage.setBounds(0, 0, width, height);
			// In pixel mode no colour filter is used. The fill is tinted after drawing, and the
			// overlay is drawn afterwards, so the overlay stays untinted.
			if (!pixelTintMode) {
				fillImage.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
			}
			fillImage.draw(canvas);
	
			if (pixelTintMode) {
				tintPixels(bitmap, color);
			}
			
			overImage.setBounds(0, 0, width, height);
			overImage.setAlpha(overlayAlpha);
			overImage.draw(canvas);
	
			bitmapCache.put(bitmapKey, new WeakReference(bitmap));
		}
		
		return bitmap;
	}
	
	/**
	 * Multiply every pixel of the bitmap by the key colour.
	 */
	private void tintPixels(Bitmap src, int keyColor) {
		int w = src.getWidth();
		int h = src.getHeight();
		int tempPixel, resultPixel;
		for (int i = 0; i < h; ++i) {
			for (int j = 0; j < w; ++j) {
				tempPixel = src.getPixel(j, i);
				resultPixel = multiplyColors(tempPixel, keyColor);
				src.setPixel(j, i, resultPixel);
			}
		}
	}

	private int multiplyColors(int color1, int color2) {
		// Each channel is c1*c2/255 with integer division. For example, 0x80 and 0xFF give 0x80,
		// and 0x80 with 0x80 gives 16384/255 = 64. The channels never overlap, so adding them
		// works like OR.
		int a = (((color1 & 0xFF000000) >>> 24) * ((color2 & 0xFF000000) >>> 24) / 255) << 24;
		int r = (((color1 & 0x00FF0000) >>> 16) * ((color2 & 0x00FF0000) >>> 16) / 255) << 16;
		int g = (((color1 & 0x0000FF00) >>> 8) * ((color2 & 0x0000FF00) >>> 8) / 255) << 8;
		int b = (((color1 & 0x000000FF)) * ((color2 & 0x000000FF)) / 255);
		return a + r + g + b;
	}

	/**
	 * Encode the key image parameters into a cache key.
	 */
	private long cacheKey(int width, int height, int color, boolean pressed) {
		// Bits 0-31 hold the colour, masked so it does not sign-extend. Bits 32-47 hold the width,
		// 48-62 the height, and bit 63 the pressed flag. For example, 100x80 with 0xFF585858 gives
		// 0x00500064FF585858. A width of 65536 or more spills into the height bits.
		long key = color & 0xFFFFFFFFL | (long) width << 32 | (long) height << 48;
		if (pressed) {
			key |= 1L << 63;
		}
		return key;
	}
	
	/**
	 * Create a new keyboard label bitmap.
	 * @param keyState The key for which a label is required.
	 * @param height Height of the label in pixels.
	 * @return The label bitmap.
	 */
	public Bitmap createLabelBitmap(KeyState keyState, int height) {

		Bitmap bitmap = (Bitmap)labelCache.get(keyState);
    	
    	if (bitmap == null) {
			// The width is height*scale truncated, so height 64 on DMS gives 102.
			float scale = getKeyScale(keyState.key);

			int textColor, bkColor;
			
			// A highlighted key uses the accent colour for the symbol and the theme's default fill
			// colour as the background.
			if (keyState.isHighlighted()) {
				textColor = accentColor;
				bkColor = this.keyFillColor;
			} else {
				textColor = getSymbolColor(keyState.key);
				bkColor = getKeyFillColor(keyState.key);
			}
			
			int width = (int)(height * scale);
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

	    	Canvas canvas = new Canvas(bitmap);
	    	
	    	fillPaint.setColor(bkColor);
	    	// Insets and stroke scale with height. At height 100 that is 4 px at the sides, 1 px
	    	// at top and bottom, and a 5 px stroke.
	    	float inset = height * 0.04f;
	    	float vInset = height * 0.01f;
	    	rect.set(inset, vInset, width - inset, height - vInset);
	    	strokePaint.setStrokeWidth(height * 0.05f);
	    	canvas.drawRect(rect, fillPaint);
	    	canvas.drawRect(rect, strokePaint);

			// Now draw the key label
			renderer.drawKey(keyState.key, canvas, textColor, width * 0.5f, height * 0.5f, height / 192f);

			labelCache.put(keyState, bitmap);
    	}
    	
    	return bitmap;
	}

	/**
	 * Get the scaling factor to be used when rendering label text for the specified key.
	 */
	private float getKeyScale(Key key) {
		float scale = 1.0f;

		// Digit keys (digit >= 0) and the listed symbol keys keep a scale of 1. All other keys get
		// a wider label.
		if (key.digit < 0) {
			switch (key) {
			case PNT:
			case SGN:
			case ADD:
			case SUB:
			case MUL:
			case DIV:
			case EQU:
			case OBKT:
			case CBKT:
			case PC:
			case PI:
			case E:
				break;
			case FRN:
				scale = 1.5f;
				break;
			case DMS:
				scale = 1.6f;
				break;
			default:
				scale = 1.8f;
				break;
			}
		}
		return scale;
	}

	/**
	 * The match ignores case. An unknown or null name returns DEFAULT.
	 */
	public static KeyboardTheme findByName(String name) {
		for (Object element : themes) {
			KeyboardTheme theme = (KeyboardTheme) element;
			if (theme.name.equalsIgnoreCase(name)) {
				return theme;
			}
		}
		return DEFAULT;
	}
}
