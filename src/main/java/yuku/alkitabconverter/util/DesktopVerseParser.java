package yuku.alkitabconverter.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads verse references as Indonesian texts write them ("Yoh 3:16", "Mzm. 23:1-3", "1 Kor 13:4-7, 13")
 * into aris. An ari packs a verse into one int: book id (0 = Kejadian .. 65 = Wahyu) in bits 16-23,
 * chapter in bits 8-15 and verse in bits 0-7.
 */
public class DesktopVerseParser {
	/** Each book's names, the first full; indexed by book id. */
	static final String[][] BOOK_NAMES = {
		{"Kejadian", "Kej"}, {"Keluaran", "Kel"}, {"Imamat", "Im"}, {"Bilangan", "Bil"}, {"Ulangan", "Ul"},
		{"Yosua", "Yos"}, {"Hakim-hakim", "Hak"}, {"Rut"}, {"1 Samuel", "1 Sam"}, {"2 Samuel", "2 Sam"},
		{"1 Raja-raja", "1 Raj"}, {"2 Raja-raja", "2 Raj"}, {"1 Tawarikh", "1 Taw"}, {"2 Tawarikh", "2 Taw"}, {"Ezra", "Ezr"},
		{"Nehemia", "Neh"}, {"Ester", "Est"}, {"Ayub", "Ayb"}, {"Mazmur", "Mzm", "Maz"}, {"Amsal", "Ams"},
		{"Pengkhotbah", "Pkh"}, {"Kidung Agung", "Kid"}, {"Yesaya", "Yes"}, {"Yeremia", "Yer"}, {"Ratapan", "Rat"},
		{"Yehezkiel", "Yeh"}, {"Daniel", "Dan"}, {"Hosea", "Hos"}, {"Yoel", "Yl"}, {"Amos", "Am"},
		{"Obaja", "Ob"}, {"Yunus", "Yun"}, {"Mikha", "Mi"}, {"Nahum", "Nah"}, {"Habakuk", "Hab"},
		{"Zefanya", "Zef"}, {"Hagai", "Hag"}, {"Zakharia", "Za"}, {"Maleakhi", "Mal"}, {"Matius", "Mat"},
		{"Markus", "Mrk", "Mark"}, {"Lukas", "Luk"}, {"Yohanes", "Yoh"}, {"Kisah Para Rasul", "Kis"}, {"Roma", "Rm", "Rom"},
		{"1 Korintus", "1 Kor"}, {"2 Korintus", "2 Kor"}, {"Galatia", "Gal"}, {"Efesus", "Ef"}, {"Filipi", "Flp", "Fil"},
		{"Kolose", "Kol"}, {"1 Tesalonika", "1 Tes"}, {"2 Tesalonika", "2 Tes"}, {"1 Timotius", "1 Tim"}, {"2 Timotius", "2 Tim"},
		{"Titus", "Tit"}, {"Filemon", "Flm"}, {"Ibrani", "Ibr"}, {"Yakobus", "Yak"}, {"1 Petrus", "1 Ptr"},
		{"2 Petrus", "2 Ptr"}, {"1 Yohanes", "1 Yoh"}, {"2 Yohanes", "2 Yoh"}, {"3 Yohanes", "3 Yoh"}, {"Yudas", "Yud"},
		{"Wahyu", "Why"},
	};

	/**
	 * Any book name, longest first so that "Yohanes" wins over "Yoh"; a numbered book may be written
	 * with or without the space ("1 Kor", "1Kor").
	 */
	static final String BOOK;
	static {
		List<String> names = new ArrayList<>();
		for (String[] book : BOOK_NAMES) {
			Collections.addAll(names, book);
		}
		Collections.sort(names, new Comparator<String>() {
			@Override public int compare(String a, String b) {
				return b.length() - a.length();
			}
		});
		StringBuilder sb = new StringBuilder();
		for (String name : names) {
			if (sb.length() > 0) sb.append('|');
			sb.append(Pattern.quote(name).replace(" ", "\\E ?\\Q"));
		}
		BOOK = "(?:" + sb + ")";
	}

