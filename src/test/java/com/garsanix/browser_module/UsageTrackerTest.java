/*
 * Drives a UsageTracker with Robolectric's main-looper clock and records every listener callback
 * as a string in heard, so tests can compare whole sequences. Prefs hold the used minutes and the
 * last reset time. Each test resets Prefs first, then seeds them to set up the day it needs. The
 * tests check the countdown from a 60-minute allowance, a single warning, reaching and lifting the
 * limit, telling a clock set back apart from a new day, and that purchases which don't check out
 * leave the limit in force.
 */
package com.garsanix.browser_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UsageTrackerTest {
    final List<String> heard = new ArrayList<>();
    UsageTracker tracker;

    @Before
    public void startTracker() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        TestHost.resetPrefs(activity);
        tracker = new UsageTracker(activity, new UsageTracker.UsageListener() {
            public void onUsageRollback() { heard.add("new day"); }
            public void onUsageWarning() { heard.add("warning"); }
            public void onUsageUpdated(long minutesLeft) { heard.add(Long.toString(minutesLeft)); }
            public void onLimitReached() { heard.add("limit reached"); }
            public void onLimitLifted() { heard.add("limit lifted"); }
            public void onMobileSiteChanged(boolean unlimited) { heard.add("unlimited " + unlimited); }
            public void onRestrictionsRemoved() { heard.add("restrictions removed"); }
            public void onUsageAdvance() { heard.add("clock turned back"); }
        });
    }

    private void minutes(int count) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(count));
    }

    @Test
    public void minutesAddUpWhileTrackingThenWarnOnceAndReachTheLimit() {
        tracker.start();
        // Idling for zero minutes runs only what start posted. On a fresh start this is a new day
        // with all 60 minutes left.
        minutes(0);
        assertEquals(List.of("new day", "60"), heard);
        minutes(30);
        tracker.stopTracking();
        // The 120 minutes after stopTracking are not counted; only the 30 tracked minutes reach
        // Prefs.
        minutes(120);
        assertEquals(30, Prefs.getLong("Daily usage duration", -1));

        heard.clear();
        tracker.startTracking();
        minutes(30);
        // With 30 minutes already used, the count starts at 30 and falls by one each minute. The
        // warning comes just before 5, and the limit just before 0. That gives 31 updates and two
        // events, 33 entries in all.
        assertEquals(List.of("30", "29", "28", "27", "26", "25", "24", "23", "22", "21", "20", "19", "18", "17", "16", "15", "14",
                "13", "12", "11", "10", "9", "8", "7", "6", "warning", "5", "4", "3", "2", "1", "limit reached", "0"), heard.subList(0, 33));
        assertTrue(tracker.isLimitReached());
        assertEquals(1, heard.stream().filter("warning"::equals).count());
    }

    @Test
    public void aNewDayLiftsTheLimitAndAClockSetBackIsToldApart() {
        // Seeding today's midnight and 60 used minutes makes the tracker start with the limit
        // already reached.
        Prefs.putLong("Last usage reset time", TestHost.midnight(0));
        Prefs.putLong("Daily usage duration", 60);
        tracker.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(tracker.isLimitReached());

        // Moving the last reset back to yesterday's midnight makes the next check start a new day.
        // The limit is lifted first, then the day resets and 60 minutes are reported.
        Prefs.putLong("Last usage reset time", TestHost.midnight(-1));
        heard.clear();
        minutes(1);
        assertEquals(List.of("limit lifted", "new day", "60"), heard);
        assertFalse(tracker.isLimitReached());

        // A reset time two days ahead of today is reported through onUsageAdvance instead of as a
        // new day, though 60 minutes are still reported.
        Prefs.putLong("Last usage reset time", TestHost.midnight(2));
        heard.clear();
        minutes(1);
        assertEquals(List.of("clock turned back", "60"), heard);
    }

    @Test
    public void unpaidPurchaseAndForgedPurchaseLeaveTheLimitInForce() throws Exception {
        Prefs.putLong("Last usage reset time", TestHost.midnight(0));
        Prefs.putLong("Daily usage duration", 60);
        tracker.start();
        minutes(0);
        // Asking to remove restrictions with no completed purchase leaves the limit in force.
        tracker.removeRestrictions();
        minutes(1);
        assertTrue(tracker.isLimitReached());

        // A remove_restrictions purchase is placed in the store, and the tracker reads it on
        // restart. The purchase is expected to be rejected: the site stays limited, no removal is
        // reported, and the limit remains.
        Purchase.handToStore(new Purchase("{\"productId\":\"remove_restrictions\"}", "Zm9yZ2Vk"));
        heard.clear();
        tracker.stopTracking();
        tracker.start();
        minutes(1);
        assertTrue(heard.contains("unlimited false"));
        assertFalse(heard.contains("restrictions removed"));
        assertFalse(tracker.isMobileSite());
        assertTrue(tracker.isLimitReached());
    }
}
