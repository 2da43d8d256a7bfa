/*
 * Shows the article thumbnails of one issue. create() puts the issue number into the intent, and
 * onCreate reads it back for the action-bar title and the list fragment. The Up button closes the
 * screen.
 */
package org.lanridex.app.ac;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import org.lanridex.app.App;
import org.lanridex.app.ac.base.BaseActivity;
import org.lanridex.app.fr.ArticleThumbsFragment;

/**
 * Lists the articles of the issue whose number is passed in the intent.
 */
public class IssueActivity extends BaseActivity {
	private static final String ISSUE_NUMBER = "issue_number";

	public static Intent create(final String issueNumber) {
		final Intent intent = new Intent(App.context, IssueActivity.class);
		intent.putExtra(ISSUE_NUMBER, issueNumber);
		return intent;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This is null when the extra is missing, since getStringExtra returns null then.
		final String issueNumber = getIntent().getStringExtra(ISSUE_NUMBER);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(issueNumber);

		// Skipped on recreation, when the fragment manager has already restored the list fragment.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, ArticleThumbsFragment.create(issueNumber, 0)).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Up only finishes this activity, which returns to whatever screen started it rather than
		// to a fixed parent.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
