/*
 * Implements the Server contract by POSTing form-encoded RPC calls to one fixed HTTPS endpoint and
 * decoding each JSON reply with Gson into a typed response class. Each call made through a
 * RealRequester runs on its own new thread, and every callback is posted to the Handler given to
 * the constructor. Parsed Parcelable replies are flattened to a Parcel, Snappy-compressed and
 * stored in a shared disk LRU cache under a per-call key. The requester's cache policy decides
 * whether that cache is read instead of, before or after the network. Cancelling the returned
 * Request makes later checkpoints skip their remaining work.
 */
package org.lanridex.app.rpc;

import android.net.Uri;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.jakewharton.disklrucache.DiskLruCache;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import org.lanridex.app.App;

import yuku.snappy.codec.Snappy;

public class RealServer implements Server {
	public static final String TAG = RealServer.class.getSimpleName();

	/**
	 * Callbacks run on this handler's thread, and so do the cache writes that follow network
	 * replies.
	 */
	private final Handler handler;
	/**
	 * One client is shared by every requester this server hands out.
	 */
	private final OkHttpClient client = new OkHttpClient();
	private final URL url;
	/**
	 * Null when opening failed; every cache read and write checks for null and then skips caching.
	 */
	private final DiskLruCache cache;

	private static final String SERVER_URL = "https://www.news-server.example/prog/api/app-apis.php";

	public RealServer(final Handler h) {
		handler = h;

		DiskLruCache cache_ = null;
		try { // initialize disk cache
			final File dir = new File(App.context.getCacheDir(), "response-cache");
			dir.mkdirs();
			// Keeps one value per key (index 0) and a limit of 10 * 1024 * 1024 = 10,485,760
			// bytes; passing the version code makes DiskLruCache discard entries written under a
			// different version code.
			cache_ = DiskLruCache.open(dir, App.getVersionCode(), 1, 10 * 1024 * 1024);
		} catch (IOException e) {
			Log.e(TAG, "disk cache init failed", e);
		} // if it fails, cache is left null
		cache = cache_;

		try {
			this.url = new URL(SERVER_URL);
		} catch (MalformedURLException e) {
			// The URL is a constant, so this can only be reached if that literal is made invalid.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Each call gives a fresh requester with its own cache policy, which starts at 0, the value of
	 * CACHE_ELSE_NETWORK.
	 */
	@Override public Requester requester() {
		return new RealRequester();
	}

	/**
	 * Result of one HTTP exchange, shared between the background thread and the posted callback;
	 * response holds the body text and exception holds any I/O, redirect or later parse failure,
	 * and both are set when a redirect body was read.
	 */
	private static class PostResult {
		String response;
		Throwable exception;
	}

	/**
	 * Turns a raw response body into a typed object; getDataFromNetwork treats anything it throws
	 * as a malformed response.
	 */
	private interface ResponseProcessor<T> {
		T process(String response);
	}

	class RealRequester implements Requester {
		/**
		 * Read when the background thread and the posted callbacks run, not captured when the call
		 * is made.
		 */
		int cachePolicy;

		@Override
		public Requester setCachePolicy(final int cachePolicy) {
			this.cachePolicy = cachePolicy;
			// Returns this so the policy can be set and a remote method called in one chain.
			return this;
		}

		<T> ResponseProcessor<T> createResponseProcessorForClass(final Class<T> clazz) {
			return new ResponseProcessor<T>() {
				// Each processor gets its own builder, configured once in the initializer below.
				GsonBuilder builder = new GsonBuilder();
				{	builder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
						@Override
						public Date deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
							// The JSON number is taken as seconds since the epoch; for example,
							// 1500000000 becomes 1500000000 * 1000L = 1,500,000,000,000 ms, and
							// the long multiplier keeps the product from overflowing int.
							return new Date(json.getAsInt() * 1000L);
						}
					});
				}

				@Override
				public T process(final String response) {
					// A new Gson is built on every call from the same configured builder.
					Gson gson = builder.create();
					return gson.fromJson(response, clazz);
				}
			};
		}

