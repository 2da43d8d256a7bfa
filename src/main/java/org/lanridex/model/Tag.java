package org.lanridex.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Element of Article.tags. Nothing reads a tag's fields, so it carries none.
 */
public class Tag implements Parcelable {
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

	public static final Parcelable.Creator<Tag> CREATOR = new Parcelable.Creator<Tag>() {
		public Tag createFromParcel(Parcel src) {
			return new Tag();
		}

		public Tag[] newArray(int size) {
			return new Tag[size];
		}
	};
}
