/*
 * Helpers that resolve theme attributes and wrap a context in another theme, whose text colour can
 * then be read.
 */
package com.pelvemex.JWPodEN;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads the toolbar theme's colours. */
public final class ThemeUtils {

	/** The resource id a theme attribute points to, 0 when the theme does not set it. */
	public static int getAttributeResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs set to true, attribute references are followed to the final resource,
		// whose id is returned.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Context createThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The primary text colour of a (themed) context. */
	public static int getTextColor(Context themed) {
		TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		try {
			return a.getColor(0, 0xDFFFFFFF);
		} finally {
			// The TypedArray is recycled after the colour is read, even when getColor throws.
			a.recycle();
		}
	}

	private ThemeUtils() {
	}
}
