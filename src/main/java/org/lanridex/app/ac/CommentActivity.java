/*
 * Lets the user send a comment on one article. The article id comes from the intent extra, and the
 * name, city and email fields are prefilled from preferences and written back in onStop. The send
 * menu item validates the form, then calls insertComment on the shared server. The reply is shown
 * in a dialog, and the pending request is cancelled in onDestroy.
 */
package org.lanridex.app.ac;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import org.lanridex.app.App;
import org.lanridex.app.R;
import org.lanridex.app.ac.base.BaseActivity;
import org.lanridex.app.rpc.Server;

import yuku.afw.V;
import yuku.afw.storage.Preferences;

public class CommentActivity extends BaseActivity {
	private static final String ARTICLE_ID = "article_id";

	private EditText tName, tCity, tEmail, tBody;
	private long articleId;
	private Server.Request commentRequest;

	public static Intent createIntent(final long id) {
		final Intent res = new Intent(App.context, CommentActivity.class);
		res.putExtra(ARTICLE_ID, id);
		return res;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);

		final ActionBar bar = getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setTitle("Tanggapan");

		tName = V.get(this, R.id.tName);
		tCity = V.get(this, R.id.tCity);
		tEmail = V.get(this, R.id.tEmail);
		tBody = V.get(this, R.id.tBody);

		articleId = getIntent().getLongExtra(ARTICLE_ID, 0L);
		
		// Missing preferences show as empty fields; the comment body is neither restored nor
		// saved.
		tName.setText(Preferences.getString("name") == null ? "" : Preferences.getString("name"));
		tCity.setText(Preferences.getString("city") == null ? "" : Preferences.getString("city"));
		tEmail.setText(Preferences.getString("email") == null ? "" : Preferences.getString("email"));
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.activity_comment, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}

		// Checks run in order and only the first failure is shown: name, city, an email matching
		// Patterns.EMAIL_ADDRESS, then body. True is returned either way, so the menu event is
		// consumed even when nothing is sent.
		if (item.getItemId() == R.id.menuSend) {
			if (TextUtils.isEmpty(tName.getText().toString())) {
				displayMessage("Harap tulis nama anda.");
			} else if (TextUtils.isEmpty(tCity.getText().toString())) {
				displayMessage("Harap tulis kota anda.");
			} else if (!Patterns.EMAIL_ADDRESS.matcher(tEmail.getText()).matches()) {
				displayMessage("Harap tulis alamat imel anda yang valid.");
			} else if (TextUtils.isEmpty(tBody.getText().toString())) {
				displayMessage("Harap tulis tanggapan anda.");
			} else {
				// Only the latest request is kept for cancelling. In the callback, a non-null
				// error means the call failed. Otherwise ok leads to a prompt to confirm by email,
				// and a refusal shows the server's message or a fixed fallback.
				commentRequest = App.getServer().requester().insertComment(articleId, tName.getText().toString(), tCity.getText().toString(), tEmail.getText().toString(), tBody.getText().toString(), new Server.ResponseHandler<Server.InsertCommentResponse>() {
					@Override
					public void onResponse(final Server.InsertCommentResponse result, final Throwable error) {
						if (error != null) {
							displayMessage("Error in connection");
						} else {
							if (result.ok) {
								displayMessage("Harap periksa imel anda dan mengkonfirmasinya.");
							} else {
								if (result.message != null) {
									displayMessage(result.message);
								} else {
									displayMessage("Saat ini buletin pillar tidak dapat mengirim tanggapan.");
								}
							}
						}
					}
				});
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (commentRequest != null) {
			commentRequest.cancel();
		}
	}
	
	private void displayMessage(String msg) {
		new AlertDialog.Builder(this).setMessage(msg).setPositiveButton("OK", null).show();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Preferences.setString("name", tName.getText().toString());
		Preferences.setString("city", tCity.getText().toString());
		Preferences.setString("email", tEmail.getText().toString());
	}
}
