/*
 * Calls the app's Server requester directly, without any screen, against the news server. The
 * tests check cache policies, error delivery, the RPC test fragment's call order, and what every
 * request carries. Each call takes a requester from App.getServer(), sets its cache policy, and
 * hands over an Answers collector that splits successes from failures; tests wait on the
 * collector's count. Responses stored by earlier calls within a test answer later ones once news
 * is stopped.
 */
package org.lanridex.app;

import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.lanridex.app.fr.RpcTestFragment;
import org.lanridex.app.rpc.Server;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class RealServerTest extends AppTestBase {
	/** Collects what a request answers. */
	static class Answers<T> implements Server.ResponseHandler<T> {
		final List<T> responses = new ArrayList<>();
		final List<Throwable> errors = new ArrayList<>();

		/**
		 * A null exception files the call as a success, even when the response itself is null; any
		 * other exception counts as one error.
		 */
		@Override public void onResponse(T response, Throwable exception) {
			if (exception != null) errors.add(exception);
			else responses.add(response);
		}

		/**
		 * Counts every callback, success or not, so one CACHE_THEN_NETWORK call can bring this to
		 * 2.
		 */
		int count() {
			return responses.size() + errors.size();
		}
	}

	@Test public void cachePoliciesServeStoredResponsesWhenServerIsGone() throws Exception {
		Answers<Server.ArticleResponse> article = new Answers<>();
		// These first two calls fill the cache while the server is up; after stop() the same calls
		// must be answered from it.
		App.getServer().requester().setCachePolicy(Server.Requester.CACHE_ELSE_NETWORK).getArticle(2000, article);
		Answers<Server.IssueListResponse> issues = new Answers<>();
		App.getServer().requester().setCachePolicy(Server.Requester.NETWORK_ELSE_CACHE).listAllIssues(issues);
		waitFor(() -> article.count() == 1 && issues.count() == 1);
		news.stop();

		Answers<Server.ArticleResponse> cachedArticle = new Answers<>();
		App.getServer().requester().setCachePolicy(Server.Requester.CACHE_ELSE_NETWORK).getArticle(2000, cachedArticle);
		Answers<Server.IssueListResponse> cachedIssues = new Answers<>();
		App.getServer().requester().setCachePolicy(Server.Requester.NETWORK_ELSE_CACHE).listAllIssues(cachedIssues);
		Answers<Server.CommentListResponse> uncached = new Answers<>();
		// Latest comments were never fetched, so with the server gone and nothing cached this ends
		// as one error.
		App.getServer().requester().setCachePolicy(Server.Requester.NETWORK_ELSE_CACHE).listLatestComments(uncached);
		waitFor(() -> cachedArticle.count() == 1 && cachedIssues.count() == 1 && uncached.count() == 1);

		Server.ArticleResponse a = cachedArticle.responses.get(0);
		assertEquals("Kasih yang Sabar", a.article.title);
		assertEquals("Transkrip", a.article.category.title);
		// Body and createTime must equal the network answer, so the cached copy keeps these fields
		// unchanged.
		assertEquals(article.responses.get(0).article.body, a.article.body);
		assertEquals("Sari Wibowo", a.article.authors.items.get(1).title);
		assertEquals(article.responses.get(0).article.createTime, a.article.createTime);
		// Issues arrive newest first, so index 1 is issue 117.
		assertEquals("117", cachedIssues.responses.get(0).issues.items.get(1).issueNumber);
		assertEquals(1, uncached.errors.size());
	}

	@Test public void answersFromNetworkWhenTheCacheCannotOpen() throws Exception {
		// createNewFile returns true only when no such file existed, so the cache folder had not
		// been made yet.
		assertTrue(new File(App.context.getCacheDir(), "response-cache").createNewFile()); // a file where its folder goes
		Answers<Server.ArticleResponse> article = new Answers<>();
		App.getServer().requester().setCachePolicy(Server.Requester.CACHE_ELSE_NETWORK).getArticle(2000, article);
		// CACHE_ELSE_NETWORK must still answer once, from the network, when the cache cannot be
		// used.
		waitFor(() -> article.count() == 1);
		assertEquals("Kasih yang Sabar", article.responses.get(0).article.title);
	}

	@Test public void cacheThenNetworkAnswersTwice() throws Exception {
		Answers<Server.CommentListResponse> first = new Answers<>();
		// On an empty cache this call is awaited for a single answer, which also stores the
		// comments for the next call.
		App.getServer().requester().setCachePolicy(Server.Requester.CACHE_THEN_NETWORK).listCommentsForArticle(2000, first);
		waitFor(() -> first.count() == 1);

		Answers<Server.CommentListResponse> second = new Answers<>();
		App.getServer().requester().setCachePolicy(Server.Requester.CACHE_THEN_NETWORK).listCommentsForArticle(2000, second);
		// Now both the stored copy and the network copy arrive as two successes. The first one
		// delivered is checked for its second comment's sender.
		waitFor(() -> second.count() == 2);
		assertEquals(2, second.responses.size());
		assertEquals("Rina", second.responses.get(0).comments.items.get(1).senderName);
	}

	@Test public void failedNetworkAnswerIsReportedOnce() throws Exception {
		Answers<Server.ArticleResponse> missing = new Answers<>();
		// Article 99 is not in the data, so the server answers 404 with a JSON string, and that
		// must arrive as exactly one error.
		App.getServer().requester().getArticle(99, missing);
		waitFor(() -> missing.count() == 1);
		assertEquals(1, missing.errors.size());

		news.stop();
		Answers<Server.ArticleListResponse> offline = new Answers<>();
		// Category 2 has not been fetched in this test and the server is down, so both cache and
		// network fail, yet only one error may be reported.
		App.getServer().requester().setCachePolicy(Server.Requester.CACHE_THEN_NETWORK).listArticlesForCategory(2, offline);
		waitFor(() -> offline.count() == 1);
		// The pause and the always-true waitFor leave time for a second, unwanted callback to show
		// up before the count is checked.
		Thread.sleep(200);
		waitFor(() -> true);
		assertEquals(1, offline.count());
		assertNotNull(offline.errors.get(0));
	}

	@Test public void rpcTestScreenRunsAllNineCallsInTurn() throws Exception {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new RpcTestFragment()).commit();
		// news.requests is in arrival order, so the list below holds only while the fragment's
		// calls reach the server one after another in this order.
		waitFor(() -> news.requests.size() == 9);
		List<String> methods = new ArrayList<>();
		for (Map<String, String> r : news.requests) methods.add(r.get("method"));
		assertEquals(Arrays.asList("getLastIssue", "getArticle", "listAllIssues", "listArticlesForCategory", "listArticlesForIssueNumber",
			"listCommentsForArticle", "listLatestComments", "searchArticles", "insertComment"), methods);
		// Index 7 is searchArticles, sent with the same query the search screen test uses.
		assertEquals("narnia kebaktian", news.requests.get(7).get("query"));
	}

	@Test public void everyRequestCarriesOneStoredInstallationId() throws Exception {
		App.getServer().requester().listLatestComments(new Answers<Server.CommentListResponse>());
		// The comment body holds &, which must be form-encoded; otherwise the server's form parser
		// would split the body at it.
		App.getServer().requester().insertComment(2000, "A", "B", "a@b.example", "halo & salam", new Answers<Server.InsertCommentResponse>());
		waitFor(() -> news.requests.size() == 2);
		String id = App.getInstallationId();
		// The id is u2: followed by a lowercase UUID string.
		assertTrue(id.matches("u2:[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
		assertEquals(id, news.requests.get(0).get("source_installation_id"));
		assertEquals(id, news.requests.get(1).get("source_installation_id"));
		// The two calls may arrive in either order; the insert is the one that has a body field.
		Map<String, String> insert = news.requests.get(news.requests.get(0).containsKey("body") ? 0 : 1);
		assertEquals("halo & salam", insert.get("body"));
		// Both requests came over the HTTPS side, reached through the CONNECT tunnel that the
		// https proxy settings point to.
		assertEquals(Arrays.asList(true, true), news.overHttps);
	}
}
