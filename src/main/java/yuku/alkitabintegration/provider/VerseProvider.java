/*
 * VerseRanges builds the ranges string, and getVerses sends it as a query parameter to the Bible
 * app's provider. Each returned row becomes a Verse, which can split its ari back into chapter and
 * verse.
 */
package yuku.alkitabintegration.provider;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads verses from the Bible app's content provider. The query names the ranges in its "ranges"
 * parameter ("start-end,start-end", aris); the cursor has the columns ari, bookName and text.
 */
public class VerseProvider {
	public static final String AUTHORITY = "yuku.alkitab.provider";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/verses");

	public static class VerseRanges {
		final StringBuilder ranges = new StringBuilder();

		/**
		 * Items are separated by commas after the first. For example, Mazmur 23:1 to 23:3
		 * (18<<16|23<<8|1 to …|3) appends "1185537-1185539".
		 */
		public void addRange(int ariStart, int ariEnd) {
			if (ranges.length() > 0) ranges.append(',');
			ranges.append(ariStart).append('-').append(ariEnd);
		}
	}

	public static class Verse {
		public int ari;
		public String bookName;
		public String text;

		/**
		 * Takes bits 8-15. For example, ari 1185537 gives chapter 23, and getVerse gives 1.
		 */
		public int getChapter() {
			return (ari >> 8) & 0xff;
		}

		public int getVerse() {
			return ari & 0xff;
		}
	}

	private final ContentResolver resolver;

	public VerseProvider(ContentResolver resolver) {
		this.resolver = resolver;
	}

	public List<Verse> getVerses(VerseRanges ranges) {
		List<Verse> res = new ArrayList<>();
		Cursor c = resolver.query(CONTENT_URI.buildUpon().appendQueryParameter("ranges", ranges.ranges.toString()).build(), null, null, null, null);
		// A null cursor, as when no provider answers for the authority, yields an empty list.
		if (c == null) return res;
		try {
			while (c.moveToNext()) {
				Verse verse = new Verse();
				verse.ari = c.getInt(c.getColumnIndexOrThrow("ari"));
				verse.bookName = c.getString(c.getColumnIndexOrThrow("bookName"));
				verse.text = c.getString(c.getColumnIndexOrThrow("text"));
				res.add(verse);
			}
		} finally {
			c.close();
		}
		return res;
	}
}
