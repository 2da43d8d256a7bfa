/*
 * Defines the client-side RPC contract and the reply types it yields. A caller gets a Requester
 * from requester(), may set one of three cache policies, then calls a remote method with a
 * ResponseHandler, and gets back a Request handle that can be cancelled. Every reply type
 * implements Parcelable, writing its fields in a fixed order and reading them back in that same
 * order through a private Parcel constructor reached via its CREATOR. This is what lets the
 * implementation store replies in its disk cache. The list types carry a separate total count next
 * to their items.
 */
package org.lanridex.app.rpc;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.lanridex.model.Article;
import org.lanridex.model.Comment;
import org.lanridex.model.Issue;

public interface Server {
	/**
	 * Cancellation is cooperative: RealServer polls isCancelled and drops later steps and
	 * callbacks rather than interrupting a request already running.
	 */
	interface Request {
		void cancel();
		boolean isCancelled();
	}

	interface ResponseHandler<T> {
		/**
		 * On success exception is null; on failure response is null and exception holds the cause.
		 */
		void onResponse(T response, Throwable exception);
	}

	/**
	 * Each method maps to one server method name and returns at once with a handle, while the
	 * result arrives later through the handler.
	 */
	interface RemoteMethods {
		Request listArticlesForCategory(long category_id, ResponseHandler<ArticleListResponse> handler);
		Request listLatestComments(ResponseHandler<CommentListResponse> handler);
		Request listArticlesForIssueNumber(String number, ResponseHandler<ArticleListResponse> handler);
		Request listAllIssues(ResponseHandler<IssueListResponse> handler);
		Request listCommentsForArticle(long article_id, ResponseHandler<CommentListResponse> handler);
		Request getArticle(long article_id, ResponseHandler<ArticleResponse> handler);
		Request getLastIssue(ResponseHandler<LastIssueResponse> handler);
		Request searchArticles(String query, ResponseHandler<ArticleListResponse> handler);
		Request insertComment(long article_id, String senderName, String senderCity, String senderEmail, String body, ResponseHandler<InsertCommentResponse> handler);
	}

	/**
	 * Adds cache control to the remote methods; the policy applies to every call made through this
	 * requester.
	 */
	interface Requester extends RemoteMethods {
		/**
		 * Use cache. Fallback to network if not cached.
		 */
		int CACHE_ELSE_NETWORK = 0;

		/**
		 * Use network, but fallback to cache if failed.
		 */
		int NETWORK_ELSE_CACHE = 1;

		/**
		 * Tries to load from cache and then updates from network.
		 * The success handler would be called twice then, if the cache is available.
		 */
		int CACHE_THEN_NETWORK = 2;

		/**
		 * RealServer returns the same requester, so calls can be chained as
		 * requester().setCachePolicy(...).getArticle(...).
		 */
		Requester setCachePolicy(int cachePolicy);
	}

	/**
	 * Each call creates a new requester whose policy is 0, CACHE_ELSE_NETWORK, until it is
	 * changed.
	 */
	Requester requester();

	/**
	 * Wrapper whose articles field is filled by Gson from the JSON field of the same name.
	 */
	class ArticleListResponse implements Parcelable {
		public ArticleList articles;

		@Override public int describeContents() {
			return 0;
		}

		@Override public void writeToParcel(final Parcel dest, final int flags) {
			// The nested object is written with its class name, so readParcelable can find
			// ArticleList.CREATOR again.
			dest.writeParcelable(articles, flags);
		}

		/**
		 * readParcelable looks up this static field by name to rebuild the object.
		 */
		public static Parcelable.Creator<ArticleListResponse> CREATOR = new Parcelable.Creator<ArticleListResponse>() {
			@Override public ArticleListResponse createFromParcel(final Parcel source) {
				return new ArticleListResponse(source);
			}

			@Override public ArticleListResponse[] newArray(final int size) {
				return new ArticleListResponse[size];
			}
		};

		/**
		 * Reads fields in the same order writeToParcel wrote them; changing one side alone breaks
		 * data already in the disk cache.
		 */
		private ArticleListResponse(final Parcel in) {
			articles = in.readParcelable(ArticleList.class.getClassLoader());
		}
	}

	/**
	 * total is a separate int carried next to items; nothing here ties it to items.size().
	 */
	class ArticleList implements Parcelable {
		public int total;
		public List<Article> items;

		@Override public int describeContents() {
			return 0;
		}

		@Override public void writeToParcel(final Parcel dest, final int flags) {
			dest.writeInt(total);
			// writeList records each element's type, so reading back needs Article's class loader
			// to find their CREATORs.
			dest.writeList(items);
		}

		public static Parcelable.Creator<ArticleList> CREATOR = new Parcelable.Creator<ArticleList>() {
			@Override public ArticleList createFromParcel(final Parcel source) {
				return new ArticleList(source);
			}

			@Override public ArticleList[] newArray(final int size) {
				return new ArticleList[size];
			}
		};

		private ArticleList(final Parcel in) {
			total = in.readInt();
			// After reading, items is always a new ArrayList that readList has filled.
			items = new ArrayList<>();
			in.readList(items, Article.class.getClassLoader());
		}
	}

	/**
	 * Same layout as ArticleListResponse, wrapping a CommentList.
	 */
	class CommentListResponse implements Parcelable {
		public CommentList comments;

		@Override public int describeContents() {
			return 0;
		}

		@Override public void writeToParcel(final Parcel dest, final int flags) {
			dest.writeParcelable(comments, flags);
		}

		public static Parcelable.Creator<CommentListResponse> CREATOR = new Parcelable.Creator<CommentListResponse>() {
			@Override public CommentListResponse createFromParcel(final Parcel source) {
				return new CommentListResponse(source);
			}

			@Override public CommentListResponse[] newArray(final int size) {
				return new CommentListResponse[size];
			}
		};

