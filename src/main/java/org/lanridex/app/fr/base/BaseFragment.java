/*
 * Abstract support-library Fragment base whose TAG is its own simple class name.
 */
package org.lanridex.app.fr.base;

import android.support.v4.app.Fragment;

public abstract class BaseFragment extends Fragment {
	public static final String TAG = BaseFragment.class.getSimpleName();
}
