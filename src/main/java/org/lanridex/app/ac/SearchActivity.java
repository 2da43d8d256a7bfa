/*
 * Shows the articles that match a search. createIntent() stores the query in the intent, and
 * onCreate uses it as the action-bar title and hands it to the list fragment. Up closes the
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
 * Lists the articles that match the query passed in the intent.
 */
public class SearchActivity extends BaseActivity {
	private static final String QUERY = "query";

	public static Intent createIntent(final String query) {
		final Intent intent = new Intent(App.context, SearchActivity.class);
		intent.putExtra(QUERY, query);
		return intent;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final String query = getIntent().getStringExtra(QUERY);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(query);

		// Skipped after recreation, because the restored fragment is already in place.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, ArticleThumbsFragment.create(query)).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Finishing returns to whichever screen opened the search.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
