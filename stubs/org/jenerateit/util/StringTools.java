package org.jenerateit.util;

import java.util.Objects;

/** Replacement for the maker's string helpers that the plug-in calls. */
public class StringTools {

	public static boolean isText(String text) {
		return text != null && !text.isBlank();
	}

	public static boolean isTextEqual(String text1, String text2) {
		return Objects.equals(text1, text2);
	}
}
