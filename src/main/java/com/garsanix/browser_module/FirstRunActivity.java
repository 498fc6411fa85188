/*
 * Shows a full-screen BrowserView that first loads a bundled loading page and, once that finishes,
 * loads the remote first-run page; any load error closes the screen. The page gets a JavaScript
 * bridge: actionPerformed stores the preference that VRBrowserActivity checks before launching
 * this screen, and finish closes the activity.
 */
package com.garsanix.browser_module;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

public class FirstRunActivity extends Activity
{
	BrowserView browserView;

	@Override
	public void onBackPressed()
	{
		if (browserView.isFullscreen())
			browserView.exitFullscreen();
		else
			super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.first_run_activity_layout);

		browserView = new BrowserView(this, false, null);
		browserView.setFixViewport(false);
		browserView.setListener(new NoOpTabController()
		{
			// Only the first onPageFinished, which comes from the local loading page, starts the
			// remote load. Clearing the flag stops later finishes, including the remote page's
			// own, from reloading it in a loop.
			boolean firstPage = true;

			@Override
			public void onPageFinished()
			{
				if (firstPage)
				{
					browserView.loadUrl("http://browser.example/app/0.8.9/FirstRun/OnFirstRun.html");

					firstPage = false;
				}
			}

			@Override
			public void onReceivedError(int errorCode, String description, String failingUrl)
			{
				// The preference is left untouched here, so after a failed load the screen can be
				// offered again on the next launch.
				FirstRunActivity.this.finish();
			}

			@Override
			public boolean isPrivilegedPage(String url)
			{
				return true;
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
					public void actionPerformed()
					{
						// This key and the false value must match what VRBrowserActivity.onCreate
						// reads; storing false stops future launches of this screen.
						UrlHelper.saveBoolean(FirstRunActivity.this, "Should show first run activity", false);
					}

					@JavascriptInterface
					public void finish()
					{
						FirstRunActivity.this.finish();
					}
				};
			}
		});

		((ViewGroup)findViewById(R.id.rootLayout)).addView(browserView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		browserView.loadUrl("file:///android_asset/LoadingPage.html");
	}
}
