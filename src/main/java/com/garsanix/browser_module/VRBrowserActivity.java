/*
 * The main activity: it builds a BrowserController over a plain FrameLayout and forwards lifecycle
 * callbacks, input, intents, activity results and permission results to it. onCreate sends a
 * finish broadcast, keeps the system UI immersive, and seeds bookmarks on first install. It also
 * schedules delayed work on the decor view: first-run at 1s, openFacebookPage after an upgrade at
 * 1.5s, and the gyroscope guide at 3s. Prefs.initialize must run before any Prefs read. Back
 * finishes the activity when the controller's onBackPressed returns true, and may then show a
 * rating prompt.
 */
package com.garsanix.browser_module;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class VRBrowserActivity extends Activity
{
	private BrowserController browserController;

	private void hideSystemUi()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			final View decorView = getWindow().getDecorView();
			// IMMERSIVE_STICKY needs API 19. The listener reapplies the same flags whenever the
			// system changes the UI visibility, so bars that reappear get hidden again.
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
			{
				@Override
				public void onSystemUiVisibilityChange(int visibility)
				{
					decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
				}
			});
		}
	}

	private boolean isNetworkConnected()
	{
		ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		if (cm == null)
			return false;

		NetworkInfo activeNetwork = null;
		try
		{
			// Any exception here is swallowed, and the device is then treated as offline.
			activeNetwork = cm.getActiveNetworkInfo();
		}
		catch (Exception e)
		{
		}

		return (activeNetwork != null) && activeNetwork.isConnected();
	}

	private void launchFirstRun()
	{
		Intent intent = new Intent(this, FirstRunActivity.class);
		startActivity(intent);
	}

	private void showGuides()
	{
		// The non-short-circuit & evaluates both reads. Guides show only while both pages' scoped
		// Show value is still "true", which is also the default when unset.
		boolean shown = Prefs.getScopedString("file:///android_asset/Guide/NoGyroscopeOptions.html", "Show", "true").equals("true") &
				Prefs.getScopedString("file:///android_asset/Guide/GyroscopeOptions.html", "Show", "true").equals("true");
		if (!shown)
			return;

		// Guides are shown only without a connected controller. The newly opened tab is selected
		// by the last index before the guide page loads.
		if (!browserController.isControllerConnected())
		{
			browserController.newTab();
			browserController.selectTab(browserController.getTabCount() - 1);

			if (browserController.isGyroscopeAvailable())
				browserController.loadUrl("file:///android_asset/Guide/GyroscopeOptions.html");
			else
				browserController.loadUrl("file:///android_asset/Guide/NoGyroscopeOptions.html");
		}
	}

	private void openFacebookPage()
	{
		browserController.newTab();
		browserController.selectTab(browserController.getTabCount() - 1);
		browserController.loadUrl("https://social.example/examplesoftware/posts");
	}

	// Key and Joystick events
	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event)
	{
		// The controller gets each event first; the default dispatch runs only when it returns
		// false.
		return browserController.onGenericMotionEvent(event) || super.dispatchGenericMotionEvent(event);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		return browserController.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		return browserController.onTouchEvent(event) || super.dispatchTouchEvent(event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		browserController.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		if (browserController.onBackPressed())
		{
			finish();

			// Show rating popup if we have internet and haven't already shown it
			boolean ratingPerformed = Prefs.getBoolean("Rating action performed", false);
			// The rating prompt requires network, no earlier rating action, hasAttemptedPorn
			// false, and getTotalUsage of at least 90.
			if (isNetworkConnected() && !ratingPerformed && !browserController.hasAttemptedPorn() && browserController.getTotalUsage() >= 90)
				startActivity(new Intent(this, AskForRatingActivity.class));
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		browserController.onConfigurationChanged(newConfig);

		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent intent = new Intent();
		intent.setAction("com.garsanix.vrbrowser.action.FINISH_ACTIVITY");
		sendBroadcast(intent);

		// Set up system UI for immersive UI
		hideSystemUi();

		// Must come before every Prefs call, including the version reads below and the delayed
		// tasks.
		Prefs.initialize(this);

		FrameLayout layout = new FrameLayout(this);
		browserController = new BrowserController(this, layout);
		setContentView(layout);

		// A value of 0 means the key was never written. On a fresh install both values are 0:
		// bookmarks are added, the page opens after 1.5s, and both keys become 30. After an
		// upgrade from below 30, only the page opens. Later launches do neither.
		int initialVersion = Prefs.getInt("Initial app version", 0);
		int currentVersion = Prefs.getInt("Current app version", 0);

		// Populate initial bookmarks
		if (initialVersion == 0)
		{
			Prefs.putInt("Initial app version", 30);
			browserController.getBookmarks().addOrUpdate("Example VR Browser user guide", "http://browser.example/2017/05/22/tips-and-tricks/");
			browserController.getBookmarks().addOrUpdate("Example Facebook page", "https://social.example/examplesoftware/posts");
		}

		// Show Facebook page after app updates
		if (currentVersion < 30)
		{
			Prefs.putInt("Current app version", 30);
			getWindow().getDecorView().postDelayed(() -> openFacebookPage(), 1500);
		}

		// Show gyroscope guides if necessary
		getWindow().getDecorView().postDelayed(() -> showGuides(), 3000);

		// The launch intent goes through the same path as later intents. onNewIntent does not call
		// setIntent, so getIntent keeps returning the launch intent.
		onNewIntent(getIntent());

		// The default true keeps offering first-run until FirstRunActivity stores false. Network
		// is required because that screen loads a remote page.
		if (Prefs.getBoolean("Should show first run activity", true) && isNetworkConnected())
			getWindow().getDecorView().postDelayed(() -> launchFirstRun(), 1000);

		// This fixed string is rewritten into the preferences on every launch.
		Prefs.putString("Hi hacker!", "We would rather have you not fiddling with these preferences. We could have encrypted them, but a hacker like you would still be able to work around it. A mindful hacker can still work around every type of security we use. So, we decided to give you this message instead. Contact us and we would happily offer you a free copy, just put the word " +
				"JAGUAR" +
				" somewhere in your email. You don't have to resort to this way. We try to make a living by selling our applications, so please don't share how to hack this app with others. Thanks for your consideration :)");
	}

	@Override
	public void onDestroy()
	{
		browserController.onDestroy();

		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		browserController.handleIntent(intent);
	}

	@Override
	public void onPause()
	{
		// Teardown callbacks notify the controller before super, while onStart and onResume call
		// super first. The controller therefore always runs while the activity is still started or
		// resumed.
		browserController.onPause();

		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		browserController.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		browserController.onResume();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		browserController.onStart();
	}

	@Override
	protected void onStop()
	{
		browserController.onStop();

		super.onStop();
	}
}
