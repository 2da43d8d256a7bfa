/*
 * Drives MainActivity and the screens it opens under Robolectric, against the news server held in
 * the inherited news field, and checks both what each screen shows and which requests reach that
 * server. start() builds a fresh activity into the shared activity field, so the helpers and waits
 * always look at the newest one. choose clicks a drawer row and then closes the drawer at once,
 * because the chosen content only replaces the old one when the drawer closes. What the app stores
 * survives repeated start() calls within one test, and the drawer, layout and rating tests rely on
 * that.
 */
package org.lanridex.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.lanridex.app.ac.AboutActivity;
import org.lanridex.app.ac.ArticleActivity;
import org.lanridex.app.ac.IssueActivity;
import org.lanridex.app.ac.MainActivity;
import org.lanridex.app.ac.SearchActivity;
import org.lanridex.app.fr.ArticleFragment;
import org.lanridex.app.widget.FlatProgressBar;
import org.lanridex.stubs.NewsServer;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import yuku.afw.storage.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * news is a NewsServer that tests stop and replace, and waitFor takes a condition to wait for;
 * both are inherited from AppTestBase.
 */
public class MainActivityTest extends AppTestBase {
	/**
	 * Every start() replaces this field, so choose, loadedList and the assertions act on the
	 * latest launch.
	 */
	MainActivity activity;

