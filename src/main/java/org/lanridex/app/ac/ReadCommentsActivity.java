/*
 * Shows a read-only list of comments handed over in an intent, in the reverse of the order the
 * caller gave. createIntent packs a copy of the list as a parcelable extra, and onCreate copies it
 * out again, reverses it and keeps it in the comments field. The inner adapter reads that field
 * directly for both row count and row content, so the list must be set before the adapter is
 * attached. The up button closes the activity.
 */
package org.lanridex.app.ac;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.lanridex.app.App;
import org.lanridex.app.R;
import org.lanridex.app.ac.base.BaseActivity;
import org.lanridex.model.Comment;

import yuku.afw.V;
import yuku.afw.widget.EasyAdapter;

public class ReadCommentsActivity extends BaseActivity {
	List<Comment> comments;
	ListView lsComments;
	
	private static final String COMMENTS = "comments";
	
	public static Intent createIntent(List<Comment> comments) {
		Intent intent = new Intent(App.context, ReadCommentsActivity.class);
		// The extra needs an ArrayList, so any List is copied first; later changes to the caller's
		// list do not reach the intent.
		intent.putParcelableArrayListExtra(COMMENTS, new ArrayList<Comment>(comments));
		return intent;
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Tanggapan");

		// The activity must be started through createIntent; without the extra this is null and
		// the copy throws. A recreated activity gets the same intent, so its list stays as given.
		comments = new ArrayList<Comment>(getIntent().<Comment>getParcelableArrayListExtra(COMMENTS));
		Collections.reverse(comments); //mau dibalik. mau komen yang baru-baru dengan posisi teratas
		
		setContentView(R.layout.activity_read_comments);
		
		lsComments = V.get(this, R.id.lsComments);
		
		// The adapter has no list of its own and reads the outer comments field, which is already
		// filled and reversed at this point.
		final CommentsAdapter adapter = new CommentsAdapter();
		lsComments.setAdapter(adapter);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		//up button = home
		if (item.getItemId() == android.R.id.home) {
			// Finishing returns to whatever activity started this one rather than launching a
			// parent screen.
			finish();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	class CommentsAdapter extends EasyAdapter {
		/* (non-Javadoc)
		 * @see yuku.afw.widget.EasyAdapter#newView(int, android.view.ViewGroup)
		 */
		@Override public View newView(int position, ViewGroup parent) {
			return getLayoutInflater().inflate(R.layout.item_comment, parent, false);
		}

		/* (non-Javadoc)
		 * @see yuku.afw.widget.EasyAdapter#bindView(android.view.View, int, android.view.ViewGroup)
		 */
		@Override public void bindView(View view, int position, ViewGroup parent) {
			TextView tHeader = V.get(view, R.id.tHeader);
			TextView tComment = V.get(view, R.id.tComment);
			
			// Positions index the reversed list, so position 0 shows the last comment of the list
			// passed to createIntent.
			Comment comment = comments.get(position);
			
			// The header joins sender name, city and creation date with em dashes and ends with a
			// colon; the date uses the device locale's medium date format.
			tHeader.setText(comment.senderName 
				+ " \u2014 " + comment.senderCity
				+ " \u2014 " + DateFormat.getMediumDateFormat(ReadCommentsActivity.this).format(comment.createTime)
				+ ":");
			
			tComment.setText(comment.body);
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getCount()
		 */
		@Override public int getCount() {
			return comments.size();
		}
		
		/**
		 * Returning false for every position makes the rows non-clickable, so the list is for
		 * reading only.
		 */
		@Override public boolean isEnabled(int position) {
			return false;
		}
	}
}
