package org.jenerateit.util;

import java.util.Objects;

/** Replacement for the maker's string helpers that the plug-in calls. */
public class StringTools {

	/** @return true if the text is not null and holds more than blanks */
	public static boolean isText(String text) {
		return text != null && !text.isBlank();
	}

	/** @return true if both are null or both are equal */
	public static boolean isTextEqual(String text1, String text2) {
		return Objects.equals(text1, text2);
	}
}
