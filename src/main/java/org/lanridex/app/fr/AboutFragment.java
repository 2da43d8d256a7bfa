/*
 * Shows a static about page, loading a bundled HTML file from the app's assets into a WebView from
 * the fragment_about layout.
 */
package org.lanridex.app.fr;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.lanridex.app.R;
import org.lanridex.app.fr.base.BaseFragment;

import yuku.afw.V;

public class AboutFragment extends BaseFragment {
	public static final String TAG = AboutFragment.class.getSimpleName();
	
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View res = inflater.inflate(R.layout.fragment_about, container, false);
		
		WebView webView = V.get(res, R.id.webView);
		// This URL prefix points to files packaged in the app's assets folder.
		webView.loadUrl("file:///android_asset/help/about.html");
		
		return res;
	}
}
