/*
 * Shows one article as horizontally swiped pages, with reading progress, comments, sharing and
 * text settings. Two server requests fetch the article and its comments, and the pager reports its
 * own size after layout. updateFragment runs after each of these but paginates only once the
 * article, comments, page size and paint are all present, splitting the HTML-rendered body into
 * pages with a StaticLayout. The adapter holds the body and a list of page boundary indexes, the
 * page listener turns the shown page into readingIndex, and onPause stores it in preferences under
 * keys built from the article id. Text size, line spacing and text selection changes reach the
 * page fragments through local broadcasts.
 */
package org.lanridex.app.fr;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.viewpagerindicator.UnderlinePageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.lanridex.app.App;
import org.lanridex.app.R;
import org.lanridex.app.ac.CommentActivity;
import org.lanridex.app.ac.ReadCommentsActivity;
import org.lanridex.app.fr.base.BaseFragment;
import org.lanridex.app.rpc.Server;
import org.lanridex.app.storage.Prefkey;
import org.lanridex.model.Article;
import org.lanridex.model.Author;
import org.lanridex.model.Comment;

import yuku.afw.V;
import yuku.afw.storage.Preferences;

public class ArticleFragment extends BaseFragment {
	public static final String TAG = ArticleFragment.class.getSimpleName();
	private static final String ID = "id";
	/**
	 * Article id from the arguments, 0 when none was given; it drives both requests and the
	 * add-comment intent.
	 */
	long _id;
	
	private Server.Request articleRequest;
	private Server.Request commentRequest;
	
	private String title;
	private Article article;
	private List<Comment> comments;
	
	private AlertDialog failDialog;

	private ProgressBar progressBar;
	private ViewPagerWithSizeChanged viewPager;
	private ScreenSlidePagerAdapter adapter; 
	private int readingIndex; // remember the last read position
	private LayoutInflater inflater;

	// these members are only used for pagination implementation
	private TextPaint textPaint;
	private int textViewWidth;
	private int textViewHeight;
	
	/**
	 * Shared by all pages: it is toggled from the menu and rebroadcast on each page selection, so
	 * a newly shown page picks up the current mode.
	 */
	boolean selectTextMode = false;

