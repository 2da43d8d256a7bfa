/*
 * Runs the main screen: a navigation drawer of eight sections and a content area swapped between
 * fragments. Tapping a row only records selection and closes the drawer; the content changes when
 * the close callback calls updateContent. updateContent compares selection with oldSelection so
 * the current fragment is not rebuilt, and both values travel through the instance state. onCreate
 * also opens the drawer on first launch and counts opens to offer a rating prompt.
 */
package org.lanridex.app.ac;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.lanridex.app.App;
import org.lanridex.app.R;
import org.lanridex.app.ac.base.BaseActivity;
import org.lanridex.app.fr.ArticleThumbsFragment;
import org.lanridex.app.fr.CommentListFragment;
import org.lanridex.app.fr.IssueThumbFragment;
import org.lanridex.app.fr.RpcTestFragment;
import org.lanridex.app.storage.Prefkey;

import yuku.afw.V;
import yuku.afw.storage.Preferences;
import yuku.afw.widget.EasyAdapter;

public class MainActivity extends BaseActivity {
	/**
	 * Index i of labels, icons and categoryId describes the same drawer row; getCount uses the
	 * eight labels, so rows 0 to 7 are shown.
	 */
	static String[] drawer_labels = { "Terbaru", "Sebelumnya", "Transkrip", "Artikel", "Renungan", "Resensi", "Lain-lain", "Tanggapan" };
	static int[] drawer_icons = { 
		R.drawable.ic_drawer_terbaru, R.drawable.ic_drawer_sebelumnya, R.drawable.ic_drawer_transkrip, R.drawable.ic_drawer_artikel, 
		R.drawable.ic_drawer_renungan, R.drawable.ic_drawer_resensi, R.drawable.ic_drawer_lainlain, R.drawable.ic_drawer_tanggapan, 0 
	};
	/**
	 * Read only in the final branch of updateContent, that is for rows 0 and 2 to 6.
	 */
	final static int[] categoryId = { 0, 0, 1, 2, 17, 5, -1, 0, 0 };
	
	DrawerAdapter adapter;
	
	DrawerLayout drawer;
	ListView navList;
	
	private int selection = 0;
	/**
	 * -1 matches no row, so the first updateContent always installs a fragment.
	 */
	private int oldSelection = -1;

	class DrawerAdapter extends EasyAdapter {
		/**
		 * Converts the 8 dp icon padding to pixels, e.g. 16 px at density 2.
		 */
		final float density = getResources().getDisplayMetrics().density;
		
		@Override
		public View newView(final int position, final ViewGroup parent) {
			return getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
		}

		@Override
		public void bindView(final View view, final int position, final ViewGroup parent) {
			final TextView tStr = V.get(view, android.R.id.text1);
			tStr.setText(drawer_labels[position]);
			tStr.setCompoundDrawablesWithIntrinsicBounds(drawer_icons[position], 0, 0, 0);
			tStr.setCompoundDrawablePadding((int) (8 * density));
			tStr.setTextColor(getResources().getColor(R.color.grey_900));
			
			// Rows are recycled, so the background is reset for every row, not only set for the
			// selected one.
			if (selection == position) {
				view.setBackgroundResource(R.color.amber_A400);
			} else {
				view.setBackgroundColor(Color.TRANSPARENT);
			}
		}

		@Override
		public int getCount() {
			return drawer_labels.length;
		}
	}

	ActionBarDrawerToggle drawerToggle;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		adapter = new DrawerAdapter();
		
