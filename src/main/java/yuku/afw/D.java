/*
 * Sets a global debug flag once, when the class is first loaded, from whether the running app is
 * marked debuggable.
 */
package yuku.afw;

import android.content.pm.ApplicationInfo;

public class D {
	public static final String TAG = D.class.getSimpleName();

	/**
	 * True only when the application's FLAG_DEBUGGABLE bit is set.
	 */
	public static boolean EBUG;

	static {
		// App.context must be assigned before anything touches D. Otherwise class loading fails
		// with this exception.
		if (App.context == null) {
			throw new RuntimeException("D is called before App. Something is wrong!");
		}
		EBUG = 0 != (App.context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
	}
}
