package yuku.alkitabintegration;

import android.content.ContentProviderClient;
import android.content.Context;

import yuku.alkitabintegration.provider.VerseProvider;

public class AlkitabIntegrationUtil {
	public static final int AVAILABLE = 0;
	public static final int NOT_INSTALLED = 1;

	/**
	 * @return AVAILABLE when the Bible app's verse provider is installed, else NOT_INSTALLED
	 */
	public static int isIntegrationAvailable(Context context) {
		ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(VerseProvider.AUTHORITY);
		if (client == null) return NOT_INSTALLED;
		client.release();
		return AVAILABLE;
	}
}
