package org.lanridex.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the Bible app (another program, not rebuilt here): its verse provider, answering
 * VerseProvider's queries from the few verses in stubs/alkitab-verses.txt. Tests and the start
 * command install it with Robolectric.setupContentProvider(BibleProvider.class, VerseProvider.AUTHORITY).
 */
public class BibleProvider extends ContentProvider {
	@Override public boolean onCreate() {
		return true;
	}

	/** The verses whose ari lies in one of the ranges of the "ranges" parameter ("start-end,..."). */
	@Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor res = new MatrixCursor(new String[] {"ari", "bookName", "text"});
		String ranges = uri.getQueryParameter("ranges");
		try {
			for (String line : Files.readAllLines(Paths.get("stubs/alkitab-verses.txt"), StandardCharsets.UTF_8)) {
				if (line.startsWith("#")) continue;
				String[] f = line.split("\\|", 5);
				int ari = Integer.parseInt(f[0]) << 16 | Integer.parseInt(f[2]) << 8 | Integer.parseInt(f[3]);
				for (String range : ranges.split(",")) {
					String[] r = range.split("-");
					if (ari >= Integer.parseInt(r[0]) && ari <= Integer.parseInt(r[1])) {
						res.addRow(new Object[] {ari, f[1], f[4]});
						break;
					}
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return res;
	}

	@Override public String getType(Uri uri) {
		return null;
	}

	@Override public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