		@Override
		public Request listArticlesForCategory(final long category_id, final ResponseHandler<ArticleListResponse> responseHandler) {
			// Example: category 5 posts method=listArticlesForCategory&category_id=5 followed by
			// the common fields, and caches under the key articles_for_category-5.
			return doRpcInBackground("listArticlesForCategory", "category_id=" + category_id, "articles_for_category-" + category_id, responseHandler, createResponseProcessorForClass(ArticleListResponse.class));
		}

		@Override
		public Request listLatestComments(final ResponseHandler<CommentListResponse> responseHandler) {
			// Empty params make doRpcInBackground send only the common fields.
			return doRpcInBackground("listLatestComments", "", "latest_comments", responseHandler, createResponseProcessorForClass(CommentListResponse.class));
		}

		@Override
		public Request listArticlesForIssueNumber(final String number, final ResponseHandler<ArticleListResponse> responseHandler) {
			return doRpcInBackground("listArticlesForIssueNumber", "issueNumber=" + number, "articles_for_issuenumber-" + number, responseHandler, createResponseProcessorForClass(ArticleListResponse.class));
		}

		@Override
		public Request listAllIssues(final ResponseHandler<IssueListResponse> responseHandler) {
			return doRpcInBackground("listAllIssues", "", "all_issues", responseHandler, createResponseProcessorForClass(IssueListResponse.class));
		}

		@Override
		public Request listCommentsForArticle(final long article_id, final ResponseHandler<CommentListResponse> responseHandler) {
			return doRpcInBackground("listCommentsForArticle", "article_id=" + article_id, "comments_for_article-" + article_id, responseHandler, createResponseProcessorForClass(CommentListResponse.class));
		}

		@Override
		public Request getArticle(final long article_id, final ResponseHandler<ArticleResponse> responseHandler) {
			return doRpcInBackground("getArticle", "article_id=" + article_id, "article-" + article_id, responseHandler, createResponseProcessorForClass(ArticleResponse.class));
		}

		@Override
		public Request getLastIssue(final ResponseHandler<LastIssueResponse> responseHandler) {
			return doRpcInBackground("getLastIssue", "", "last_issue", responseHandler, createResponseProcessorForClass(LastIssueResponse.class));
		}

		@Override
		public Request searchArticles(final String query, final ResponseHandler<ArticleListResponse> responseHandler) {
			// A null cache key means search results are never read from or written to the disk
			// cache. The query is percent-encoded so characters such as & or = stay inside its own
			// field.
			return doRpcInBackground("searchArticles", "query=" + Uri.encode(query), null, responseHandler, createResponseProcessorForClass(ArticleListResponse.class));
		}

		@Override
		public Request insertComment(final long article_id, final String senderName, final String senderCity, final String senderEmail, final String body, final ResponseHandler<InsertCommentResponse> responseHandler) {
			// Free-text fields are percent-encoded, and the null cache key keeps these replies out
			// of the cache.
			return doRpcInBackground("insertComment", "article_id=" + article_id + "&senderName=" + Uri.encode(senderName) + "&senderCity=" + Uri.encode(senderCity) + "&senderEmail=" + Uri.encode(senderEmail) + "&body=" + Uri.encode(body), null, responseHandler, createResponseProcessorForClass(InsertCommentResponse.class));
		}

