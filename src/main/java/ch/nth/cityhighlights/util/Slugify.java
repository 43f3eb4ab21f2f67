/*
 * Holds one setting, whether to lower-case, fixed at construction; each slugify call is
 * independent of the others.
 */
package ch.nth.cityhighlights.util;

import java.text.Normalizer;
import java.util.Locale;

/**
 * Turns a title into a URL path segment: accents dropped, runs of other characters become one
 * hyphen, e.g. "Zürich & the Lake!" gives "zurich-the-lake".
 */
public class Slugify {

	private final boolean mLowerCase;

	public Slugify(boolean lowerCase) {
		mLowerCase = lowerCase;
	}

	public String slugify(String text) {
		if (text == null)
			return "";
		// Trim runs first; NFD then splits accented letters into a base letter plus combining
		// marks, which the first replace strips. Leading and trailing hyphens go last.
		String slug = Normalizer.normalize(text.trim(), Normalizer.Form.NFD)
				.replaceAll("\\p{M}+", "")
				.replaceAll("[^\\p{L}\\p{N}]+", "-")
				.replaceAll("^-+|-+$", "");
		return mLowerCase ? slug.toLowerCase(Locale.ROOT) : slug;
	}
}
