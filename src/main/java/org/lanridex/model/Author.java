/*
 * Lets an author's title travel in a Parcel: writeToParcel writes the one string and CREATOR reads
 * it back into a new Author, so the two must change together.
 */
package org.lanridex.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Author implements Parcelable {
	public String title;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
	}

	public static final Parcelable.Creator<Author> CREATOR = new Parcelable.Creator<Author>() {
		public Author createFromParcel(Parcel src) {
			Author a = new Author();
			a.title = src.readString();
			return a;
		}

		public Author[] newArray(int size) {
			return new Author[size];
		}
	};
}