	/**
	 * Book, an optional dot and spaces on the same line, the chapter, then optional ":verse", "-end"
	 * (verse, or chapter:verse) and ", more" items.
	 */
	static final String REFERENCE = "(" + BOOK + ")\\.?[ \\t]*(\\d+(?:\\s*:\\s*\\d+)?(?:\\s*-\\s*\\d+(?:\\s*:\\s*\\d+)?)?(?:\\s*[,;]\\s*\\d+(?:\\s*-\\s*\\d+)?(?![\\d:]|\\s*\\p{L}))*)";

	private static final Pattern FULL = Pattern.compile("\\s*" + REFERENCE + "\\s*");
	private static final Pattern ITEM = Pattern.compile("(\\d+)(?:\\s*:\\s*(\\d+))?(?:\\s*-\\s*(\\d+)(?:\\s*:\\s*(\\d+))?)?");

	static int bookId(String name) {
		String wanted = name.replaceAll("\\s", "");
		for (int i = 0; i < BOOK_NAMES.length; i++) {
			for (String n : BOOK_NAMES[i]) {
				if (n.replace(" ", "").equals(wanted)) return i;
			}
		}
		return -1;
	}

	private static int ari(int book, int chapter, int verse) {
		return book << 16 | chapter << 8 | verse;
	}

	private static boolean inRange(int chapterOrVerse) {
		return chapterOrVerse >= 1 && chapterOrVerse <= 255;
	}

	/**
	 * @return pairs of (start ari, end ari), or null where the string can't be read or names a
	 * chapter or verse out of range (1 to 255) or a range that runs backwards. A chapter without
	 * verses stands for its verses 1 to 255.
	 */
	public static IntArrayList verseStringToAri(String verseString) {
		Matcher m = FULL.matcher(verseString);
		if (!m.matches()) return null;
		int book = bookId(m.group(1));

		IntArrayList res = new IntArrayList();
		int chapter = 0;
		String[] items = m.group(2).split("\\s*[,;]\\s*");
		for (int i = 0; i < items.length; i++) {
			// each item was matched as part of REFERENCE, so it matches ITEM
			Matcher im = ITEM.matcher(items[i]);
			im.matches();
			int number = Integer.parseInt(im.group(1)); // a chapter in the first item, a verse after it
			String verse = im.group(2);
			String rangeEnd = im.group(3); // a verse, or a chapter where rangeEndVerse follows
			String rangeEndVerse = im.group(4);
			int start;
			int end;
			if (i == 0 && verse == null) { // chapter, or chapter range
				if (rangeEndVerse != null) return null;
				chapter = rangeEnd == null ? number : Integer.parseInt(rangeEnd);
				if (!inRange(number) || !inRange(chapter)) return null;
				start = ari(book, number, 1);
				end = ari(book, chapter, 255);
			} else if (i == 0) { // chapter:verse, optionally to verse or to chapter:verse
				chapter = rangeEndVerse == null ? number : Integer.parseInt(rangeEnd);
				int startVerse = Integer.parseInt(verse);
				int endVerse = startVerse;
				if (rangeEnd != null) {
					endVerse = Integer.parseInt(rangeEndVerse == null ? rangeEnd : rangeEndVerse);
				}
				if (!inRange(number) || !inRange(chapter) || !inRange(startVerse) || !inRange(endVerse)) return null;
				start = ari(book, number, startVerse);
				end = ari(book, chapter, endVerse);
			} else { // a further verse or verse range of the last chapter
				int endVerse = rangeEnd == null ? number : Integer.parseInt(rangeEnd);
				if (!inRange(number) || !inRange(endVerse)) return null;
				start = ari(book, chapter, number);
				end = ari(book, chapter, endVerse);
			}
			if (end < start) return null;
			res.add(start);
			res.add(end);
		}
		return res;
	}
}