		/**
		 * Builds the full form body, starts one new thread that applies the current cache policy,
		 * and returns the cancellable handle at once, before any disk or network work has run.
		 */
		private <T> Request doRpcInBackground(final String method, String params, final String cacheName, final ResponseHandler<T> responseHandler, final ResponseProcessor<T> responseProcessor) {
			// this is returned as a return value
			final Request req = new Request() {
				// Set by cancel from the caller and polled by the background thread and the posted
				// callbacks.
				boolean cancelled;
				@Override public void cancel() {
					cancelled = true;
				}
				@Override public boolean isCancelled() {
					return cancelled;
				}
			};

			// construct the params
			String common_params = "source_platform=android" +
				"&source_installation_id=" + App.getInstallationId() +
				"&source_app_packageName=" + App.context.getPackageName() +
				"&source_app_versionCode=" + App.getVersionCode() +
				"&source_app_debug=" + 0;

			// Method fields come first and the common ones follow; an empty method part gets no
			// leading &.
			if (params == null || params.length() == 0) {
				params = common_params;
			} else {
				params += "&" + common_params;
			}

			// this is what we pass to the network thread
			final String params_final = params;

			new Thread(new Runnable() { @Override public void run() {
				// A request cancelled before the thread starts does no cache or network work.
				if (req.isCancelled()) return;

				// CACHE_ELSE_NETWORK, which is also the default 0: the network runs only when the
				// cache yields nothing, and that includes every call with a null cacheName.
				if (cachePolicy == CACHE_ELSE_NETWORK) {
					if (!getDataFromCache(cacheName, req, responseHandler)) {
						getDataFromNetwork(method, params_final, cacheName, req, responseHandler, responseProcessor);
					}
				} else if (cachePolicy == CACHE_THEN_NETWORK) {
					// Both steps run in order, so onResponse can fire first with cached data and
					// then again with the network result.
					getDataFromCache(cacheName, req, responseHandler);
					getDataFromNetwork(method, params_final, cacheName, req, responseHandler, responseProcessor);
				} else if (cachePolicy == NETWORK_ELSE_CACHE) {
					// Under this policy getDataFromNetwork holds back its own error callback,
					// which leaves this thread to decide whether the failure gets reported.
					PostResult result = getDataFromNetwork(method, params_final, cacheName, req, responseHandler, responseProcessor);
					// A cache hit after a failed network call delivers the cached object with no
					// error.
					if (result.exception != null && !getDataFromCache(cacheName, req, responseHandler)) {
						// that failed too. we must report our own error
						// we post a callback to ensure it happens after
						// the callback of the failed network
						final Throwable exception = result.exception;
						handler.post(new Runnable() { @Override public void run() {
							responseHandler.onResponse(null, exception);
						}});
					}
				}
			}}).start();

			return req;
		}

		/**
		 * Returns true only after a cached object was decoded and its callback posted. It returns
		 * false for a null key, no cache, a missing entry, cancellation or an I/O error. Decoding
		 * reverses the write path: read the compressed bytes, decompress them with Snappy,
		 * unmarshall them into a Parcel, then call readParcelable.
		 */
		private <T> boolean getDataFromCache(final String cacheName, final Request req, final ResponseHandler<T> responseHandler) {
			if (cacheName != null && cache != null) {
				try {
					DiskLruCache.Snapshot snapshot = cache.get(cacheName);
					if (snapshot != null) {
						final Parcelable parcel;
						{
							// read the data from disk cache
							InputStream in = snapshot.getInputStream(0);
							Parcel tmp_parcel = Parcel.obtain();
							try {
								// The initial capacity is the stored length, so the buffer
								// normally does not have to grow.
								ByteArrayOutputStream baos = new ByteArrayOutputStream((int) snapshot.getLength(0));
								byte[] buf = new byte[4096];
								while (true) {
									int read = in.read(buf);
									if (read < 0) break;
									baos.write(buf, 0, read);
								}

								// decompress it
								byte[] compressed = baos.toByteArray();
								Snappy.Factory factory = new Snappy.Factory();
								Snappy snappy = factory.newInstance();
								// Snappy data records its uncompressed size, so the output array
								// is sized exactly before decompressing.
								byte[] blob = new byte[snappy.uncompressedLength(compressed, 0, compressed.length)];
								snappy.decompress(compressed, 0, blob, 0, compressed.length);

								// convert it into parcel
								tmp_parcel.unmarshall(blob, 0, blob.length);
							} finally {
								// Closing in finally releases the snapshot even if reading or
								// decompression throws.
								in.close();
								snapshot.close();
							}

							// reconstruct the object from parcel
							tmp_parcel.setDataPosition(0);
							// The stored class name is resolved with the app's class loader, which
							// can reach the CREATOR fields of the response types.
							parcel = tmp_parcel.readParcelable(RealRequester.this.getClass().getClassLoader());
							tmp_parcel.recycle();
						}

						// Checked after the disk work so that a request cancelled meanwhile gets
						// no cached callback.
						if (req.isCancelled()) return false;

						handler.post(new Runnable() { @Override public void run() {
							// Unchecked cast: the object has whatever type was stored under this
							// key.
							responseHandler.onResponse((T) parcel, null);
						}});

						return true;
					}
				} catch (IOException e) {
					Log.e(TAG, "error reading cache", e);
				}
			}

			return false;
		}

