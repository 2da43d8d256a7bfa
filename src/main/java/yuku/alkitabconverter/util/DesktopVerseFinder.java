package yuku.alkitabconverter.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds verse references in running text, such as "Yohanes 3:16", "Yoh. 3:16-18", "Mzm 23" and
 * "1 Kor. 13:4-7"; DesktopVerseParser reads each one found.
 */
public class DesktopVerseFinder {
	public interface DetectorListener {
		/**
		 * @return true to go on to the next reference
		 */
		boolean onVerseDetected(int start, int end, String verseString);

		void onNoMoreDetected();
	}

	private static final Pattern REFERENCE = Pattern.compile("(?<![\\p{L}\\p{N}])" + DesktopVerseParser.REFERENCE);

	public static void findInText(CharSequence text, DetectorListener listener) {
		Matcher m = REFERENCE.matcher(text);
		while (m.find()) {
			if (!listener.onVerseDetected(m.start(), m.end(), m.group())) break;
		}
		listener.onNoMoreDetected();
	}
}
