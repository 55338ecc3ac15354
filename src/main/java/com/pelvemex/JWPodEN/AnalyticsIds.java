/*
 * Maps list screens to analytics ids and titles through the R.array.activity_000_classes string
 * array. The id is the class name's position in that array, and the title comes from a string
 * resource named after the class's simple name.
 */
package com.pelvemex.JWPodEN;

import android.content.Context;

import java.util.Arrays;

/** Screen ids for the (absent) analytics: a list screen's index in activity_000_classes, and its title. */
public final class AnalyticsIds {

	/** Index of the list screen's class name in R.array.activity_000_classes, -1 if it is not there. */
	public static int getAnalyticsId(Context context, String listClassName) {
		return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes)).indexOf(listClassName);
	}

	/** The title of the list screen at index, "" when unknown. */
	public static String getAnalyticsName(Context context, int index) {
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index < 0 || index >= classes.length) {
			return "";
		}
		// The simple name is the text after the last dot, so com.x.Foo becomes Foo_activity_title.
		// An entry with no dot keeps its whole text, because lastIndexOf gives -1 and substring
		// starts at 0.
		String name = classes[index].substring(classes[index].lastIndexOf('.') + 1) + "_activity_title";
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		// getIdentifier returns 0 when no such string resource exists.
		return id == 0 ? "" : context.getString(id);
	}

	private AnalyticsIds() {
	}
}
