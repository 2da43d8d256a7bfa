/*
 * Shows one article full-screen by putting an ArticleFragment, built from the id extra set by
 * createIntent, into the content view, and carries the fragment's reading index across recreation
 * through the saved state.
 */
package org.lanridex.app.ac;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import org.lanridex.app.App;
import org.lanridex.app.ac.base.BaseActivity;
import org.lanridex.app.fr.ArticleFragment;

public class ArticleActivity extends BaseActivity {
	private static final String READING_INDEX = "readingIndex";
	private static final String ID = "id";
	
	private ArticleFragment articleFragment;
	
	public static Intent createIntent(final long id) {
		final Intent intent = new Intent(App.context, ArticleActivity.class);
		intent.putExtra(ID, id);
		return intent;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Without the extra, the id is 0.
		final long id = getIntent().getLongExtra(ID, 0);
		articleFragment = ArticleFragment.create(id);
		
		// A new fragment is made on every onCreate, so the saved reading index must be handed to
		// it before the commit.
		if (savedInstanceState != null) {
			articleFragment.setReadingIndex(savedInstanceState.getInt(READING_INDEX));
		}
		
		final FragmentManager fm = getSupportFragmentManager();
		final FragmentTransaction trans = fm.beginTransaction();
		trans.replace(android.R.id.content, articleFragment);
		trans.commit();
	}
	
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (articleFragment != null) {
			outState.putInt(READING_INDEX, articleFragment.getReadingIndex());
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The up arrow simply finishes, returning to whatever started this screen.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
}
