/*
 * Shows a rating page in a BrowserView. A local loading page comes first, and the listener then
 * loads the remote rating page once; any load error finishes the activity. The page can call
 * ratingActionPerformed through the JavaScript interface to store a flag. Back either leaves
 * fullscreen or sends the task to the background and sets pendingLaunch, so the next onResume
 * replaces this activity with VRBrowserActivity. A receiver finishes the activity on the finish
 * broadcast.
 */
package com.garsanix.browser_module;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

public class AskForRatingActivity extends Activity
{
	BrowserView browserView;
	BroadcastReceiver finishReceiver;

	/**
	 * Set only by onBackPressed and read in onResume, so only a return after a back press swaps to
	 * the browser activity.
	 */
	private boolean pendingLaunch = false;
	@Override
	public void onBackPressed()
	{
		if(browserView.isFullscreen())
			browserView.exitFullscreen();
		else
		{
			moveTaskToBack(true);
			pendingLaunch = true;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ask_for_rating_activity_layout);
		browserView = new BrowserView(this, false, null);
		browserView.setFixViewport(false);
		browserView.setListener(new NoOpTabController()
		{
			// Ensures the rating page is requested only once, after the first page to finish,
			// which is the loading page loaded in onCreate.
			boolean firstLoad = true;

			@Override
			public void onPageFinished()
			{
				if(firstLoad)
				{
					browserView.loadUrl("https://ratings.example/app/0.8.9/AskForRating/AskForRating.html");
					firstLoad = false;
				}
			}

			@Override
			public void onReceivedError(int errorCode, String description, String failingUrl)
			{
				finish();
			}

			@Override
			public boolean isExternalScheme(String url)
			{
				return UrlHelper.isExternalScheme(url);
			}

			@Override
			public Object getJavascriptInterface()
			{
				return new Object()
				{
					@JavascriptInterface
					public void ratingActionPerformed()
					{
						// Persists the flag through UrlHelper under this key.
						UrlHelper.saveBoolean(AskForRatingActivity.this, "Rating action performed", true);
					}
				};
			}

			@Override
			public boolean isPrivilegedPage(String url)
			{
				// Every URL is reported as privileged, whatever its origin.
				return true;
			}
		});
		((ViewGroup) findViewById(R.id.rootLayout)).addView(browserView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		browserView.loadUrl("file:///android_asset/LoadingPage.html");

		IntentFilter finishfilter = new IntentFilter("com.garsanix.vrbrowser.action.FINISH_ACTIVITY");
		finishReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				finish();
			}
		};
		// Must stay paired with the unregisterReceiver call in onDestroy.
		registerReceiver(finishReceiver, finishfilter);
	}

	@Override
	protected void onDestroy()
	{
		unregisterReceiver(finishReceiver);
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if(pendingLaunch)
		{
			// Reached only after a back press moved the task to the background, so returning to
			// the app opens the browser instead of this screen.
			finish();
			startActivity(new Intent(this, VRBrowserActivity.class));
		}
	}
}