		private CommentListResponse(final Parcel in) {
			comments = in.readParcelable(CommentList.class.getClassLoader());
		}
	}

	/**
	 * Same layout as ArticleList, with Comment elements resolved through Comment's class loader.
	 */
	class CommentList implements Parcelable {
		public int total;
		public List<Comment> items;

		@Override public int describeContents() {
			return 0;
		}

		@Override public void writeToParcel(final Parcel dest, final int flags) {
			dest.writeInt(total);
			dest.writeList(items);
		}

		public static Parcelable.Creator<CommentList> CREATOR = new Parcelable.Creator<CommentList>() {
			@Override public CommentList createFromParcel(final Parcel source) {
				return new CommentList(source);
			}

			@Override public CommentList[] newArray(final int size) {
				return new CommentList[size];
			}
		};

		private CommentList(final Parcel in) {
			total = in.readInt();
			items = new ArrayList<>();
			in.readList(items, Comment.class.getClassLoader());
		}
	}

	/**
	 * Same layout as ArticleListResponse, wrapping an IssueList.
	 */
	class IssueListResponse implements Parcelable {
		public IssueList issues;

		@Override public int describeContents() {
			return 0;
		}

		@Override public void writeToParcel(final Parcel dest, final int flags) {
			dest.writeParcelable(issues, flags);
		}

		public static Parcelable.Creator<IssueListResponse> CREATOR = new Parcelable.Creator<IssueListResponse>() {
			@Override public IssueListResponse createFromParcel(final Parcel source) {
				return new IssueListResponse(source);
			}

			@Override public IssueListResponse[] newArray(final int size) {
				return new IssueListResponse[size];
			}
		};

		private IssueListResponse(final Parcel in) {
			issues = in.readParcelable(IssueList.class.getClassLoader());
		}
	}

	/**
	 * Same layout as ArticleList, with Issue elements.
	 */
	class IssueList implements Parcelable {
		public int total;
		public List<Issue> items;

		@Override public int describeContents() {
			return 0;
		}

		@Override public void writeToParcel(final Parcel dest, final int flags) {
			dest.writeInt(total);
			dest.writeList(items);
		}

		public static Parcelable.Creator<IssueList> CREATOR = new Parcelable.Creator<IssueList>() {
			@Override public IssueList createFromParcel(final Parcel source) {
				return new IssueList(source);
			}

			@Override public IssueList[] newArray(final int size) {
				return new IssueList[size];
			}
		};

		private IssueList(final Parcel in) {
			total = in.readInt();
			items = new ArrayList<>();
			in.readList(items, Issue.class.getClassLoader());
		}
	}

	/**
	 * Wraps a single article, written and read as one nested Parcelable.
	 */
	class ArticleResponse implements Parcelable {
		public Article article;

		@Override public int describeContents() {
			return 0;
		}

		@Override public void writeToParcel(final Parcel dest, final int flags) {
			dest.writeParcelable(article, flags);
		}

		public static Parcelable.Creator<ArticleResponse> CREATOR = new Parcelable.Creator<ArticleResponse>() {
			@Override public ArticleResponse createFromParcel(final Parcel source) {
				return new ArticleResponse(source);
			}

			@Override public ArticleResponse[] newArray(final int size) {
				return new ArticleResponse[size];
			}
		};

		private ArticleResponse(final Parcel in) {
			article = in.readParcelable(Article.class.getClassLoader());
		}
	}

	/**
	 * Carries two nested objects, written as issue then articles and read back in that same order.
	 */
	class LastIssueResponse implements Parcelable {
		public Issue issue;
		public ArticleList articles;

		@Override public int describeContents() {
			return 0;
		}

		@Override public void writeToParcel(final Parcel dest, final int flags) {
			dest.writeParcelable(issue, flags);
			dest.writeParcelable(articles, flags);
		}

		public static Parcelable.Creator<LastIssueResponse> CREATOR = new Parcelable.Creator<LastIssueResponse>() {
			@Override public LastIssueResponse createFromParcel(final Parcel source) {
				return new LastIssueResponse(source);
			}

			@Override public LastIssueResponse[] newArray(final int size) {
				return new LastIssueResponse[size];
			}
		};

		private LastIssueResponse(final Parcel in) {
			issue = in.readParcelable(Issue.class.getClassLoader());
			articles = in.readParcelable(ArticleList.class.getClassLoader());
		}
	}

	class InsertCommentResponse implements Parcelable {
		public boolean ok;
		public long comment_id;
		public String message;

		@Override public int describeContents() {
			return 0;
		}

		@Override public void writeToParcel(final Parcel dest, final int flags) {
			// The boolean is stored as one byte: true writes 1, and reading treats any nonzero
			// byte as true.
			dest.writeByte((byte) (ok? 1: 0));
			dest.writeLong(comment_id);
			// writeString also accepts a null message, and readString gives null back.
			dest.writeString(message);
		}

		public static Parcelable.Creator<InsertCommentResponse> CREATOR = new Parcelable.Creator<InsertCommentResponse>() {
			@Override public InsertCommentResponse createFromParcel(final Parcel source) {
				return new InsertCommentResponse(source);
			}

			@Override public InsertCommentResponse[] newArray(final int size) {
				return new InsertCommentResponse[size];
			}
		};

		/**
		 * Reads in write order: the byte flag, then the long id, then the string.
		 */
		private InsertCommentResponse(final Parcel in) {
			ok = in.readByte() != 0;
			comment_id = in.readLong();
			message = in.readString();
		}
	}
}
