/*
 * Runs a fixed series of server requests one after another on a background thread, and shows only
 * a label pointing to the log. A one-permit semaphore chains them: each request's handler releases
 * the permit that the next acquire waits for.
 */
package org.lanridex.app.fr;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.Semaphore;

import org.lanridex.app.App;
import org.lanridex.app.fr.base.BaseFragment;
import org.lanridex.app.rpc.Server;

public class RpcTestFragment extends BaseFragment {
	public static final String TAG = RpcTestFragment.class.getSimpleName();

	/**
	 * A plain TextView built in code is the whole UI; no layout resource is inflated.
	 */
	@Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		TextView tv = new TextView(getActivity());
		tv.setText("see results in logcat!");
		return tv;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final Server server = App.getServer();
		// Each acquire below can block until a response arrives, so the chain runs on its own
		// thread and not the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// One permit: the first acquire returns at once, and each later acquire waits
				// until the previous handler calls release. For example, getArticle is sent only
				// after getLastIssue's handler has run, whether that request succeeded or failed.
				final Semaphore sema = new Semaphore(1);

				sema.acquireUninterruptibly();
				server.requester().getLastIssue(new Server.ResponseHandler<Server.LastIssueResponse>() {
					@Override
					public void onResponse(final Server.LastIssueResponse response, final Throwable error) {
						sema.release();
					}
				});

				sema.acquireUninterruptibly();
				server.requester().getArticle(2000, new Server.ResponseHandler<Server.ArticleResponse>() {
					@Override
					public void onResponse(final Server.ArticleResponse response, final Throwable error) {
						sema.release();
					}
				});

				sema.acquireUninterruptibly();
				server.requester().listAllIssues(new Server.ResponseHandler<Server.IssueListResponse>() {
					@Override
					public void onResponse(final Server.IssueListResponse response, final Throwable error) {
						sema.release();
					}
				});

				sema.acquireUninterruptibly();
				server.requester().listArticlesForCategory(5, new Server.ResponseHandler<Server.ArticleListResponse>() {
					@Override
					public void onResponse(final Server.ArticleListResponse response, final Throwable error) {
						sema.release();
					}
				});

				sema.acquireUninterruptibly();
				server.requester().listArticlesForIssueNumber("118", new Server.ResponseHandler<Server.ArticleListResponse>() {
					@Override
					public void onResponse(final Server.ArticleListResponse response, final Throwable error) {
						sema.release();
					}
				});

				sema.acquireUninterruptibly();
				server.requester().listCommentsForArticle(2000, new Server.ResponseHandler<Server.CommentListResponse>() {
					@Override
					public void onResponse(final Server.CommentListResponse response, final Throwable error) {
						sema.release();
					}
				});

				sema.acquireUninterruptibly();
				server.requester().listLatestComments(new Server.ResponseHandler<Server.CommentListResponse>() {
					@Override
					public void onResponse(final Server.CommentListResponse response, final Throwable error) {
						sema.release();
					}
				});

				sema.acquireUninterruptibly();
				server.requester().searchArticles("narnia kebaktian", new Server.ResponseHandler<Server.ArticleListResponse>() {
					@Override
					public void onResponse(final Server.ArticleListResponse response, final Throwable error) {
						sema.release();
					}
				});

				sema.acquireUninterruptibly();
				// Last request in the chain. No acquire follows it, so the thread ends right after
				// sending it without waiting for this handler.
				server.requester().insertComment(1, "penguji contoh", "kotacontoh", "tester@mail.example", "ini komentar percobaan saja. Bagi yang menerima ini harap abaikan imel ini.", new Server.ResponseHandler<Server.InsertCommentResponse>() {
					@Override
					public void onResponse(final Server.InsertCommentResponse response, final Throwable error) {
						sema.release();
					}
				});
			}
		}).start();
	}
}
