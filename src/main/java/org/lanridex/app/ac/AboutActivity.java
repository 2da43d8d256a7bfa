/*
 * Shows AboutFragment as the whole content of the screen that the intent from create() starts.
 */
package org.lanridex.app.ac;

import android.content.Intent;
import android.os.Bundle;

import org.lanridex.app.App;
import org.lanridex.app.ac.base.BaseActivity;
import org.lanridex.app.fr.AboutFragment;

public class AboutActivity extends BaseActivity {
	public static Intent create() {
		return new Intent(App.context, AboutActivity.class);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This runs only on a first start, because after recreation the fragment manager restores
		// the fragment and replacing it again would throw that one away.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new AboutFragment()).commit();
		}
	}
}
