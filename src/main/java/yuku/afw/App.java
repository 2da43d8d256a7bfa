package yuku.afw;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

public class App extends Application {
	public static Context context;

	@Override public void onCreate() {
		// D's static block reads this, so it is set before anything else runs.
		context = getApplicationContext();
		super.onCreate();
	}

	public static int getVersionCode() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
}
