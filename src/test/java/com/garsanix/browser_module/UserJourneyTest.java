/*
 * Walks VRBrowserActivity through whole user journeys via RunningBrowser. The steps include typing
 * in the URL field, clicking buttons and menu options, moving the virtual cursor, pressing
 * keyboard shortcuts and calling the page's JavaScript interface. Results are read back from the
 * page's ShadowWebView (last loaded URL, invocation counts, clients), from private
 * BrowserController fields read by reflection, from button background drawables and from Prefs.
 * Every journey starts with RunningBrowser.firstStart, so settings start fresh. The menu test then
 * restarts the activity with new RunningBrowser instances to check what persists.
 */
package com.garsanix.browser_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserJourneyTest {
    /**
     * The last URL loaded into the current tab's page shows what the user would be looking at.
     */
    private static String loaded(RunningBrowser running) {
        return RunningBrowser.shadow(running.page()).getLastLoadedUrl();
    }

    /**
     * Drains every started activity the shadow recorded and keeps only ACTION_VIEW intents.
     * Because the queue is drained, a later call sees only activities started after this one.
     */
    private static List<Intent> viewIntents(RunningBrowser running) {
        List<Intent> intents = new ArrayList<>();
        // Newest first
        for (Intent intent; (intent = shadowOf(running.activity).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                intents.add(intent);
            }
        }
        return intents;
    }

    @Test
    public void urlFieldLoadsSearchesBlocksAndHandsOtherSchemesOn() throws Exception {
        RunningBrowser running = RunningBrowser.firstStart();
        int tabs = running.tabs().size();
        running.type("example.org");
        assertEquals("http://example.org", loaded(running));
        running.type("vr headsets");
        assertEquals("https://duckduckgo.com/?q=vr%20headsets", loaded(running));
        running.type("adult-site.example");
        // A blocked domain loads the bundled blocking page in the same tab, so the tab count stays
        // unchanged.
        assertEquals("file:///android_asset/PornSiteBlocked.html", loaded(running));
        assertEquals(tabs, running.tabs().size());

        WebView webView = (WebView) running.page().getWebView();
        // Typing the blocked domain does not set hasAttemptedPorn. A link the page follows to it
        // does: shouldOverrideUrlLoading returns true, so the WebView does not load the link
        // itself, and the blocking page is shown instead.
        assertFalse(running.browser.hasAttemptedPorn());
        assertTrue(RunningBrowser.shadow(running.page()).getWebViewClient().shouldOverrideUrlLoading(webView, "http://www.adult-site.example/videos"));
        assertEquals("file:///android_asset/PornSiteBlocked.html", loaded(running));
        assertTrue(running.browser.hasAttemptedPorn());

        // Non-web schemes are handed to other apps as view intents: the mailto typed into the
        // field and the market link the page follows. The page itself stays on the blocking page.
        running.type("mailto:someone@example.org");
        RunningBrowser.shadow(running.page()).getWebViewClient().shouldOverrideUrlLoading(webView, "market://details?id=some.app");
        List<Intent> intents = viewIntents(running);
        // Index 0 is the market link, which was started after the mailto.
        assertEquals(Uri.parse("market://details?id=some.app"), intents.get(0).getData());
        assertEquals(Uri.parse("mailto:someone@example.org"), intents.get(1).getData());
        assertEquals("file:///android_asset/PornSiteBlocked.html", loaded(running));
    }

    /** Puts the cursor over a point of a view, in the coordinates of the browser's layers that the cursor moves in. */
    private static VirtualCursor cursorOver(RunningBrowser running, View view, int x, int y) throws Exception {
        // Both views' positions are taken in window coordinates, and subtracting the layers'
        // position gives the cursor's coordinates. For example, with the layers at (0, 100), the
        // view at (40, 160) and offset (10, 5), the cursor goes to (50, 65).
        int[] layers = new int[2];
        int[] at = new int[2];
        running.activity.findViewById(R.id.browserLayersLayout).getLocationInWindow(layers);
        view.getLocationInWindow(at);
        VirtualCursor cursor = running.part("cursor");
        cursor.moveTo(at[0] - layers[0] + x, at[1] - layers[1] + y, true);
        return cursor;
    }

    /**
     * A press and release make one cursor click. The 100 ms of fake time lets the work the click
     * posted run.
     */
    private static void cursorClick(RunningBrowser running, View view, int x, int y) throws Exception {
        VirtualCursor cursor = cursorOver(running, view, x, y);
        cursor.press();
        cursor.release();
        TestHost.run(Duration.ofMillis(100));
    }

    /**
     * For each character, every key whose first code equals that character is clicked at its
     * centre, offset by the keyboard's padding. A character with no matching key is skipped
     * without any error.
     */
    private static void typeOnSoftKeyboard(RunningBrowser running, String text) throws Exception {
        android.inputmethodservice.KeyboardView keyboard = running.activity.findViewById(R.id.keyboardView);
        for (char character : text.toCharArray()) {
            for (android.inputmethodservice.Keyboard.Key key : keyboard.getKeyboard().getKeys()) {
                if (key.codes[0] == character) {
                    cursorClick(running, keyboard, keyboard.getPaddingLeft() + key.x + key.width / 2, keyboard.getPaddingTop() + key.y + key.height / 2);
                }
            }
        }
    }

    @Test
    @Config(qualifiers = "land")
    public void softKeyboardTypesIntoTheUrlFieldAndIntoThePageThatHasTheFocus() throws Exception {
        RunningBrowser running = RunningBrowser.firstStart();
        android.widget.EditText urlField = running.part("urlField");
        // Clicking the URL field with the cursor shows the soft keyboard. In landscape, the
        // keyboard view fills its layout's full width.
        cursorClick(running, urlField, urlField.getWidth() / 2, urlField.getHeight() / 2);
        View keyboardLayout = running.activity.findViewById(R.id.keyboardLayout);
        View keyboard = running.activity.findViewById(R.id.keyboardView);
        assertEquals(View.VISIBLE, keyboardLayout.getVisibility());
        assertEquals(keyboardLayout.getWidth(), keyboard.getWidth());
        typeOnSoftKeyboard(running, "vr");
        assertEquals("vr", urlField.getText().toString());

        // A remote's or controller's trigger is refused over the keys only
        KeyEventHandler keyHandler = running.part("keyHandler");
        // The cursor is placed over each view's centre in turn, and the trigger is pressed. It
        // leaves the cursor pressed only over the URL field, which is why the expected value is
        // the comparison view == urlField.
        for (View view : new View[] {urlField, keyboard}) {
            VirtualCursor cursor = cursorOver(running, view, view.getWidth() / 2, view.getHeight() / 2);
            keyHandler.onTriggerDown();
            assertEquals(view == urlField, cursor.isPressed());
            keyHandler.onTriggerUp();
        }

        // The page takes the focus: Robolectric's WebView can't, nor make an input connection, so its focus
        // listener is told as the view system would, and the page's input connection is a plain one
        View webView = running.page().getWebView();
        // A BaseInputConnection made with fullEditor true keeps its own Editable, which the test
        // reads back to see what the keys typed.
        android.view.inputmethod.BaseInputConnection pageInput = new android.view.inputmethod.BaseInputConnection(webView, true);
        running.page().inputConnection = pageInput;
        webView.getOnFocusChangeListener().onFocusChange(webView, true);
        // The script's showSoftKeyboard call with "WebView" sends the keys to the page, so the "a"
        // lands in the page and the URL field keeps "vr".
        running.call("browserInterface", "showSoftKeyboard", "WebView");
        typeOnSoftKeyboard(running, "a");
        assertEquals("a", pageInput.getEditable().toString());
        assertEquals("vr", urlField.getText().toString());
    }

    @Test
    @Config(qualifiers = "land")
    public void urlRowButtonsNavigateReloadStopZoomAndSwitchVrMode() throws Exception {
        RunningBrowser running = RunningBrowser.firstStart();
        // The URL row is the second child of uiLayout. Its children are picked by position: 0 and
        // 1 for back and forward, 4 and 5 for text zoom, and the button after the VR-mode button
        // for the menu.
        ViewGroup urlRow = (ViewGroup) ((ViewGroup) running.activity.findViewById(R.id.uiLayout)).getChildAt(1);
        // Two history entries let both back and forward be taken. The shadow counts each call.
        RunningBrowser.shadow(running.page()).pushEntryToHistory("http://a.example/");
        RunningBrowser.shadow(running.page()).pushEntryToHistory("http://b.example/");
        running.click(urlRow.getChildAt(0));
        running.click(urlRow.getChildAt(1));
        assertEquals(1, RunningBrowser.shadow(running.page()).getGoBackInvocations());
        assertEquals(1, RunningBrowser.shadow(running.page()).getGoForwardInvocations());

        ImageView goButton = running.part("goButton");
        WebView webView = (WebView) running.page().getWebView();
        // The go button's drawable follows the page state. It shows stop while the page loads and
        // reload once it has finished, and a click then reloads. It switches to go as soon as the
        // field holds new text.
        RunningBrowser.shadow(running.page()).getWebViewClient().onPageStarted(webView, loaded(running), null);
        assertEquals(R.drawable.stop_button, RunningBrowser.background(goButton));
        running.pageLoaded();
        assertEquals(R.drawable.reload_button, RunningBrowser.background(goButton));
        running.click(goButton);
        assertEquals(1, RunningBrowser.shadow(running.page()).getReloadInvocations());
        ((android.widget.EditText) running.part("urlField")).setText("example.org");
        assertEquals(R.drawable.go_button, RunningBrowser.background(goButton));

        // Seven clicks on child 5 leave the text zoom at 200, and twelve clicks on child 4 leave
        // it at 20.
        for (int click = 0; click < 7; click++) {
            running.click(urlRow.getChildAt(5));
        }
        assertEquals(200, running.page().getSettings().getTextZoom());
        for (int click = 0; click < 12; click++) {
            running.click(urlRow.getChildAt(4));
        }
        assertEquals(20, running.page().getSettings().getTextZoom());

        ImageView vrModeButton = running.part("vrModeButton");
        BrowserDrawingView drawingView = running.activity.findViewById(R.id.browserDrawingView);
        List<Integer> icons = new ArrayList<>();
        for (int click = 0; click < 3; click++) {
            // Each click should flip the dual-pane state. The flip happens on the GL thread, so
            // the test waits in real time, up to 100 sleeps of 20 ms. The drawable after each
            // click alternates, starting with non_vr_mode_button.
            boolean vrMode = !drawingView.isDualPane();
            running.click(vrModeButton);
            icons.add(RunningBrowser.background(vrModeButton));
            // The GL thread switches the panes
            for (int wait = 0; wait < 100 && drawingView.isDualPane() != vrMode; wait++) {
                Thread.sleep(20);
            }
            assertEquals(vrMode, drawingView.isDualPane());
        }
        assertEquals(List.of(R.drawable.non_vr_mode_button, R.drawable.vr_mode_button, R.drawable.non_vr_mode_button), icons);

        View menu = running.activity.findViewById(R.id.menuRootLayout);
        running.click(urlRow.getChildAt(urlRow.indexOfChild(vrModeButton) + 1));
        assertEquals(View.VISIBLE, menu.getVisibility());
        VirtualCursor cursor = running.part("cursor");
        // Both touches are at y 200 in layer coordinates. The one 5 px inside the menu's right
        // edge lands on the panel, and the one at x 5 lands left of it.
        for (int x : new int[] {menu.getWidth() - 5, 5}) {
            cursor.moveTo(x, 200, true);
            cursor.press();
            cursor.release();
            assertEquals("a touch on the menu's panel keeps it, one left of it hides it", x == 5 ? View.GONE : View.VISIBLE, menu.getVisibility());
        }
    }

    /**
     * Both down and event times are 0, the repeat count is 0, and meta carries the Ctrl and Shift
     * modifiers.
     */
    private static KeyEvent key(int keyCode, int meta) {
        return new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, meta);
    }

    /**
     * The up event is derived from an identical down event, so both carry the same key and
     * modifiers. The 100 ms run lets the key's posted work finish.
     */
    private static void press(RunningBrowser running, int keyCode, int meta) {
        running.activity.dispatchKeyEvent(key(keyCode, meta));
        running.activity.dispatchKeyEvent(KeyEvent.changeAction(key(keyCode, meta), KeyEvent.ACTION_UP));
        TestHost.run(Duration.ofMillis(100));
    }

    private static List<String> urls(RunningBrowser running) throws Exception {
        List<String> urls = new ArrayList<>();
        for (BrowserController.Tab tab : running.tabs()) {
            urls.add(tab.getUrl());
        }
        return urls;
    }

    /**
     * Tab keeps its view in a private field. Child 1 of that view is clicked below as the tab's
     * close control.
     */
    private static ViewGroup tabView(BrowserController.Tab tab) throws Exception {
        java.lang.reflect.Field field = BrowserController.Tab.class.getDeclaredField("tabView");
        field.setAccessible(true);
        return (ViewGroup) field.get(tab);
    }

    @Test
    public void tabsOpenSelectCloseAndFollowTheShortcuts() throws Exception {
        RunningBrowser running = RunningBrowser.firstStart();
        String news = "https://social.example/examplesoftware/posts";
        String guide = "file:///android_asset/Guide/NoGyroscopeOptions.html";
        String bookmarks = "file:///android_asset/Bookmarks/Bookmarks.html";
        ViewGroup tabBar = (ViewGroup) ((ViewGroup) running.activity.findViewById(R.id.uiLayout)).getChildAt(0);
        // After the first child of the tab bar is clicked, the tabs are these three, with the
        // bookmarks page loaded.
        running.click(tabBar.getChildAt(0));
        assertEquals(List.of(news, guide, bookmarks), urls(running));
        assertEquals(bookmarks, loaded(running));

        // Clicking the first tab's view selects it and loads its page. Clicking child 1 of that
        // view closes it, leaving the other two.
        running.click(tabView(running.tabs().get(0)));
        assertEquals(news, loaded(running));
        running.click(tabView(running.tabs().get(0)).getChildAt(1));
        assertEquals(List.of(guide, bookmarks), urls(running));

        int ctrl = KeyEvent.META_CTRL_ON;
        int ctrlShift = KeyEvent.META_CTRL_ON | KeyEvent.META_SHIFT_ON;
        // Ctrl+Tab loads the bookmarks tab, and Ctrl+Shift+Tab goes back to the guide tab. Ctrl+T
        // makes three tabs, two Ctrl+W leave only the guide, and Ctrl+Shift+T brings the count
        // back to two. Ctrl+R reloads, and Escape is consumed, so dispatchKeyEvent returns true.
        press(running, KeyEvent.KEYCODE_TAB, ctrl);
        assertEquals(bookmarks, loaded(running));
        press(running, KeyEvent.KEYCODE_TAB, ctrlShift);
        assertEquals(guide, loaded(running));
        press(running, KeyEvent.KEYCODE_T, ctrl);
        assertEquals(3, running.tabs().size());
        press(running, KeyEvent.KEYCODE_W, ctrl);
        press(running, KeyEvent.KEYCODE_W, ctrl);
        assertEquals(List.of(guide), urls(running));
        press(running, KeyEvent.KEYCODE_T, ctrlShift);
        assertEquals(2, running.tabs().size());
        press(running, KeyEvent.KEYCODE_R, ctrl);
        assertEquals(1, RunningBrowser.shadow(running.page()).getReloadInvocations());
        assertTrue(running.activity.dispatchKeyEvent(key(KeyEvent.KEYCODE_ESCAPE, 0)));
    }

    @Test
    public void menuAddsBookmarksAndItsSettingsAndCalibrationAreKeptAcrossARestart() throws Exception {
        RunningBrowser running = RunningBrowser.firstStart();
        running.type("example.org");
        // Two clicks on the same page end with three bookmarks. The toasts show one add and one
        // update, not two adds.
        running.click(R.id.addBookmarkOption);
        running.click(R.id.addBookmarkOption);
        assertEquals(3, new org.json.JSONArray(running.browser.getBookmarks().toString()).length());
        assertTrue(running.toasts().containsAll(List.of("Bookmark added", "Bookmark updated")));

        // Inverting colours checks its box and gives the page a hardware layer.
        running.click(R.id.invertColorsOption);
        assertEquals(R.drawable.check_box_checked, RunningBrowser.background(running.activity.findViewById(R.id.invertColorsCheckBox)));
        assertEquals(View.LAYER_TYPE_HARDWARE, running.page().getLayerType());
        int[][] options = {{R.id.requestDesktopSiteOption, R.id.requestDesktopSiteCheckBox}, {R.id.reverseOrientationOption, R.id.reverseOrientationCheckBox},
                {R.id.enableLookingAroundOption, R.id.enableLookingAroundCheckBox}, {R.id.showCursorOption, R.id.showCursorCheckBox},
                {R.id.enableCapacitiveTriggerButtonOption, R.id.enableCapacitiveTriggerButtonCheckBox},
                {R.id.enableGyroscopeOption, R.id.enableGyroscopeCheckBox}, {R.id.forceSoftKeyboardOption, R.id.forceSoftKeyboardCheckBox}};
        // Records each box's drawable before toggling it, so that after the restart every box can
        // be expected to show the opposite state.
        List<Integer> before = new ArrayList<>();
        for (int[] option : options) {
            before.add(RunningBrowser.background(running.activity.findViewById(option[1])));
            running.click(option[0]);
        }
        assertEquals(List.of(R.drawable.check_box_unchecked, R.drawable.check_box_unchecked, R.drawable.check_box_checked, R.drawable.check_box_checked,
                R.drawable.check_box_unchecked, R.drawable.check_box_checked, R.drawable.check_box_checked), before);
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, running.activity.getRequestedOrientation());

        // The plus click gives 0.55, and two minus clicks give 0.45, so each step is 0.05 from a
        // start of 0.50. Setting the seek bar to 80 stores 1.05 directly.
        running.click(R.id.menuCursorSensitivityPlusButton);
        assertEquals(0.55F, Prefs.getFloat("Cursor sensitivity", 0), 0.001);
        running.click(R.id.menuCursorSensitivityMinusButton);
        running.click(R.id.menuCursorSensitivityMinusButton);
        assertEquals(0.45F, Prefs.getFloat("Cursor sensitivity", 0), 0.001);
        ((android.widget.SeekBar) running.activity.findViewById(R.id.menuCursorSensitivitySeekBar)).setProgress(80);
        assertEquals(1.05F, Prefs.getFloat("Cursor sensitivity", 0), 0.001);

        // Each value is pushed past both of its bounds
        String[] names = {"Depth", "UIScale", "ContentScale", "Ipd", "RightMargin", "TopMargin", "LeftMargin", "BottomMargin"};
        int[] plus = {R.id.menuDepthPlusButton, R.id.menuUIScalePlusButton, R.id.menuContentScalePlusButton, R.id.menuIpdPlusButton,
                R.id.menuRightMarginPlusButton, R.id.menuTopMarginPlusButton, R.id.menuLeftMarginPlusButton, R.id.menuBottomMarginPlusButton};
        int[] minus = {R.id.menuDepthMinusButton, R.id.menuUIScaleMinusButton, R.id.menuContentScaleMinusButton, R.id.menuIpdMinusButton,
                R.id.menuRightMarginMinusButton, R.id.menuTopMarginMinusButton, R.id.menuLeftMarginMinusButton, R.id.menuBottomMarginMinusButton};
        String[] keys = {"Depth", "UI Scale", "Content Scale", "IPD", "Right Margin", "Top Margin", "Left Margin", "Bottom Margin"};
        List<Integer> highs = new ArrayList<>();
        List<Integer> lows = new ArrayList<>();
        // Each value is clicked 40 times up, then 80 times down, with 50 ms runs so posted work
        // finishes before Prefs are read. The final plus click moves each value one step off its
        // low end before the restart.
        for (int index = 0; index < names.length; index++) {
            for (int click = 0; click < 40; click++) {
                running.activity.findViewById(plus[index]).performClick();
            }
            TestHost.run(Duration.ofMillis(50));
            highs.add(Prefs.getInt(keys[index], -1));
            for (int click = 0; click < 80; click++) {
                running.activity.findViewById(minus[index]).performClick();
            }
            TestHost.run(Duration.ofMillis(50));
            lows.add(Prefs.getInt(keys[index], -1));
            running.activity.findViewById(plus[index]).performClick();
            TestHost.run(Duration.ofMillis(50));
        }
        // Depth grows with its minus button, and stays at 100 while looking around is off
        assertEquals(List.of(50, 100, 200, 30, 25, 35, 25, 30), highs);
        assertEquals(List.of(100, 40, 40, 0, 0, 0, 0, 0), lows);
        // Pushing depth past its bound while looking around is off shows this toast.
        assertTrue(running.toasts().contains("Can't zoom in more than this when looking-around is not enabled."));

        // The activity is destroyed and a new one is built without firstStart, so it starts from
        // the Prefs this run left.
        running.activityController.pause().stop().destroy();
        RunningBrowser again = new RunningBrowser();
        for (int[] option : options) {
            // The gyroscope box is left out of the drawable check; its stored preference is
            // checked instead.
            if (option[0] == R.id.enableGyroscopeOption) {
                continue;
            }
            int expected = before.get(java.util.Arrays.asList(options).indexOf(option)) == R.drawable.check_box_checked
                    ? R.drawable.check_box_unchecked : R.drawable.check_box_checked;
            assertEquals(expected, RunningBrowser.background(again.activity.findViewById(option[1])));
        }
        assertFalse(Prefs.getBoolean("Enable gyroscope", true));
        assertEquals(1.05F, Prefs.getFloat("Cursor sensitivity", 0), 0.001);
        // The one plus click after each low end shows up in the restarted activity's UI scale and
        // depth texts.
        assertEquals("45%", ((android.widget.TextView) again.activity.findViewById(R.id.menuUIScalePercentText)).getText().toString());
        assertEquals("1", ((android.widget.TextView) again.activity.findViewById(R.id.menuDepthPercentText)).getText().toString());

        // The alternative theme keeps the cursor hidden, and its box stays checked through a third
        // start.
        again.click(R.id.useAlternativeThemeOption);
        assertEquals("the cursor stays off", View.GONE, again.activity.findViewById(R.id.cursor).getVisibility());
        assertTrue(Prefs.getBoolean("Use alternative theme", false));
        assertEquals(R.drawable.check_box_checked, RunningBrowser.background(again.activity.findViewById(R.id.useAlternativeThemeCheckBox)));
        again.activityController.pause().stop().destroy();
        RunningBrowser third = new RunningBrowser();
        assertEquals(R.drawable.check_box_checked, RunningBrowser.background(third.activity.findViewById(R.id.useAlternativeThemeCheckBox)));
    }

    @Test
    public void popUpsAndAlertsShowTheirDialogsUntilPrevented() throws Exception {
        RunningBrowser running = RunningBrowser.firstStart();
        BrowserView opener = running.page();
        WebView openerView = (WebView) opener.getWebView();
        // The hit-test result makes the page's link an anchor to the pop-up URL, and
        // onCreateWindow opens that URL.
        RunningBrowser.shadow(opener).setHitTestResult(
                org.robolectric.shadows.ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://popup.example/"));
        android.webkit.WebChromeClient chrome = RunningBrowser.shadow(opener).getWebChromeClient();
        int tabs = running.tabs().size();
        View popupDialog = running.activity.findViewById(R.id.popupDialogLayout);
        List<Boolean> opened = new ArrayList<>();
        // Each attempt hands onCreateWindow a Message carrying a WebViewTransport and then runs
        // 600 ms of fake time. The first pop-up's dialog switches to the new tab, and the test
        // then selects the last tab that was open before. The second pop-up's dialog blocks later
        // pop-ups. The third is refused with no dialog, so two tabs are added in all.
        for (int popup = 0; popup < 3; popup++) {
            android.os.Message message = android.os.Message.obtain(new android.os.Handler(android.os.Looper.getMainLooper()), 0,
                    openerView.new WebViewTransport());
            opened.add(chrome.onCreateWindow(openerView, false, true, message));
            TestHost.run(Duration.ofMillis(600));
            if (popup == 0) {
                assertEquals(View.VISIBLE, popupDialog.getVisibility());
                running.click(R.id.popupDialogSwitchButton);
                assertEquals(running.tabs().size() - 1, (int) running.part("currentTab"));
                running.browser.selectTab(tabs - 1);
            } else if (popup == 1) {
                assertEquals(View.VISIBLE, popupDialog.getVisibility());
                running.click(R.id.popupDialogPreventButton);
            }
            assertEquals(View.GONE, popupDialog.getVisibility());
        }
        assertEquals(List.of(true, true, false), opened);
        assertEquals(tabs + 2, running.tabs().size());

        View alertDialog = running.activity.findViewById(R.id.alertDialogLayout);
        // The first alert shows its text until OK. The second is dismissed with the block button,
        // so the third returns true, shows nothing and is cancelled. The first result is never
        // cancelled.
        android.webkit.JsResult first = new android.webkit.JsResult(result -> { });
        chrome.onJsAlert(openerView, "http://a.example/", "Hello", first);
        assertEquals(View.VISIBLE, alertDialog.getVisibility());
        assertEquals("Hello", ((android.widget.TextView) running.activity.findViewById(R.id.alertDialogText)).getText().toString());
        running.click(R.id.alertDialogOkButton);
        assertEquals(View.GONE, alertDialog.getVisibility());
        chrome.onJsAlert(openerView, "http://a.example/", "Again", new android.webkit.JsResult(result -> { }));
        running.click(R.id.alertDialogPreventButton);
        android.webkit.JsResult third = new android.webkit.JsResult(result -> { });
        assertTrue(chrome.onJsAlert(openerView, "http://a.example/", "Third", third));
        assertEquals(View.GONE, alertDialog.getVisibility());
        assertTrue(shadowOf(third).wasCancelled());
        assertFalse(shadowOf(first).wasCancelled());

        // Camera and microphone are refused unasked; protected media (DRM video) is granted
        List<String> answers = new ArrayList<>();
        // Each request asks for one resource, and its grant or deny call is recorded in answers.
        for (String resource : new String[] {android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE, android.webkit.PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID}) {
            chrome.onPermissionRequest(new android.webkit.PermissionRequest() {
                public Uri getOrigin() { return Uri.parse("http://a.example/"); }
                public String[] getResources() { return new String[] {resource}; }
                public void grant(String[] resources) { answers.add("granted " + String.join(",", resources)); }
                public void deny() { answers.add("denied"); }
            });
            TestHost.run(Duration.ofMillis(100));
        }
        assertEquals(List.of("denied", "granted " + android.webkit.PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID), answers);

        // A pop-up ad that a tab starts loading is told, and the tab keeps its address, so a next ad doesn't close it
        WebView pageView = (WebView) running.page().getWebView();
        int open = running.tabs().size();
        // A pop-up ad starting to load in the tab is reported with a toast. The next ad link is
        // refused with no new tab, and the field keeps the first ad's address.
        RunningBrowser.shadow(running.page()).getWebViewClient().onPageStarted(pageView, "http://a.example/", null);
        RunningBrowser.shadow(running.page()).getWebViewClient().onPageStarted(pageView, "http://popup-ads.example/offer", null);
        assertTrue(RunningBrowser.shadow(running.page()).getWebViewClient().shouldOverrideUrlLoading(pageView, "http://popup-ads.example/next"));
        TestHost.run(Duration.ofMillis(100));
        assertEquals(open, running.tabs().size());
        assertEquals("http://popup-ads.example/offer", ((android.widget.EditText) running.part("urlField")).getText().toString());
        assertTrue(running.toasts().contains("Pop-up ad blocked"));
    }

    /**
     * Finds a hovering button by the drawable it was made from, and fails the test if no button
     * has that drawable.
     */
    private static View hoveringButton(RunningBrowser running, int drawable) {
        ViewGroup buttons = running.activity.findViewById(R.id.fullScreenHoveringButtons);
        for (int index = 0; index < buttons.getChildCount(); index++) {
            if (RunningBrowser.background(buttons.getChildAt(index)) == drawable) {
                return buttons.getChildAt(index);
            }
        }
        throw new AssertionError("no button " + drawable);
    }

    @Test
    public void fullscreenVideoGetsHoveringButtonsForScaleVolumeExitAndCursor() throws Exception {
        RunningBrowser running = RunningBrowser.firstStart();
        // Entering fullscreen from the page's script hides the browser UI and shows the hovering
        // buttons.
        running.call("browserInterface", "enterFullScreen");
        View hovering = running.activity.findViewById(R.id.fullScreenHoveringButtons);
        assertEquals(View.VISIBLE, hovering.getVisibility());
        assertEquals(View.GONE, running.activity.findViewById(R.id.uiLayout).getVisibility());

        ImageView scale = running.part("scaleButton");
        List<Float> scales = new ArrayList<>();
        List<Integer> icons = new ArrayList<>();
        // Three clicks on the scale button give vertical scales of 0.5, 2/3 and 1.0, each with its
        // own drawable.
        for (int click = 0; click < 3; click++) {
            running.click(scale);
            scales.add(running.page().getScaleY());
            icons.add(RunningBrowser.background(scale));
        }
        assertEquals(List.of(0.5F, 0.6666667F, 1.0F), scales);
        assertEquals(List.of(R.drawable.scale_4x3_button, R.drawable.scale_initial_button, R.drawable.scale_16x9_button), icons);

        android.media.AudioManager audio = (android.media.AudioManager) running.activity.getSystemService(android.content.Context.AUDIO_SERVICE);
        // The volume starts at 5, goes to 6 with one up click, and ends at 4 after two down
        // clicks.
        audio.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, 5, 0);
        int volume = 5;
        running.click(hoveringButton(running, R.drawable.volume_up_button));
        assertEquals(volume + 1, audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
        running.click(hoveringButton(running, R.drawable.volume_down_button));
        running.click(hoveringButton(running, R.drawable.volume_down_button));
        assertEquals(volume - 1, audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));

        // Hiding the cursor hides the cursor view. The hovering buttons become INVISIBLE rather
        // than GONE, because fullscreen is still on.
        running.click((View) running.part("hideCursorButton"));
        assertEquals(View.GONE, running.activity.findViewById(R.id.cursor).getVisibility());
        assertEquals(View.INVISIBLE, hovering.getVisibility());

        // This WebView's fullscreen is the page's own: the page's script answers the exit
        running.click(hoveringButton(running, R.drawable.exit_fullscreen_button));
        assertTrue(RunningBrowser.shadow(running.page()).getLastEvaluatedJavascript().contains("document.toggleFullScreen"));
        // Only after the page's script calls exitFullScreen do the UI come back and the hovering
        // buttons go away.
        running.call("browserInterface", "exitFullScreen");
        assertEquals(View.VISIBLE, running.activity.findViewById(R.id.uiLayout).getVisibility());
        assertEquals(View.GONE, hovering.getVisibility());
    }
}