		/**
		 * Runs the POST synchronously and parses the reply on the calling background thread, then
		 * posts one Runnable that delivers the result and, on success, writes it to the cache. It
		 * returns the PostResult before that Runnable runs, so a caller also sees parse failures
		 * recorded here.
		 */
		private <T> PostResult getDataFromNetwork(final String method, final String params, final String cacheName, final Request req, final ResponseHandler<T> responseHandler, final ResponseProcessor<T> responseProcessor) {
			// this is what we post
			final String postString = "method=" + method + "&" + params;

			final PostResult postResult = post(url, postString);

			// Checked after the blocking call and again after parsing, so nothing is posted once
			// the request is cancelled.
			if (req.isCancelled()) return postResult;

			final Object responseObject;
			if (postResult.exception != null || postResult.response == null) {
				// don't bother parsing
				responseObject = null;
			} else {
				Object tmpResponseObject = null;

				try {
					// A parse failure is stored into postResult.exception, which lets the
					// NETWORK_ELSE_CACHE fallback in doRpcInBackground see it.
					tmpResponseObject = responseProcessor.process(postResult.response);
				} catch (Throwable exception) {
					// The response is malformed
					postResult.exception = exception;
				}
				responseObject = tmpResponseObject;
			}

			if (req.isCancelled()) return postResult;

			handler.post(new Runnable() { @Override public void run() {
				// Checked again on the handler thread, because cancel can be called between
				// posting and running.
				if (req.isCancelled()) return;

				if (postResult.exception != null) {
					// network failure or malformed response
					Log.w(TAG, "got exception when posting", postResult.exception);

					// pass the exception to handler
					// but only if this is not a fallback to cache
					if (cachePolicy != NETWORK_ELSE_CACHE) {
						responseHandler.onResponse(null, postResult.exception);
					}
				} else {
					// all ok
					if (postResult.response == null) {
						// but response is null
						responseHandler.onResponse(null, null);
					} else {
						responseHandler.onResponse((T) responseObject, null); // passing a response object
					}
				}

				// Only a successful parse gives a non-null responseObject, so failed calls are
				// never cached; the write runs after onResponse, on the handler thread.
				if (responseObject instanceof Parcelable && cacheName != null && cache != null) {
					// try to save it to disk cache
					try {
						// 1. turn into Parcel
						Parcel parcel = Parcel.obtain();
						parcel.writeParcelable((Parcelable) responseObject, 0);
						parcel.setDataPosition(0);
						byte[] blob = parcel.marshall();
						parcel.recycle();

						// 2. compress the parcel with snappy
						Snappy.Factory factory = new Snappy.Factory();
						Snappy snappy = factory.newInstance();
						// The buffer is sized for the worst case, and only the first
						// compressed_len bytes are written.
						byte[] compressed = new byte[snappy.maxCompressedLength(blob.length)];
						int compressed_len = snappy.compress(blob, 0, compressed, 0, blob.length);

						// 3. write to disk
						DiskLruCache.Editor editor = cache.edit(cacheName);
						try {
							OutputStream out = editor.newOutputStream(0);
							out.write(compressed, 0, compressed_len);
							out.close();
							editor.commit();
						} finally {
							// Has no effect after a successful commit; if writing threw, the edit
							// is aborted and the previous entry is kept.
							editor.abortUnlessCommitted();
						}
					} catch (IOException e) {
						Log.e(TAG, "error writing cache", e);
					}
				}
			}});

			return postResult;
		}

		/**
		 * Blocking POST with a form-encoded body, called only from the background thread.
		 */
		private PostResult post(final URL url, final String postString) {
			final Call call = client.newCall(new com.squareup.okhttp.Request.Builder()
					.url(url)
					.post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), postString))
					.build());

			PostResult result = new PostResult();
			try {
				Response response = call.execute();
				// A non-200 status is only logged; its body is still returned as the response and
				// parsed.
				if (response.code() != 200) {
					Log.w(TAG, "Unexpected HTTP response: " + response.code() + " " + response.message());
				}

				result.response = response.body().string();

				// The body is read first, so a redirect gives both response text and an
				// IOException, and callers treat it as a failure because exception is set.
				if (response.isRedirect()) {
					throw new IOException("Connection unexpectedly redirected");
				}
			} catch (IOException e) {
				result.exception = e;
			}

			return result;
		}
	}
}