		drawer = V.get(this, R.id.drawer_layout);
		navList = V.get(this, R.id.drawer);
		navList.setAdapter(adapter);
		navList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
				// Only the highlight changes here; the new content is installed once the drawer
				// has closed.
				selection = position;
				adapter.notifyDataSetChanged();
				drawer.closeDrawer(navList);
			}
		});
		
		drawerToggle = new ActionBarDrawerToggle(this, drawer, R.string.desc_drawer_open, R.string.desc_drawer_close) {
			@Override
			public void onDrawerOpened(final View drawerView) {
				super.onDrawerOpened(drawerView);
				getSupportActionBar().setTitle(R.string.app_name);
			}

			@Override
			public void onDrawerClosed(final View drawerView) {
				super.onDrawerClosed(drawerView);
				updateContent();
			}
		};

		drawer.setDrawerListener(drawerToggle);
		
		// The drawer opens by itself only on the first launch, because the flag is cleared right
		// away.
		if (Preferences.getBoolean(Prefkey.first_time_open, true)) {
			drawer.openDrawer(Gravity.LEFT);
			Preferences.setBoolean(Prefkey.first_time_open, false);
		}
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		// After recreation, onRestoreInstanceState calls updateContent instead. The restored
		// oldSelection equals selection, so the fragment the FragmentManager restored is kept.
		if (savedInstanceState == null) {
			updateContent();
		}
		
		{ // consider asking rating
			// Counted on every onCreate, rotations included. From the fifth count on, the prompt
			// appears each time until OK or "Tidak mau" sets rate_never_ask, while "Lain kali"
			// only dismisses it. OK sets the flag even when Play Store cannot be opened.
			Preferences.setInt(Prefkey.main_activity_open_count, Preferences.getInt(Prefkey.main_activity_open_count, 0) + 1);
			
			if (!Preferences.getBoolean(Prefkey.rate_never_ask, false)) {
				if (Preferences.getInt(Prefkey.main_activity_open_count, 0) >= 5) {
					new AlertDialog.Builder(MainActivity.this)
					.setMessage("Anda suka dengan aplikasi Buletin Pillar ini?" + "\n\n" + "Tolong bantu orang lain menemukan aplikasi ini dengan memberi rating dan komentar yang baik pada Play Store!")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							try {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
							} catch (final ActivityNotFoundException e) {
								Toast.makeText(App.context, "Play Store tidak dapat dibuka", Toast.LENGTH_SHORT).show();
							}

							Preferences.setBoolean(Prefkey.rate_never_ask, true);
						}
					}).setNeutralButton("Lain kali", null).setNegativeButton("Tidak mau", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							Preferences.setBoolean(Prefkey.rate_never_ask, true);
						}
					}).show();
				}
			}
		}
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		drawerToggle.syncState();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();
		
		// Home toggles the drawer only while the toggle shows its drawer indicator; otherwise the
		// event goes to the superclass.
		if (itemId == android.R.id.home && drawerToggle.isDrawerIndicatorEnabled()) {
			if (drawer.isDrawerVisible(Gravity.START)) {
				drawer.closeDrawer(Gravity.START);
			} else {
				drawer.openDrawer(Gravity.START);
			}
			return true;
		}
		
		if (itemId == R.id.menuAbout) {
			startActivity(AboutActivity.create());
			return true;
		}
			
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putInt("selection", selection);
		outState.putInt("oldSelection", oldSelection);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		selection = savedInstanceState.getInt("selection");
		oldSelection = savedInstanceState.getInt("oldSelection");

		updateContent();
	}
	
	public void updateContent() {
		// Set before the early return because onDrawerOpened replaced the title with the app name,
		// and closing the drawer without a new choice must still restore the section label.
		getSupportActionBar().setTitle(drawer_labels[selection]);

		if (selection == oldSelection) return;
		
		// Rows 1 and 7 get their own fragments. Every other row shows article thumbnails for
		// categoryId[selection], e.g. row 4 gives create("0", 17).
		if (selection == 1) {
			final FragmentManager fm = getSupportFragmentManager();
			final FragmentTransaction trans = fm.beginTransaction();
			trans.replace(R.id.main, Fragment.instantiate(this, IssueThumbFragment.class.getName()));
			trans.commit();
		} else if (selection == 8) {
			final FragmentManager fm = getSupportFragmentManager();
			final FragmentTransaction trans = fm.beginTransaction();
			trans.replace(R.id.main, Fragment.instantiate(this, RpcTestFragment.class.getName()));
			trans.commit();
		} else if (selection == 7) {
			final FragmentManager fm = getSupportFragmentManager();
			final FragmentTransaction trans = fm.beginTransaction();
			trans.replace(R.id.main, Fragment.instantiate(this, CommentListFragment.class.getName()));
			trans.commit();
		} else {
			final ArticleThumbsFragment cf = ArticleThumbsFragment.create("0", categoryId[selection]);

			final FragmentManager fm = getSupportFragmentManager();
			final FragmentTransaction trans = fm.beginTransaction();
			trans.replace(R.id.main, cf);
			trans.commit();
		}
		
		// Recorded after the commit, then the drawer list is redrawn so the highlight follows the
		// content.
		oldSelection = selection;
		
		adapter.notifyDataSetChanged();
	}
}