	MainActivity start() {
		// setup() takes the activity through create, start, postCreate, resume and visible, so
		// launch-time logic such as the first-launch drawer and the rating prompt has already run
		// when this returns.
		return activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Picks a drawer entry and lets the drawer finish closing. */
	void choose(int position) {
		ListView nav = activity.findViewById(R.id.drawer);
		// With a null view the click still reaches the list's item listener, with the position
		// doubling as the id. As the first test shows, the title and content change only when the
		// drawer closes, so the drawer is closed without animation to apply the choice at once.
		nav.performItemClick(null, position, position);
		((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawer(nav, false);
	}

	RecyclerView loadedList() throws Exception {
		// getChildCount counts views laid out in the grid, not adapter items, so callers can read
		// getChildAt(0) straight after this. The null check covers the time before the grid is in
		// the layout.
		waitFor(() -> activity.findViewById(R.id.grid) != null && ((RecyclerView) activity.findViewById(R.id.grid)).getChildCount() > 0);
		return activity.findViewById(R.id.grid);
	}

	/**
	 * Throws a ClassCastException if id names a view that is not a TextView, and a
	 * NullPointerException if no such view exists.
	 */
	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test public void opensWithDrawerOnFirstLaunchOnlyAndSwapsContentOnClose() throws Exception {
		start();
		DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
		ListView nav = activity.findViewById(R.id.drawer);
		assertTrue(drawer.isDrawerOpen(nav));
		// There are eight entries, counted from 0: later tests use 1 for all issues, 6 for a
		// category listing sent with id -1, and 7, this last one, for comments.
		assertEquals(8, nav.getAdapter().getCount());
		TextView last = nav.getAdapter().getView(7, null, nav).findViewById(android.R.id.text1);
		assertEquals("Tanggapan", last.getText().toString());
		// Index 0 of getCompoundDrawables is the left drawable, so the entry must carry an icon on
		// that side.
		assertNotNull(last.getCompoundDrawables()[0]);

		nav.performItemClick(null, 7, 7);
		// The click alone leaves the current title, Terbaru; only closing the drawer swaps in the
		// comments screen and its title.
		assertEquals("Terbaru", activity.getSupportActionBar().getTitle());
		drawer.closeDrawer(nav, false);
		assertEquals("Tanggapan", activity.getSupportActionBar().getTitle());
		waitFor(() -> activity.findViewById(R.id.lsComments) != null);

		// A second launch in the same test finds the first one remembered, so the drawer starts
		// closed.
		start();
		assertFalse(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(activity.findViewById(R.id.drawer)));
	}

	@Test public void latestIssueShowsCardsWithMonthlyCategoryPrefix() throws Exception {
		start();
		RecyclerView grid = loadedList();
		// news.requests keeps each request's form fields in arrival order, and the launch's first
		// call is getLastIssue.
		assertEquals("getLastIssue", news.requests.get(0).get("method"));
		assertEquals(5, grid.getAdapter().getItemCount());
		assertEquals("Transkrip \u2014 Kasih yang Sabar", text(grid.getChildAt(0), R.id.tTitle));
		assertEquals("Gembala yang Baik", text(grid.getChildAt(1), R.id.tTitle));
	}

	@Test public void latestIssueWithoutArticlesSaysSo() throws Exception {
		news.stop();
		File dir = Files.createTempDirectory("news").toFile();
		// The data uses bare keys and single quotes, which Gson's lenient JsonParser.parseReader
		// accepts. It holds one issue and no articles, so getLastIssue answers with an empty
		// article list.
		Files.write(new File(dir, "news-data.json").toPath(), "{categories:{},issues:[{issueNumber:'1'}],articles:[],comments:[]}".getBytes());
		// Starting the new server points the JVM proxies at its own ports, so the activity
		// launched next reaches it and not the stopped one.
		news = new NewsServer(dir).start();
		start();
		// isShown is true only when the view and all its ancestors are visible, so being present
		// in the layout is not enough.
		waitFor(() -> activity.findViewById(android.R.id.empty) != null && activity.findViewById(android.R.id.empty).isShown());
		assertEquals("Unable to fetch article.", ((TextView) activity.findViewById(android.R.id.empty)).getText().toString());
	}

	@Test public void connectionErrorScreenRetriesWhenServerIsBack() throws Exception {
		// With the server stopped before launch, the first request fails, and the error screen
		// with tMessage and bRetry appears instead of the grid.
		news.stop();
		start();
		waitFor(() -> activity.findViewById(R.id.tMessage) != null);
		assertTrue(text(activity.getWindow().getDecorView(), R.id.tMessage).startsWith("Connection error ("));

		// A new server on the stubs folder of the working directory also repoints the proxies, so
		// the retry reaches it and loads the five latest-issue cards again.
		news = new NewsServer(new File("stubs")).start();
		activity.findViewById(R.id.bRetry).performClick();
		assertEquals(5, loadedList().getAdapter().getItemCount());
	}

	@Test public void categoryEntryListsThatCategory() throws Exception {
		start();
		loadedList();
		// Entry 6 makes the second request, after the launch's getLastIssue, and category -1 comes
		// back with a single article.
		choose(6);
		waitFor(() -> news.requests.size() == 2);
		assertEquals("listArticlesForCategory", news.requests.get(1).get("method"));
		assertEquals("-1", news.requests.get(1).get("category_id"));
		// The grid is awaited until it holds exactly one item, because the earlier five cards may
		// still be there when the request is first seen.
		waitFor(() -> ((RecyclerView) activity.findViewById(R.id.grid)).getAdapter().getItemCount() == 1);
		assertEquals("Jadwal Kebaktian Natal", text(loadedList().getChildAt(0), R.id.tTitle));
	}

	@Test public void allIssuesListTogglesToCoverGridAndOpensAnIssue() throws Exception {
		start();
		// choose runs before the latest issue has loaded; loadedList then waits for rows of the
		// issue list.
		choose(1);
		RecyclerView grid = loadedList();
		View row = grid.getChildAt(0);
		// In the list layout each row shows the issue number, month, title and snippet, here for
		// the newest issue, 118.
		assertEquals("118", text(row, R.id.tIssueNumber));
		assertEquals("Desember 2026", text(row, R.id.tIssueMonth));
		assertEquals("Kasih yang Sabar", text(row, R.id.tTitle));
		assertTrue(text(row, R.id.tSnippet).startsWith("Kasih, gembala"));

		// The toggle rebinds the rows with a two-column cover layout, so the wait is for a first
		// row that has the thumbnail view.
		shadowOf(activity).clickMenuItem(R.id.menuLayoutToggle);
		waitFor(() -> grid.getChildCount() > 0 && grid.getChildAt(0).findViewById(R.id.imgIssueThumbnail) != null);
		assertEquals(2, ((StaggeredGridLayoutManager) grid.getLayoutManager()).getSpanCount());
		// The image holds a BitmapDrawable only once a cover bitmap has been set, and the server
		// records the cover path it served for issue 118.
		waitFor(() -> ((ImageView) grid.getChildAt(0).findViewById(R.id.imgIssueThumbnail)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
		assertTrue(news.coversServed.contains("/covers/118.png"));

		// Issues come newest first, so child 1 is issue 117, as the request and title checks below
		// confirm.
		grid.getChildAt(1).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(IssueActivity.class.getName(), intent.getComponent().getClassName());
		// getNextStartedActivity only returns the recorded intent; building IssueActivity from it
		// is what runs the issue screen and its request for issue 117.
		IssueActivity issue = Robolectric.buildActivity(IssueActivity.class, intent).setup().get();
		waitFor(() -> issue.findViewById(R.id.grid) != null && ((RecyclerView) issue.findViewById(R.id.grid)).getAdapter().getItemCount() == 3);
		assertEquals("117", news.requests.get(news.requests.size() - 1).get("issueNumber"));
		assertEquals("117", issue.getSupportActionBar().getTitle());
	}

	@Test public void latestCommentsOpenTheirArticle() throws Exception {
		start();
		choose(7);
		waitFor(() -> activity.findViewById(R.id.lsComments) != null && ((ListView) activity.findViewById(R.id.lsComments)).getCount() == 4);
		ListView list = activity.findViewById(R.id.lsComments);
		View first = list.getAdapter().getView(0, null, list);
		// The title joins the sender's name and city with em dashes and goes on after the second
		// dash, so only its start is fixed.
		assertTrue(text(first, R.id.tTitle).startsWith("Yosef \u2014 Jakarta \u2014 "));
		assertEquals("Anak saya suka sekali Narnia.", text(first, R.id.tSnippet));

		list.performItemClick(first, 0, 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ArticleActivity.class.getName(), intent.getComponent().getClassName());
		// The intent carries the commented article's id, 2003, as a long extra named id; the 0
		// passed here is only the default if the extra were missing.
		assertEquals(2003L, intent.getLongExtra("id", 0));
	}

	@Test public void searchFromActionBarListsMatchesOrSaysNone() throws Exception {
		start();
		loadedList();
		Toolbar bar = activity.findViewById(R.id.action_bar);
		// The search box is the action view of menuSearch in the toolbar. setQuery with submit
		// true acts like pressing enter, which starts SearchActivity.
		SearchView search = (SearchView) MenuItemCompat.getActionView(bar.getMenu().findItem(R.id.menuSearch));
		search.setQuery("narnia kebaktian", true);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());

		SearchActivity found = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		// The server keeps only articles whose title or body holds every query word, so narnia and
		// kebaktian together match a single article.
		waitFor(() -> found.findViewById(R.id.grid) != null && ((RecyclerView) found.findViewById(R.id.grid)).getChildCount() == 1);
		assertEquals("Membaca Narnia Kembali", text(((RecyclerView) found.findViewById(R.id.grid)).getChildAt(0), R.id.tTitle));

		// createIntent builds the same kind of intent for a query that no article holds, which
		// leads to the empty view with its no-results text.
		SearchActivity none = Robolectric.buildActivity(SearchActivity.class, SearchActivity.createIntent("zzz")).setup().get();
		waitFor(() -> none.findViewById(android.R.id.empty) != null && none.findViewById(android.R.id.empty).isShown());
		assertEquals("No results found.", ((TextView) none.findViewById(android.R.id.empty)).getText().toString());
	}

	@Test public void layoutToggleIsRememberedAndCardsShowReadingProgress() throws Exception {
		// Progress is saved before launch: 500 of 1000 for article 2001, which the second card
		// shows as 0.5. The first card has no saved progress and hides its bar.
		ArticleFragment.saveReadingProgress(2001, 500, 1000, false);
		start();
		RecyclerView grid = loadedList();
		// The default single column gives snippets three lines; the two-column layout, checked
		// after the relaunch, gives five.
		assertEquals(1, ((StaggeredGridLayoutManager) grid.getLayoutManager()).getSpanCount());
		assertEquals(3, ((TextView) grid.getChildAt(0).findViewById(R.id.tSnippet)).getMaxLines());
		assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.articleProgress).getVisibility());
		FlatProgressBar progress = grid.getChildAt(1).findViewById(R.id.articleProgress);
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertEquals(0.5f, progress.getProgress(), 0.001f);

		// The toggle changes the span count of the live grid at once, and the relaunch that
		// follows reads the stored choice.
		shadowOf(activity).clickMenuItem(R.id.menuLayoutToggle);
		assertEquals(2, ((StaggeredGridLayoutManager) grid.getLayoutManager()).getSpanCount());
		start();
		RecyclerView again = loadedList();
		assertEquals(2, ((StaggeredGridLayoutManager) again.getLayoutManager()).getSpanCount());
		assertEquals(5, ((TextView) again.getChildAt(0).findViewById(R.id.tSnippet)).getMaxLines());
	}

	@Test public void aboutShowsBundledPage() throws Exception {
		start();
		// The About menu item starts AboutActivity; building it from the recorded intent loads the
		// bundled page into its WebView.
		shadowOf(activity).clickMenuItem(R.id.menuAbout);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		WebView web = about.findViewById(R.id.webView);
		assertEquals("file:///android_asset/help/about.html", shadowOf(web).getLastLoadedUrl());
		// AssetManager.open throws if the asset is missing, so this line fails unless the page is
		// bundled.
		assertNotNull(about.getAssets().open("help/about.html"));
	}

	@Test public void ratingPromptFromFifthOpenUntilRefused() throws Exception {
		// Launches one to four must show no dialog at all.
		for (int i = 0; i < 4; i++) start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// The fifth launch shows the prompt. Its neutral button dismisses it without ending the
		// prompts, since the sixth launch shows a new dialog object.
		start();
		AlertDialog later = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(later.isShowing());
		later.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

		start();
		AlertDialog ok = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ok != later && ok.isShowing());
		// checkActivities(true) makes Robolectric throw ActivityNotFoundException when nothing
		// handles a started intent. The positive button's attempt to open the store therefore
		// fails, and the app shows its toast instead.
		shadowOf(activity.getApplication()).checkActivities(true);
		ok.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Play Store tidak dapat dibuka", ShadowToast.getTextOfLatestToast());

		// This reset lets the next launch prompt again. Its negative button then stops later
		// prompts, so after one more launch the latest dialog is still the same object.
		Preferences.setBoolean("rate_never_ask", false);
		start();
		AlertDialog never = ShadowAlertDialog.getLatestAlertDialog();
		never.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> !never.isShowing());
		start();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == never);
	}
}
