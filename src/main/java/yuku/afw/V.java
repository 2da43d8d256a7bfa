/*
 * Finds a view by id in a view or an activity and casts it to whatever type the caller's variable
 * expects.
 */
package yuku.afw;

import android.app.Activity;
import android.view.View;

public class V {
	@SuppressWarnings("unchecked") public static <T extends View> T get(View parent, int id) {
		return (T) parent.findViewById(id);
	}

	@SuppressWarnings("unchecked") public static <T extends View> T get(Activity activity, int id) {
		return (T) activity.findViewById(id);
	}
}
