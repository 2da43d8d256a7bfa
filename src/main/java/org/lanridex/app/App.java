/*
 * Holds process-wide services: a lazily created RPC server shared by every caller, and an
 * installation id made once as "u2:" plus a random UUID and kept in preferences. getInstallationId
 * is synchronized so that concurrent first calls agree on one id.
 */
package org.lanridex.app;

import android.os.Handler;

import java.util.UUID;

import org.lanridex.app.rpc.RealServer;
import org.lanridex.app.rpc.Server;
import org.lanridex.app.storage.Prefkey;

import yuku.afw.storage.Preferences;

public class App extends yuku.afw.App {
	public static final String TAG = App.class.getSimpleName();

	private static RealServer server;

	public static Server getServer() {
		if (server == null) {
			server = new RealServer(new Handler());
		}

		return server;
	}

	public static synchronized String getInstallationId() {
		String res = Preferences.getString(Prefkey.installation_id, null);
		if (res == null) {
			res = "u2:" + UUID.randomUUID().toString();
			Preferences.setString(Prefkey.installation_id, res);
		}
		return res;
	}
}
