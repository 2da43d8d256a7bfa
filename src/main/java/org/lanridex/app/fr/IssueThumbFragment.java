/*
 * Shows all issues fetched from the server in a RecyclerView that switches between a two-column
 * grid of thumbnails and a one-column list of snippets. onActivityCreated builds the view, starts
 * load() and applies the layout. The response handler in load() either stores the issues and hands
 * them to the adapter, or swaps in a retry screen. A boolean preference decides the mode and the
 * options menu flips it; the menu, displayGridOrList and the adapter's getItemViewType all read
 * it. The adapter reads the fragment's issues field directly, so it shares that list with the
 * response handler.
 */
package org.lanridex.app.fr;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.devspark.progressfragment.ProgressFragment;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.lanridex.app.App;
import org.lanridex.app.R;
import org.lanridex.app.ac.IssueActivity;
import org.lanridex.app.ac.SearchActivity;
import org.lanridex.app.rpc.Server;
import org.lanridex.app.storage.Prefkey;
import org.lanridex.model.Issue;

import yuku.afw.V;
import yuku.afw.storage.Preferences;

public class IssueThumbFragment extends ProgressFragment {
	public static final String TAG = IssueThumbFragment.class.getSimpleName();

	private LayoutInflater inflater;
	private RecyclerView grid;
	private StaggeredGridLayoutManager manager;
	private IssuesAdapter adapter;
	private List<Issue> issues;
	private Server.Request issueRequest;
	private View view;

	private MenuItem menuDisplay;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		inflater = getActivity().getLayoutInflater();
		// Inflated once and kept in a field so a successful response can put it back after the
		// retry layout has replaced it.
		view = inflater.inflate(R.layout.fragment_issues, null);
		setContentView(view);

		setHasOptionsMenu(true);

		adapter = new IssuesAdapter();
		grid = V.get(getActivity(), R.id.grid);
		// The span count of 2 is provisional: displayGridOrList below resets it from the
		// preference, so list mode ends up with 1 column.
		grid.setLayoutManager(manager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
		grid.setAdapter(adapter);
		load();
		displayGridOrList();

		adapter.notifyDataSetChanged();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_article_thumbs, menu);

		menuDisplay = menu.findItem(R.id.menuLayoutToggle);
		// The preference defaults to false, meaning list mode, so the icon shows the mode a tap
		// would switch to: the grid icon while in list mode.
		if (!Preferences.getBoolean(Prefkey.all_issue_grid_display, false)) {
			menuDisplay.setIcon(R.drawable.ic_action_grid);
		} else {
			menuDisplay.setIcon(R.drawable.ic_action_list);
		}

		// The toggle stays hidden until issues arrive; the response handler later shows or hides
		// it through menuDisplay.
		if (issues == null) {
			menuDisplay.setVisible(false);
		}

		SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menuSearch));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(final String q) {
				// Submitting a query hands it to a separate search screen instead of filtering
				// this list.
				startActivity(SearchActivity.createIntent(q));
				// returning true skips the default searching behavior
				return true;
			}

			@Override
			public boolean onQueryTextChange(final String newText) {
				return false;
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menuLayoutToggle) {
			// Flips the stored mode first, so the icon update and displayGridOrList below both
			// read the new value.
			Preferences.setBoolean(Prefkey.all_issue_grid_display, !Preferences.getBoolean(Prefkey.all_issue_grid_display, false));
			if (!Preferences.getBoolean(Prefkey.all_issue_grid_display, false)) {
				item.setIcon(R.drawable.ic_action_grid);
			} else {
				item.setIcon(R.drawable.ic_action_list);
			}
			displayGridOrList();
		}

		return super.onOptionsItemSelected(item);
	}

	private void displayGridOrList() {
		if (Preferences.getBoolean(Prefkey.all_issue_grid_display, false)) {
			manager.setSpanCount(2);
		} else {
			manager.setSpanCount(1);
		}
		// Needed even when only the span count changed, because getItemViewType also reads the
		// preference; rebinding lets holders be created with the other layout.
		adapter.notifyDataSetChanged();
	}

	private void load() {
		setContentShown(false);

		issueRequest = App.getServer().requester()
			.setCachePolicy(Server.Requester.CACHE_THEN_NETWORK)
			.listAllIssues(new Server.ResponseHandler<Server.IssueListResponse>() {
				@Override
				public void onResponse(final Server.IssueListResponse response, final Throwable error) {
					// Only a failure with nothing shown yet replaces the screen. A non-null issues
					// field means an earlier response already filled the list, so a later error
					// leaves it in place.
					if (error != null && issues == null) { // error -> show an error
						View connectFail = getActivity().getLayoutInflater().inflate(R.layout.fragment_connect_fail, null);
						setContentView(connectFail);
						TextView tMessage = V.get(connectFail, R.id.tMessage);
						tMessage.setText("Connection error (" + error.getMessage() + ")");
						V.get(connectFail, R.id.bRetry).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(final View v) {
								// Retry starts a fresh request, which hides the content again and
								// replaces issueRequest with the new request.
								load();
							}
						});
						// The null checks here and below cover a response that arrives before
						// onCreateOptionsMenu has run.
						if (menuDisplay != null) menuDisplay.setVisible(false);
						setContentShown(true);
					} else if (error != null) { // offline error, but has displayed some data earlier
						// do nothing
					} else { // load all is successful, show data
						issues = response.issues.items;
						adapter.setData(issues);
						if (menuDisplay != null) menuDisplay.setVisible(true);
						// Restores the issue layout, which matters after a retry from the error
						// screen.
						setContentView(view);
						setContentShown(true);
					}
				}
			});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// issueRequest is null only if load() never ran.
		if (issueRequest != null)
			issueRequest.cancel();
	}

	class IssuesAdapter extends RecyclerView.Adapter<VH> {
		@Override
		public int getItemViewType(final int position) {
			// 1 selects the thumbnail grid layout and 0 the snippet list layout;
			// onCreateViewHolder and onBindViewHolder branch on the same numbers.
			if (Preferences.getBoolean(Prefkey.all_issue_grid_display, false)) {
				return 1;
			} else {
				return 0;
			}
		}

		@Override
		public VH onCreateViewHolder(final ViewGroup p, final int viewType) {
			if (viewType == 1) {
				return new VH(inflater.inflate(R.layout.item_issue, p, false), viewType);
			} else {
				return new VH(inflater.inflate(R.layout.item_issue_snippet, p, false), viewType);
			}
		}

		@Override
		public void onBindViewHolder(VH h, final int position) {
			final Issue issue = issues.get(position);
			if (h.viewType == 1) {
				h.tIssueNumber.setText(issue.issueNumber);
				h.tIssueMonth.setText(issue.monthDisplay);
				Picasso picasso = Picasso.with(getActivity());
				picasso.setIndicatorsEnabled(false);
				// The thumbnail loads asynchronously, with a translucent white placeholder until
				// the image arrives.
				picasso.load(issue.thumbnailUrl)
				.placeholder(new ColorDrawable(0x88ffffff))
				.into(h.imgIssueThumbnail);
			} else {
				h.tIssueNumber.setText(issue.issueNumber);
				h.tIssueMonth.setText(issue.monthDisplay);
				h.tTitle.setText(issue.title);
				h.tSnippet.setText(issue.snippet);
			}

			h.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// Opens the issue screen for the tapped issue's number, looked up in issues at
					// tap time.
					Intent intent = IssueActivity.create(issues.get(position).issueNumber);
					startActivity(intent);
				}
			});
		}

		@Override
		public int getItemCount() {
			// Reports zero rows until the first successful response sets issues.
			return issues == null? 0: issues.size();
		}

		public void setData(final List<Issue> issues) {
			// Writes the fragment's field, not an adapter copy, so getItemCount and
			// onBindViewHolder see the new list at once.
			IssueThumbFragment.this.issues = issues;
			notifyDataSetChanged();
		}
	}

	static class VH extends RecyclerView.ViewHolder {
		final int viewType;
		final ImageView imgIssueThumbnail;
		final TextView tIssueNumber;
		final TextView tIssueMonth;
		final TextView tTitle;
		final TextView tSnippet;

		public VH(View itemView, final int viewType) {
			super(itemView);
			this.viewType = viewType;
			// Every view id is looked up whichever layout was inflated; binding only touches the
			// views that belong to this holder's viewType.
			imgIssueThumbnail = V.get(itemView, R.id.imgIssueThumbnail);
			tIssueNumber = V.get(itemView, R.id.tIssueNumber);
			tIssueMonth = V.get(itemView, R.id.tIssueMonth);
			tTitle = V.get(itemView, R.id.tTitle);
			tSnippet = V.get(itemView, R.id.tSnippet);
		}
	}
}
