/*
 * Drives ArticleActivity and the comment screens under Robolectric against the NewsServer that
 * AppTestBase starts. The tests cover pagination and the remembered page, text settings,
 * select-text mode, sharing, reading and sending comments, and verse links with and without
 * BibleProvider registered. open() builds a new activity and waits for its pages. pager(), page()
 * and menu() look views up afresh on each call, because recreate() and later open() calls replace
 * the activity.
 */
package org.lanridex.app;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.lanridex.app.ac.ArticleActivity;
import org.lanridex.app.ac.CommentActivity;
import org.lanridex.app.ac.ReadCommentsActivity;
import org.lanridex.app.fr.PageFragment;
import org.lanridex.stubs.BibleProvider;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import yuku.afw.storage.Preferences;
import yuku.alkitabintegration.display.Launcher;
import yuku.alkitabintegration.provider.VerseProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ArticleTest extends AppTestBase {
	ActivityController<ArticleActivity> controller;
	ArticleActivity activity;

	/**
	 * Each call overwrites controller and activity. The second wait is needed because a positive
	 * page count does not yet mean the current page's view exists.
	 */
	ViewPager open(long id) throws Exception {
		controller = Robolectric.buildActivity(ArticleActivity.class, ArticleActivity.createIntent(id)).setup();
		activity = controller.get();
		waitFor(() -> pager() != null && pager().getAdapter().getCount() > 0);
		waitFor(() -> page(pager().getCurrentItem()) != null);
		return pager();
	}

	ViewPager pager() {
		return controller.get().findViewById(R.id.pager);
	}

	TextView page(int position) {
		// A page's body is found by tag, for example "tBody:2" for the third page; the result is
		// null while that page has not been created.
		return (TextView) pager().findViewWithTag("tBody:" + position);
	}

	MenuItem menu(int id) {
		// Invalidating the menu and idling the main looper rebuild the menu, so visibility, titles
		// and checked state reflect the current article.
		activity.supportInvalidateOptionsMenu();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().findItem(id);
	}

	static String lastDialogText() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test public void readsPaginatedArticleAndReopensOnSamePage() throws Exception {
		ViewPager pager = open(2000);
		// There must be more than two pages, so that index 2 exists for the steps below.
		assertTrue(pager.getAdapter().getCount() > 2);
		String first = page(0).getText().toString();
		assertTrue(first.startsWith("Transkrip - Kasih yang Sabar\n\nDitulis oleh: Daniel Hartono, Sari Wibowo \n\nRasul Paulus"));
		// Opening an article also asks NewsServer for its comments.
		assertTrue(news.requests.stream().anyMatch(r -> "listCommentsForArticle".equals(r.get("method"))));

		pager.setCurrentItem(2, false);
		waitFor(() -> page(2) != null);
		String third = page(2).getText().toString();
		// The position must survive recreation.
		controller.recreate();
		waitFor(() -> pager() != null && pager().getCurrentItem() == 2);
		// The activity is destroyed fully, so the reopened one cannot rely on saved instance
		// state; it must still land on page 2 with the same text.
		controller.pause().stop().destroy();

		open(2000);
		assertEquals(2, pager().getCurrentItem());
		waitFor(() -> page(2) != null);
		assertEquals(third, page(2).getText().toString());
	}

	/**
	 * With a 100dp-tall screen the body view is shorter than one line of text, and the article
	 * must still split into more than two pages.
	 */
	@Test @Config(qualifiers = "h100dp") public void linesTallerThanAShortWindowStillPaginate() throws Exception {
		open(2000);
		assertTrue(page(0).getLineHeight() > page(0).getHeight());
		assertTrue(pager().getAdapter().getCount() > 2);
	}

	@Test public void textSettingsPreviewLiveThenSaveOrRestore() throws Exception {
		open(2001);
		float size = page(0).getTextSize();
		shadowOf(activity).clickMenuItem(R.id.menuSettings);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		SeekBar fontSize = dialog.findViewById(R.id.sbFontSize);
		// Progress 6 shows the unchanged size and progress 16 shows 200%, so the size doubles
		// while the dialog is still open.
		assertEquals(6, fontSize.getProgress());
		fontSize.setProgress(16);
		waitFor(() -> page(0).getTextSize() == size * 2);
		assertEquals("200%", ((TextView) dialog.findViewById(R.id.tFontSize)).getText().toString());

		// Cancel brings the size back and leaves the stored multiplier at 1.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> page(0).getTextSize() == size);
		assertEquals(1f, Preferences.getFloat("articleTextSizeMult", 1f), 0);

		shadowOf(activity).clickMenuItem(R.id.menuSettings);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((SeekBar) dialog.findViewById(R.id.sbLineSpacing)).setProgress(7);
		((SeekBar) dialog.findViewById(R.id.sbFontSize)).setProgress(16);
		// Confirming stores both multipliers: font progress 16 as 2.0 and line-spacing progress 7
		// as 1.5.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> Preferences.getFloat("articleTextSizeMult", 1f) == 2f);
		assertEquals(1.5f, Preferences.getFloat("articleLineSpacingMult", 1f), 0.001f);
		// The pages may be rebuilt after saving, so the wait tolerates a missing pager or page for
		// a moment.
		waitFor(() -> pager() != null && page(0) != null && page(0).getTextSize() == size * 2);
	}

	@Test public void selectTextModeTogglesAndGivesLinksBack() throws Exception {
		open(2000);
		// In reading mode the body uses LinkMovementMethod so that links respond to taps.
		// Select-text mode swaps it out, makes the text selectable and checks the menu item.
		assertTrue(page(0).getMovementMethod() instanceof LinkMovementMethod);
		shadowOf(activity).clickMenuItem(R.id.menuSelectText);
		waitFor(() -> page(0).isTextSelectable());
		assertFalse(page(0).getMovementMethod() instanceof LinkMovementMethod);
		assertTrue(menu(R.id.menuSelectText).isChecked());

		// A second click turns selection off and gives links back.
		shadowOf(activity).clickMenuItem(R.id.menuSelectText);
		waitFor(() -> page(0).getMovementMethod() instanceof LinkMovementMethod);
		assertFalse(page(0).isTextSelectable());
	}

	@Test public void sharesPlainTextWithTitleAuthorsBodyAndUrl() throws Exception {
		open(2001);
		// The chooser wraps the plain-text intent in EXTRA_INTENT. Its subject is the title, and
		// its text runs from the title and author line through the body to the article's URL.
		shadowOf(activity).clickMenuItem(R.id.menuShare);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", send.getType());
		assertEquals("Gembala yang Baik", send.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text.startsWith("Gembala yang Baik\n\nDitulis oleh: Maria Lestari \n\nMazmur yang paling"));
		assertTrue(text.endsWith("http://www.news-server.example/118/gembala-yang-baik"));
	}

	@Test public void readsCommentsNewestFirstOrSaysThereAreNone() throws Exception {
		open(2001);
		// Article 2001 has no comments, so the read item shows the no-comments title but is
		// disabled.
		waitFor(() -> menu(R.id.menuReadComments).isVisible());
		assertEquals("Belum ada tanggapan", menu(R.id.menuReadComments).getTitle().toString());
		assertFalse(menu(R.id.menuReadComments).isEnabled());

		// For article 2002, neither comment item is visible.
		open(2002);
		assertFalse(menu(R.id.menuReadComments).isVisible());
		assertFalse(menu(R.id.menuAddComment).isVisible());

		open(2000);
		assertTrue(menu(R.id.menuReadComments).isEnabled());
		shadowOf(activity).clickMenuItem(R.id.menuReadComments);
		// Robolectric records started activities instead of launching them, so the recorded intent
		// is replayed by hand.
		ActivityController<ReadCommentsActivity> read = Robolectric.buildActivity(ReadCommentsActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
		read.recreate(); // as on rotation
		ListView list = read.get().findViewById(R.id.lsComments);
		// Article 2000 has two comments. The first row's header holds the name, the city and a
		// further part separated by em dashes, and ends with a colon.
		assertEquals(2, list.getCount());
		TextView header = list.getAdapter().getView(0, null, list).findViewById(R.id.tHeader);
		assertTrue(header.getText().toString().startsWith("Rina \u2014 Surabaya \u2014 "));
		assertTrue(header.getText().toString().endsWith(":"));
	}

	@Test public void sendsCommentAfterChecksAndPrefillsContactsNextTime() throws Exception {
		open(2000);
		shadowOf(activity).clickMenuItem(R.id.menuAddComment);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		ActivityController<CommentActivity> form = Robolectric.buildActivity(CommentActivity.class, intent).setup();
		CommentActivity comment = form.get();
		((EditText) comment.findViewById(R.id.tName)).setText("Ani");
		// With only the name filled in, the city check fails first.
		shadowOf(comment).clickMenuItem(R.id.menuSend);
		assertEquals("Harap tulis kota anda.", lastDialogText());
		((EditText) comment.findViewById(R.id.tCity)).setText("Bogor");
		((EditText) comment.findViewById(R.id.tEmail)).setText("ani@");
		// An address with nothing after the at sign fails the email check.
		shadowOf(comment).clickMenuItem(R.id.menuSend);
		assertEquals("Harap tulis alamat imel anda yang valid.", lastDialogText());
		((EditText) comment.findViewById(R.id.tEmail)).setText("ani@mail.example");
		((EditText) comment.findViewById(R.id.tBody)).setText("Terima kasih.");
		// A valid form is sent, and NewsServer's last recorded request carries the body and the
		// article id as the string "2000".
		shadowOf(comment).clickMenuItem(R.id.menuSend);
		waitFor(() -> lastDialogText().equals("Harap periksa imel anda dan mengkonfirmasinya."));
		assertEquals("Terima kasih.", news.requests.get(news.requests.size() - 1).get("body"));
		assertEquals("2000", news.requests.get(news.requests.size() - 1).get("article_id"));

		// With the server stopped, the next send shows the connection-error dialog.
		news.stop();
		shadowOf(comment).clickMenuItem(R.id.menuSend);
		waitFor(() -> lastDialogText().equals("Error in connection"));
		// A new form built from the same intent gets the name and email back but an empty body.
		// This shows that contact details outlive the activity while the body does not.
		form.pause().stop().destroy();

		CommentActivity again = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
		assertEquals("Ani", ((EditText) again.findViewById(R.id.tName)).getText().toString());
		assertEquals("ani@mail.example", ((EditText) again.findViewById(R.id.tEmail)).getText().toString());
		assertEquals("", ((EditText) again.findViewById(R.id.tBody)).getText().toString());
	}

	/** Taps the link over the first occurrence of the given text. */
	static void tap(TextView view, String reference) {
		// The reference must be covered by exactly one clickable span that starts where the
		// reference starts. A link over only part of it, or overlapping links, fail the checks.
		Spanned text = (Spanned) view.getText();
		int at = text.toString().indexOf(reference);
		ClickableSpan[] spans = text.getSpans(at, at + reference.length(), ClickableSpan.class);
		assertEquals(1, spans.length);
		assertEquals(at, text.getSpanStart(spans[0]));
		spans[0].onClick(view);
	}

	@Test public void verseLinkShowsVersesAndOpensBibleApp() throws Exception {
		// Registers BibleProvider under the authority VerseProvider queries, so the app finds the
		// Bible app installed; without it, the tap takes the not-installed path tested below.
		Robolectric.setupContentProvider(BibleProvider.class, VerseProvider.AUTHORITY);
		open(2001);
		// "Mzm." is Mazmur, book 18, so the dialog lists verses 23:1 to 23:3 as BibleProvider
		// returns them.
		tap(page(0), "Mzm. 23:1-3");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String verses = lastDialogText();
		assertTrue(verses.startsWith("Mazmur 23:1 Tuhan menggembalakan aku"));
		assertTrue(verses.contains("Mazmur 23:3 Ia menyegarkan jiwaku"));
		// The negative button opens the Bible app at the first verse of the range. The ari is
		// 18<<16 | 23<<8 | 1, which is 1185537.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> !dialog.isShowing());
		Intent bible = shadowOf(activity).getNextStartedActivity();
		assertEquals(Launcher.ACTION_VIEW, bible.getAction());
		assertEquals(18 << 16 | 23 << 8 | 1, bible.getIntExtra(Launcher.EXTRA_ARI, 0));

		// below API 21 the page's text view has a wrapper around the activity as its context
		TextView body = new TextView(new ContextWrapper(activity));
		// The last two arguments, 0 and 22, match the bounds of the 22-character text.
		PageFragment.setBodyTextViewWithLinks(activity, body, "Baca Yoh 0:5 hari ini.", 1, 0, 22);
		tap(body, "Yoh 0:5");
		// Chapter 0 is below the 1 to 255 range that DesktopVerseParser accepts. The reference is
		// still linked, but tapping it gives the cannot-recognize message.
		assertEquals("Tidak dapat mengenali Yoh 0:5, silakan membukanya secara manual", lastDialogText());
	}

	@Test public void verseLinkWithoutBibleAppOffersStorePage() throws Exception {
		open(2001);
		// No provider is registered here, so the dialog offers the store page. Its positive button
		// starts an intent with the market URI for the Bible app's package.
		tap(page(0), "Mzm. 23:1-3");
		assertTrue(lastDialogText().startsWith("Aplikasi Alkitab tidak terinstal."));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> !dialog.isShowing());
		assertEquals("market://details?id=yuku.alkitab", shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
