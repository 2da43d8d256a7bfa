/*
 * Displays one page of article text in a TextView whose scripture references become tappable links
 * that show the verses in a dialog. create packs the page's text and its position in the article
 * into the fragment arguments. onCreateView reads them back, applies text size and line spacing
 * from preferences, and calls setBodyTextViewWithLinks. That static method builds the linked text
 * once per slice and keeps it in a shared LRU cache. Two local broadcast receivers, registered in
 * onCreate and removed in onDestroy, change the text size, spacing and selectability of every live
 * page at once.
 */
package org.lanridex.app.fr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LruCache;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.lanridex.app.App;
import org.lanridex.app.R;
import org.lanridex.app.fr.base.BaseFragment;
import org.lanridex.app.storage.Prefkey;

import yuku.afw.V;
import yuku.afw.storage.Preferences;
import yuku.alkitabconverter.util.DesktopVerseFinder;
import yuku.alkitabconverter.util.DesktopVerseParser;
import yuku.alkitabconverter.util.IntArrayList;
import yuku.alkitabintegration.AlkitabIntegrationUtil;
import yuku.alkitabintegration.display.Launcher;
import yuku.alkitabintegration.provider.VerseProvider;

public class PageFragment extends BaseFragment {
	/**
	 * Fragment argument for the page number
	 */
	private static final String PAGE_NUMBER = "page_number";
	/**
	 * SUB_BODY holds this page's slice of the article text. ARTICLE_ID, START_INDEX and END_INDEX
	 * identify that slice and feed the cache key in setBodyTextViewWithLinks.
	 */
	private static final String SUB_BODY    = "sub_body";
	private static final String ARTICLE_ID = "article_id";
	private static final String START_INDEX = "start_index";
	private static final String END_INDEX = "end_index";

	public static final String TAG = PageFragment.class.getSimpleName();

	/**
	 * Senders of this action put EXTRA_TEXT_SIZE_MULT and EXTRA_LINE_SPACING_MULT; a missing extra
	 * falls back to 1.0, the unscaled size or spacing.
	 */
	public static final String ACTION_CHANGE_TEXT_PROPERTIES = PageFragment.class.getName() + ".action.CHANGE_TEXT_PROPERTIES";
	public static final String EXTRA_TEXT_SIZE_MULT = "text_size_mult";
	public static final String EXTRA_LINE_SPACING_MULT = "line_spacing_mult";

	public static final String ACTION_CHANGE_TEXT_SELECTABLE = PageFragment.class.getName() + ".action.CHANGE_TEXT_SELECTABLE";
	public static final String EXTRA_TEXT_SELECTABLE = "text_selectable";

	TextView tBody;
	View view;

	/**
	 * Returns a new instance of this fragment for the given page number.
	 */
	public static PageFragment create(final int pageNumber, final CharSequence subBody, final long articleId, final int startIndex, final int endIndex) {
		// Everything the page needs goes into the arguments bundle, so onCreateView can read it
		// back after the system recreates the fragment.
		final PageFragment fragment = new PageFragment();
		final Bundle args = new Bundle();
		args.putInt(PAGE_NUMBER, pageNumber);
		args.putCharSequence(SUB_BODY, subBody);
		args.putLong(ARTICLE_ID, articleId);
		args.putInt(START_INDEX, startIndex);
		args.putInt(END_INDEX, endIndex);
		fragment.setArguments(args);

		return fragment;
	}

