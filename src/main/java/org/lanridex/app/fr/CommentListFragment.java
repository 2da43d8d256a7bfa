/*
 * Shows the latest comments from the server in a list, reusing the article-thumbnail row layout
 * with sender, city and date as the title and the comment body as the snippet. onActivityCreated
 * inflates the content, attaches the adapter and the click listener, then calls load. The response
 * either stores the list in the comments field, shared by the adapter and the click listener, and
 * restores the content view, or swaps in a connection-failure view whose retry button calls load
 * again. onDestroy cancels the pending request.
 */
package org.lanridex.app.fr;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.devspark.progressfragment.ProgressFragment;

import java.util.List;

import org.lanridex.app.App;
import org.lanridex.app.R;
import org.lanridex.app.ac.ArticleActivity;
import org.lanridex.app.rpc.Server;
import org.lanridex.model.Comment;

import yuku.afw.V;
import yuku.afw.widget.EasyAdapter;

public class CommentListFragment extends ProgressFragment {
    private CommentAdapter adapter;
    private LayoutInflater inflater;
    private Server.Request commentRequest;
    private List<Comment> comments;
    /**
     * Kept so a successful load can put the content layout back after the failure layout replaced
     * it.
     */
    private View view;

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        inflater = getActivity().getLayoutInflater();
        view = inflater.inflate(R.layout.fragment_comment_list, null);

        setContentView(view);

        ListView lsComments = V.get(getActivity(), R.id.lsComments);
        lsComments.setAdapter(adapter = new CommentAdapter());

        lsComments.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap opens the article the comment belongs to, found by its article_id.
                startActivity(ArticleActivity.createIntent(comments.get(position).article_id));
            }
        });


        load();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (commentRequest != null) commentRequest.cancel();
    }

    private void load() {
        setContentShown(false);

        // Asks the network first and falls back to the cache.
        commentRequest = App.getServer().requester().setCachePolicy(Server.Requester.NETWORK_ELSE_CACHE).listLatestComments(new Server.ResponseHandler<Server.CommentListResponse>() {
            @Override public void onResponse(Server.CommentListResponse result, Throwable fail) {

                // On failure comments is left as it was and the failure layout replaces the
                // content.
                if (fail != null) {
                    View connectFailView = getActivity().getLayoutInflater().inflate(R.layout.fragment_connect_fail, null);
                    setContentView(connectFailView);

                    { // show error message
                        TextView tMessage = V.get(connectFailView, R.id.tMessage);
                        tMessage.setText("Connection error (" + fail.getMessage() + ")");
                    }

                    V.get(connectFailView, R.id.bRetry).setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            load();
                        }
                    });

                    setContentShown(true);

                    return;
                }

                comments = result.comments.items;
                adapter.setData(comments);

                // Restores the content layout, which matters when a retry follows a failure.
                setContentView(view);
                setContentShown(true);
            }
        });
    }

    class CommentAdapter extends EasyAdapter {
        @Override public View newView(int position, ViewGroup parent) {
            return inflater.inflate(R.layout.item_article_thumb, parent, false);
        }

        @Override public void bindView(View view, int position, ViewGroup parent) {
            TextView tTitle = V.get(view, R.id.tTitle);
            TextView tSnippet = V.get(view, R.id.tSnippet);

            Comment comment = comments.get(position);

            // The date uses the activity's medium date format, e.g. "Ana — Bandung — " followed by
            // that formatted date.
            tTitle.setText(comment.senderName + " \u2014 " + comment.senderCity + " \u2014 " + DateFormat.getMediumDateFormat(getActivity()).format(comment.createTime));
            tSnippet.setText(comment.body);
        }

        @Override public int getCount() {
            // Zero rows before the first successful response.
            return comments == null ? 0 : comments.size();
        }

        public void setData(List<Comment> list) {
            comments = list;
            notifyDataSetChanged();
        }
    }
}
