/*
 * Plain data record for a comment on an article, linked to it by article_id, that can be passed
 * through a Parcel. CREATOR rebuilds the object by reading fields in the same order that
 * writeToParcel writes them.
 */
package org.lanridex.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class Comment implements Parcelable {
	/**
	 * A Status is sent through a Parcel as its ordinal, so reordering or inserting constants
	 * changes how stored or in-flight values are read.
	 */
	public enum Status {
		unapproved, approved, censored, experimental
	}

	public long _id;
	public long article_id;
	public String senderName;
	public String senderCity;
	public String senderEmail;
	public String body;
	public Date createTime;
	public Status status;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(_id);
		dest.writeLong(article_id);
		dest.writeString(senderName);
		dest.writeString(senderCity);
		dest.writeString(senderEmail);
		dest.writeString(body);
		// createTime and status must both be non-null, or writing throws a NullPointerException.
		dest.writeLong(createTime.getTime());
		dest.writeInt(status.ordinal());
	}

	public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
		public Comment createFromParcel(Parcel src) {
			Comment c = new Comment();
			c._id = src.readLong();
			c.article_id = src.readLong();
			c.senderName = src.readString();
			c.senderCity = src.readString();
			c.senderEmail = src.readString();
			c.body = src.readString();
			c.createTime = new Date(src.readLong());
			// The saved ordinal indexes values(); for example, 1 becomes approved.
			c.status = Status.values()[src.readInt()];
			return c;
		}

		public Comment[] newArray(int size) {
			return new Comment[size];
		}
	};
}