	@Override public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registered on the application context for the fragment's whole life. The matching
		// unregister calls in onDestroy stop the broadcast manager from holding this fragment
		// after it is gone. Both receivers write to tBody, which onCreateView sets.
		LocalBroadcastManager.getInstance(App.context).registerReceiver(changeTextPropertiesReceiver, new IntentFilter(ACTION_CHANGE_TEXT_PROPERTIES));
		LocalBroadcastManager.getInstance(App.context).registerReceiver(changeTextSelectableReceiver, new IntentFilter(ACTION_CHANGE_TEXT_SELECTABLE));
	}

	@Override public void onDestroy() {
		super.onDestroy();

		LocalBroadcastManager.getInstance(App.context).unregisterReceiver(changeTextPropertiesReceiver);
		LocalBroadcastManager.getInstance(App.context).unregisterReceiver(changeTextSelectableReceiver);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_page, null);

		tBody = V.get(view, R.id.tBody);

		final int pageNumber = getArguments().getInt(PAGE_NUMBER);
		final CharSequence subBody = getArguments().getCharSequence(SUB_BODY);

		// Gives each page's body view a distinct tag, such as "tBody:3" for page 3.
		tBody.setTag("tBody:" + pageNumber);
		// The base size in pixels times the stored multiplier: a 40 px base with a multiplier of
		// 1.25 gives 50 px. The base is already in pixels, so the unit is PX to avoid scaling it
		// twice.
		tBody.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_article_body) * Preferences.getFloat(Prefkey.articleTextSizeMult, 1.f));
		// No extra spacing is added; only the multiplier applies.
		tBody.setLineSpacing(0, Preferences.getFloat(Prefkey.articleLineSpacingMult, 1.f));

		{
			setBodyTextViewWithLinks(getActivity(), tBody, subBody, getArguments().getLong(ARTICLE_ID), getArguments().getInt(START_INDEX), getArguments().getInt(END_INDEX));
			// verse links respond to taps until select-text mode replaces the movement method
			tBody.setMovementMethod(LinkMovementMethod.getInstance());
		}

		return view;
	}

	BroadcastReceiver changeTextPropertiesReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Uses the multiplier carried by the broadcast instead of the preference, so open
			// pages update without reading storage.
			tBody.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_article_body) * intent.getFloatExtra(EXTRA_TEXT_SIZE_MULT, 1.f));
			tBody.setLineSpacing(0, intent.getFloatExtra(EXTRA_LINE_SPACING_MULT, 1.f));
		}
	};

	BroadcastReceiver changeTextSelectableReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final boolean selectable = intent.getBooleanExtra(EXTRA_TEXT_SELECTABLE, false);
			// setTextIsSelectable exists only from Honeycomb on, so older devices ignore this
			// broadcast.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				if (!selectable) {
					// Making text selectable replaces the movement method, and turning it off clears
					// it. Setting LinkMovementMethod back lets the verse ClickableSpans respond to
					// taps again.
					tBody.setTextIsSelectable(false);
					tBody.setMovementMethod(LinkMovementMethod.getInstance());
				} else {
					tBody.setTextIsSelectable(selectable);
				}
			}
		}
	};

	/**
	 * Static, so all pages share at most 50 linked texts; a page shown again reuses its spans
	 * instead of scanning the text again.
	 */
	static LruCache<Long, SpannableStringBuilder> linkedTextCache = new LruCache<>(50);

	public static void setBodyTextViewWithLinks(final Activity activity, final TextView tBody, final CharSequence subBody, final long articleId, final int startIndex, final int endIndex) {
		// Packs the three numbers into one long key. For article 1, start 0 and end 100 it is
		// 313131313131 + 0 + 100 = 313131313231.
		final long cacheKey = endIndex + startIndex * 313131L + articleId * 313131313131L;
		final SpannableStringBuilder cachedSpannable = linkedTextCache.get(cacheKey);
		if (cachedSpannable != null) {
			tBody.setText(cachedSpannable);
			return;
		}

		// Copies subBody, so offsets reported by the finder line up with positions in this
		// builder.
		final SpannableStringBuilder spannable = new SpannableStringBuilder(subBody);

		DesktopVerseFinder.findInText(subBody, new DesktopVerseFinder.DetectorListener() {
			@Override
			public boolean onVerseDetected(final int start, final int end, final String verseString) {

				spannable.setSpan(new ClickableSpan() {
					@Override
					public void onClick(final View v) {
						// The span outlives its activity in linkedTextCache, so dialogs go to the
						// context of the view that shows the page now, not cast: below API 21 it
						// is a wrapper around the activity.
						final Context activity = v.getContext();
						// Null means the reference text could not be parsed; that case only shows
						// a message dialog.
						final IntArrayList aris = DesktopVerseParser.verseStringToAri(verseString);
						if (aris == null) {
							new AlertDialog.Builder(activity)
							.setMessage("Tidak dapat mengenali " + verseString + ", silakan membukanya secara manual")
							.setPositiveButton("OK", null)
							.show();

							return; // nothing to do.
						}

						// A non-zero result means the Bible app cannot be used, so the user is
						// offered its store page instead.
						if (AlkitabIntegrationUtil.isIntegrationAvailable(activity) != 0) {
							new AlertDialog.Builder(activity)
							.setMessage("Aplikasi Alkitab tidak terinstal. Instal Alkitab dari Play Store?")
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, final int which) {
									try {
										// ActivityNotFoundException is caught for a device with
										// nothing that can open the store intent.
										activity.startActivity(Launcher.openGooglePlayDownloadPage(activity, Launcher.Product.ALKITAB));
									} catch (ActivityNotFoundException e) {
										new AlertDialog.Builder(activity)
										.setMessage("Play Store tidak tersedia")
										.setPositiveButton("OK", null)
										.show();
									}
								}
							})
							.setNegativeButton("Cancel", null)
							.show();

							return; // already shown a dialog
						}

						// retrieve verses from integration
						final VerseProvider.VerseRanges verseRanges = new VerseProvider.VerseRanges();
						// aris is read as consecutive start and end pairs, so [a, b, c, d] becomes
						// the ranges a to b and c to d.
						for (int i = 0; i < aris.size(); i += 2) {
							verseRanges.addRange(aris.get(i), aris.get(i + 1));
						}

						final VerseProvider verseProvider = new VerseProvider(activity.getContentResolver());
						final Iterable<VerseProvider.Verse> result = verseProvider.getVerses(verseRanges);

						// show the retrieved verses in a dialog

						final SpannableStringBuilder dialogMessage = new SpannableStringBuilder();
						for (final VerseProvider.Verse verse: result) {
							// pos marks where this verse's label begins, so the gray and 70% size
							// spans cover only "book chapter:verse " and not the verse text.
							final int pos = dialogMessage.length();
							dialogMessage.append(verse.bookName)
							.append(" ")
							.append("" + verse.getChapter())
							.append(":")
							.append("" + verse.getVerse())
							.append(" ");
							dialogMessage.setSpan(new ForegroundColorSpan(Color.DKGRAY), pos, dialogMessage.length(), 0);
							dialogMessage.setSpan(new RelativeSizeSpan(0.7f), pos, dialogMessage.length(), 0);

							dialogMessage.append(verse.text).append("\n");
						}

						new AlertDialog.Builder(activity)
						.setMessage(dialogMessage)
						.setPositiveButton("OK", null)
						.setNegativeButton("Buka Alkitab", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								// Opens the app at the first value, which is the start of the
								// first range.
								activity.startActivity(Launcher.openAppAtBibleLocation(aris.get(0)));
							}
						}).show();
					 }
				 }, start, end, 0);
				 // Returning true lets the finder keep scanning, so every reference in the slice
				 // gets its own span.
				 return true; // keep processing other occurrences.
			 }

			 @Override public void onNoMoreDetected() {}
		 });

		// Stored only after all spans are attached, so a later cache hit gets the fully linked
		// text.
		linkedTextCache.put(cacheKey, spannable);

		tBody.setText(spannable);
	 }
}
