/*
 * Runs a VR browser screen. It builds the UI inside a root layout, keeps the list of tabs and
 * their web views, and sends input from touch, mouse, gyroscope, TCP and Bluetooth remotes, a
 * Daydream controller, a magnetic trigger and media buttons into one VirtualCursor, mostly through
 * KeyEventHandler. The constructor runs its init steps in a fixed order, because later steps use
 * views and managers made by earlier ones. Much of the state change is posted as named tasks on
 * taskHandler, a runner on the main looper. CalibrationTask turns depth, scale, IPD and margin
 * settings into view sizes and scales, and FrameLoop turns the cursor position into camera angles
 * on requested frames. The public lifecycle, key, motion, permission and intent methods pass those
 * callbacks on to the parts that need them.
 */
package com.garsanix.browser_module;

import android.Manifest;
import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Choreographer;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garsanix.keyboard.KeyboardController;
import com.garsanix.webkit.callbacks.AlertResult;
import com.garsanix.webkit.callbacks.WebPermissionRequest;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

class BrowserController {
    /**
     * Views of the popup and alert dialogs. TabWebViewListener replaces their click listeners for
     * each popup or JavaScript alert, so they always act on the latest request.
     */
    private Button popupPreventButton;
    private FrameLayout alertLayout;
    private TextView alertText;
    private Button alertOkButton;
    private Button alertPreventButton;
    private HoveringButtons hoveringButtons;
    private ImageView hideCursorButton;
    private ImageView scaleButton;
    /**
     * Drawable id shown on the scale button. cycleVideoScale reads it as the current step of its
     * cycle, and enterFullScreenUi with buttons resets it to the 16x9 drawable.
     */
    private int scaleButtonRes;
    private FrameLayout toastLayout;
    private TouchInterceptingRelativeLayout menuLayout;
    private ViewGroup freeVersionOptions;
    private TextView remainingTimeText;
    private View addBookmarkOption;
    private View blockWebsiteOption;
    private ImageView requestDesktopCheckBox;
    private View invertColorsOption;
    private ImageView invertColorsCheckBox;
    private ImageView reverseOrientationCheckBox;
    private ImageView lookingAroundCheckBox;
    private ImageView showCursorCheckBox;
    private ImageView capacitiveCheckBox;
    private SeekBar sensitivitySeekBar;
    private ImageView gyroCheckBox;
    private ImageView remoteCheckBox;
    private ImageView alternativeThemeCheckBox;
    /**
     * Input sources. Their moves, triggers and key presses end up in cursor or keyHandler. The
     * TCP, Bluetooth and Daydream ones, plus the mouse detector, count towards
     * isControllerConnected; the gyroscope does not.
     */
    private GyroscopeTracker gyroscope;
    private SocketCursorConnection tcpRemote;
    private BluetoothCursorConnection bluetoothRemote;
    private DaydreamInput daydream;
    private MagneticTrigger magneticTrigger;
    /**
     * True between a finger's ACTION_DOWN and its ACTION_UP. onPointerEvent drops an UP that has
     * no pending DOWN, and onProximityChanged uses the flag to finish a touch with syntheticTouch.
     */
    private boolean touchDownPending;
    private ProximitySensorHandler proximitySensor;
    private BrowserView activeWebView;
    private ImageView softKeyboardCheckBox;
    private WebViewProviderType webViewProvider;
    /**
     * Reflection handles that setDevicePixelRatio caches after its first successful lookup. While
     * reflectedScaleField is null, the next call repeats the whole lookup.
     */
    private Field reflectedScaleField;
    private Object reflectedDisplay;
    private Method updateDisplayMethod;
    private ScreenSize screenSize;
    private CalibrationTask calibrationTask;
    private ImageView newTabButton;
    private ImageView goButton;
    private EditText urlField;
    /**
     * Text of the URL field, captured just before the first edit since the last setUrlText.
     * updateGoButton compares the field with it to choose between reload/stop and go.
     */
    private String previousText;
    private ImageView vrModeButton;
    private KeyboardController keyboardController;
    private FrameLayout keyboardLayout;
    private TextView toolTipText;
    private View cursorView;
    private Drawable cursorNormalBackground;
    private Drawable cursorPressedBackground;
    private VirtualCursor cursor;
    private KeyEventHandler keyHandler;
    /**
     * Milliseconds of inactivity before hideCursorRunnable fires. 0 turns auto-hide off, and
     * restartCursorAutoHide then only cancels.
     */
    private long autoHideDelay;
    /**
     * Ratio contentFactor / depth scale, written by CalibrationTask and used by onMouseMoved on
     * horizontal motion. Example: content scale 80% and depth 100% give 1.25 / 1.0 = 1.25.
     */
    private float cursorScale;
    private MouseDetector mouseDetector;
    boolean fullscreen;
    boolean showFullscreenButtons;
    Uri pendingUri;
    private ToastManager toastManager;
    private BookmarkStore bookmarks;
    private UsageTracker usageTracker;
    private MediaSession mediaSession;
    private PointerEventsHandlingView pointerView;
    private RootLayout rootLayout;
    private SurfaceFrameLayout surfaceLayout;
    private FrameLayout browserLayers;
    private LinearLayout browserLayout;
    private FrameLayout browserTopLayers;
    private LinearLayout uiLayout;
    private LinearLayout urlRow;
    private RelativeLayout tabBar;
    private BrowserDrawingView browserView;
    private FrameLayout popupLayout;
    private Button popupSwitchButton;
    /**
     * Runner on the main looper behind runTask, runTaskDelayed and cancelTask. Posting the same
     * Runnable instance each time lets cancelTask drop a pending run, as hideCursorRunnable and
     * hideDialogRunnable do.
     */
    FrameTaskRunner taskHandler = new FrameTaskRunner(Looper.getMainLooper());
    /**
     * Scratch points reused on every pointer event. touchPoint holds the raw position,
     * prevTouchPoint the last position handled (so an unchanged mouse position is skipped), and
     * mappedPoint the result of browserView.handleTouch.
     */
    private Point2D touchPoint = new Point2D();
    private Point2D prevTouchPoint = new Point2D();
    private Point2D mappedPoint = new Point2D();
    /**
     * Hides the popup notice. createWindow cancels and reposts it, so the notice stays up until
     * 3500 ms after the latest popup.
     */
    Runnable hideDialogRunnable;
    private boolean textChangeTracked;
    private Rect tmpRect;
    private Runnable hideCursorRunnable;
    /**
     * A single ACTION_UP event reused to end an interrupted touch. onPointerEvent keeps its
     * location at the last touch point, so the synthetic release lands where the finger was.
     */
    private MotionEvent syntheticTouch;
    private boolean desktopSite;
    private boolean reverseOrientation;
    private boolean lookingAround;
    private boolean capacitiveTrigger;
    private boolean alternativeTheme;
    /**
     * Open tabs in tab-bar order. currentTab indexes this list and is -1 when no tab is selected.
     * closedTabs is a stack of saved WebView states: Tab.close pushes onto it and Ctrl+Shift+T
     * pops the newest.
     */
    private ArrayList<Tab> tabs;
    private int currentTab;
    ArrayList<Bundle> closedTabs;
    private FrameLoop frameLoop;
    /**
     * Set while layoutTabTask is queued, so repeated scheduleTabLayout calls add only one task.
     * The task clears it as soon as it starts.
     */
    private boolean layoutPending;
    private Runnable layoutTabTask;
    private ToolTipTask toolTipTask;
    private Runnable controllerChangedTask;
    private Runnable frameTask;
    private Activity activity;

