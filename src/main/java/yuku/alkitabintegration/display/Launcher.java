package yuku.alkitabintegration.display;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intents that open the Bible app, or its store page.
 */
public class Launcher {
	public static final String ACTION_VIEW = "yuku.alkitab.action.VIEW";
	public static final String EXTRA_ARI = "ari";

	public enum Product {
		ALKITAB("yuku.alkitab");

		public final String packageName;

		Product(String packageName) {
			this.packageName = packageName;
		}
	}

	public static Intent openGooglePlayDownloadPage(Context context, Product product) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + product.packageName));
	}

	/**
	 * @param ari book, chapter and verse packed as DesktopVerseParser does
	 */
	public static Intent openAppAtBibleLocation(int ari) {
		return new Intent(ACTION_VIEW).putExtra(EXTRA_ARI, ari);
	}
}
