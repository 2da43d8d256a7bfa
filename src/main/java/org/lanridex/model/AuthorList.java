/*
 * Holds a list of authors plus a separate total that can be passed through a Parcel. The total is
 * not checked against items.size().
 */
package org.lanridex.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class AuthorList implements Parcelable {
	public int total;
	public List<Author> items;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(total);
		out.writeList(items);
	}

	public static Parcelable.Creator<AuthorList> CREATOR = new Parcelable.Creator<AuthorList>() {
		public AuthorList createFromParcel(Parcel in) {
			return new AuthorList(in);
		}

		public AuthorList[] newArray(int size) {
			return new AuthorList[size];
		}
	};

	private AuthorList(Parcel in) {
		total = in.readInt();
		// readList appends, so it needs a fresh list and Author's class loader to rebuild each
		// element.
		items = new ArrayList<Author>();
		in.readList(items, Author.class.getClassLoader());
	}
}
