/*
 * Checks DesktopVerseFinder on running text and DesktopVerseParser on single references. find
 * records each detected string, checks its offsets, stops the finder after the fourth hit, and
 * appends "end" when onNoMoreDetected runs. aris prints the parser's ari list as start-end pairs
 * of book.chapter.verse.
 */
package yuku.alkitabconverter.util;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class VerseTest {
	static List<String> find(String text) {
		final List<String> res = new ArrayList<>();
		DesktopVerseFinder.findInText(text, new DesktopVerseFinder.DetectorListener() {
			@Override public boolean onVerseDetected(int start, int end, String verseString) {
				assertEquals(verseString, text.substring(start, end));
				res.add(verseString);
				// Returning true keeps the search going; after the fourth hit it returns false,
				// and the five-reference case shows that onNoMoreDetected still runs.
				return res.size() < 4;
			}

			@Override public void onNoMoreDetected() {
				res.add("end");
			}
		});
		return res;
	}

	static String aris(String verseString) {
		IntArrayList aris = DesktopVerseParser.verseStringToAri(verseString);
		if (aris == null) return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < aris.size(); i++) {
			int ari = aris.get(i);
			// An ari packs the book above bit 16, the chapter in bits 8-15 and the verse in bits
			// 0-7, so 42<<16|3<<8|16 prints as 42.3.16.
			sb.append(i % 2 == 0 ? (i == 0 ? "" : " ") : "-").append(ari >> 16).append('.').append(ari >> 8 & 0xff).append('.').append(ari & 0xff);
		}
		return sb.toString();
	}

	@Test public void findsReferencesAsArticlesWriteThem() {
		assertEquals(Arrays.asList("Yohanes 3:16", "Yoh. 3:16-18", "Mzm 23", "1 Kor. 13:4-7, 13", "end"),
			find("Baca Yohanes 3:16 dan Yoh. 3:16-18; lalu Mzm 23 serta 1 Kor. 13:4-7, 13."));
		assertEquals(Arrays.asList("Rm 5:5", "1Kor 1:2", "end"), find("(Rm 5:5), 1Kor 1:2, kelas 3, Roman 5"));
		assertEquals(Arrays.asList("end"), find("... ditulis oleh Yohanes.\n\n3 orang datang"));
		assertEquals(Arrays.asList("Yoh 1:1", "Yoh 1:2", "Yoh 1:3", "Yoh 1:4", "end"), find("Yoh 1:1 Yoh 1:2 Yoh 1:3 Yoh 1:4 Yoh 1:5"));
	}

	@Test public void parsesChaptersVersesRangesAndLists() {
		assertEquals("42.3.16-42.3.16", aris("Yoh 3:16"));
		assertEquals("18.23.1-18.23.3", aris("Mzm. 23:1-3"));
		assertEquals("45.13.4-45.13.7 45.13.13-45.13.13", aris("1 Kor. 13:4-7, 13"));
		// A chapter range without verses ends at verse 255, the largest value the low byte holds.
		assertEquals("18.23.1-18.24.255", aris("Mazmur 23-24"));
		// After the semicolon, 5-6 stays in chapter 4, where the previous range ended.
		assertEquals("42.3.16-42.4.2 42.4.5-42.4.6", aris("Yohanes 3:16-4:2; 5-6"));
	}

	@Test public void rejectsWhatItCannotRead() {
		assertNull(aris("Yoh 0:5"));
		assertNull(aris("Yoh 3:18-16"));
		assertNull(aris("Yoh 3:16 lagi"));
	}
}