	public static ArticleFragment create(long id) {
		ArticleFragment res = new ArticleFragment();
		Bundle args = new Bundle();
		args.putLong(ID, id);
		res.setArguments(args);
		return res;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		_id = getArguments().getLong(ID, 0);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// hasIndex is true only after pagination ran, so nothing is saved while the article is
		// still loading. The saved index is the start of the current page, the total is the last
		// boundary (the body length), and finished holds only on the last page.
		if (article != null && adapter.hasIndex()) {
			// save current reading progress
			saveReadingProgress(article._id, readingIndex, adapter.getTotalIndex(), viewPager.getCurrentItem() == adapter.getCount() - 1);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;

		View res = inflater.inflate(R.layout.fragment_article, null);

		progressBar = V.get(res, R.id.progressBar);
		progressBar.setIndeterminate(true);

		viewPager = V.get(res, R.id.pager);
		// The pager's size is known only after layout, so the listener builds a page off-screen at
		// that size to learn the exact box the body text gets.
		viewPager.setSizeChangeListener(new ViewPagerWithSizeChanged.SizeChangeListener() {
			@Override
			public void onSizeChanged(int w, int h) {
				// measure a page body at the new size
				@SuppressLint("InflateParams")
				View v = inflater.inflate(R.layout.fragment_page, null, false);
				
				TextView tBody = V.get(v, R.id.tBody);
				tBody.setTextSize(TypedValue.COMPLEX_UNIT_PX, Preferences.getFloat(Prefkey.articleTextSizeMult, 1f) * getResources().getDimensionPixelSize(R.dimen.text_article_body)); // set the size so that the checking is consistent
				tBody.setLineSpacing(0, Preferences.getFloat(Prefkey.articleLineSpacingMult, 1f)); // set the spacing so that the checking is consistent
				// EXACTLY at the pager size gives the body view its final width and height inside
				// the page layout, which is the box each page of text must fit.
				v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));

				// This is the only path that sets the page size and paint that updateFragment
				// needs.
				onCheckFinished(tBody.getMeasuredWidth(), tBody.getMeasuredHeight(), tBody.getPaint());
			}
		});
		viewPager.setAdapter(adapter = new ScreenSlidePagerAdapter(getChildFragmentManager()));
		viewPager.setOnPageChangeListener2(new ViewPager.OnPageChangeListener() {
			@Override public void onPageSelected(int position) {
				readingIndex = adapter.getFirstIndexForPage(position); // remember the first character index of this page
				fixBody(position);
				
				broadcastNewSelectTextMode();
			}
			
			@Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				fixBody(position);
			}
			@Override public void onPageScrollStateChanged(int state) {}
			
			// Re-applies this page's slice of the body, with links, to the view tagged "tBody:"
			// plus the position; when no such view is in the pager, nothing is changed.
			private void fixBody(int position) {
				TextView tBody = viewPager.findViewWithTag("tBody:" + position);
				if (tBody != null) {
					CharSequence wholeBody = adapter.getWholeBody();
					int startIndexForPage = adapter.getStartIndexForPage(position);
					int endIndexForPage = adapter.getEndIndexForPage(position);
					CharSequence bodyThisPage = wholeBody.subSequence(startIndexForPage, endIndexForPage);
					
					PageFragment.setBodyTextViewWithLinks(getActivity(), tBody, bodyThisPage, article._id, startIndexForPage, endIndexForPage);
				}
			}
		});
		
		UnderlinePageIndicator indicator = V.get(res, R.id.indicator);
		indicator.setSelectedColor(0xff666666);
		indicator.setFades(false);
		indicator.setViewPager(viewPager);
		
		return res;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// load shows progressBar, so it must run after onCreateView has set the views.
		load();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fragment_article, menu);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		MenuItem menuReadComments = menu.findItem(R.id.menuReadComments);
		MenuItem menuAddComment = menu.findItem(R.id.menuAddComment);
		
		if (article != null && article.category.commentable) {
			menuAddComment.setVisible(true);
			menuReadComments.setVisible(true);
		}
		
		// The read-comments item stays disabled until the comment list arrives and while it is
		// empty; each of the three states gets its own title.
		if (comments == null) {
			menuReadComments.setTitle("Menyiapkan tanggapan...");
			menuReadComments.setEnabled(false);
		} else if (comments.size() == 0) {
			menuReadComments.setTitle("Belum ada tanggapan");
			menuReadComments.setEnabled(false);
		} else {
			menuReadComments.setTitle("Lihat tanggapan");
			menuReadComments.setEnabled(true);
		}

		// Sharing reads article.body and article.url, so the item is hidden until the article has
		// loaded.
		menu.findItem(R.id.menuShare).setVisible(article != null);
		
		MenuItem menuSelectText = menu.findItem(R.id.menuSelectText);
		
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) { // selectable text does not exist until api level 11
			menuSelectText.setVisible(false);
		} else {
			menuSelectText.setChecked(selectTextMode);
		}
	}

	@Override public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == R.id.menuAddComment) {
			Intent intent = CommentActivity.createIntent(_id);
			startActivity(intent);
			return true;
			
		} else if (item.getItemId() == R.id.menuReadComments) {
			// A tap before the comments arrive does nothing but still consumes the event.
			if (comments != null) {
				Intent intent = ReadCommentsActivity.createIntent(comments);
				startActivity(intent);
			}
			return true;
			
		} else if (item.getItemId() == R.id.menuShare) {
			// Same header as the paged body plus the url; Html.fromHtml then toString drops the
			// markup so plain text is shared. The subject uses article.title, without the category
			// prefix that title gets for monthly categories.
			String textToProcess = "<h1>" + title + "</h1>\n\n" + (getArticleAuthors() == null? "": getArticleAuthors() + "\n\n") + article.body + "\n\n" + article.url;
			Spanned spanned = Html.fromHtml(textToProcess);
			
			ShareCompat.IntentBuilder.from(getActivity())
				.setType("text/plain")
				.setText(spanned.toString())
				.setSubject(article.title)
				.startChooser();

			return true;
			
		} else if ( item.getItemId() == R.id.menuSettings ) {
			final View v = inflater.inflate(R.layout.dialog_font_setting, null);
			
			final float savedTextSizeMult = Preferences.getFloat(Prefkey.articleTextSizeMult, 1);
			final float savedLineSpacingMult = Preferences.getFloat(Prefkey.articleLineSpacingMult, 1); 
			
			final SeekBar sbFontSize = V.get(v, R.id.sbFontSize);
			// Progress p maps to a text multiplier of (p + 4) / 10, so 0..24 covers 0.4 to 2.8; a
			// saved 1.0 gives round(10) - 4 = 6.
			sbFontSize.setMax(24);
			sbFontSize.setProgress(Math.round(10 * savedTextSizeMult) - 4);
			
			final SeekBar sbLineSpacing = V.get(v, R.id.sbLineSpacing);
			// Progress p maps to (p + 8) / 10, so 0..12 covers 0.8 to 2.0; a saved 1.0 gives
			// progress 2.
			sbLineSpacing.setMax(12);
			sbLineSpacing.setProgress(Math.round(10 * savedLineSpacingMult) - 8);
			
			final TextView tFontSize = V.get(v, R.id.tFontSize);
			tFontSize.setText(Math.round(100 * savedTextSizeMult) + "%");

			final TextView tLineSpacing = V.get(v, R.id.tLineSpacing);
			tLineSpacing.setText(savedLineSpacingMult + "");
			
			AlertDialog.Builder b = new AlertDialog.Builder(getActivity())
				.setView(v)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						// Saving does not repaginate by itself: the activity is recreated so the
						// fragment is rebuilt and updateFragment reads the new values.
						Preferences.setFloat(Prefkey.articleTextSizeMult, (sbFontSize.getProgress() + 4) / 10f);
						Preferences.setFloat(Prefkey.articleLineSpacingMult, (sbLineSpacing.getProgress() + 8) / 10f);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							getActivity().recreate();
							
						} else {
							// Below Honeycomb there is no recreate, so the same intent is started
							// again after finishing.
							Intent i = getActivity().getIntent();
							getActivity().finish();
							startActivity(i);
						}
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The seek bars already previewed new values on the open pages; cancelling
						// broadcasts the saved values to put them back. Preferences were not
						// written, so nothing else needs undoing.
						LocalBroadcastManager.getInstance(App.context).sendBroadcast(
							new Intent(PageFragment.ACTION_CHANGE_TEXT_PROPERTIES)
							.putExtra(PageFragment.EXTRA_TEXT_SIZE_MULT, savedTextSizeMult)
							.putExtra(PageFragment.EXTRA_LINE_SPACING_MULT, savedLineSpacingMult)
						);
					}
				})
			;

			// One listener serves both bars and reads both, so moving either broadcasts the full
			// pair; font progress 10 with spacing progress 4 gives 1.4 (shown as 140%) and 1.2.
			SeekBar.OnSeekBarChangeListener sharedListener = new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					float new_text_size_mult = (sbFontSize.getProgress() + 4) / 10f;
					float new_line_spacing_mult = (sbLineSpacing.getProgress() + 8) / 10f;

					tFontSize.setText(Math.round(100 * new_text_size_mult) + "%");
					tLineSpacing.setText(new_line_spacing_mult + "");

					// Live preview only: the pages receive the new properties, but this fragment
					// recomputes no page boundaries until OK recreates the activity.
					LocalBroadcastManager.getInstance(App.context).sendBroadcast(
						new Intent(PageFragment.ACTION_CHANGE_TEXT_PROPERTIES)
						.putExtra(PageFragment.EXTRA_TEXT_SIZE_MULT, new_text_size_mult)
						.putExtra(PageFragment.EXTRA_LINE_SPACING_MULT, new_line_spacing_mult)
					);
				}
			};
			
			sbFontSize.setOnSeekBarChangeListener(sharedListener);
			sbLineSpacing.setOnSeekBarChangeListener(sharedListener);
			
			b.show();
			
			return true;
		} else if (item.getItemId() == R.id.menuSelectText) {
			// The new state is broadcast to the pages at once and shown as the checked state the
			// next time the menu is prepared.
			selectTextMode = !selectTextMode;
			broadcastNewSelectTextMode();
			
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	void broadcastNewSelectTextMode() {
		Intent intent = new Intent(PageFragment.ACTION_CHANGE_TEXT_SELECTABLE);
		intent.putExtra(PageFragment.EXTRA_TEXT_SELECTABLE, selectTextMode);
		LocalBroadcastManager.getInstance(App.context).sendBroadcast(intent);
	}	

	private void load() {
		progressBar.setVisibility(View.VISIBLE);

		// On error the dialog is shown and article stays null, so updateFragment never paginates
		// and the progress bar stays visible.
		articleRequest = App.getServer().requester()
			.setCachePolicy(Server.Requester.CACHE_ELSE_NETWORK)
			.getArticle(_id, new Server.ResponseHandler<Server.ArticleResponse>() {
				@Override
				public void onResponse(Server.ArticleResponse response, Throwable error) {
					if (error != null) {
						displayFail(error);
						return;
					}
					
					// Monthly categories get their category title in front of the header shown
					// above the body.
					if (response.article.category.monthly) {
						title = response.article.category.title + " - " + response.article.title;
					} else {
						title = response.article.title;
					}
					
					if (articleRequest.isCancelled()) {
						return;
					}
					
					article = response.article;
					
					// Restores the saved page start for this article, 0 when none; updateFragment
					// uses it to choose the opening page.
					readingIndex = getReadingProgressIndex(article._id);
					
					updateFragment();
				}
			});
		
		commentRequest = App.getServer().requester()
			.setCachePolicy(Server.Requester.CACHE_THEN_NETWORK)
			.listCommentsForArticle(_id, new Server.ResponseHandler<Server.CommentListResponse>() {
				@Override public void onResponse(Server.CommentListResponse response, Throwable error) {
					// as with the article: a cancelled response must not reach a fragment that is going away
					if (commentRequest.isCancelled()) {
						return;
					}
					
					// An error before any list arrived is reported; an error after a list is
					// already held is ignored, so the earlier list stays in use.
					if (error != null && comments == null) {
						displayFail(error);
						return;
					}
					
					if (error != null) {
						return;
					}
					
					// updateFragment requires comments, so until this list arrives the article is
					// not paginated even if it has loaded.
					comments = response.comments.items;
					
					updateFragment();
				}
			});
		
	}

	private void updateFragment() {
		// Called after the article, the comment list and each size measurement; whichever comes
		// last does the work, and each later size change repaginates from scratch.
		if (article == null || textViewHeight == 0 || textViewWidth == 0 || textPaint == null || comments == null) return;
		progressBar.setVisibility(View.GONE);
		
		// scale the text size as user prefs
		textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_article_body) * Preferences.getFloat(Prefkey.articleTextSizeMult, 1f));
		
		// retrieve user prefs for line spacing
		float lineSpacingMult = Preferences.getFloat(Prefkey.articleLineSpacingMult, 1f);
		
		// Refreshes the menu items that depend on the article and the comment list.
		if (getActivity() != null) {
			getActivity().supportInvalidateOptionsMenu();
		}
		
		List<Integer> firstIndexes = new ArrayList<>(); // one entry per page plus the end index of the last page
		// Same HTML header as the shared text, so the page indexes count characters of the
		// rendered header plus body.
		String wholeBodyWithHeader = "<h1>" + title + "</h1>\n\n" + (getArticleAuthors() == null? "": getArticleAuthors() + "\n\n") + article.body;
		
		// All boundary indexes below are positions in this Spanned, not in the HTML source.
		Spanned wholeBody = Html.fromHtml(wholeBodyWithHeader);

		firstIndexes.add(0);
		
		// use StaticLayout to get number of available line in pagination
		StaticLayout layout = new StaticLayout(wholeBody, textPaint, textViewWidth, Layout.Alignment.ALIGN_NORMAL, lineSpacingMult, 0.0f, true);
		int lineNumber = 0, topInit = 0, lastIndex = 0;
		
		while (lineNumber < layout.getLineCount()) {
			int nextTopInit = 0;
			// A line fits while its bottom edge, the top of the next line, stays strictly above
			// topInit + textViewHeight. getLineTop accepts lineNumber + 1 == getLineCount() and
			// returns the bottom of the last line. The first line of a page always goes on it, so a
			// line taller than the page gets a page of its own.
			while (lineNumber < layout.getLineCount() && (nextTopInit == 0 || layout.getLineTop(lineNumber + 1) < (topInit + textViewHeight))) {
				lastIndex = layout.getLineEnd(lineNumber);
				nextTopInit = layout.getLineTop(lineNumber + 1);
				++lineNumber;
			}
			// Each page appends the end of its last line, which is also the start of the next
			// page; after the last line this is the full text length.
			firstIndexes.add(lastIndex);
			topInit = nextTopInit;
		}
		
		adapter.setData(wholeBody, firstIndexes);
		
		// An index of 0 leaves the pager on its current page.
		if (readingIndex != 0) {
			// find the page that contains the reading index
			boolean found = false;
			// Boundaries [0, 500, 1000, 1320] and a reading index of 700: the first boundary above
			// 700 is 1000 at i = 2, so page 1, characters 500 up to 1000, opens.
			for (int i = 1; i < firstIndexes.size(); ++i) {
				if (firstIndexes.get(i) > readingIndex) {
					viewPager.setCurrentItem(i - 1, false);
					found = true;
					break;
				}
			}
			if ( !found ) {
				viewPager.setCurrentItem(firstIndexes.size() - 1, false); // open the last page
			}
		}
	}

	/**
	 * Returns null only when the article has no author list; an empty list still yields the label
	 * alone. Names are joined with commas, so authors A and B give the label followed by "A, B".
	 */
	private String getArticleAuthors() {
		List<Author> authors = article.authors == null? null: article.authors.items;
		if (authors == null) return null;
		
		StringBuilder author = new StringBuilder("Ditulis oleh: ");
		for (int i = 0; i < authors.size(); i++) {
			if (authors.size() > 1 && i != 0) {
				author.append(", " + authors.get(i).title);
			} else {
				author.append(authors.get(i).title);
			}
		}
		return author.toString();
	}

	@Override
	public void onDestroy() {
		// After cancel, both response handlers see isCancelled and drop late responses.
		super.onDestroy();
		
		if (articleRequest != null) {
			articleRequest.cancel();
		}
		if (commentRequest != null) {
			commentRequest.cancel();
		}
	}

	//==================== static helper methods

	public static void saveReadingProgress(long articleId, int readingIndex, int totalCharsCount, boolean finished) {
		// The three writes are bracketed by hold and unhold, with unhold in finally so it runs
		// even if a write throws.
		Preferences.hold();
		try {
			// Keys carry the article id, so each article keeps its own progress.
			Preferences.setInt("article_reading_index:" + articleId, readingIndex);
			Preferences.setInt("article_reading_total:" + articleId, totalCharsCount);
			Preferences.setBoolean("article_reading_finished:" + articleId, finished);
		} finally {
			Preferences.unhold();
		}
	}

	public static int getReadingProgressIndex(long articleId) {
		return Preferences.getInt("article_reading_index:" + articleId, 0);
	}

	public static int getReadingProgressTotal(long articleId) {
		// -1 tells a never-saved total apart from a saved one, since the index itself defaults to
		// 0.
		return Preferences.getInt("article_reading_total:" + articleId, -1);
	}

	public static boolean getReadingProgressFinished(long articleId) {
		return Preferences.getBoolean("article_reading_finished:" + articleId, false);
	}
	
	//==================== displaying error
	
	private void displayFail(Throwable error) {
		// While a fail dialog is still showing, further errors are dropped, so an article and a
		// comment failure together give one dialog.
		if (failDialog == null || ! failDialog.isShowing()) {
			failDialog = new AlertDialog.Builder(getActivity())
				.setMessage("Connection error (" + error.getMessage() + ")")
				.setPositiveButton("OK", null)
				.show();
		}
	}
	
	/**
	 * Page i covers firstIndexes[i] up to firstIndexes[i + 1], so the boundary list is one longer
	 * than the page count.
	 */
	class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		// save first index for every page and append the last index at last
		List<Integer> firstIndexes; 
		Spanned spanned;
		
		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Reached only for positions below getCount, so firstIndexes is set and position + 1
			// is in range.
			CharSequence wholeBody = getWholeBody();
			int startIndexForPage = getStartIndexForPage(position);
			int endIndexForPage = getEndIndexForPage(position);
			CharSequence bodyThisPage = wholeBody.subSequence(startIndexForPage, endIndexForPage);
			return PageFragment.create(position, bodyThisPage, article._id, startIndexForPage, endIndexForPage);
		}

		@Override
		public int getCount() {
			return firstIndexes == null? 0: firstIndexes.size() - 1; // need to subtract 1 because of the firstIndexes is padded with the last index
		}
		
		public void setData(Spanned spanned, List<Integer> firstIndexes) {
			this.firstIndexes = firstIndexes;
			this.spanned = spanned;
			// Tells the pager that the page count and slices changed after repagination.
			notifyDataSetChanged();
		}
		
		public int getFirstIndexForPage(int position) {
			return firstIndexes.get(position);
		}
		
		public CharSequence getWholeBody() {
			return spanned;
		}
		
		public int getStartIndexForPage(int position) {
			return firstIndexes.get(position);
		}
		
		public int getEndIndexForPage(int position) {
			return firstIndexes.get(position + 1);
		}
		
		public int getTotalIndex() {
			// The last boundary equals the rendered body length, which onPause saves as the total.
			return firstIndexes.get(firstIndexes.size() - 1);
		}
		
		public boolean hasIndex() {
			return firstIndexes != null;
		}
    }

	/**
	 * Reports size changes after layout and fans each page change out to two listeners.
	 */
	public static class ViewPagerWithSizeChanged extends ViewPager {
		interface SizeChangeListener {
			public void onSizeChanged(int w, int h);
		}
		SizeChangeListener sizeChangeListener;
		/**
		 * Slot 1 takes callers of the standard setter; slot 2 is set only through
		 * setOnPageChangeListener2, which the fragment uses.
		 */
		OnPageChangeListener onPageChangeListener1;
		OnPageChangeListener onPageChangeListener2;
		
		public void setSizeChangeListener(SizeChangeListener sizeChangeListener) {
			this.sizeChangeListener = sizeChangeListener;
		}

		public ViewPagerWithSizeChanged(Context context) {
			super(context);
			init();
		}

		public ViewPagerWithSizeChanged(Context context, AttributeSet attrs) {
			super(context, attrs);
			init();
		}

		private void init() {
			// forward page changes to both listeners
			super.setOnPageChangeListener(new OnPageChangeListener() {
				@Override public void onPageSelected(int position) {
					if (onPageChangeListener1 != null) onPageChangeListener1.onPageSelected(position);
					if (onPageChangeListener2 != null) onPageChangeListener2.onPageSelected(position);
				}

				@Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					if (onPageChangeListener1 != null) onPageChangeListener1.onPageScrolled(position, positionOffset, positionOffsetPixels);
					if (onPageChangeListener2 != null) onPageChangeListener2.onPageScrolled(position, positionOffset, positionOffsetPixels);
				}

				@Override public void onPageScrollStateChanged(int state) {
					if (onPageChangeListener1 != null) onPageChangeListener1.onPageScrollStateChanged(state);
					if (onPageChangeListener2 != null) onPageChangeListener2.onPageScrollStateChanged(state);
				}
			});
		}

		@Override
		public void setOnPageChangeListener(OnPageChangeListener onPageChangeListener1) {
			this.onPageChangeListener1 = onPageChangeListener1;
		}

		public void setOnPageChangeListener2(OnPageChangeListener onPageChangeListener2) {
			this.onPageChangeListener2 = onPageChangeListener2;
		}

		@Override
		protected void onSizeChanged(final int w, final int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			if (sizeChangeListener != null) {
				// after this layout pass: a layout that the repagination asks for inside it is dropped
				post(new Runnable() {
					@Override public void run() {
						sizeChangeListener.onSizeChanged(w, h);
					}
				});
			}
		}
	}

	/**
	 * Keeps the measured body box and the measuring view's paint; updateFragment sets that paint's
	 * text size again before paginating.
	 */
	public void onCheckFinished(int tBodyWidth, int tBodyHeight, TextPaint textPaint) {
		this.textViewWidth = tBodyWidth;
		this.textViewHeight = tBodyHeight;
		
		// remember this for later repagination
		this.textPaint = textPaint;
		
		updateFragment();
	}
	
	/**
	 * Changes only the stored index; it matters the next time updateFragment picks a page or
	 * onPause saves progress.
	 */
	public void setReadingIndex(int readingIndex) {
		this.readingIndex = readingIndex;
	}
	
	public int getReadingIndex() {
		return this.readingIndex;
	}
}
