/*
 * Plain data record for an article that can be passed through a Parcel. writeToParcel and the
 * private Parcel constructor must handle the fields in exactly the same order, because a Parcel
 * holds no field names. Nested category, tags and authors are written by their own Parcelable
 * code.
 */
package org.lanridex.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Article implements Parcelable {
	public long _id;
	public Category category;
	public String name;
	public String title;
	public Date createTime;
	public String body;
	public String snippet;
	public String url;
	public List<Tag> tags;
	public AuthorList authors;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(_id);
		out.writeParcelable(category, flags);
		out.writeString(name);
		out.writeString(title);
		// createTime must be non-null here, or writing throws a NullPointerException.
		out.writeLong(createTime.getTime());
		out.writeString(body);
		out.writeString(snippet);
		out.writeString(url);
		out.writeList(tags);
		out.writeParcelable(authors, flags);
	}

	/**
	 * Android finds this field by the name CREATOR when it rebuilds an Article from a Parcel.
	 */
	public static Parcelable.Creator<Article> CREATOR = new Parcelable.Creator<Article>() {
		public Article createFromParcel(Parcel in) {
			return new Article(in);
		}

		public Article[] newArray(int size) {
			return new Article[size];
		}
	};

	private Article(Parcel in) {
		_id = in.readLong();
		category = in.readParcelable(Category.class.getClassLoader());
		name = in.readString();
		title = in.readString();
		createTime = new Date(in.readLong());
		body = in.readString();
		snippet = in.readString();
		url = in.readString();
		// A fresh list is made because readList appends to the list it is given. Tag's class
		// loader is passed so the elements can be rebuilt.
		tags = new ArrayList<Tag>();
		in.readList(tags, Tag.class.getClassLoader());
		authors = in.readParcelable(AuthorList.class.getClassLoader());
	}
}
