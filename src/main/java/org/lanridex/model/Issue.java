/*
 * Holds one issue's summary as five strings and sends it through a Parcel. CREATOR must read the
 * strings in the same order writeToParcel writes them, since a Parcel keeps positions, not field
 * names.
 */
package org.lanridex.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Issue implements Parcelable {
	public String issueNumber;
	public String monthDisplay;
	public String thumbnailUrl;
	public String title;
	public String snippet;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Null strings survive the round trip.
		dest.writeString(issueNumber);
		dest.writeString(monthDisplay);
		dest.writeString(thumbnailUrl);
		dest.writeString(title);
		dest.writeString(snippet);
	}

	public static final Parcelable.Creator<Issue> CREATOR = new Parcelable.Creator<Issue>() {
		public Issue createFromParcel(Parcel src) {
			Issue i = new Issue();
			i.issueNumber = src.readString();
			i.monthDisplay = src.readString();
			i.thumbnailUrl = src.readString();
			i.title = src.readString();
			i.snippet = src.readString();
			return i;
		}

		public Issue[] newArray(int size) {
			return new Issue[size];
		}
	};
}
