/*
 * Shows a list of article thumbnails fetched from the server, chosen by a search keyword, the
 * latest issue, one issue number or one category. The factory methods store that choice in the
 * fragment arguments, and onActivityCreated reads them back, builds the staggered grid, applies
 * the column count and starts load. The response handlers store the list in the shared articles
 * field and switch between the content view, an empty message and a connection-failure view with a
 * retry button. The "article_grid_display" preference gives 2 columns with 5 snippet lines, or 1
 * column with 3, and the options menu flips it. Each row also draws reading progress taken from
 * ArticleFragment.
 */
package org.lanridex.app.fr;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.devspark.progressfragment.ProgressFragment;

import java.util.List;

import org.lanridex.app.App;
import org.lanridex.app.R;
import org.lanridex.app.ac.ArticleActivity;
import org.lanridex.app.ac.SearchActivity;
import org.lanridex.app.rpc.Server;
import org.lanridex.app.widget.FlatProgressBar;
import org.lanridex.model.Article;

import yuku.afw.V;
import yuku.afw.storage.Preferences;

public class ArticleThumbsFragment extends ProgressFragment {
    public static final String TAG = ArticleThumbsFragment.class.getSimpleName();
    /**
     * Created in onActivityCreated; refresh changes its span count, so refresh can only run after
     * that.
     */
    StaggeredGridLayoutManager manager;
    private String query;
    /**
     * Read from the arguments only when no query was given; in search mode categoryId stays 0.
     */
    private String issueNumber;
    private long categoryId;
    private ArticleThumbAdapter adapter;
    private Activity activity;
    private RecyclerView grid;
    private LayoutInflater inflater;
    private View bRetry;
    /**
     * Shared list, null until a response sets it; the adapter reads it directly, and the
     * cache-backed handlers check it to decide whether a failure or an empty result should replace
     * what is shown.
     */
    private List<Article> articles;
    /**
     * The last request started by load, cancelled in onDestroy.
     */
    private Server.Request articleRequest;
    /**
     * The inflated content layout, kept so displayContent can put it back after displayFail has
     * replaced it.
     */
    private View view;

    /**
     * load picks its branch from these two values: issue "0" with category 0 fetches the latest
     * issue, another issue with category 0 fetches that issue, and any nonzero category takes the
     * category branch whatever the issue number, e.g. ("12", 5) lists category 5.
     */
    public static ArticleThumbsFragment create(String issueNumber, long categoryId) {
        ArticleThumbsFragment res = new ArticleThumbsFragment();
        Bundle args = new Bundle();

        args.putString("issue_number", issueNumber);
        args.putLong("category_id", categoryId);

        res.setArguments(args);
        return res;
    }