    /**
     * Sets field defaults, then runs the init steps in order. The layout must exist before the
     * keyboard, toasts and cursor bind to its views. The toast manager must exist before the
     * mouse, remote and usage listeners create or show toasts. loadSettings comes last because its
     * setters use all of them.
     */
    public BrowserController(Activity activity, ViewGroup parent) {
        hideDialogRunnable = () -> popupLayout.setVisibility(View.GONE);
        textChangeTracked = false;
        tmpRect = new Rect();
        hideCursorRunnable = () -> hideCursorButton.callOnClick();
        // The event times are taken once and never updated; only the location changes before each
        // dispatch.
        syntheticTouch = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0.0F, 0.0F, 0);
        desktopSite = false;
        reverseOrientation = false;
        lookingAround = true;
        capacitiveTrigger = false;
        alternativeTheme = false;
        tabs = new ArrayList<>();
        currentTab = -1;
        closedTabs = new ArrayList<>();
        frameLoop = new FrameLoop();
        layoutPending = false;
        // Rebuilds the tab bar from tabs. It removes all children, re-adds the new-tab button,
        // then adds each tab sized to share the free width. Only tabs still flagged isNew animate
        // in.
        layoutTabTask = new Runnable() {
            View spacer = null;
            LayoutTransition transition = new LayoutTransition();

            @Override
            public void run() {
                // A LayoutTransition with per-type enabling is used only above API 15; older
                // versions rebuild without animation.
                boolean animate = Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
                layoutPending = false;
                if (animate) {
                    tabBar.setLayoutTransition(transition);
                    // APPEARING stays disabled by default, so re-adding existing tabs on every
                    // rebuild does not animate them. It is switched on only around a tab's first
                    // addView.
                    transition.disableTransitionType(LayoutTransition.APPEARING);
                } else {
                    tabBar.setLayoutTransition(null);
                }
                tabBar.removeAllViews();
                tabBar.addView(newTabButton);
                if (tabs.isEmpty()) {
                    return;
                }
                int barWidth = tabBar.getWidth();
                int newTabWidth = newTabButton.getWidth();
                int padding = getDimension(R.dimen.ui_intertab_padding);
                int count = tabs.size();
                // Width left after the new-tab button and the gaps, split evenly. Example: bar
                // 1000 px, button 100 px, padding 10 px, 3 tabs gives (1000 - (100 + 2 * 10)) / 3
                // = 293.33, stored as 293.
                float tabWidth = (float) (barWidth - (newTabWidth + (count - 1) * padding)) / count;
                for (int index = 0; index < count; index++) {
                    Tab tab = tabs.get(index);
                    View view = tab.tabView;
                    // Ids start at 1 so that RIGHT_OF index names the previous tab's id. The first
                    // tab's anchor is 0, which no tab carries.
                    view.setId(index + 1);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                    // The current tab is added last so that it is drawn on top of the others
                    if (index != currentTab) {
                        if (tab.isNew) {
                            tab.isNew = false;
                            if (animate) {
                                transition.enableTransitionType(LayoutTransition.APPEARING);
                            }
                            tabBar.addView(view);
                            if (animate) {
                                transition.disableTransitionType(LayoutTransition.APPEARING);
                            }
                        } else {
                            tabBar.addView(view);
                        }
                    }
                    // Width, anchor and margin are also set for the current tab here, although its
                    // addView happens after the loop.
                    params.width = (int) tabWidth;
                    params.addRule(RelativeLayout.RIGHT_OF, index);
                    if (index == 0) {
                        params.setMargins(0, 0, 0, 0);
                    } else {
                        params.setMargins(padding, 0, 0, 0);
                    }
                }
                // When the current tab is new, APPEARING is left enabled for its addView. The next
                // run disables it again at the top.
                if (currentTab > -1) {
                    Tab tab = tabs.get(currentTab);
                    LinearLayout view = tab.tabView;
                    if (tab.isNew) {
                        tab.isNew = false;
                        if (animate) {
                            transition.enableTransitionType(LayoutTransition.APPEARING);
                        }
                    }
                    tabBar.addView(view);
                }
                // The spacer is created once and appended on every rebuild, so it is always the
                // bar's last child.
                if (spacer == null) {
                    spacer = new View(BrowserController.this.activity);
                    spacer.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
                }
                tabBar.addView(spacer);
            }
        };
        toolTipTask = new ToolTipTask();
        controllerChangedTask = () -> onControllerChanged();
        // Invalidates the surface on every animation frame by reposting itself. onResume starts
        // the chain with a direct run, and onPause stops it with removeCallbacks.
        frameTask = new Runnable() {
            @Override
            public void run() {
                surfaceLayout.invalidate();
                surfaceLayout.postOnAnimation(this);
            }
        };
        this.activity = activity;
        // Runs before any tab WebView exists. On its first call it creates a throwaway WebView of
        // its own to read the version.
        setDevicePixelRatio(1.0F, false);
        detectWebViewProvider();
        UrlHelper.init(activity);
        detectScreenSize();
        initLayout(parent);
        initKeyboard();
        initToasts();
        initCursor();
        initMouseDetector();
        initGyroscope(activity);
        initRemoteControl();
        initDaydream();
        initMagneticTrigger();
        initProximitySensor();
        initBookmarks();
        initUsageTracker();
        initMediaSession();
        loadSettings();
    }

    /**
     * Creates the TCP and Bluetooth remote connections with one listener class. It forwards moves,
     * text and buttons to keyHandler and connection changes to onControllerChanged. Each instance
     * also disconnects its own connection when the client stops responding. The TCP port comes
     * from preferences, default 12024.
     */
    private void initRemoteControl() {
        // Shared handling of the events coming from the TCP and Bluetooth remote controls
        class RemoteListener implements RemoteCursorConnection.RemoteCursorListener {
            /**
             * Each listener builds its toasts once, so enqueue(toast, true) reuses the same
             * objects on every repeated failure.
             */
            ToastManager.Toast portInUseToast = toastManager.createToast("Can't accept remote-control Wifi connections. Specified port is already in use. Please choose another one by clicking \"Remote control\" in the options menu",
                    8000);
            ToastManager.Toast bluetoothDisabledToast = toastManager.createToast("Can't accept remote-control Bluetooth connections. Is Bluetooth enabled?", 5000);

            @Override
            public void onMove(float x, float y) {
                keyHandler.onMove(x, y);
            }

            @Override
            public void onStatusChanged(RemoteCursorConnection.ConnectionResult status) {
                ToastManager.Toast toast;
                // Only the two failure statuses produce a toast; every other status returns
                // without action.
                switch (status) {
                    case FAILED_ADDRESS_ALREADY_IN_USE:
                        toast = portInUseToast;
                        break;
                    case FAILED_BLUETOOTH_JUST_DISABLED:
                        toast = bluetoothDisabledToast;
                        break;
                    default:
                        return;
                }
                toastManager.enqueue(toast, true);
            }

            @Override
            public void onText(String text) {
                keyHandler.onText(text);
            }

            @Override
            public void onTriggerDown() {
                keyHandler.onTriggerDown();
            }

            @Override
            public void onTriggerUp() {
                keyHandler.onTriggerUp();
            }

            @Override
            public void onBackDown() {
                keyHandler.onBackDown();
            }

            @Override
            public void onBackUp() {
                keyHandler.onBackUp();
            }

            @Override
            public void onHomeDown() {
                keyHandler.onHomeDown();
            }

            @Override
            public void onHomeUp() {
                keyHandler.onHomeUp();
            }

            @Override
            public void onConnected() {
                onControllerConnected();
            }

            @Override
            public void onNotResponding() {
                toastManager.show("Remote not responding", 2000);
                onControllerDisconnected();
            }
        }
        tcpRemote = new SocketCursorConnection(taskHandler, new RemoteListener() {
            @Override
            public void onNotResponding() {
                super.onNotResponding();
                Log.e("sdf", "Remote cursor TCP: client not responsive");
                tcpRemote.disconnect();
            }
        }, Prefs.getInt("Remote control port number", 12024));
        bluetoothRemote = new BluetoothCursorConnection(activity, taskHandler, new RemoteListener() {
            @Override
            public void onNotResponding() {
                super.onNotResponding();
                Log.e("sdf", "Remote cursor Bluetooth: client not responsive");
                bluetoothRemote.disconnect();
            }
        });
    }

    /**
     * Raises text zoom by 20 points, capped at 200: 190 becomes 200 rather than 210. Page zoom is
     * untouched.
     */
    private void onZoomInClicked(View view) {
        hideToolTip(view);
        if (activeWebView != null) {
            int textZoom = activeWebView.getSettings().getTextZoom();
            WebSettings settings = activeWebView.getSettings();
            int zoom = textZoom + 20;
            settings.setTextZoom(zoom > 200 ? 200 : zoom);
        }
    }

    private void initDaydream() {
        // Daydream events follow the same route as remote ones: moves, text and buttons into
        // keyHandler, and connection changes into the posted onControllerChanged task. A toast is
        // shown on each connect and disconnect.
        daydream = new DaydreamInput(activity, taskHandler, new DaydreamInput.Listener() {
            @Override
            public void onConnected() {
                toastManager.show("DaydreamController controller connected", 1500);
                onControllerConnected();
            }

            @Override
            public void onMove(float x, float y) {
                keyHandler.onMove(x, y);
            }

            @Override
            public void onText(String text) {
                keyHandler.onText(text);
            }

            @Override
            public void onTriggerDown() {
                keyHandler.onTriggerDown();
            }

            @Override
            public void onDisconnected() {
                toastManager.show("DaydreamController controller disconnected", 1500);
                onControllerDisconnected();
            }

            @Override
            public void onTriggerUp() {
                keyHandler.onTriggerUp();
            }

            @Override
            public void onBackDown() {
                keyHandler.onBackDown();
            }

            @Override
            public void onBackUp() {
                keyHandler.onBackUp();
            }

            @Override
            public void onHomeDown() {
                keyHandler.onHomeDown();
            }

            @Override
            public void onHomeUp() {
                keyHandler.onHomeUp();
            }
        });
    }

    /**
     * Lowers text zoom by 20, not below 20: 30 becomes 20 rather than 10.
     */
    private void onZoomOutClicked(View view) {
        hideToolTip(view);
        if (activeWebView != null) {
            int textZoom = activeWebView.getSettings().getTextZoom();
            WebSettings settings = activeWebView.getSettings();
            int zoom = textZoom - 20;
            settings.setTextZoom(zoom < 20 ? 20 : zoom);
        }
    }

    /**
     * Each magnet trigger becomes a short click. The cursor is pressed at once, and a posted task
     * releases it 50 ms later.
     */
    private void initMagneticTrigger() {
        magneticTrigger = new MagneticTrigger(activity);
        magneticTrigger.setListener(new MagneticTrigger.Listener() {
            private Runnable sendKeyUpTask = () -> cursor.release();

            @Override
            public void onTrigger() {
                cursor.press();
                runTaskDelayed(sendKeyUpTask, "magneticTrigger sendKeyUpTask", 50L);
            }
        });
    }

    private void onForwardClicked(View view) {
        if (activeWebView != null) {
            activeWebView.goForward();
        }
    }

    private void initProximitySensor() {
        // Proximity changes go to onProximityChanged, which drives the capacitive trigger mode and
        // its toasts.
        proximitySensor = new ProximitySensorHandler(activity);
        proximitySensor.setListener(covered -> onProximityChanged(covered));
    }

    private void onBackClicked(View view) {
        if (activeWebView != null) {
            activeWebView.goBack();
        }
    }

    /**
     * Whenever the bookmark store changes, every open tab showing the bookmarks page runs its
     * update() script. This work is posted as a task rather than run inside the change callback.
     */
    private void initBookmarks() {
        bookmarks = new BookmarkStore(activity);
        bookmarks.setOnChangedListener(new Runnable() {
            Runnable updateBookmarksTabsTask = () -> updateBookmarksTabs();

            private void updateBookmarksTabs() {
                int size = tabs.size();
                try {
                    for (int index = 0; index < size; index++) {
                        if ("file:///android_asset/Bookmarks/Bookmarks.html".equals(tabs.get(index).url)) {
                            tabs.get(index).webView.evaluateScript("javascript: update();");
                        }
                    }
                } catch (Exception e) {
                    // Stop updating when the tab list changed meanwhile
                }
            }

            @Override
            public void run() {
                runTask(updateBookmarksTabsTask, "updateBookmarksTabsTask");
            }
        });
    }

    /**
     * newTab selects a tab by itself only when it is the first one, so later tabs are selected
     * here. The bookmarks page then loads into whichever tab is current.
     */
    private void onNewTabClicked(View view) {
        newTab();
        if (tabs.size() > 1) {
            selectTab(tabs.size() - 1);
        }
        loadUrl("file:///android_asset/Bookmarks/Bookmarks.html");
        activeWebView.requestFocus();
    }

    /**
     * Connects usage limits to the UI: toasts for state changes, the remaining minutes in the
     * menu, and the limit page that takes over the screen once the daily limit is reached.
     */
    private void initUsageTracker() {
        usageTracker = new UsageTracker(activity, new UsageTracker.UsageListener() {
            @Override
            public void onRestrictionsRemoved() {
                toastManager.show("Congratulations, now you can use the browser for unlimited time!", 9500);
            }

            @Override
            public void onUsageUpdated(long minutes) {
                remainingTimeText.setText(minutes + "m");
            }

            @Override
            public void onMobileSiteChanged(boolean unlimited) {
                // Unlimited use hides the free-version options. Tracking starts in both cases.
                freeVersionOptions.setVisibility(unlimited ? View.GONE : View.VISIBLE);
                usageTracker.startTracking();
            }

            @Override
            public void onUsageRollback() {
                runTaskDelayed(() -> toastManager.show("It's a new day! Your daily free usage limit has been restored :)", 10000),
                        "Show trial restored toast", 2000L);
            }

            @Override
            public void onUsageAdvance() {
                toastManager.show("Hmmm... we are going back in time, aren't we ;)\nContact us next time, we want to help. Your daily free usage limit has been restored :)",
                        11500);
            }

            @Override
            public void onUsageWarning() {
                toastManager.show("Your daily free time is about to end. Please save anything that needs saving.", 9500);
            }

            @Override
            public void onLimitReached() {
                // Page fullscreen is left first. Then every tab is paused, the limit page opens in
                // a new selected tab, the UI goes fullscreen without hovering buttons, and the
                // menu closes.
                if (fullscreen) {
                    activeWebView.exitFullscreen();
                }
                for (int index = 0; index < tabs.size(); index++) {
                    tabs.get(index).pause();
                }
                newTab();
                if (tabs.size() > 1) {
                    selectTab(tabs.size() - 1);
                }
                loadUrl("file:///android_asset/Trial/DailyUsageLimitReached.html");
                enterFullScreenUi(false);
                menuLayout.setVisibility(View.GONE);
            }

            @Override
            public void onLimitLifted() {
                // Reverses onLimitReached: it leaves the fullscreen UI, closes the last tab (the
                // one onLimitReached appended for the limit page), and resumes the rest.
                exitFullScreenUi();
                tabs.get(tabs.size() - 1).close();
                for (int index = 0; index < tabs.size(); index++) {
                    tabs.get(index).resume();
                }
            }
        });
    }

    private void initMediaSession() {
        // Media-button key events go to keyHandler with the last argument true, the same argument
        // dispatchKeyEvent passes as false. Intents that are not media buttons, or that carry no
        // key event, fall back to the default handling.
        mediaSession = new MediaSession(activity, "sdf");
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent intent) {
                if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                    KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    if (keyEvent != null) {
                        return keyHandler.onKey(keyEvent.getAction(), keyEvent.getKeyCode(),
                                keyEvent.getRepeatCount(), false, false, true);
                    }
                }
                return super.onMediaButtonEvent(intent);
            }
        });
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS);
        // The session advertises play/pause in a playing state. onResume activates it, onPause
        // deactivates it, and onDestroy releases it.
        mediaSession.setPlaybackState(new PlaybackState.Builder().setActions(PlaybackState.ACTION_PLAY_PAUSE).setState(PlaybackState.STATE_PLAYING, 0L, 0.0F, 0L).build());
    }

    /**
     * FrameLoop keeps at most one frame callback queued, so repeated calls before the next frame
     * collapse into one doFrame.
     */
    private void requestFrame() {
        frameLoop.request();
    }

    private void loadUrlFromField() {
        loadUrl(urlField.getText().toString());
    }

    /**
     * Steps through three vertical scales, with the button's drawable marking the step. The 16x9
     * drawable applies 0.5 and moves on to 4x3. 4x3 applies 0.667 and moves on to the initial
     * drawable. Anything else applies 1.0 and moves back to 16x9. Only scaleY changes, and
     * restoreFromFullScreen resets it to 1.0.
     */
    private void cycleVideoScale() {
        float scale;
        int nextButtonRes;
        if (scaleButtonRes == R.drawable.scale_16x9_button) {
            scale = 0.5F;
            nextButtonRes = R.drawable.scale_4x3_button;
        } else if (scaleButtonRes == R.drawable.scale_4x3_button) {
            scale = 0.6666667F;
            nextButtonRes = R.drawable.scale_initial_button;
        } else {
            scale = 1.0F;
            nextButtonRes = R.drawable.scale_16x9_button;
        }
        scaleButtonRes = nextButtonRes;
        scaleButton.setBackgroundResource(scaleButtonRes);
        activeWebView.setScaleY(scale);
    }

    private void exitFullScreenUi() {
        // The web view is captured now. The restore then acts on the view that was fullscreen,
        // even if another tab is selected before the task runs.
        BrowserView webView = this.activeWebView;
        runTask(() -> restoreFromFullScreen(webView), "exitFullScreenUI()");
    }

    /**
     * Applies each saved preference through its setter, which also writes it back and updates its
     * checkbox. It must run after the layout, cursor, gyroscope, remotes and keyboard exist,
     * because the setters use all of them.
     */
    private void loadSettings() {
        freeVersionOptions.setVisibility(usageTracker.isMobileSite() ? View.GONE : View.VISIBLE);
        setDesktopSite(Prefs.getBoolean("Request desktop site", false));
        setChecked(invertColorsCheckBox, isColorsInverted());
        setReverseOrientation(Prefs.getBoolean("Reverse orientation", false));
        setLookingAround(Prefs.getBoolean("Enable looking around", true));
        setCursorEnabled(Prefs.getBoolean("Enable cursor", true));
        setCapacitiveTrigger(Prefs.getBoolean("Enable capacitive trigger button", false));
        // Maps stored sensitivity back to seek-bar progress, the inverse of setCursorSensitivity:
        // 0.5 gives (0.5 - 0.25) * 100 = 25.
        setCursorSensitivity(Math.round((Prefs.getFloat("Cursor sensitivity", 0.5F) - 0.25F) * 100.0F), true);
        // Without a gyroscope the menu option is hidden, but the stored preference is still
        // applied below.
        if (!gyroscope.isAvailable()) {
            rootLayout.findViewById(R.id.enableGyroscopeOption).setVisibility(View.GONE);
        }
        setGyroscopeEnabled(Prefs.getBoolean("Enable gyroscope", true));
        setTcpRemoteEnabled(Prefs.getBoolean("Enable remote control", true));
        setBluetoothRemoteEnabled(Prefs.getBoolean("Enable remote control bluetooth", true));
        setForceSoftKeyboard(Prefs.getBoolean("Force soft-keyboard", true));
        setAlternativeTheme(Prefs.getBoolean("Use alternative theme", false), false);
        calibrationTask.update(false);
    }

    /**
     * The hardware layer type is the only record of inversion. toggleInvertColors sets it with the
     * inverting paint and clears it to turn inversion off. With no active tab, colours count as
     * not inverted.
     */
    private boolean isColorsInverted() {
        return activeWebView != null && activeWebView.getLayerType() == View.LAYER_TYPE_HARDWARE;
    }

    private boolean toggleInvertColors() {
        // Color matrix that inverts the RGB channels and keeps alpha
        float[] matrix = {-1.0F, 0.0F, 0.0F, 0.0F, 255.0F, 0.0F, -1.0F, 0.0F, 0.0F, 255.0F, 0.0F, 0.0F, -1.0F, 0.0F, 255.0F,
                0.0F, 0.0F, 0.0F, 1.0F, 0.0F};
        // With the matrix, each channel becomes 255 minus itself, so a red of 200 turns into 55.
        // The return value is the new state, used for the checkbox.
        if (isColorsInverted()) {
            activeWebView.setLayerType(View.LAYER_TYPE_NONE, null);
            return false;
        }
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        activeWebView.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
        return true;
    }

    /**
     * Refreshes tab highlighting and reapplies the theme colour to internal pages, for example
     * after a theme rebuild.
     */
    private void updateTabStyles() {
        int size = tabs.size();
        for (int index = 0; index < size; index++) {
            Tab tab = tabs.get(index);
            tab.setSelected(index == currentTab);
            if (UrlHelper.isInternalPage(tab.url)) {
                tab.applyTheme();
            }
        }
    }

    private void scheduleTabLayout() {
        if (layoutPending) {
            return;
        }
        runTask(layoutTabTask, "layoutTabTask");
        layoutPending = true;
    }

    /**
     * isGyroscopeWithController needs the gyroscope and a controller at once, and it changes how
     * gyroscope and mouse motion are passed to the cursor. isPointingDeviceActive needs either
     * one. isLookingAroundActive adds the looking-around setting, and CalibrationTask uses it to
     * allow depth above 100.
     */
    private boolean isGyroscopeWithController() {
        return gyroscope.isEnabled() && isControllerConnected();
    }

    private boolean isPointingDeviceActive() {
        return gyroscope.isEnabled() || isControllerConnected();
    }

    private boolean isLookingAroundActive() {
        return lookingAround && (isControllerConnected() || gyroscope.isEnabled());
    }

    /**
     * Something wants the gyroscope while looking around is on or the cursor is enabled.
     * updateGyroscope and setGyroscopeEnabled combine this with the stored preference.
     */
    private boolean isGyroscopeWanted() {
        return lookingAround || cursor.isEnabled();
    }

    private boolean isCursorControlled() {
        return cursor.isEnabled() && isPointingDeviceActive();
    }

    /**
     * The hide-cursor button is offered only while a pointing device drives an enabled cursor.
     * detachView runs first, so the button has no parent when hoveringButtons takes it.
     */
    private void updateHideCursorButton() {
        if (isCursorControlled()) {
            cursor.setHideable(true);
            detachView(hideCursorButton);
            hoveringButtons.attachButton(hideCursorButton);
        } else {
            cursor.setHideable(false);
            hoveringButtons.removeButton(hideCursorButton);
        }
    }

    /**
     * Re-evaluates from the stored preference rather than from the gyroscope's current state,
     * because the sensor may be off only because nothing wanted it.
     */
    private void updateGyroscope() {
        gyroscope.setEnabled(Prefs.getBoolean("Enable gyroscope", true) && isGyroscopeWanted());
    }

    /**
     * Any pending hide is cancelled first, so each call restarts the countdown from zero. With a
     * delay of 0 the cursor never hides automatically.
     */
    private void restartCursorAutoHide() {
        cancelTask(hideCursorRunnable);
        if (autoHideDelay > 0L) {
            runTaskDelayed(hideCursorRunnable, "cursorAutoHideTask", autoHideDelay);
        }
    }

    /**
     * Connect and disconnect post the same task instance and share one onControllerChanged path.
     */
    private void onControllerConnected() {
        runTask(controllerChangedTask, "onControllerConnected");
    }

    private void onControllerDisconnected() {
        runTask(controllerChangedTask, "onControllerDisconnected");
    }

    /**
     * Builds an icon button that clicks itself when it gains focus, so moving focus onto it acts
     * like pressing it. Every click hides the tooltip before calling listener, which may be null.
     * The go button passes toolTipRes -1, and updateGoButton sets its real tooltip straight after.
     */
    private ImageView createButton(int backgroundRes, ViewGroup parent, int toolTipRes, View.OnClickListener listener) {
        ImageView button = new ImageView(activity);
        button.setBackgroundResource(backgroundRes);
        button.setClickable(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            button.setDefaultFocusHighlightEnabled(false);
        }
        button.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                view.callOnClick();
            }
        });
        setToolTip(button, toolTipRes);
        button.setOnClickListener(view -> onButtonClicked(button, listener, view));
        if (parent != null) {
            parent.addView(button);
        }
        return button;
    }

    /**
     * Places the hovering buttons offset pixels left of the layer's right edge. Example: width
     * 2000 and translation 1500 give offset 500; if the width reads 1000 when this runs, the
     * buttons go to 500, still 500 px from the right edge.
     */
    private void moveHoveringButtons(float offset) {
        hoveringButtons.clampTranslation(browserLayers.getWidth() - offset, hoveringButtons.getTranslationY());
    }

    /**
     * Turns mouse input into cursor motion. With pointer capture, dx and dy are relative, both are
     * scaled by 0.1224, and horizontal is inverted. Without capture on API 24 and up, horizontal
     * motion stays relative while the vertical position comes from the mouse's absolute y mapped
     * through browserView. Older versions map both coordinates. FrameLoop also calls this with
     * zero deltas while a mouse is connected.
     */
    private void onMouseMoved(float dx, float dy, boolean userInput) {
        boolean captured = mouseDetector.isCaptured();
        boolean notifyCursor = false;
        if (captured) {
            if (dx != 0.0F || dy != 0.0F) {
                this.cursor.moveBy(-dx * 0.1224F, dy * 0.1224F, true, userInput && !isGyroscopeWithController());
            }
        } else {
            VirtualCursor target;
            float x;
            float y;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Horizontal movement is relative, only the vertical position is taken from the mouse
                if (lookingAround && !isGyroscopeWithController()) {
                    // When looking around without a gyroscope-plus-controller setup, horizontal
                    // motion is multiplied by 2.71224 before scaling.
                    dx *= 2.71224F;
                }
                boolean moved;
                if (dx != 0.0F) {
                    // Horizontal step = -dx * cursorScale / sensitivity. With cursorScale 1.25 and
                    // sensitivity 0.5, dx 10 moves the cursor by -25.
                    this.cursor.moveBy(-dx * cursorScale / this.cursor.getSensitivity(), 0.0F, true, userInput && !isGyroscopeWithController());
                    moved = true;
                } else {
                    moved = false;
                }
                this.touchPoint.set(0.0F, mouseDetector.getY());
                // browserView.handleTouch runs only when the mouse position changed since the last
                // call, so FrameLoop's zero-delta calls map nothing while the mouse is still.
                if (!this.touchPoint.equalsPoint(prevTouchPoint)) {
                    prevTouchPoint.copyFrom(this.touchPoint);
                    mappedPoint.copyFrom(this.touchPoint);
                    browserView.handleTouch(mappedPoint);
                    moved = true;
                }
                // Neither axis changed, so the cursor is left alone.
                if (!moved) {
                    return;
                }
                target = this.cursor;
                x = this.cursor.getX();
                y = mappedPoint.y;
                if (userInput && !isGyroscopeWithController()) {
                    notifyCursor = true;
                }
            } else {
                this.touchPoint.set(mouseDetector.getX(), mouseDetector.getY());
                if (this.touchPoint.equalsPoint(prevTouchPoint)) {
                    return;
                }
                prevTouchPoint.copyFrom(this.touchPoint);
                mappedPoint.copyFrom(this.touchPoint);
                browserView.handleTouch(mappedPoint);
                target = this.cursor;
                x = mappedPoint.x;
                y = mappedPoint.y;
                if (userInput && !isGyroscopeWithController()) {
                    notifyCursor = true;
                }
            }
            // notifyCursor is true only for real user input when no gyroscope-plus-controller
            // setup is active.
            target.moveTo(x, y, notifyCursor);
        }
    }

    /**
     * Forces the Chromium WebView's device pixel ratio by reflection. The first call makes a
     * throwaway WebView and skips versions below 66. Otherwise it looks up the static scale field
     * and the display update method in the provider's class loader. Later calls reuse the cached
     * handles. The value is written and the display updated only when force is set or the value
     * differs. Any exception is printed and not rethrown.
     */
    private void setDevicePixelRatio(float scale, boolean force) {
        Exception error;
        if (reflectedScaleField != null) {
            try {
                if (force | ((Float) reflectedScaleField.get(null)).floatValue() != scale) {
                    reflectedScaleField.set(null, scale);
                    updateDisplayMethod.invoke(reflectedDisplay, activity.getWindowManager().getDefaultDisplay());
                }
                return;
            } catch (Exception e) {
                error = e;
            }
        } else {
            WebView webView = new WebView(activity);
            int version = UrlHelper.getWebViewVersion(webView.getSettings().getUserAgentString());
            // Nothing is cached on this path, so the next call checks the version again with a new
            // WebView.
            if (version < 66) {
                Log.e("sdf", "Found WebView version: " + version + ", not setting pixel ratio this time.");
                return;
            }
            // Forces Chromium's DIP scale through its internal display class
            try {
                Field providerField = WebView.class.getDeclaredField("mProvider");
                providerField.setAccessible(true);
                Object provider = providerField.get(webView);
                Log.e("sdf", "mProvider: " + String.valueOf(provider.getClass()));
                // The display class is resolved through the WebView provider's class loader, since
                // it ships with the provider package.
                Class<?> displayClass = Class.forName("org.chromium.ui.display.PhysicalDisplayAndroid", false,
                        provider.getClass().getClassLoader());
                reflectedScaleField = displayClass.getDeclaredField("sForcedDIPScale");
                reflectedScaleField.setAccessible(true);
                if (force | ((Float) reflectedScaleField.get(null)).floatValue() != scale) {
                    reflectedScaleField.set(null, scale);
                    Constructor<?> displayConstructor = displayClass.getDeclaredConstructor(Display.class);
                    displayConstructor.setAccessible(true);
                    reflectedDisplay = displayConstructor.newInstance(activity.getWindowManager().getDefaultDisplay());
                    updateDisplayMethod = displayClass.getDeclaredMethod("updateFromDisplay", Display.class);
                    updateDisplayMethod.setAccessible(true);
                    updateDisplayMethod.invoke(reflectedDisplay, activity.getWindowManager().getDefaultDisplay());
                }
                return;
            } catch (Exception e) {
                error = e;
            }
        }
        error.printStackTrace();
    }

    /**
     * Gets both cursor drawables by briefly setting each resource as background and reading it
     * back, then restores the original. onPressedChanged can then swap them without resource
     * lookups.
     */
    private void loadCursorDrawables(int normalRes, int pressedRes) {
        Drawable background = cursorView.getBackground();
        cursorView.setBackgroundResource(normalRes);
        cursorNormalBackground = cursorView.getBackground();
        cursorView.setBackgroundResource(pressedRes);
        cursorPressedBackground = cursorView.getBackground();
        cursorView.setBackground(background);
    }

    /**
     * Gyroscope rotation moves the cursor directly. With reversed orientation both axes are
     * negated.
     */
    private void initGyroscope(Context context) {
        gyroscope = new GyroscopeTracker(context, new GyroscopeTracker.Listener() {
            @Override
            public void onRotation(float dx, float dy) {
                if (reverseOrientation) {
                    dx = 0.0F - dx;
                    dy = 0.0F - dy;
                }
                cursor.moveBy(dx, dy, !isGyroscopeWithController(), true);
            }
        });
    }

    /**
     * Replaces the view's hover listener. Entering stores the view and text in the shared
     * toolTipTask and shows the tooltip after 1000 ms. Leaving hides it only if the task still
     * belongs to that view. Returning false lets the view's own hover handling run too.
     */
    private void setToolTip(View view, int toolTipRes) {
        view.setOnHoverListener(new View.OnHoverListener() {
            @Override
            public boolean onHover(View hovered, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_HOVER_ENTER) {
                    toolTipTask.set(hovered, activity.getString(toolTipRes));
                    runTaskDelayed(toolTipTask, "showToolTipTask", 1000L);
                } else if (action == MotionEvent.ACTION_HOVER_EXIT) {
                    toolTipTask.hide(hovered);
                }
                return false;
            }
        });
    }

    /**
     * Splits each total evenly, and integer division drops odd pixels: 101 gives 50 per side.
     * Negative totals give negative margins, which enlarge the view's layout box.
     */
    private void setCenteredMargins(View view, int horizontal, int vertical) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        int horizontalMargin = horizontal / 2;
        int verticalMargin = vertical / 2;
        params.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
        view.requestLayout();
    }

    /**
     * Scales the view about its centre and sets margins so the scaled result still spans width x
     * height. Example: scale 0.8, width 1000: shrink = 1 - 1.25 = -0.25, total (int)(-250 - 1.99)
     * = -251, each side -125, a box of about 1250 px, and 1250 * 0.8 = 1000.
     */
    private void scaleView(View view, int width, int height, float scale) {
        view.setScaleX(scale);
        view.setScaleY(scale);
        float shrink = 1.0F - 1.0F / scale;
        setCenteredMargins(view, (int) (width * shrink - 1.99F), (int) (height * shrink - 1.99F));
    }

    /**
     * Resolves the checkbox drawable from the current theme attributes, so after a theme switch
     * the same call gives the new theme's images.
     */
    private void setChecked(View view, boolean checked) {
        view.setBackgroundResource(resolveResourceId(checked ? R.attr.checkBoxChecked : R.attr.checkBoxUnchecked));
    }

    /**
     * Builds the view tree. The theme is applied before inflation so the inflated views use it.
     * Then come the tab bar and URL row inside uiLayout, in that order, the menu (which creates
     * calibrationTask) and the hovering buttons. Touch from pointerView and captured pointer
     * events from rootLayout both go to onPointerEvent. setAlternativeTheme calls this again to
     * rebuild.
     */
    private void initLayout(ViewGroup parent) {
        setAlternativeTheme(Prefs.getBoolean("Use alternative theme", false), false);
        inflateLayout(parent);
        createTabBar();
        createUrlRow();
        initMenu();
        initHoveringButtons();
        browserLayers.setLayerType(View.LAYER_TYPE_NONE, null);
        surfaceLayout.setController(() -> isDirty());
        browserView.setSurfaceFrameLayout(surfaceLayout);
        // Raises the priority of the thread running this setup to the maximum.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        View.OnTouchListener listener = (view, event) -> onPointerEvent(view, event);
        pointerView.setOnDispatchPointerEventListener(listener);
        rootLayout.setOnDispatchCapturedPointerEventListener(listener);
        rootLayout.setOnPointerCaptureChangeListener(captured -> onPointerCaptureChanged(captured));
    }

    private void onButtonClicked(ImageView button, View.OnClickListener listener, View clicked) {
        hideToolTip(button);
        if (listener != null) {
            listener.onClick(clicked);
        }
    }

    /**
     * Undoes enterFullScreenUi: shows the UI, hides the hovering buttons, turns auto-hide off and
     * resets the vertical video scale. Zoom-outs counted by zoomOutFully are replayed as zoom-ins:
     * with zoomSteps 3 the loop zooms in three times and leaves zoomSteps at -1.
     */
    private void restoreFromFullScreen(BrowserView webView) {
        fullscreen = false;
        uiLayout.setVisibility(View.VISIBLE);
        hoveringButtons.setVisibility(View.GONE);
        setCursorAutoHideDelay(0L);
        cursor.setControllerActive(isPointingDeviceActive());
        if (webView != null) {
            if (webView.shouldAdjustZoom()) {
                while (webView.zoomSteps-- > 0) {
                    webView.zoomIn();
                }
            }
            webView.setScaleY(1.0F);
        }
    }

    private void cancelTask(Runnable runnable) {
        taskHandler.cancel(runnable);
    }

    private void runTask(Runnable runnable, String name) {
        taskHandler.post(runnable, name);
    }

    private void runTaskDelayed(Runnable runnable, String name, long delay) {
        taskHandler.postDelayed(runnable, name, delay);
    }

    /**
     * Hides the browser UI. With showFullscreenButtons, the hovering buttons appear, the scale
     * cycle restarts at 16x9 and the cursor auto-hides after 12 s of inactivity. Without them, as
     * for the usage-limit page, only the UI is hidden. A web view that asks for zoom adjustment is
     * zoomed out fully 100 ms later, and restoreFromFullScreen undoes that.
     */
    private void enterFullScreenUi(boolean showFullscreenButtons) {
        this.showFullscreenButtons = showFullscreenButtons;
        fullscreen = true;
        uiLayout.setVisibility(View.GONE);
        if (showFullscreenButtons) {
            scaleButtonRes = R.drawable.scale_16x9_button;
            scaleButton.setBackgroundResource(scaleButtonRes);
            hoveringButtons.keepInBounds();
            hoveringButtons.setVisibility(View.VISIBLE);
            setCursorAutoHideDelay(12000L);
        }
        if (activeWebView.shouldAdjustZoom()) {
            runTaskDelayed(() -> zoomOutFully(), "Zoom out after entering fullscreen", 100L);
        }
    }

    /**
     * Stores and applies the theme. Without rebuild it only sets the activity theme, which takes
     * effect at the next inflation; initLayout uses this form before the checkbox exists, hence
     * the null check. With rebuild, the root layout is discarded and inflated again. The current
     * web view is detached first so it carries over, settings are reapplied, and the keyboard and
     * toasts are pointed at the new views.
     */
    private void setAlternativeTheme(boolean alternativeTheme, boolean rebuild) {
        this.alternativeTheme = alternativeTheme;
        Prefs.putBoolean("Use alternative theme", alternativeTheme);
        if (alternativeThemeCheckBox != null) {
            setChecked(alternativeThemeCheckBox, alternativeTheme);
        }
        activity.setTheme(alternativeTheme ? R.style.VRBrowserTheme_2 : R.style.VRBrowserTheme_1);
        if (rebuild) {
            tabBar.removeAllViews();
            if (activeWebView != null) {
                detachView(activeWebView);
            }
            ViewGroup parent = (ViewGroup) rootLayout.getParent();
            parent.removeView(rootLayout);
            initLayout(parent);
            loadSettings();
            // Reattaching is posted, so it runs after the new layout exists. selectTab must be
            // forced because currentTab has not changed.
            runTask(() -> reattachCurrentTab(), "setTab() to reattach current tab webview");
            cursor.setMode(1);
            keyboardController.setKeyboardView(rootLayout.findViewById(R.id.keyboardView));
            keyboardController.setKeyboardLayout(keyboardLayout);
            toastManager.attachTo(toastLayout);
            updateTabStyles();
        }
    }

    /**
     * Opens and closes the URI to test read access. If the failure message says permission denied,
     * or its cause mentions EACCES, it starts the permission request and returns true. Success and
     * any other failure return false.
     */
    private boolean checkStoragePermission(Uri uri) {
        try {
            activity.getContentResolver().openInputStream(uri).close();
        } catch (Exception e) {
            boolean permissionDenied = e.getMessage().toLowerCase().contains("permission denied");
            if ((e.getCause() != null && e.getCause().getMessage().toLowerCase().contains("eacces")) | permissionDenied) {
                requestStoragePermission(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Only numpad Enter is handled here; regular Enter and the IME Go action arrive through
     * onUrlEditorAction. Both key down and key up are consumed, and the load happens on down.
     */
    private boolean onUrlKey(View view, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER) {
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            loadUrlFromField();
        }
        return true;
    }

    /**
     * Receives both touch and mouse events. For touch in capacitive trigger mode, with a covered
     * screen and a controlled cursor, touches become cursor presses. Other touches are mapped
     * through browserView into surface coordinates and dispatched to surfaceLayout. For the mouse,
     * buttons press and release the cursor, the wheel scrolls, and moves go through onMouseMoved.
     * Every mouse event is consumed.
     */
    private boolean onPointerEvent(View view, MotionEvent event) {
        int action = event.getAction();
        if (!MouseDetector.isMouseEvent(event)) {
            // Touching a covered screen acts as the trigger button
            if (capacitiveTrigger && isCursorControlled() && proximitySensor.isNear()) {
                if (action == MotionEvent.ACTION_DOWN) {
                    cursor.press();
                } else if (action == MotionEvent.ACTION_UP) {
                    cursor.release();
                }
                return true;
            }
            if (action == MotionEvent.ACTION_DOWN) {
                // An UP without a pending DOWN is swallowed. This happens after onProximityChanged
                // has already ended the touch with syntheticTouch.
                touchDownPending = true;
            } else if (action == MotionEvent.ACTION_UP) {
                if (!touchDownPending) {
                    return true;
                }
                touchDownPending = false;
            }
            // The mapped point is shifted by the surface's left and top, and syntheticTouch moves
            // to the same spot, so a later synthetic UP matches this touch.
            onUserActivity();
            touchPoint.set(event.getX(), event.getY());
            browserView.handleTouch(touchPoint);
            event.setLocation(surfaceLayout.getLeft() + touchPoint.x, surfaceLayout.getTop() + touchPoint.y);
            syntheticTouch.setLocation(event.getX(), event.getY());
            return surfaceLayout.dispatchTouchEvent(event);
        }
        boolean moved;
        if (action == MotionEvent.ACTION_DOWN) {
            cursor.press();
            moved = false;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            cursor.release();
            moved = false;
        } else if (action == MotionEvent.ACTION_SCROLL) {
            // Scrolls by the whole part of the axis value: 2.0 gives 2 steps up, -1.0 gives 1 step
            // down, and 0.5 truncates to 0.
            float scroll = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
            if (scroll > 0.0F) {
                cursor.scrollUp(VirtualCursor.Source.MOUSE, Math.abs((int) scroll));
            } else if (scroll < 0.0F) {
                cursor.scrollDown(VirtualCursor.Source.MOUSE, Math.abs((int) scroll));
            }
            moved = false;
        } else if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_HOVER_MOVE) {
            moved = true;
        } else {
            moved = false;
        }
        if (moved) {
            float x;
            float y;
            // Captured events carry relative motion in x and y. Otherwise the absolute position is
            // stored on the detector for onMouseMoved, and the relative axes are read instead.
            if (MouseDetector.isCapturedEvent(event)) {
                mouseDetector.setCaptured(true);
                x = event.getX();
                y = event.getY();
            } else {
                mouseDetector.setCaptured(false);
                mouseDetector.setPosition(event.getX(), event.getY());
                x = event.getAxisValue(MotionEvent.AXIS_RELATIVE_X);
                y = event.getAxisValue(MotionEvent.AXIS_RELATIVE_Y);
            }
            onMouseMoved(x, y, true);
        }
        return true;
    }

    /**
     * Accepts the IME Go action or an Enter key-down event. After loading, the soft input is
     * hidden from the field's window.
     */
    private boolean onUrlEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId != EditorInfo.IME_ACTION_GO && (event == null || event.getAction() != KeyEvent.ACTION_DOWN || event.getKeyCode() != KeyEvent.KEYCODE_ENTER)) {
            return false;
        }
        loadUrlFromField();
        ((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(view.getWindowToken(), 0);
        return true;
    }

    /**
     * Resizing is posted rather than run inline. Nothing happens before initKeyboard has created
     * the controller.
     */
    private void fixKeyboardLayout() {
        if (keyboardController == null) {
            return;
        }
        runTask(() -> resizeKeyboard(), "fixKeyboardLayout()");
    }

    /**
     * Shows stop or reload while a tab exists and the field is unedited, and go otherwise. The
     * field counts as unedited when no change was tracked since setUrlText, or when its text
     * matches previousText again; typing a character and deleting it brings reload back. The
     * tooltip follows the chosen action.
     */
    private void updateGoButton() {
        int toolTipRes;
        if (activeWebView != null && (!textChangeTracked || urlField.getText().toString().equals(previousText))) {
            if (activeWebView.isLoading()) {
                goButton.setBackgroundResource(R.drawable.stop_button);
                goButton.setOnClickListener(view -> onStopClicked(view));
                toolTipRes = R.string.stopButton_toolTip;
            } else {
                goButton.setBackgroundResource(R.drawable.reload_button);
                goButton.setOnClickListener(view -> onReloadClicked(view));
                toolTipRes = R.string.reloadButton_toolTip;
            }
        } else {
            goButton.setBackgroundResource(R.drawable.go_button);
            goButton.setOnClickListener(view -> onGoClicked(view));
            toolTipRes = R.string.goButton_toolTip;
        }
        setToolTip(goButton, toolTipRes);
    }

    private void resizeKeyboard() {
        keyboardController.setSize(keyboardLayout.getWidth(), keyboardLayout.getHeight());
    }

    /**
     * Runs after any controller connects or disconnects. The depth limit depends on looking around
     * being active, the camera angles on a pointing device, and the hide-cursor button on cursor
     * control.
     */
    private void onControllerChanged() {
        calibrationTask.update(false);
        requestFrame();
        updateHideCursorButton();
    }

    private void reattachCurrentTab() {
        selectTab(currentTab, true);
    }

    private void zoomOutFully() {
        // Counts the zoom-out steps so that they can be undone when leaving fullscreen
        BrowserView webView = this.activeWebView;
        // Trace: store 0, zoomOut true, store 1, zoomOut true, store 2, zoomOut false. zoomSteps
        // ends at 2, the number of successful zoom-outs.
        int steps = 0;
        while (true) {
            webView.zoomSteps = steps;
            if (!this.activeWebView.zoomOut()) {
                return;
            }
            webView = this.activeWebView;
            steps = webView.zoomSteps + 1;
        }
    }

    /**
     * Dirty check used by surfaceLayout. With no tab the whole layer stack counts; with a tab,
     * only the UI and the top layers are checked.
     */
    private boolean isDirty() {
        if (activeWebView == null) {
            return browserLayers.isDirty();
        }
        return uiLayout.isDirty() || browserTopLayers.isDirty();
    }

    private int getDimension(int dimenRes) {
        return (int) activity.getResources().getDimension(dimenRes);
    }

    private String getFilePath(Uri uri) {
        Cursor query;
        try {
            query = activity.getContentResolver().query(uri, null, null, null, null);
        } catch (Exception e) {
            return null;
        }
        String path;
        if (query == null) {
            path = "file://" + uri.getPath();
        } else {
            query.moveToFirst();
            try {
                int columnIndex = query.getColumnIndex(MediaStore.MediaColumns.DATA);
                path = columnIndex != -1 ? "file://" + query.getString(columnIndex) : null;
            } catch (Exception e) {
                path = "file://" + uri.getPath();
            }
            query.close();
        }
        return path;
    }

    private String toUrl(String text) {
        String url = text.trim();
        if (!UrlHelper.hasScheme(url) && (url.contains(" ") || !url.contains("."))) {
            url = BrowserUtils.toSearchUrl(url);
        }
        if (!UrlHelper.hasScheme(url)) {
            url = "http://" + url;
        }
        return UrlHelper.isPorn(url) ? "file:///android_asset/PornSiteBlocked.html" : url;
    }

    /**
     * Progress 0..100 maps linearly to sensitivity 0.25..1.25, so progress 25 gives 0.5.
     * updateSeekBar is false when the call comes from the seek bar itself.
     */
    private void setCursorSensitivity(int progress, boolean updateSeekBar) {
        float sensitivity = progress / 100.0F + 0.25F;
        cursor.setSensitivity(sensitivity);
        Prefs.putFloat("Cursor sensitivity", sensitivity);
        if (updateSeekBar) {
            sensitivitySeekBar.setProgress(progress);
        }
    }

    /**
     * The parent's transition is removed during the removal, so the view leaves at once instead of
     * animating out; the transition is then restored.
     */
    private void detachView(View view) {
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            LayoutTransition layoutTransition = parent.getLayoutTransition();
            parent.setLayoutTransition(null);
            parent.removeView(view);
            parent.setLayoutTransition(layoutTransition);
        }
    }

    /**
     * Routes the in-app keyboard to whichever input has focus. A web view gets one input
     * connection, created on first focus and kept on the view, and losing focus hides the keyboard
     * for the "WebView" owner. Other views get a fresh connection and show the keyboard. When they
     * lose focus, the URL field is made unfocusable until onUrlFieldTouch enables it again.
     */
    private void onInputFocusChanged(View view, boolean hasFocus) {
        if (keyboardController == null) {
            return;
        }
        if (view instanceof BrowserView) {
            if (hasFocus) {
                BrowserView webView = (BrowserView) view;
                if (webView.inputConnection == null) {
                    webView.inputConnection = webView.createInputConnection();
                }
                keyboardController.setInputConnection(webView.inputConnection);
            } else {
                keyboardController.hide("WebView");
            }
        } else if (hasFocus) {
            keyboardController.setInputConnection(view.onCreateInputConnection(new EditorInfo()));
            keyboardController.show("Edit text", false);
        } else {
            keyboardController.hide("Edit text");
            urlField.setFocusable(false);
        }
    }

    /**
     * Inflates the root layout into parent and fills every view field; menu views are looked up
     * inside menuLayout. This must run before anything reads these fields.
     */
    private void inflateLayout(ViewGroup parent) {
        rootLayout = (RootLayout) activity.getLayoutInflater().inflate(R.layout.vr_browser, null);
        parent.addView(rootLayout);
        pointerView = rootLayout.findViewById(R.id.pointerEventsHandlingView);
        surfaceLayout = rootLayout.findViewById(R.id.browserHalfLayout);
        browserLayers = rootLayout.findViewById(R.id.browserLayersLayout);
        browserLayout = rootLayout.findViewById(R.id.browserLayout);
        browserTopLayers = rootLayout.findViewById(R.id.browserTopLayersLayout);
        uiLayout = rootLayout.findViewById(R.id.uiLayout);
        browserView = rootLayout.findViewById(R.id.browserDrawingView);
        popupLayout = rootLayout.findViewById(R.id.popupDialogLayout);
        popupSwitchButton = rootLayout.findViewById(R.id.popupDialogSwitchButton);
        popupPreventButton = rootLayout.findViewById(R.id.popupDialogPreventButton);
        alertLayout = rootLayout.findViewById(R.id.alertDialogLayout);
        alertText = rootLayout.findViewById(R.id.alertDialogText);
        alertOkButton = rootLayout.findViewById(R.id.alertDialogOkButton);
        alertPreventButton = rootLayout.findViewById(R.id.alertDialogPreventButton);
        hoveringButtons = rootLayout.findViewById(R.id.fullScreenHoveringButtons);
        toastLayout = rootLayout.findViewById(R.id.toastLayout);
        menuLayout = rootLayout.findViewById(R.id.menuRootLayout);
        addBookmarkOption = menuLayout.findViewById(R.id.addBookmarkOption);
        blockWebsiteOption = menuLayout.findViewById(R.id.blockWebsiteOption);
        requestDesktopCheckBox = menuLayout.findViewById(R.id.requestDesktopSiteCheckBox);
        invertColorsOption = menuLayout.findViewById(R.id.invertColorsOption);
        invertColorsCheckBox = menuLayout.findViewById(R.id.invertColorsCheckBox);
        reverseOrientationCheckBox = menuLayout.findViewById(R.id.reverseOrientationCheckBox);
        lookingAroundCheckBox = menuLayout.findViewById(R.id.enableLookingAroundCheckBox);
        showCursorCheckBox = menuLayout.findViewById(R.id.showCursorCheckBox);
        capacitiveCheckBox = menuLayout.findViewById(R.id.enableCapacitiveTriggerButtonCheckBox);
        sensitivitySeekBar = menuLayout.findViewById(R.id.menuCursorSensitivitySeekBar);
        gyroCheckBox = menuLayout.findViewById(R.id.enableGyroscopeCheckBox);
        remoteCheckBox = menuLayout.findViewById(R.id.remoteControlEnabledCheckBox);
        alternativeThemeCheckBox = menuLayout.findViewById(R.id.useAlternativeThemeCheckBox);
        softKeyboardCheckBox = menuLayout.findViewById(R.id.forceSoftKeyboardCheckBox);
        remainingTimeText = menuLayout.findViewById(R.id.remainingDailyFreeTime);
        freeVersionOptions = menuLayout.findViewById(R.id.freeVersionOptions);
        keyboardLayout = rootLayout.findViewById(R.id.keyboardLayout);
        toolTipText = rootLayout.findViewById(R.id.toolTip);
        cursorView = rootLayout.findViewById(R.id.cursor);
    }

    /**
     * Looking around decides whether depth may go above 100, so calibration reruns. A frame is
     * requested so the camera angles update.
     */
    private void setLookingAround(boolean lookingAround) {
        this.lookingAround = lookingAround;
        Prefs.putBoolean("Enable looking around", lookingAround);
        setChecked(lookingAroundCheckBox, lookingAround);
        calibrationTask.update(false);
        requestFrame();
    }

    /**
     * Focus is re-enabled only on touch down, after onInputFocusChanged made the field
     * unfocusable. Returning false lets the field handle the touch normally.
     */
    private boolean onUrlFieldTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            urlField.setFocusable(true);
            urlField.setFocusableInTouchMode(true);
        }
        return false;
    }

    /**
     * Returns the resource id behind a theme attribute; resolveColor reads the colour data
     * instead.
     */
    private int resolveResourceId(int attr) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId;
    }

    /**
     * Requests storage permission only on API 23 and up, and only when it is not yet granted. The
     * URI is kept so onRequestPermissionsResult (request code 1) can load it after a grant. The
     * rationale toast appears only when the system reports that one should be shown.
     */
    private void requestStoragePermission(Uri uri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            this.pendingUri = uri;
            if (activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                toastManager.show("Permission is needed to load content from storage", 3500);
            }
            activity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }
    }

    private void onReloadClicked(View view) {
        hideToolTip(goButton);
        activeWebView.reload();
    }

    /**
     * Enabling the cursor changes whether the gyroscope is wanted, so the gyroscope and the
     * hide-cursor button are re-evaluated.
     */
    private void setCursorEnabled(boolean enabled) {
        cursor.setEnabled(enabled);
        Prefs.putBoolean("Enable cursor", enabled);
        setChecked(showCursorCheckBox, enabled);
        updateGyroscope();
        updateHideCursorButton();
    }

    private boolean isExternalUrl(String url) {
        return UrlHelper.isExternalScheme(url);
    }

    private int resolveColor(int attr) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    private void onStopClicked(View view) {
        hideToolTip(goButton);
        activeWebView.stopLoading();
    }

    /**
     * Null and internal pages show an empty field. Resetting textChangeTracked makes the next edit
     * capture a new previousText.
     */
    private void setUrlText(String url) {
        String text = url == null || UrlHelper.isInternalPage(url) ? "" : url;
        urlField.setText(text);
        textChangeTracked = false;
    }

    private void setCapacitiveTrigger(boolean capacitiveTrigger) {
        this.capacitiveTrigger = capacitiveTrigger;
        Prefs.putBoolean("Enable capacitive trigger button", capacitiveTrigger);
        setChecked(capacitiveCheckBox, capacitiveTrigger);
        proximitySensor.notifyProximityChanged();
    }

    private void onGoClicked(View view) {
        hideToolTip(goButton);
        loadUrlFromField();
    }

    /**
     * The preference stores the user's choice; the gyroscope itself is enabled only while
     * something wants it.
     */
    private void setGyroscopeEnabled(boolean enabled) {
        gyroscope.setEnabled(enabled && isGyroscopeWanted());
        Prefs.putBoolean("Enable gyroscope", enabled);
        setChecked(gyroCheckBox, enabled);
        updateHideCursorButton();
    }

    /**
     * Hides the cursor and the hovering buttons; onUserActivity brings the buttons back in
     * fullscreen on the next activity.
     */
    private void onHideCursorClicked(View view) {
        cursor.hide();
        hoveringButtons.setVisibility(View.INVISIBLE);
    }

    private void setTcpRemoteEnabled(boolean enabled) {
        tcpRemote.setEnabled(enabled);
        Prefs.putBoolean("Enable remote control", enabled);
        setChecked(remoteCheckBox, enabled);
        updateHideCursorButton();
    }

    private void onExitFullscreenClicked(View view) {
        activeWebView.exitFullscreen();
    }

    private void setBluetoothRemoteEnabled(boolean enabled) {
        bluetoothRemote.setEnabled(enabled);
        Prefs.putBoolean("Enable remote control bluetooth", enabled);
        updateHideCursorButton();
    }

    private void onVolumeDownClicked(View view) {
        BrowserUtils.adjustVolume(activity, -1, true);
    }

    private void setReverseOrientation(boolean reverseOrientation) {
        this.reverseOrientation = reverseOrientation;
        Prefs.putBoolean("Reverse orientation", reverseOrientation);
        setChecked(reverseOrientationCheckBox, reverseOrientation);
        // Reversed orientation locks the activity to reverse landscape. initGyroscope negates
        // gyroscope input in this mode.
        activity.setRequestedOrientation(reverseOrientation ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    private void onVolumeUpClicked(View view) {
        BrowserUtils.adjustVolume(activity, 1, true);
    }

    /**
     * A changed user agent applies only to new requests, so the current tab is reloaded.
     */
    private void setDesktopSite(boolean desktopSite) {
        this.desktopSite = desktopSite;
        Prefs.putBoolean("Request desktop site", desktopSite);
        setChecked(requestDesktopCheckBox, desktopSite);
        if (activeWebView != null) {
            activeWebView.setUserAgentStringMode(desktopSite);
            activeWebView.reload();
        }
    }

    private void onScaleClicked(View view) {
        cycleVideoScale();
    }

    /**
     * Turning forcing off hides any open in-app keyboard at once.
     */
    private void setForceSoftKeyboard(boolean force) {
        keyboardController.forceSoftKeyboard = force;
        Prefs.putBoolean("Force soft-keyboard", force);
        setChecked(softKeyboardCheckBox, force);
        if (!keyboardController.forceSoftKeyboard) {
            keyboardController.hide(null);
        }
    }

    /**
     * newTab already selects a first tab, and selectTab ignores a repeat of the current index, so
     * selecting the last tab here also works when only one tab exists.
     */
    private void onSendFeedbackClicked(View view) {
        newTab();
        selectTab(tabs.size() - 1);
        loadUrl("http://feedback.example/app/0.8.9/SendFeedback/SendFeedback.html");
        menuLayout.setVisibility(View.GONE);
    }

    /**
     * Releases a held cursor when the screen is uncovered. In capacitive trigger mode with a
     * controlled cursor, a finger touching at the moment of change is released with
     * syntheticTouch, and a toast says whether screen touches are now enabled.
     */
    private void onProximityChanged(boolean covered) {
        if (cursor.isPressed() && !covered) {
            cursor.release();
        }
        if (isCursorControlled() && capacitiveTrigger) {
            // Finish a touch that was started before the screen got covered
            if (touchDownPending) {
                surfaceLayout.dispatchTouchEvent(syntheticTouch);
                touchDownPending = false;
            }
            String message;
            if (covered) {
                message = "Phone covered, screen-touching disabled";
            } else {
                message = "Phone uncovered, screen-touching enabled";
            }
            toastManager.show(message, 2000);
        }
    }

    private void onAlternativeThemeClicked(View view) {
        setAlternativeTheme(!alternativeTheme, true);
    }

    private void onPointerCaptureChanged(boolean captured) {
        toastManager.show(captured ? "Mouse captured" : "Mouse released", 1224);
    }

    private void onForceSoftKeyboardClicked(View view) {
        setForceSoftKeyboard(!keyboardController.forceSoftKeyboard);
    }

    private void onConfigureRemoteClicked(View view) {
        newTab();
        if (tabs.size() > 1) {
            selectTab(tabs.size() - 1);
        }
        loadUrl("file:///android_asset/Remote/RemoteConfig.html");
        menuLayout.setVisibility(View.GONE);
    }

    /**
     * Toggles the stored preference rather than gyroscope.isEnabled(), because the sensor may be
     * off while the preference is on.
     */
    private void onGyroscopeClicked(View view) {
        setGyroscopeEnabled(!Prefs.getBoolean("Enable gyroscope", true));
    }

    /**
     * Finds the installed WebView package, through the public API from API 26 and by reflection
     * before that. The package name is classified by substring, with "chrome" checked before
     * "webview". No package, or neither substring, leaves UNKNOWN. JavascriptBridge reports the
     * result to pages.
     */
    private void detectWebViewProvider() {
        int sdk = Build.VERSION.SDK_INT;
        PackageInfo info = null;
        if (sdk >= Build.VERSION_CODES.O) {
            info = WebView.getCurrentWebViewPackage();
        } else {
            try {
                info = (PackageInfo) Class.forName("android.webkit.WebViewFactory").getMethod("getLoadedPackageInfo")
                        .invoke(null, (Object[]) null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        webViewProvider = WebViewProviderType.UNKNOWN;
        if (info == null) {
            return;
        }
        if (info.packageName.toLowerCase().contains("chrome")) {
            webViewProvider = WebViewProviderType.CHROME;
        } else if (info.packageName.toLowerCase().contains("webview")) {
            webViewProvider = WebViewProviderType.WEBVIEW;
        }
        Log.e("sdf", "Provider package: " + info.packageName);
        Log.e("sdf", "Provider detected type: " + webViewProvider.name());
    }

    private void onCapacitiveTriggerClicked(View view) {
        setCapacitiveTrigger(!capacitiveTrigger);
    }

    /**
     * Classifies the display by both dimensions: 1920x1080 or more is FHD, 1280x720 or more is HD.
     * 1280x800 is HD, and so is 1920x1000, since its height falls short of 1080.
     */
    private void detectScreenSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;
        screenSize = widthPixels >= 1920 && heightPixels >= 1080 ? ScreenSize.FHD
                : widthPixels >= 1280 && heightPixels >= 720 ? ScreenSize.HD : ScreenSize.LESS_THAN_HD;
    }

    private void onShowCursorClicked(View view) {
        setCursorEnabled(!cursor.isEnabled());
    }

    /**
     * Black tab bar across the UI width, with the new-tab button pinned right. Descendant focus is
     * blocked, so focus does not move onto the tab views, whose focus listener would click them.
     */
    private void createTabBar() {
        tabBar = new RelativeLayout(activity);
        tabBar.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        tabBar.setBackgroundColor(Color.BLACK);
        tabBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        uiLayout.addView(tabBar);
        newTabButton = createButton(resolveResourceId(R.attr.newTabButton), tabBar, R.string.newTabButton_toolTip, view -> onNewTabClicked(view));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins((int) activity.getResources().getDimension(R.dimen.ui_new_tab_button_margin_left), 0, 0, 0);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        newTabButton.setLayoutParams(params);
    }

    private void onLookingAroundClicked(View view) {
        setLookingAround(!lookingAround);
    }

    /**
     * Builds the URL row in left-to-right order: back, forward, the URL field filling the
     * remaining width, go/reload/stop, zoom out, zoom in, VR mode and settings.
     */
    private void createUrlRow() {
        urlRow = new LinearLayout(activity);
        urlRow.setBackgroundResource(R.drawable.url_row_background);
        urlRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, getDimension(R.dimen.ui_url_row_margin_bottom));
        urlRow.setLayoutParams(params);
        urlRow.setGravity(Gravity.CENTER_VERTICAL);
        uiLayout.addView(urlRow);
        createButton(R.drawable.back_button, urlRow, R.string.goBackButton_toolTip, view -> onBackClicked(view));
        createButton(R.drawable.forward_button, urlRow, R.string.goForwardButton_toolTip, view -> onForwardClicked(view));
        urlField = new EditText(activity);
        urlField.setHint(R.string.urlText_hint);
        urlField.setBackgroundResource(R.drawable.url_text_background);
        urlField.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.ui_url_text_size));
        urlField.setTextColor(Color.WHITE);
        urlField.setGravity(Gravity.CENTER_VERTICAL);
        int padding = getDimension(R.dimen.ui_url_text_padding);
        urlField.setPadding(getDimension(R.dimen.ui_url_text_padding_left), padding, padding, padding);
        LinearLayout.LayoutParams fieldParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getDimension(R.dimen.ui_url_text_height), 1.0F);
        fieldParams.setMargins(0, (int) activity.getResources().getDimension(R.dimen.ui_url_text_margin_top), 0, 0);
        urlField.setLayoutParams(fieldParams);
        // IME_FLAG_NO_FULLSCREEN keeps editing inside the field instead of a full-screen editor.
        // Suggestions are turned off by the input type below.
        urlField.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_GO);
        urlField.setSingleLine();
        urlField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        urlField.setOnFocusChangeListener((view, hasFocus) -> onInputFocusChanged(view, hasFocus));
        urlField.setOnTouchListener((view, event) -> onUrlFieldTouch(view, event));
        urlField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                updateGoButton();
            }

            // Captures the text once, before the first change after setUrlText; later changes keep
            // that first snapshot.
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
                if (!textChangeTracked) {
                    previousText = text.toString();
                    textChangeTracked = true;
                }
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {}
        });
        urlField.setOnKeyListener((view, keyCode, event) -> onUrlKey(view, keyCode, event));
        urlField.setOnEditorActionListener((view, actionId, event) -> onUrlEditorAction(view, actionId, event));
        // Returning false from onCreateActionMode cancels the selection action mode, so no
        // text-selection menu opens for the field.
        urlField.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {}

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }
        });
        urlRow.addView(urlField);
        // Created without a tooltip or listener; updateGoButton sets both right away.
        goButton = createButton(R.drawable.go_button, urlRow, -1, null);
        updateGoButton();
        createButton(R.drawable.zoom_out_button, urlRow, R.string.zoomOutButton_toolTip, view -> onZoomOutClicked(view));
        createButton(R.drawable.zoom_in_button, urlRow, R.string.zoomInButton_toolTip, view -> onZoomInClicked(view));
        vrModeButton = createButton(R.drawable.vr_mode_button, urlRow, R.string.nonVrModeButton_toolTip, view -> onVrModeClicked(view));
        createButton(R.drawable.settings_button, urlRow, R.string.settingsButton_toolTop, view -> onSettingsClicked(view));
    }

    private void onReverseOrientationClicked(View view) {
        setReverseOrientation(!reverseOrientation);
    }

    /**
     * Connects every menu option. initCalibration runs here because CalibrationTask binds its own
     * plus and minus buttons inside the menu.
     */
    private void initMenu() {
        freeVersionOptions.setOnClickListener(view -> onFreeVersionClicked(view));
        addBookmarkOption.setOnClickListener(view -> onAddBookmarkClicked(view));
        blockWebsiteOption.setOnClickListener(view -> onBlockWebsiteClicked(view));
        menuLayout.findViewById(R.id.requestDesktopSiteOption).setOnClickListener(view -> onDesktopSiteClicked(view));
        invertColorsOption.setOnClickListener(view -> onInvertColorsClicked(view));
        initCalibration();
        menuLayout.findViewById(R.id.reverseOrientationOption).setOnClickListener(view -> onReverseOrientationClicked(view));
        sensitivitySeekBar.setMax(100);
        sensitivitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                setCursorSensitivity(progress, false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {}

            @Override
            public void onStopTrackingTouch(SeekBar bar) {}
        });
        // Plus and minus change progress by 5 in posted tasks and pass updateSeekBar true, so the
        // bar follows.
        menuLayout.findViewById(R.id.menuCursorSensitivityPlusButton).setOnClickListener(new View.OnClickListener() {
            Runnable increaseTask = () -> setCursorSensitivity(sensitivitySeekBar.getProgress() + 5, true);

            @Override
            public void onClick(View view) {
                runTask(increaseTask, "increaseSensitivityTask");
            }
        });
        menuLayout.findViewById(R.id.menuCursorSensitivityMinusButton).setOnClickListener(new View.OnClickListener() {
            Runnable decreaseTask = () -> setCursorSensitivity(sensitivitySeekBar.getProgress() - 5, true);

            @Override
            public void onClick(View view) {
                runTask(decreaseTask, "decreaseSensitivityTask");
            }
        });
        menuLayout.findViewById(R.id.enableLookingAroundOption).setOnClickListener(view -> onLookingAroundClicked(view));
        menuLayout.findViewById(R.id.showCursorOption).setOnClickListener(view -> onShowCursorClicked(view));
        menuLayout.findViewById(R.id.enableCapacitiveTriggerButtonOption).setOnClickListener(view -> onCapacitiveTriggerClicked(view));
        menuLayout.findViewById(R.id.enableGyroscopeOption).setOnClickListener(view -> onGyroscopeClicked(view));
        menuLayout.findViewById(R.id.configureRemoteControlOption).setOnClickListener(view -> onConfigureRemoteClicked(view));
        menuLayout.findViewById(R.id.forceSoftKeyboardOption).setOnClickListener(view -> onForceSoftKeyboardClicked(view));
        menuLayout.findViewById(R.id.useAlternativeThemeOption).setOnClickListener(view -> onAlternativeThemeClicked(view));
        menuLayout.findViewById(R.id.sendFeedbackOption).setOnClickListener(view -> onSendFeedbackClicked(view));
    }

    /**
     * Does nothing without a tab; otherwise the checkbox follows the new inversion state.
     */
    private void onInvertColorsClicked(View view) {
        if (activeWebView != null) {
            setChecked(invertColorsCheckBox, toggleInvertColors());
        }
    }

    /**
     * Calibration margins appear while values are adjusted and are hidden when the menu closes.
     */
    private void initCalibration() {
        menuLayout.setOnHiddenRunnable(() -> browserView.setMarginsVisible(false));
        calibrationTask = new CalibrationTask();
    }

    private void onDesktopSiteClicked(View view) {
        setDesktopSite(!desktopSite);
    }

    /**
     * Fills the fullscreen hovering bar. The scale and hide-cursor buttons are kept in fields
     * because other methods change their image or attachment.
     */
    private void initHoveringButtons() {
        scaleButtonRes = R.drawable.scale_16x9_button;
        scaleButton = hoveringButtons.addButton(scaleButtonRes, view -> onScaleClicked(view), false);
        hoveringButtons.addButton(R.drawable.volume_up_button, view -> onVolumeUpClicked(view), false);
        hoveringButtons.addButton(R.drawable.volume_down_button, view -> onVolumeDownClicked(view), false);
        hoveringButtons.addButton(R.drawable.exit_fullscreen_button, view -> onExitFullscreenClicked(view), false);
        hideCursorButton = hoveringButtons.addButton(R.drawable.hide_cursor_button, view -> onHideCursorClicked(view), true);
        hoveringButtons.setFolded(false);
    }

    /**
     * WebsiteBlocker.add reports failure as false, shown as a possible permission problem. The
     * menu closes either way.
     */
    private void onBlockWebsiteClicked(View view) {
        if (activeWebView == null) {
            return;
        }
        String url = activeWebView.getUrl();
        if (url == null) {
            return;
        }
        String message;
        if (WebsiteBlocker.add(url)) {
            message = "Added to blocked list";
        } else {
            message = "Couldn't add (permission denied?)";
        }
        toastManager.show(message, 2500);
        menuLayout.setVisibility(View.GONE);
    }

    /**
     * Sets FLAG_ALT_FOCUSABLE_IM on the window before creating the in-app keyboard controller,
     * which starts hidden.
     */
    private void initKeyboard() {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        keyboardController = new KeyboardController(activity, rootLayout.findViewById(R.id.keyboardView), keyboardLayout);
        keyboardController.hide(null);
    }

    /**
     * addOrUpdate returns true when the URL was already stored and only its entry was updated.
     */
    private void onAddBookmarkClicked(View view) {
        if (activeWebView == null) {
            return;
        }
        String url = activeWebView.getUrl();
        if (url == null) {
            return;
        }
        String message;
        if (bookmarks.addOrUpdate(activeWebView.getTitle(), url)) {
            message = "Bookmark updated";
        } else {
            message = "Bookmark added";
        }
        toastManager.show(message, 2500);
        menuLayout.setVisibility(View.GONE);
    }

    /**
     * Anchors toasts at the cursor. Its screen position is divided by the toast layout's scale to
     * give the layout's own coordinates, and the y anchor sits half a cursor height below the
     * cursor centre. Example: cursor x 600 with layout scale 1.2 gives 500.
     */
    private void initToasts() {
        toastManager = new ToastManager(toastLayout, new ToastManager.AnchorProvider() {
            @Override
            public float getAnchorX() {
                return cursor.getScreenX() / toastLayout.getScaleX();
            }

            @Override
            public float getAnchorY() {
                float halfCursorHeight = cursorView.getHeight() * 0.5F;
                return (cursor.getScreenY() + halfCursorHeight) / toastLayout.getScaleY();
            }

            @Override
            public int getAnchorWidth() {
                return (int) (toastLayout.getWidth() / browserView.getScale());
            }
        });
    }

    private void onFreeVersionClicked(View view) {
        newTab();
        if (tabs.size() > 1) {
            selectTab(tabs.size() - 1);
        }
        loadUrl("file:///android_asset/Trial/DailyUsageLimitReached.html");
        menuLayout.setVisibility(View.GONE);
    }

    /**
     * Creates the virtual cursor and the key handler that drives it. The cursor listener supplies
     * geometry from browserLayers, centres cursorView on the cursor point, swaps the pressed
     * drawable and forwards synthetic events to browserLayers. The key handler's listener covers
     * volume, shortcuts and click filtering.
     */
    private void initCursor() {
        loadCursorDrawables(resolveResourceId(R.attr.cursorNormal), resolveResourceId(R.attr.cursorPressed));
        cursor = new VirtualCursor(activity, taskHandler, new VirtualCursor.Listener() {
            @Override
            public int getWidth() {
                return browserLayers.getWidth();
            }

            @Override
            public void onMoved(float x, float y) {
                // The translation puts the view's centre on (x, y): a 40 px cursor at x 500 gets
                // translationX 480.
                cursorView.setTranslationX(x - cursorView.getWidth() * 0.5F);
                cursorView.setTranslationY(y - cursorView.getHeight() * 0.5F);
                if (cursor.needsRedraw()) {
                    browserView.requestRender();
                    surfaceLayout.requestFrames();
                }
            }

            @Override
            public void dispatchGenericMotionEvent(MotionEvent event) {
                browserLayers.dispatchGenericMotionEvent(event);
            }

            @Override
            public void onVisibilityChanged(boolean visible) {
                cursorView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }

            @Override
            public int getHeight() {
                return browserLayers.getHeight();
            }

            @Override
            public void dispatchTouchEvent(MotionEvent event) {
                browserLayers.dispatchTouchEvent(event);
            }

            @Override
            public void onPressedChanged(boolean pressed) {
                cursorView.setBackground(pressed ? cursorPressedBackground : cursorNormalBackground);
            }

            @Override
            public float getSensitivity() {
                return getDimension(R.dimen.cursor_sensitivity);
            }

            @Override
            public float getKeyboardSensitivity() {
                return getDimension(R.dimen.cursor_sensitivity_keyboard_visible);
            }

            // While the UI is visible, the top scroll margin is the UI's scaled height; otherwise
            // it is the fixed cursor scrolling margin.
            @Override
            public float getTopScrollMargin() {
                if (uiLayout.getVisibility() == View.VISIBLE) {
                    return uiLayout.getHeight() * uiLayout.getScaleY();
                }
                return getDimension(R.dimen.cursor_scrolling_margin);
            }

            @Override
            public float getBottomScrollMargin() {
                return getDimension(R.dimen.cursor_scrolling_margin);
            }

            @Override
            public boolean isKeyboardVisible() {
                return keyboardController.isVisible();
            }

            @Override
            public float getContentBottom() {
                return browserLayers.getHeight() - uiLayout.getHeight() * uiLayout.getScaleY();
            }

            // wasHidden is read before onUserActivity runs.
            @Override
            public boolean onWakeUp() {
                boolean wasHidden = cursor.wasHidden();
                onUserActivity();
                return wasHidden;
            }

            @Override
            public void onActivity() {
                onUserActivity();
            }

            @Override
            public void onFrameRequested() {
                requestFrame();
            }
        });
        keyHandler = new KeyEventHandler(cursor, taskHandler, new KeyEventHandler.Listener() {
            @Override
            public void onVolumeChange(int direction) {
                BrowserUtils.adjustVolume(activity, direction, true);
                if (direction > 0) {
                    toastManager.show("Volume up", 100);
                }
                if (direction < 0) {
                    toastManager.show("Volume down", 100);
                }
            }

            @Override
            public boolean isGyroscopeWithController() {
                return BrowserController.this.isGyroscopeWithController();
            }

            // Shortcuts for tabs and loading, all refused while the usage limit is reached. Tab
            // switches leave page fullscreen first.
            @Override
            public boolean onShortcut(KeyEventHandler.Shortcut shortcut) {
                if (usageTracker.isLimitReached()) {
                    return false;
                }
                switch (shortcut) {
                    case CTRL_SHIFT_TAB:
                        {
                            if (tabs.isEmpty()) {
                                return false;
                            }
                            if (fullscreen) {
                                activeWebView.exitFullscreen();
                            }
                            // Wraps backwards: currentTab 0 with 3 tabs gives -1, which becomes 2.
                            int previous = currentTab - 1;
                            selectTab(previous < 0 ? previous + tabs.size() : previous);
                            return true;
                        }
                    case CTRL_TAB:
                        if (tabs.isEmpty()) {
                            return false;
                        }
                        if (fullscreen) {
                            activeWebView.exitFullscreen();
                        }
                        // Wraps forwards: currentTab 2 with 3 tabs gives 0.
                        selectTab((currentTab + 1) % tabs.size());
                        return true;
                    case CTRL_SHIFT_T:
                        {
                            if (closedTabs.isEmpty()) {
                                return false;
                            }
                            if (fullscreen) {
                                activeWebView.exitFullscreen();
                            }
                            // Reopens the most recently closed tab from its saved state, then
                            // drops that state from the stack.
                            Tab tab = newTab();
                            int last = closedTabs.size() - 1;
                            tab.webView.restoreState(closedTabs.get(last));
                            closedTabs.remove(last);
                            if (tabs.size() > 1) {
                                selectTab(tabs.size() - 1);
                            }
                            return true;
                        }
                    case CTRL_T:
                        {
                            if (fullscreen) {
                                activeWebView.exitFullscreen();
                            }
                            newTab();
                            if (tabs.size() > 1) {
                                selectTab(tabs.size() - 1);
                            }
                            urlField.requestFocus();
                            return true;
                        }
                    case CTRL_W:
                        if (tabs.isEmpty()) {
                            return false;
                        }
                        // Closing a tab in fullscreen restores the UI rather than asking the page
                        // to leave fullscreen.
                        if (fullscreen) {
                            exitFullScreenUi();
                        }
                        tabs.get(currentTab).close();
                        return true;
                    case CTRL_R:
                        if (activeWebView == null) {
                            return false;
                        }
                        activeWebView.reload();
                        return true;
                    case ESCAPE:
                        if (activeWebView == null) {
                            return false;
                        }
                        activeWebView.stopLoading();
                        return true;
                    default:
                        return false;
                }
            }

            @Override
            public boolean isPointingDeviceActive() {
                return BrowserController.this.isPointingDeviceActive();
            }

            @Override
            public boolean isFullscreen() {
                return fullscreen;
            }

            @Override
            public boolean isClickAllowed() {
                // Clicks over the soft keyboard's keys are handled by the keyboard itself
                if (menuLayout.getVisibility() == View.GONE && keyboardController.isVisible()) {
                    // The keyboard's rectangle is brought into keyboardLayout coordinates, and the
                    // cursor is divided by the UI scale to match; cursor x 900 at scale 1.5 gives
                    // 600. A click inside the keys is refused.
                    View view = keyboardController.getKeyboardView();
                    view.getDrawingRect(tmpRect);
                    keyboardLayout.offsetDescendantRectToMyCoords(view, tmpRect);
                    float x = cursor.getX() / uiLayout.getScaleX();
                    float y = cursor.getY() / uiLayout.getScaleY();
                    if (tmpRect.contains((int) x, (int) y)) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /**
     * Page options, including colour inversion, are shown only for non-internal pages, with the
     * inversion checkbox synced to the current tab.
     */
    private void onSettingsClicked(View view) {
        if (activeWebView != null && !UrlHelper.isInternalPage(activeWebView.getUrl())) {
            addBookmarkOption.setVisibility(View.VISIBLE);
            blockWebsiteOption.setVisibility(View.GONE);
            invertColorsOption.setVisibility(View.VISIBLE);
            setChecked(invertColorsCheckBox, isColorsInverted());
        } else {
            addBookmarkOption.setVisibility(View.GONE);
            blockWebsiteOption.setVisibility(View.GONE);
            invertColorsOption.setVisibility(View.GONE);
        }
        menuLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Mouse connect and disconnect each enqueue a prebuilt toast with false as the second argument
     * (the remote failure toasts pass true), and both trigger onControllerChanged.
     */
    private void initMouseDetector() {
        mouseDetector = new MouseDetector(activity, rootLayout.getHandler(), new MouseDetector.Listener() {
            ToastManager.Toast connectedToast = toastManager.createToast("Mouse detected", 1000);
            ToastManager.Toast disconnectedToast = toastManager.createToast("Mouse disconnected", 1000);

            @Override
            public void onMouseConnected() {
                toastManager.enqueue(connectedToast, false);
                onControllerConnected();
            }

            @Override
            public void onMouseDisconnected() {
                toastManager.enqueue(disconnectedToast, false);
                onControllerDisconnected();
            }
        });
    }

    private void onVrModeClicked(View view) {
        runTask(() -> toggleVrMode(), "toggleVRButtonTask");
    }

    /**
     * Daydream input runs only between onStart and onStop.
     */
    public void onStart() {
        if (daydream != null) {
            daydream.start();
        }
    }

    public void selectTab(int index) {
        selectTab(index, false);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (bluetoothRemote != null) {
            bluetoothRemote.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Makes tabs[index] the visible tab; the same index is ignored unless force is set. The index
     * is clamped when tabs exist: 7 with 5 tabs becomes 4, and -1 becomes 0. With no tabs it stays
     * as given, so -1 leaves nothing selected. The old web view is removed, the field shows the
     * new tab's URL, the new view is added and focused, and the keyboard and popup notice close.
     */
    public void selectTab(int index, boolean force) {
        if (this.currentTab == index && !force) {
            return;
        }
        if (this.currentTab >= 0 && this.currentTab < tabs.size()) {
            tabs.get(this.currentTab).setSelected(false);
        }
        if (!tabs.isEmpty()) {
            if (index < 0) {
                index = 0;
            } else if (index >= tabs.size()) {
                index = tabs.size() - 1;
            }
        }
        this.currentTab = index;
        if (activeWebView != null) {
            browserLayout.removeView(activeWebView);
            activeWebView = null;
        }
        setUrlText("");
        if (index >= 0 && index < tabs.size()) {
            Tab tab = tabs.get(index);
            setUrlText(tab.url);
            activeWebView = tab.webView;
            tab.setSelected(true);
            scheduleTabLayout();
            browserLayout.addView(activeWebView);
            activeWebView.requestFocus();
        }
        updateGoButton();
        keyboardController.hide(null);
        popupLayout.setVisibility(View.GONE);
    }

    /**
     * Only request code 1, from requestStoragePermission, is handled. On a grant, the remembered
     * URI is loaded as a file path; with none remembered, the current tab reloads.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 1) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (pendingUri != null) {
                loadUrl(getFilePath(pendingUri));
                pendingUri = null;
            } else if (activeWebView != null) {
                activeWebView.reload();
            }
        }
    }

    /**
     * Changing the delay restarts the auto-hide countdown immediately.
     */
    public void setCursorAutoHideDelay(long autoHideDelay) {
        this.autoHideDelay = autoHideDelay;
        restartCursorAutoHide();
    }

    public void handleIntent(Intent intent) {
        if (usageTracker.isLimitReached()) {
            return;
        }
        Uri data = intent.getData();
        if (data != null) {
            String text = data.toString();
            String path;
            if (text.startsWith("content://")) {
                path = getFilePath(data);
            } else {
                path = text;
            }
            if (path == null) {
                requestStoragePermission(data);
            }
            newTab();
            selectTab(tabs.size() - 1);
            if (path == null) {
                loadUrl(text);
            } else {
                loadUrl(path);
            }
        }
    }

    /**
     * Any configuration change, such as rotation, reruns calibration, which keeps retrying until
     * the layout is landscape.
     */
    public void onConfigurationChanged(Configuration configuration) {
        calibrationTask.update(false);
    }

    public void hideToolTip(View view) {
        toolTipTask.hide(view);
    }

    /**
     * Normalises the text with toUrl. External schemes go to another app through ACTION_VIEW, with
     * a toast when that fails. Otherwise the current tab is used, and one is created when none
     * exists (newTab selects it). Title and URL are set to the address until the page reports its
     * own.
     */
    public void loadUrl(String text) {
        if (text == null) {
            return;
        }
        String url = toUrl(text);
        if (isExternalUrl(url)) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {
                toastManager.show("Couldn't perform action", 1500);
            }
            return;
        }
        if (tabs.isEmpty()) {
            newTab();
        }
        tabs.get(currentTab).setTitle(url);
        tabs.get(currentTab).setUrl(url);
        activeWebView.loadUrl(url);
    }

    /**
     * Non-volume keys always go to keyHandler. Volume keys go there only when the device name
     * contains "hs"; from other devices they are consumed with no action.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN || event.getDevice().getName().contains("hs")) {
            return keyHandler.onKey(event.getAction(), event.getKeyCode(), event.getRepeatCount(), event.isCtrlPressed(),
                    event.isShiftPressed(), false);
        }
        return true;
    }

    /**
     * Only records the device id so the mouse detector can notice mice. Returning false leaves the
     * event unhandled.
     */
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (MouseDetector.isMouseEvent(event)) {
            mouseDetector.onDeviceEvent(event.getDeviceId());
        }
        return false;
    }

    public void onStop() {
        if (daydream != null) {
            daydream.stop();
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (MouseDetector.isMouseEvent(event)) {
            mouseDetector.onDeviceEvent(event.getDeviceId());
        }
        return false;
    }

    /**
     * Stops what runs while visible: the invalidation loop, auto-hide, usage tracking, tabs,
     * sensors, remotes, the media session and toasts. onResume starts them again.
     */
    public void onPause() {
        surfaceLayout.removeCallbacks(frameTask);
        cancelTask(hideCursorRunnable);
        usageTracker.stopTracking();
        for (int index = 0; index < tabs.size(); index++) {
            tabs.get(index).pause();
        }
        cursor.pause();
        gyroscope.pause();
        magneticTrigger.pause();
        proximitySensor.stopListening();
        tcpRemote.stop();
        bluetoothRemote.stop();
        mediaSession.setActive(false);
        toastManager.stop();
    }

    public void onResume() {
        usageTracker.start();
        cursor.resume();
        gyroscope.resume();
        magneticTrigger.resume();
        proximitySensor.startListening();
        tcpRemote.start();
        bluetoothRemote.start();
        mediaSession.setActive(true);
        toastManager.resume();
        // Under the usage limit only the last tab, the limit page, resumes; the others stay
        // paused.
        if (usageTracker.isLimitReached()) {
            if (!tabs.isEmpty()) {
                tabs.get(tabs.size() - 1).resume();
            }
        } else {
            for (int index = 0; index < tabs.size(); index++) {
                tabs.get(index).resume();
            }
        }
        // Starts the self-reposting invalidation loop. The keyboard is resized again after 3 s.
        frameTask.run();
        restartCursorAutoHide();
        calibrationTask.update(false);
        runTaskDelayed(() -> fixKeyboardLayout(), "fixKeyboardLayout", 3000L);
    }

    public void onDestroy() {
        usageTracker.destroyBilling();
        mediaSession.release();
    }

    /**
     * Back goes, in priority order, to: closing the keyboard; sending the app to the background
     * under the usage limit; leaving fullscreen (the page's fullscreen first, else the UI); going
     * back in history; or closing the tab when there is no history. Returns true only when there
     * is no active tab.
     */
    public boolean onBackPressed() {
        if (keyboardController.isVisible()) {
            keyboardController.hide(null);
        } else if (usageTracker.isLimitReached()) {
            activity.moveTaskToBack(true);
        } else if (fullscreen) {
            if (activeWebView != null && activeWebView.isFullscreen()) {
                activeWebView.exitFullscreen();
            } else {
                exitFullScreenUi();
            }
        } else {
            if (activeWebView == null) {
                return true;
            }
            if (activeWebView.canGoBack()) {
                activeWebView.goBack();
            } else {
                tabs.get(currentTab).close();
            }
        }
        return false;
    }

    /**
     * Switches between single and dual pane. Hovering buttons on the right half keep their
     * distance from the right edge; others are only kept in bounds. The pane change completes
     * later, and its callback posts a calibration rerun.
     */
    public void toggleVrMode() {
        float width = browserLayers.getWidth();
        float offset = width - hoveringButtons.getTranslationX();
        Runnable runnable;
        String name;
        // Mirrors the hovering buttons when they are on the right half of the screen
        if (hoveringButtons.getTranslationX() + hoveringButtons.getWidth() * 0.5F >= width * 0.5F) {
            runnable = () -> moveHoveringButtons(offset);
            name = "fullScreenHoveringButtons.setLocation()";
        } else {
            runnable = () -> hoveringButtons.keepInBounds();
            name = "fullScreenHoveringButtons.enforceBoundaries()";
        }
        runTask(runnable, name);
        Runnable recalibrate = () -> calibrationTask.update(false);
        // The GL thread switches the panes later: one pane asked for shows non_vr_mode_button
        boolean vrMode = !browserView.isDualPane();
        browserView.setBrowserVisible(vrMode, () -> runTask(recalibrate, "fixBrowserDimensions"));
        int toolTipRes;
        if (!vrMode) {
            this.vrModeButton.setBackgroundResource(R.drawable.non_vr_mode_button);
            toolTipRes = R.string.nonVrModeButton_toolTip;
        } else {
            this.vrModeButton.setBackgroundResource(R.drawable.vr_mode_button);
            toolTipRes = R.string.vrModeButton_toolTip;
        }
        setToolTip(this.vrModeButton, toolTipRes);
        hideToolTip(this.vrModeButton);
    }

    public boolean hasAttemptedPorn() {
        return Prefs.getBoolean("Attempted porn", false);
    }

    public long getTotalUsage() {
        return usageTracker.getTotalUsage();
    }

    public BookmarkStore getBookmarks() {
        return bookmarks;
    }

    public int getTabCount() {
        return tabs.size();
    }

    /**
     * Creates a tab with its web view, listener and tab-bar view, appends it, and selects it only
     * when it is the only tab. Clicking the tab view selects the tab by its current index, which
     * stays correct after earlier tabs close, and focusing it clicks it. The browser area is black
     * while any tab exists; Tab.close makes it transparent when the last one goes.
     */
    public Tab newTab() {
        Tab tab = new Tab();
        tabs.add(tab);
        tab.webView = new TabWebView(activity, tab);
        tab.webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0F));
        TabWebViewListener listener = new TabWebViewListener();
        listener.webView = tab.webView;
        listener.tab = tab;
        tab.webView.setListener(listener);
        tab.tabView = new LinearLayout(activity);
        tab.tabView.setOrientation(LinearLayout.HORIZONTAL);
        tab.tabView.setGravity(Gravity.CENTER_VERTICAL);
        tab.tabView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        int tabPadding = getDimension(R.dimen.ui_tab_padding);
        tab.tabView.setPadding(tabPadding, 0, tabPadding, 0);
        tab.tabView.setBackgroundResource(resolveResourceId(R.attr.tabHidden));
        tab.tabView.setClickable(true);
        tab.tabView.setFocusable(true);
        tab.tabView.setFocusableInTouchMode(true);
        tab.tabView.setOnClickListener(view -> selectTab(tabs.indexOf(tab)));
        tab.tabView.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                view.callOnClick();
            }
        });
        tab.titleView = new TextView(activity);
        tab.titleView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0F));
        tab.titleView.setGravity(Gravity.CENTER_VERTICAL);
        int textPadding = getDimension(R.dimen.ui_tab_text_horizontal_padding);
        tab.titleView.setPadding(textPadding, 0, textPadding, 0);
        tab.titleView.setText("New tab");
        tab.titleView.setTextColor(Color.BLACK);
        tab.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getDimension(R.dimen.ui_tab_text_size));
        tab.titleView.setSingleLine();
        tab.titleView.setEllipsize(TextUtils.TruncateAt.END);
        tab.tabView.addView(tab.titleView);
        tab.closeButton = new ImageView(activity);
        tab.closeButton.setBackgroundResource(R.drawable.current_tab_close_button);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, getDimension(R.dimen.ui_tab_close_button_margin_right), 0);
        tab.closeButton.setLayoutParams(params);
        tab.closeButton.setOnClickListener(view -> tab.close());
        tab.tabView.addView(tab.closeButton);
        if (tabs.size() == 1) {
            selectTab(0);
        }
        browserLayout.setBackgroundColor(Color.BLACK);
        return tab;
    }

    public boolean isGyroscopeAvailable() {
        return gyroscope.isAvailable();
    }

    /**
     * A controller counts as connected when the TCP, Bluetooth, Daydream or mouse source reports
     * one; the gyroscope does not count.
     */
    public boolean isControllerConnected() {
        return tcpRemote.isClientConnected() || bluetoothRemote.isClientConnected() || daydream.isConnected() || mouseDetector.isConnected();
    }

    /**
     * Called on touch and cursor activity. It restarts auto-hide, tells the cursor whether a
     * pointing device is active, and in fullscreen with buttons brings back hovering buttons
     * hidden by onHideCursorClicked.
     */
    public void onUserActivity() {
        restartCursorAutoHide();
        cursor.setControllerActive(isPointingDeviceActive());
        if (fullscreen && showFullscreenButtons) {
            hoveringButtons.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the tooltip for one view. set records the view and text, run applies the text and
     * posts the placement step, and hide cancels both steps, but only for the view that owns the
     * tooltip.
     */
    private class ToolTipTask implements Runnable {
        private View view;
        private String text;
        private Runnable adjustTask;

        private ToolTipTask() {
            adjustTask = () -> adjustAndShow();
        }

        // Places the tool tip above the cursor, or below it when there is no room, inside the browser bounds
        private void adjustAndShow() {
            // The left edge starts a fixed offset left of the cursor and is clamped into the
            // layer. The box goes above the cursor unless that would pass 0, and otherwise below
            // it, clamped at the bottom. Because scaling is about the centre, the translation
            // subtracts half the size that scaling removed: width 200 at scale 0.8 is 160 wide, so
            // the translation is x - 20 and the scaled left edge lands on x.
            int width = toolTipText.getWidth();
            int height = toolTipText.getHeight();
            int halfCursorHeight = (int) (cursorView.getHeight() * cursorView.getScaleY() * 0.5F);
            float unscaledWidth = width;
            float scaledWidth = toolTipText.getScaleX() * unscaledWidth;
            float unscaledHeight = height;
            float scaledHeight = toolTipText.getScaleY() * unscaledHeight;
            float x = cursor.getX() - getDimension(R.dimen.tool_tip_left_offset);
            float cursorY = cursor.getY();
            float cursorOffset = halfCursorHeight;
            float y = cursorY - (cursorOffset + scaledHeight + getDimension(R.dimen.tool_tip_bottom_offset));
            float maxX = browserLayers.getWidth() - scaledWidth;
            float maxY = browserLayers.getHeight() - scaledHeight;
            if (x < 0.0F) {
                x = 0.0F;
            }
            if (x > maxX) {
                x = maxX;
            }
            if (y < 0.0F) {
                y = cursor.getY() + cursorOffset + getDimension(R.dimen.tool_tip_bottom_offset);
            }
            float translationX = x - (unscaledWidth - scaledWidth) * 0.5F;
            float translationY = (y > maxY ? maxY : y) - (unscaledHeight - scaledHeight) * 0.5F;
            toolTipText.setTranslationX(translationX);
            toolTipText.setTranslationY(translationY);
            toolTipText.setVisibility(View.VISIBLE);
        }

        public void hide(View view) {
            if (this.view != view) {
                return;
            }
            cancelTask(this);
            cancelTask(adjustTask);
            toolTipText.setVisibility(View.INVISIBLE);
        }

        public void set(View view, String text) {
            this.view = view;
            this.text = text;
        }

        /**
         * The text is set first and placement is posted as its own task, so the size is read in a
         * later step than setText.
         */
        @Override
        public void run() {
            toolTipText.setText(text);
            runTask(adjustTask, "adjustAndShowToolTipTask");
        }
    }

    /**
     * Per-tab link from a TabWebView to the controller. Page events update the tab and the go
     * button, dialogs and popups use the shared dialog views, fullscreen and keyboard requests are
     * forwarded, and URL checks go to UrlHelper.
     */
    class TabWebViewListener implements TabController {
        public TabWebView webView;
        public Tab tab;
        Runnable endTemporaryPopupBlockTask;

        TabWebViewListener() {
            endTemporaryPopupBlockTask = () -> webView.temporaryPopupBlock = false;
        }

        /**
         * Blocks further popups from this tab's web view and closes the notice.
         */
        private void onPreventPopupsClicked(View view) {
            popupLayout.setVisibility(View.GONE);
            webView.popupsBlocked = true;
        }

        /**
         * Confirms the current alert and blocks later JavaScript dialogs for this web view.
         */
        private void onPreventAlertsClicked(AlertResult result, View view) {
            alertLayout.setVisibility(View.GONE);
            result.confirm();
            webView.jsDialogsBlocked = true;
        }

        /**
         * Shown only if the popup tab is still open after the 500 ms delay.
         */
        private void showPopupDialog(Tab popupTab) {
            if (tabs.indexOf(popupTab) != -1) {
                popupLayout.setVisibility(View.VISIBLE);
            }
        }

        private void onSwitchToPopupClicked(Tab popupTab, View view) {
            int index = tabs.indexOf(popupTab);
            if (index != -1) {
                selectTab(index);
            }
            popupLayout.setVisibility(View.GONE);
        }

        private void onAlertOkClicked(AlertResult result, View view) {
            alertLayout.setVisibility(View.GONE);
            result.confirm();
        }

        /**
         * Page start and finish both switch the go button between stop and reload and reapply the
         * theme colour to internal pages.
         */
        @Override
        public void onPageStarted() {
            updateGoButton();
            if (UrlHelper.isInternalPage(tab.url)) {
                tab.applyTheme();
            }
        }

        @Override
        public void onReceivedError(int errorCode, String description, String failingUrl) {}

        @Override
        public void onPermissionRequest(WebPermissionRequest request) {
            // Below API 21 the request is neither granted nor denied here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Only protected media (DRM video) is granted unasked; camera, microphone and MIDI are refused
                if (!Arrays.equals(request.getResources(), new String[] {PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID})) {
                    request.deny();
                    return;
                }
                // The grant passes back exactly the requested list, and each granted resource is
                // logged.
                request.grant(request.getResources());
                String[] resources = request.getResources();
                for (int index = 0; index < resources.length; index++) {
                    Log.e("zeft", resources[index] + " granted");
                }
            }
        }

        @Override
        public void showToast(String message, int duration) {
            toastManager.show(message, duration);
        }

        /**
         * Rebinds the alert buttons so they confirm this alert's result; the text shown is the
         * page's message.
         */
        @Override
        public void onJsAlert(String url, String message, AlertResult result) {
            alertText.setText(message);
            alertOkButton.setOnClickListener(view -> onAlertOkClicked(result, view));
            alertPreventButton.setOnClickListener(view -> onPreventAlertsClicked(result, view));
            alertLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public void showKeyboard(String owner, boolean show) {
            keyboardController.show(owner, show);
        }

        @Override
        public void onEnterFullscreen(boolean showButtons) {
            runTask(() -> enterFullScreenUi(showButtons), "enterFullScreenUI()");
        }

        @Override
        public boolean checkStoragePermission(Uri uri) {
            return BrowserController.this.checkStoragePermission(uri);
        }

        @Override
        public boolean isExternalScheme(String url) {
            return UrlHelper.isExternalScheme(url);
        }

        /**
         * A new bridge object for each request, bound to this tab's web view.
         */
        @Override
        public Object getJavascriptInterface() {
            return new JavascriptBridge(webView);
        }

        @Override
        public boolean shouldIntercept(String url) {
            return UrlHelper.shouldIntercept(url);
        }

        @Override
        public void onPageFinished() {
            updateGoButton();
            if (UrlHelper.isInternalPage(tab.url)) {
                tab.applyTheme();
            }
        }

        @Override
        public boolean isPrivilegedPage(String url) {
            return UrlHelper.isPrivilegedPage(url);
        }

        @Override
        public boolean isDesktopMode() {
            return desktopSite;
        }

        /**
         * A matching URL also sets the stored flag that hasAttemptedPorn reads.
         */
        @Override
        public boolean isPorn(String url) {
            boolean porn = UrlHelper.isPorn(url);
            if (porn) {
                Prefs.putBoolean("Attempted porn", true);
            }
            return porn;
        }

        @Override
        public String getBlockedPageUrl() {
            return "file:///android_asset/PornSiteBlocked.html";
        }

        @Override
        public void onUrlChanged(String url) {
            tab.setUrl(url);
        }

        /**
         * Opens a page-requested window as a new, unselected tab. A notice with switch and prevent
         * buttons appears after 500 ms and hides 3500 ms after the latest popup. The opener gets
         * temporaryPopupBlock for 500 ms, and each new popup restarts that window.
         */
        @Override
        public BrowserView createWindow() {
            Tab popupTab = newTab();
            scheduleTabLayout();
            popupSwitchButton.setOnClickListener(view -> onSwitchToPopupClicked(popupTab, view));
            popupPreventButton.setOnClickListener(view -> onPreventPopupsClicked(view));
            runTaskDelayed(() -> showPopupDialog(popupTab), "Display dialog", 500L);
            cancelTask(hideDialogRunnable);
            runTaskDelayed(hideDialogRunnable, "hideDialogRunnable", 3500L);
            webView.temporaryPopupBlock = true;
            cancelTask(endTemporaryPopupBlockTask);
            runTaskDelayed(endTemporaryPopupBlockTask, "removingTemporaryPopupPreventionTask", 500L);
            // The new tab was appended last, so this is popupTab's web view.
            return tabs.get(tabs.size() - 1).webView;
        }

        @Override
        public void onTitleChanged(String title) {
            tab.setTitle(title);
        }

        @Override
        public void onCloseWindow() {
            tab.close();
        }

        @Override
        public void hideKeyboard(String owner) {
            keyboardController.hide(owner);
        }

        @Override
        public void onExitFullscreen() {
            exitFullScreenUi();
        }

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            onInputFocusChanged(view, hasFocus);
        }
    }

    /**
     * Methods exposed to page JavaScript. The remote toggles and the restriction removal are
     * posted to the task runner. Preferences are scoped by the tab's current URL.
     */
    public class JavascriptBridge {
        private TabWebView webView;

        public JavascriptBridge(TabWebView webView) {
            this.webView = webView;
        }

        @JavascriptInterface
        public void bluetoothMakeDeviceDiscoverable() {
            bluetoothRemote.requestDiscoverable(300);
        }

        @JavascriptInterface
        public void clearHistory() {
            webView.clearHistoryPending = true;
        }

        @JavascriptInterface
        public int getAndroidApiLevel() {
            return Build.VERSION.SDK_INT;
        }

        @JavascriptInterface
        public boolean getBluetoothRemoteControlEnabled() {
            return bluetoothRemote.isEnabled();
        }

        @JavascriptInterface
        public String getBookmarks() {
            return bookmarks.toString();
        }

        @JavascriptInterface
        public String getPreference(String key, String defaultValue) {
            return Prefs.getScopedString(webView.getTab().getUrl(), key, defaultValue);
        }

        @JavascriptInterface
        public String getStringResource(String name) {
            String packageName = activity.getPackageName();
            int identifier = activity.getResources().getIdentifier(name, "string", packageName);
            return activity.getString(identifier);
        }

        @JavascriptInterface
        public boolean getTCPRemoteControlEnabled() {
            return tcpRemote.isEnabled();
        }

        @JavascriptInterface
        public int getTCPRemotePortNumber() {
            return tcpRemote.getPort();
        }

        @JavascriptInterface
        public String getWebViewProvider() {
            return webViewProvider.name();
        }

        @JavascriptInterface
        public String getWifiIP() {
            return BrowserUtils.getWifiIp(activity.getApplicationContext());
        }

        @JavascriptInterface
        public void removeBookmark(int index) {
            bookmarks.remove(index);
        }

        @JavascriptInterface
        public void removeRestrictions() {
            runTask(() -> usageTracker.removeRestrictions(), "initiatePurchaseFlow()");
        }

        @JavascriptInterface
        public void setBluetoothRemoteControlEnabled(boolean enabled) {
            runTask(() -> setBluetoothRemoteEnabled(enabled), "Javascript setRemoteControlBluetoothEnabled");
        }

        @JavascriptInterface
        public void setPreference(String key, String value) {
            Prefs.putScopedString(webView.getTab().getUrl(), key, value);
        }

        @JavascriptInterface
        public void setTCPRemoteControlEnabled(boolean enabled) {
            runTask(() -> setTcpRemoteEnabled(enabled), "Javascript setRemoteControlTCPEnabled");
        }

        @JavascriptInterface
        public void setTCPRemotePortNumber(int port) {
            toastManager.show("Port set", 1000);
            // The toast appears even when the port is unchanged; only a new value is saved and
            // applied.
            if (port == tcpRemote.getPort()) {
                return;
            }
            Prefs.putInt("Remote control port number", port);
            tcpRemote.setPort(port);
        }
    }

    /**
     * One browser tab: its URL, web view and tab-bar views. Selection styling and titles live
     * here, while the controller's tabs and currentTab decide which tab is shown.
     */
    public class Tab {
        public String url;
        private TabWebView webView;
        private LinearLayout tabView;
        private TextView titleView;
        private ImageView closeButton;
        public boolean isNew = true;

        public String getUrl() {
            return url;
        }

        /**
         * The URL field shows the new URL only when this tab is active.
         */
        public void setUrl(String url) {
            this.url = url;
            if (activeWebView == webView) {
                setUrlText(url);
            }
        }

        public void setSelected(boolean selected) {
            if (selected) {
                tabView.setBackgroundResource(resolveResourceId(R.attr.tabSelected));
                closeButton.setBackgroundResource(R.drawable.current_tab_close_button);
                titleView.setTextColor(Color.WHITE);
            } else {
                tabView.setBackgroundResource(resolveResourceId(R.attr.tabHidden));
                closeButton.setBackgroundResource(R.drawable.hidden_tab_close_button);
                titleView.setTextColor(-8355712);
            }
        }

        public void pause() {
            webView.onPause();
        }

        /**
         * Internal asset pages get fixed titles instead of the title passed in; other URLs, and a
         * null URL, keep it.
         */
        public void setTitle(String title) {
            if (url != null) {
                if (url.equals("file:///android_asset/PornSiteBlocked.html")) {
                    title = "Porn site blocked";
                } else if (url.equals("file:///android_asset/Bookmarks/Bookmarks.html")) {
                    title = "New tab";
                } else if (url.equals("file:///android_asset/Trial/DailyUsageLimitReached.html")) {
                    title = "Buy ExampleCo VR Browser";
                } else if (url.equals("file:///android_asset/Remote/RemoteConfig.html")) {
                    title = "Remote Control Config";
                }
            }
            titleView.setText(title);
        }

        public void resume() {
            webView.onResume();
        }

        /**
         * Saves the web view's state for Ctrl+Shift+T, removes the tab and fixes the selection.
         * Closing the current tab selects the one before it; for index 0 that becomes the new
         * first tab, or none if the list is now empty. Closing an earlier tab shifts currentTab
         * down by one. The web view is destroyed after the selection has moved off it. A tab not
         * in the list is ignored.
         */
        public void close() {
            int index = tabs.indexOf(this);
            if (index == -1) {
                return;
            }
            // Kept so that the tab can be reopened with Ctrl+Shift+T
            Bundle state = new Bundle();
            webView.saveState(state);
            closedTabs.add(state);
            tabs.remove(index);
            if (index == currentTab) {
                selectTab(index - 1);
            } else if (index < currentTab) {
                currentTab--;
            }
            webView.destroy();
            scheduleTabLayout();
            if (tabs.isEmpty()) {
                browserLayout.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        /**
         * Sends the theme background colour to the page as a CSS variable. The alpha byte is
         * masked off so the hex has six digits; for example, 0xFF1A1A1A becomes 1a1a1a.
         */
        public void applyTheme() {
            String script = "document.documentElement.style.setProperty('--background-color', '#"
                    + String.format("%06x", resolveColor(R.attr.browserBackgroundColor) & 0xffffff) + "');";
            webView.evaluateScript("javascript: (function() {" + script + "})();");
        }
    }

    /**
     * Web view for one tab. It keeps its Tab for the JavaScript bridge, uses quick scroll-bar
     * fading and no fading edges, and reports a visible area at least as large as the rendering
     * surface.
     */
    class TabWebView extends BrowserView {
        private Tab tab;
        private WebView webView;

        public TabWebView(Context context, Tab tab) {
            super(context, false, null);
            this.tab = tab;
            webView = (WebView) getWebView();
            webView.setScrollBarFadeDuration(1);
            webView.setScrollBarDefaultDelayBeforeFade(500);
            webView.setHorizontalFadingEdgeEnabled(false);
            webView.setVerticalFadingEdgeEnabled(false);
        }

        public Tab getTab() {
            return tab;
        }

        // Reports at least the whole surface as visible so that content outside the view is still rendered
        @Override
        public boolean getChildVisibleRect(View child, Rect rect, Point offset) {
            int surfaceTextureWidth = browserView.getSurfaceTextureWidth();
            int surfaceTextureHeight = browserView.getSurfaceTextureHeight();
            int width = getWidth();
            int height = getHeight();
            rect.left = 0;
            rect.top = 0;
            rect.right = width > surfaceTextureWidth ? width : surfaceTextureWidth;
            rect.bottom = height > surfaceTextureHeight ? height : surfaceTextureHeight;
            return true;
        }
    }

    /**
     * Applies the calibration values (depth, UI and content scale, IPD and four margins) to the
     * layout. Each value is loaded from preferences, changed by its menu buttons, clamped, saved
     * and shown. run then resizes the surface, scales the UI overlays and cursor, and moves the
     * cursor back onto the clicked button. It runs directly through update, or as a posted task
     * after a button click.
     */
    class CalibrationTask implements Runnable {
        private ToastManager.Toast zoomLimitToast;
        /**
         * Depth from the previous run, 0 before the first. It tells whether depth is moving up or
         * down past 100.
         */
        private int lastDepth;
        private boolean showMargins;
        /**
         * Button last clicked, so the cursor can be put back on it after the menu rescales;
         * cleared once that is done.
         */
        private View clickedButton;
        public CalibrationValue depth = new CalibrationValue();
        public CalibrationValue contentScale = new CalibrationValue();
        public CalibrationValue uiScale = new CalibrationValue();
        public CalibrationValue ipd = new CalibrationValue();
        public CalibrationValue rightMargin = new CalibrationValue();
        public CalibrationValue topMargin = new CalibrationValue();
        public CalibrationValue leftMargin = new CalibrationValue();
        public CalibrationValue bottomMargin = new CalibrationValue();
        private Runnable clampDepthTask;
        private Rect buttonRect;
        private TextView depthText;
        private TextView uiScaleText;
        private TextView contentScaleText;
        private TextView ipdText;
        private TextView rightMarginText;
        private TextView topMarginText;
        private TextView leftMarginText;
        private TextView bottomMarginText;

        CalibrationTask() {
            // Depth is kept between 50 and 200. Its text is written separately because it shows
            // steps, not percent.
            clampDepthTask = () -> clampAndSave(depth, 50, 200, null, "Depth");
            buttonRect = new Rect();
            depth.value = Prefs.getInt("Depth", 100);
            uiScale.value = Prefs.getInt("UI Scale", 80);
            contentScale.value = Prefs.getInt("Content Scale", 80);
            ipd.value = Prefs.getInt("IPD", 2);
            rightMargin.value = Prefs.getInt("Right Margin", 0);
            topMargin.value = Prefs.getInt("Top Margin", 0);
            leftMargin.value = Prefs.getInt("Left Margin", 0);
            bottomMargin.value = Prefs.getInt("Bottom Margin", 0);
            // Depth uses step -5, so its plus button lowers the value. Under the display formula
            // (100 - depth) / 5, the number shown still rises by one: 100 shows 0, 95 shows 1.
            bindButtons(depth, R.id.menuDepthPlusButton, R.id.menuDepthMinusButton, -5);
            bindButtons(uiScale, R.id.menuUIScalePlusButton, R.id.menuUIScaleMinusButton, 5);
            bindButtons(contentScale, R.id.menuContentScalePlusButton, R.id.menuContentScaleMinusButton, 5);
            bindButtons(ipd, R.id.menuIpdPlusButton, R.id.menuIpdMinusButton, 1);
            bindButtons(rightMargin, R.id.menuRightMarginPlusButton, R.id.menuRightMarginMinusButton, 1);
            bindButtons(topMargin, R.id.menuTopMarginPlusButton, R.id.menuTopMarginMinusButton, 1);
            bindButtons(leftMargin, R.id.menuLeftMarginPlusButton, R.id.menuLeftMarginMinusButton, 1);
            bindButtons(bottomMargin, R.id.menuBottomMarginPlusButton, R.id.menuBottomMarginMinusButton, 1);
            depthText = menuLayout.findViewById(R.id.menuDepthPercentText);
            uiScaleText = menuLayout.findViewById(R.id.menuUIScalePercentText);
            contentScaleText = menuLayout.findViewById(R.id.menuContentScalePercentText);
            ipdText = menuLayout.findViewById(R.id.menuIpdPercentText);
            rightMarginText = menuLayout.findViewById(R.id.menuRightMarginPercentText);
            topMarginText = menuLayout.findViewById(R.id.menuTopMarginPercentText);
            leftMarginText = menuLayout.findViewById(R.id.menuLeftMarginPercentText);
            bottomMarginText = menuLayout.findViewById(R.id.menuBottomMarginPercentText);
        }

        // Moves the cursor back onto the button that was clicked, since the menu got rescaled
        private void lookAtClickedButton() {
            // The button's centre in menu coordinates times the UI scale gives its position in
            // cursor space. moveTo notifies unless a gyroscope-plus-controller setup is active.
            if (clickedButton == null) {
                return;
            }
            clickedButton.getDrawingRect(buttonRect);
            menuLayout.offsetDescendantRectToMyCoords(clickedButton, buttonRect);
            float x = (buttonRect.left + buttonRect.right) * 0.5F * uiLayout.getScaleX();
            float y = (buttonRect.top + buttonRect.bottom) * 0.5F * uiLayout.getScaleY();
            cursor.moveTo(x, y, !isGyroscopeWithController());
            clickedButton = null;
        }

        private void bindButtons(CalibrationValue value, int plusButtonId, int minusButtonId, int step) {
            rootLayout.findViewById(plusButtonId).setOnClickListener(view -> increase(value, step, view));
            rootLayout.findViewById(minusButtonId).setOnClickListener(view -> decrease(value, step, view));
        }

        /**
         * Clamps into [min, max], shows the value with a percent sign when a text view is given,
         * and saves it under key.
         */
        private void clampAndSave(CalibrationValue value, int min, int max, TextView text, String key) {
            if (value.value < min) {
                value.value = min;
            }
            if (value.value > max) {
                value.value = max;
            }
            if (text != null) {
                text.setText(value.value + "%");
            }
            Prefs.putInt(key, value.value);
        }

        /**
         * The change is applied by a posted run, with margins shown.
         */
        private void decrease(CalibrationValue value, int step, View button) {
            value.value -= step;
            clickedButton = button;
            showMargins = true;
            runTask(this, "onCalibrationChangedTask");
        }

        private void increase(CalibrationValue value, int step, View button) {
            value.value += step;
            clickedButton = button;
            showMargins = true;
            runTask(this, "onCalibrationChangedTask");
        }

        /**
         * Reruns calibration at once. Passing true makes the calibration margins visible.
         */
        public void update(boolean showMargins) {
            this.showMargins = showMargins;
            run();
        }

        @Override
        public void run() {
            // Tab bar transitions are removed before the resize; layoutTabTask sets its own again
            // when it runs.
            tabBar.setLayoutTransition(null);
            if (showMargins) {
                browserView.setMarginsVisible(true);
            }
            clampDepthTask.run();
            int displayDepth = depth.value;
            // Zooming in beyond 100% is only possible while looking around is active
            if (depth.value > 100 && !isLookingAroundActive()) {
                // Cases with looking around off: stepping down from 110 to 105 stores 100 - 5 =
                // 95; stepping up from 100 to 105 snaps back to 100 with a toast. A value such as
                // 150 with lastDepth equal or 0 is shown as 100 but kept, so it returns once
                // looking around is active again.
                if (lastDepth != 0 && lastDepth != depth.value) {
                    if (lastDepth > depth.value) {
                        displayDepth = 100 - (lastDepth - depth.value);
                        depth.value = displayDepth;
                        clampDepthTask.run();
                    } else if (lastDepth < depth.value) {
                        depth.value = 100;
                        clampDepthTask.run();
                        if (zoomLimitToast == null) {
                            zoomLimitToast = toastManager.createToast("Can't zoom in more than this when looking-around is not enabled.", 2500);
                        }
                        toastManager.enqueue(zoomLimitToast, true);
                        displayDepth = 100;
                    }
                } else {
                    displayDepth = 100;
                }
            }
            lastDepth = depth.value;
            // Depth is shown in steps of 5 away from 100: 100 shows 0, 50 shows 10.
            depthText.setText(Integer.toString((100 - displayDepth) / 5));
            clampAndSave(uiScale, 40, 100, uiScaleText, "UI Scale");
            clampAndSave(contentScale, 40, 200, contentScaleText, "Content Scale");
            clampAndSave(ipd, 0, 30, ipdText, "IPD");
            clampAndSave(rightMargin, 0, 25, rightMarginText, "Right Margin");
            clampAndSave(topMargin, 0, 35, topMarginText, "Top Margin");
            clampAndSave(leftMargin, 0, 25, leftMarginText, "Left Margin");
            clampAndSave(bottomMargin, 0, 30, bottomMarginText, "Bottom Margin");
            browserView.setMargins(ipd.value, rightMargin.value, topMargin.value, leftMargin.value, bottomMargin.value);
            int browserWidth = browserView.getBrowserWidth();
            int browserHeight = browserView.getBrowserHeight();
            // Sizes are applied only in landscape with measured views. Otherwise the run is
            // retried 7 ms later, again and again, until the layout allows it.
            if (rootLayout.getWidth() >= rootLayout.getHeight() && browserWidth > 0 && browserHeight > 0
                    && uiLayout.getHeight() > 0) {
                // Example: content scale 80 and UI scale 80 with browser width 1000 give
                // contentFactor 1.25, a surface 1250 wide, and uiFactor 0.8 * 1.25 = 1.0.
                float contentFactor = 100.0F / contentScale.value;
                int width = (int) (browserWidth * contentFactor);
                int height = (int) (browserHeight * contentFactor);
                surfaceLayout.getLayoutParams().width = width;
                surfaceLayout.getLayoutParams().height = height;
                // The depth percent becomes the browser scale: 100 gives 1.0, 50 gives 0.5.
                float scale = displayDepth * 0.01F;
                browserView.setScale(scale);
                float uiFactor = uiScale.value / 100.0F * contentFactor;
                browserView.setUiScale(uiFactor);
                uiLayout.setScaleX(uiFactor);
                uiLayout.setScaleY(uiFactor);
                float growth = uiFactor - 1.0F;
                // The margins make uiLayout's scaled width match the surface. Example: uiFactor
                // 0.8, width 1000, growth -0.2 give -250 in total, -125 per side, so 1250 * 0.8 =
                // 1000. At uiFactor 1.0 the total is (int)(-1.99) = -1, which halves to 0.
                setCenteredMargins(uiLayout, (int) (width * growth / uiFactor - 1.99F), (int) (uiLayout.getHeight() * growth - 1.99F));
                scaleView(menuLayout, width, height, uiFactor);
                scaleView(keyboardLayout, width, height, uiFactor);
                scaleView(alertLayout, width, height, uiFactor);
                scaleView(popupLayout, width, height, uiFactor);
                scaleView(toastLayout, width, height, uiFactor);
                toolTipText.setScaleX(uiFactor);
                toolTipText.setScaleY(uiFactor);
                hoveringButtons.setScaleX(uiFactor);
                hoveringButtons.setScaleY(uiFactor);
                fixKeyboardLayout();
                scheduleTabLayout();
                // onMouseMoved uses cursorScale; cursorView and the cursor itself take the content
                // factor.
                cursorScale = contentFactor / scale;
                cursorView.setScaleX(contentFactor);
                cursorView.setScaleY(contentFactor);
                cursor.setScale(contentFactor);
                browserLayers.requestLayout();
                // Moves the cursor back onto the clicked button 17 ms later.
                if (clickedButton != null) {
                    runTaskDelayed(() -> lookAtClickedButton(), "Look at calibration button", 17L);
                }
                return;
            }
            // Layout isn't ready yet, try again shortly
            runTaskDelayed(this, "onCalibrationChanged", 7L);
        }
    }

    /**
     * Mutable int holder, so the shared clamp and button helpers can change a value in place.
     */
    private class CalibrationValue {
        public int value;

        public CalibrationValue() {}
    }

    /**
     * Frame callback that runs once per requestFrame. The scheduled flag keeps a single callback
     * queued, and doFrame clears it before working. It turns the cursor position into camera
     * angles while looking around in dual-pane mode with a pointing device, and otherwise resets
     * them to zero. With a mouse connected it also re-syncs the cursor through onMouseMoved.
     */
    private class FrameLoop implements Choreographer.FrameCallback {
        private boolean scheduled;
        private Choreographer choreographer = Choreographer.getInstance();

        public void request() {
            synchronized (this) {
                if (scheduled) {
                    return;
                }
                scheduled = true;
                choreographer.postFrameCallback(this);
            }
        }

        @Override
        public void doFrame(long frameTimeNanos) {
            synchronized (this) {
                scheduled = false;
                if (lookingAround && browserView.isDualPane() && isPointingDeviceActive()) {
                    // Cursor position normalized to [-1, 1] drives the head offset
                    int maxX = cursor.getWidth() - 1;
                    int maxY = cursor.getHeight() - 1;
                    // Example: width 1001 gives maxX 1000, so screen x 750 maps to 0.75 * 2 - 1 =
                    // 0.5, and the edges map to -1 and 1.
                    float x = cursor.getScreenX() / maxX * 2.0F - 1.0F;
                    float y = cursor.getScreenY() / maxY * 2.0F - 1.0F;
                    browserView.setCameraAngles(-x * 0.1224F, 0.1224F * y, y * 6.1224F, x * 6.1224F);
                } else {
                    browserView.setCameraAngles(0.0F, 0.0F, 0.0F, 0.0F);
                }
                if (mouseDetector.isConnected()) {
                    onMouseMoved(0.0F, 0.0F, false);
                }
            }
        }
    }

    /**
     * Display class set by detectScreenSize from the pixel dimensions.
     */
    private enum ScreenSize {
        FHD,
        HD,
        LESS_THAN_HD
    }

    /**
     * Provider class set by detectWebViewProvider and reported to pages by
     * JavascriptBridge.getWebViewProvider.
     */
    private enum WebViewProviderType {
        WEBVIEW,
        CHROME,
        UNKNOWN
    }
}
