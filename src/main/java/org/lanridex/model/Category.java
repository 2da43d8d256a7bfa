/*
 * Sends a category's title and its two flags through a Parcel, and CREATOR reads the fields back
 * in exactly the order writeToParcel writes them.
 */
package org.lanridex.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Category implements Parcelable {
	public String title;
	public boolean monthly;
	public boolean commentable;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		// Each flag travels as one byte, 1 or 0, and the reader treats any nonzero byte as true.
		dest.writeByte((byte) (monthly ? 1 : 0));
		dest.writeByte((byte) (commentable ? 1 : 0));
	}

	public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
		public Category createFromParcel(Parcel src) {
			Category c = new Category();
			c.title = src.readString();
			c.monthly = src.readByte() != 0;
			c.commentable = src.readByte() != 0;
			return c;
		}

		public Category[] newArray(int size) {
			return new Category[size];
		}
	};
}