    /**
     * A non-null query takes precedence in load and selects the search branch.
     */
    public static ArticleThumbsFragment create(String keyword) {
        ArticleThumbsFragment res = new ArticleThumbsFragment();
        Bundle args = new Bundle();

        args.putString("query", keyword);

        res.setArguments(args);
        return res;
    }

    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for the layout inflater, the grid lookup and the menu invalidations.
        this.activity = activity;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
    }

    @Override public void onResume() {
        super.onResume();
        // Rebinds the rows, so each re-reads its reading progress from ArticleFragment and the
        // snippet line limit from the preference.
        adapter.notifyDataSetChanged();
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        inflater = activity.getLayoutInflater();
        view = inflater.inflate(R.layout.fragment_article_thumbs, null);

        setContentView(view);

        query = getArguments().getString("query");

        if (query == null) {
            issueNumber = getArguments().getString("issue_number");
            categoryId = getArguments().getLong("category_id");
        }

        Log.d(TAG, "CATEGORY ID: " + categoryId);

        adapter = new ArticleThumbAdapter();
        grid = V.get(activity, R.id.grid);
        // Starts with 2 columns; refresh right after sets the count the preference asks for.
        grid.setLayoutManager(manager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));

        grid.setAdapter(adapter);

        refresh();
        load(query);

    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_article_thumbs, menu);

        MenuItem itemLayoutToggle = menu.findItem(R.id.menuLayoutToggle);

        // The grid icon is shown while grid display is off and the list icon while it is on;
        // onOptionsItemSelected keeps the same mapping after each toggle.
        if (!Preferences.getBoolean("article_grid_display", false)) {
            itemLayoutToggle.setIcon(R.drawable.ic_action_grid);
        } else {
            itemLayoutToggle.setIcon(R.drawable.ic_action_list);
        }

        MenuItem itemSearch = menu.findItem(R.id.menuSearch);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(itemSearch);
        // Submitting opens SearchActivity instead of filtering this list; returning false for text
        // changes leaves them to the default handling.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String text) {
                startActivity(SearchActivity.createIntent(text));

                return true;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                return false;
            }

        });


    }

    @Override public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The toggle is only visible once a non-empty list has loaded; each load outcome calls
        // invalidateOptionsMenu so this is evaluated again.
        menu.findItem(R.id.menuLayoutToggle).setVisible(articles != null && articles.size() > 0);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuLayoutToggle) {
            // Flips the stored value first, then reads it back to choose the icon.
            Preferences.setBoolean("article_grid_display", !Preferences.getBoolean("article_grid_display", false));
            if (!Preferences.getBoolean("article_grid_display", false)) {
                item.setIcon(R.drawable.ic_action_grid);
            } else {
                item.setIcon(R.drawable.ic_action_list);
            }

            // The column count changes here. The snippet line limit is read from the same
            // preference when rows are bound, so the rows shown are bound again.
            refresh();
            adapter.notifyDataSetChanged();
        }
        // Runs for every item, so the result comes from the superclass even after the toggle was
        // handled.
        return super.onOptionsItemSelected(item);
    }

    private void refresh() {
        // Defaults to false, so without a stored value the list shows 1 column.
        boolean useGrid = Preferences.getBoolean("article_grid_display", false);
        Log.d(TAG, "useGrid: " + useGrid);

        if (useGrid) {
            // 2 columns
            manager.setSpanCount(2);
        } else {
            // 1 column
            manager.setSpanCount(1);
        }
    }

    /**
     * Replaces the content view with the failure layout; its retry button calls load with the same
     * query, and the menu is invalidated so the toggle follows whatever articles holds.
     */
    private void displayFail(Throwable e) {
        View connectFailView = inflater.inflate(R.layout.fragment_connect_fail, null);
        setContentView(connectFailView);

        { // show error message
            TextView tMessage = V.get(connectFailView, R.id.tMessage);
            // String concatenation turns a missing message into the text "null" inside the
            // parentheses.
            tMessage.setText("Connection error (" + e.getMessage() + ")");
        }

        bRetry = V.get(connectFailView, R.id.bRetry);
        bRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                load(query);
            }
        });

        ActivityCompat.invalidateOptionsMenu(activity);
        setContentShown(true);
    }

    /**
     * Hands the list to the adapter, restores the content view in case the failure layout replaced
     * it, and refreshes the menu so the toggle can appear.
     */
    private void displayContent() {

        adapter.setData(articles);
        ActivityCompat.invalidateOptionsMenu(activity);
        setContentView(view);
        setContentShown(true);

    }

    private void load(final String query) {
        // Hides the content behind the progress indicator until a handler shows it again.
        setContentShown(false);

        if (query != null) {
            articleRequest = App.getServer().requester().searchArticles(query, new Server.ResponseHandler<Server.ArticleListResponse>() {
                @Override
                public void onResponse(Server.ArticleListResponse result, Throwable fail) {

                    Log.d(TAG, "Search keyword: " + query);
                    // In search mode a failure always shows the failure view, even when earlier
                    // results are loaded.
                    if (fail != null) {
                        displayFail(fail);
                        return;
                    }

                    // Search results replace the list even when empty; an empty list shows the
                    // message and the invalidated menu hides the toggle.
                    articles = result.articles.items;

                    if (articles.size() == 0) {
                        setEmptyText("No results found.");
                        ActivityCompat.invalidateOptionsMenu(activity);
                        setContentEmpty(true);
                        setContentShown(true);
                    } else {
                        displayContent();
                    }

                }
            });

        } else if (issueNumber.equals("0") && categoryId == 0) {
            // The last issue asks the network first and falls back to the cache; the issue and
            // category branches use the cache first and then the network.
            articleRequest = App.getServer().requester()
                    .setCachePolicy(Server.Requester.NETWORK_ELSE_CACHE)
                    .getLastIssue(new Server.ResponseHandler<Server.LastIssueResponse>() {
                        @Override
                        public void onResponse(Server.LastIssueResponse result, Throwable fail) {


                            Log.d(TAG, "Last Issue");
                            // A failure only replaces the screen when nothing has been shown yet;
                            // otherwise it is ignored and the earlier list stays.
                            if (fail != null && articles == null) {
                                displayFail(fail);
                                return;
                            }

                            if (fail != null) {
                                return;
                            }

                            // An empty result shows the message only when nothing is loaded; after
                            // content exists it is dropped so the previous list stays.
                            if (result.articles.items.size() == 0 && articles == null) {
                                setEmptyText("Unable to fetch article.");
                                ActivityCompat.invalidateOptionsMenu(activity);
                                setContentEmpty(true);
                                setContentShown(true);
                            } else {

                                if (result.articles.items.size() == 0) {
                                    return;
                                }

                                articles = result.articles.items;
                                displayContent();
                            }
                        }
                    });
        } else if (!issueNumber.equals("0") && categoryId == 0) {
            articleRequest = App.getServer().requester()
                    .setCachePolicy(Server.Requester.CACHE_THEN_NETWORK)
                    .listArticlesForIssueNumber(issueNumber, new Server.ResponseHandler<Server.ArticleListResponse>() {
                        @Override
                        public void onResponse(Server.ArticleListResponse result, Throwable fail) {

                            Log.d(TAG, "Issue List");

                            // Same rules as the last-issue handler: failures and empty results
                            // never replace a list that is already shown.
                            if (fail != null && articles == null) {
                                displayFail(fail);
                                return;
                            }

                            if (fail != null) {
                                return;
                            }

                            if (result.articles.items.size() == 0 && articles == null) {
                                setEmptyText("Unable to fetch article.");
                                ActivityCompat.invalidateOptionsMenu(activity);
                                setContentEmpty(true);
                                setContentShown(true);
                            } else {
                                if (result.articles.items.size() == 0) {
                                    return;
                                }
                                articles = result.articles.items;
                                displayContent();
                            }
                        }
                    });
        } else if (categoryId != 0) {
            articleRequest = App.getServer().requester()
                    .setCachePolicy(Server.Requester.CACHE_THEN_NETWORK)
                    .listArticlesForCategory(categoryId, new Server.ResponseHandler<Server.ArticleListResponse>() {
                        @Override
                        public void onResponse(Server.ArticleListResponse result, Throwable fail) {

                            Log.d(TAG, "article by category:" + categoryId);

                            // Same handling as the other cache-backed branches, with the category
                            // id logged.
                            if (fail != null && articles == null) {
                                displayFail(fail);
                                return;
                            }

                            if (fail != null) {
                                return;
                            }

                            if (result.articles.items.size() == 0 && articles == null) {
                                setEmptyText("Unable to fetch article.");
                                ActivityCompat.invalidateOptionsMenu(activity);
                                setContentEmpty(true);
                                setContentShown(true);
                            } else {

                                if (result.articles.items.size() == 0) {
                                    return;
                                }

                                Log.d(TAG, "Articles are updated!");
                                articles = result.articles.items;
                                displayContent();
                            }
                        }
                    });
        }

        // Rebinds with whatever articles currently holds; the handlers bring in new data through
        // displayContent.
        adapter.notifyDataSetChanged();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels the request load started last, if any.
        if (articleRequest != null) articleRequest.cancel();
    }

    /**
     * Row views are looked up once per inflated row and reused on every bind.
     */
    static class VH extends RecyclerView.ViewHolder {
        final TextView tTitle;
        final TextView tSnippet;
        final FlatProgressBar articleProgress;

        public VH(View itemView) {
            super(itemView);

            tTitle = V.get(itemView, R.id.tTitle);
            tSnippet = V.get(itemView, R.id.tSnippet);
            articleProgress = V.get(itemView, R.id.articleProgress);

        }
    }

    /**
     * Reads the fragment's articles field directly, so every change to that field must be followed
     * by a notify call, as setData does.
     */
    class ArticleThumbAdapter extends RecyclerView.Adapter<VH> {

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            return new VH(inflater.inflate(R.layout.item_article_thumb, parent, false));
        }


        @Override
        public void onBindViewHolder(VH holder, final int position) {
            Article article = articles.get(position);
            // The snippet is stored as HTML and converted to styled text for display.
            Spanned snippet = Html.fromHtml(article.snippet);

            // Monthly categories prefix the title with the category title and an em dash, e.g.
            // "Letters — Reply".
            if (article.category.monthly) {
                holder.tTitle.setText(article.category.title + " \u2014 " + article.title);
            } else {
                holder.tTitle.setText(article.title);
            }

            if (snippet.length() == 0) {
                holder.tSnippet.setText("");
            } else {
                holder.tSnippet.setText(snippet);
            }

            // Read at bind time, which is why toggling the layout must rebind rows to apply 5 or 3
            // lines.
            if (Preferences.getBoolean("article_grid_display", false)) {
                holder.tSnippet.setMaxLines(5);
            } else {
                holder.tSnippet.setMaxLines(3);
            }

            int totalLength = ArticleFragment.getReadingProgressTotal(article._id);
            // -1 means no reading progress is recorded for this article.
            if (totalLength == -1) {
                // no progress bar to display
                holder.articleProgress.setVisibility(View.GONE);
            } else {
                holder.articleProgress.setVisibility(View.VISIBLE);

                // treat short articles as at least 1000 long for the bar's length
                int barLength = totalLength;
                if (barLength < 1000) {
                    barLength = 1000;
                }

                // Example: 10000 characters gives (10000/40000)^0.4 ≈ 0.574; 500 characters is
                // raised to 1000, giving (0.025)^0.4 ≈ 0.229; 40000 or more gives 1.
                float total = (float) Math.pow(Math.min(barLength, 40000) / 40000.f, 0.4); // bar length grows with text length, capped at 40000
                holder.articleProgress.setMax(total);
                if (ArticleFragment.getReadingProgressFinished(article._id)) {
                    holder.articleProgress.setProgress(1.f);
                } else {
                    int index = ArticleFragment.getReadingProgressIndex(article._id);
                    // The progress fraction uses the unclamped length, e.g. index 2500 of 10000
                    // gives 0.25; the float cast avoids integer division truncating it to 0.
                    holder.articleProgress.setProgress(index / (float) totalLength);
                }
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the article at the position this row was bound with.
                    startActivity(ArticleActivity.createIntent(articles.get(position)._id));
                }
            });

        }


        @Override
        public int getItemCount() {
            // Zero rows until the first response sets articles.
            return articles == null ? 0 : articles.size();
        }

        public void setData(List<Article> articles) {
            // Assigns the fragment's field, which onBindViewHolder and the click listener read.
            ArticleThumbsFragment.this.articles = articles;
            notifyDataSetChanged();
        }
    }

}
