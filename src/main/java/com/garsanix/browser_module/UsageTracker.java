/*
 * Enforces a daily usage limit unless the "remove_restrictions" product has been bought. A
 * main-thread Handler runs tickTask once a minute while tracking, and each tick goes through
 * trackUsage, which resets the stored daily count when the calendar day changes, adds to it, and
 * reports the warning, the limit and what remains to the UsageListener. Through its
 * BillingManager, a purchase check sets mobileSite, which is saved in Prefs and makes
 * startTracking skip tracking. A separate ticker adds one to a lifetime total each minute, whether
 * or not daily tracking runs.
 */
package com.garsanix.browser_module;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.Calendar;
import java.util.List;

public class UsageTracker {

    abstract class PeriodicTask implements Runnable {
        boolean running = true;
    }

    interface UsageListener {
        void onUsageRollback();
        void onUsageWarning();
        void onUsageUpdated(long secondsLeft);
        void onLimitReached();
        void onLimitLifted();
        void onMobileSiteChanged(boolean mobileSite);
        void onRestrictionsRemoved();
        void onUsageAdvance();
    }

    Handler handler;
    UsageListener listener;
    BillingManager billing;
    PeriodicTask tickTask;
    // If the user has a premium version, we don't track usage. The mobile site option
    // is enabled if and only if the user has a premium version.
    boolean mobileSite = false;
    boolean limitReached = false;
    boolean warned = false;

    Runnable usageTicker;

    public UsageTracker(Activity activity, UsageListener listener) {
        this.listener = listener;
        mobileSite = Prefs.getString("Desktop site request", "").equals("Mobile");
        // onReady does nothing; purchases are reported only after refreshBilling or a completed
        // purchase.
        billing = new BillingManager(activity, new BillingManager.BillingListener() {
            @Override
            public void onReady() {
            }

            @Override
            public void onPurchasesLoaded(List<Purchase> purchases) {
                boolean premium = false;
                for(Purchase p : purchases) {
                    switch(p.getSku()) {
                        case "remove_restrictions":
                            // mobileSite is assigned only after the loop, so each matching
                            // purchase calls onRestrictionsRemoved while it still reads false.
                            if(!mobileSite) {
                                listener.onRestrictionsRemoved();
                            }
                            premium = true;
                            break;
                    }
                }
                // A load with no matching purchase turns mobileSite off again, and the listener
                // hears the new value either way.
                mobileSite = premium;
                Prefs.putString("Desktop site request", mobileSite ? "Mobile" : "Desktop");
                listener.onMobileSiteChanged(mobileSite);
            }
        });
        handler = new Handler(Looper.getMainLooper());
        tickTask = new PeriodicTask() {
            @Override
            public void run() {
                // startTracking sets running, so the first run after it adds 0 and each later run,
                // a minute apart, adds 1.
                trackUsage(running ? 0 : 1);
                running = false;
                handler.postDelayed(this, 60000L);
            }
        };
        usageTicker = new Runnable() {
            @Override
            public void run() {
                Prefs.putLong("Total usage", Prefs.getLong("Total usage", 0)+1);
                handler.postDelayed(this, 60000L);
            }
        };
    }

    final void trackUsage(long elapsed) {
        Calendar currentWeekdayCalendar = Calendar.getInstance();
        currentWeekdayCalendar.set(Calendar.MILLISECOND, 0);
        currentWeekdayCalendar.set(Calendar.SECOND, 0);
        currentWeekdayCalendar.set(Calendar.MINUTE, 0);
        // HOUR with AM_PM set to AM gives midnight on the 12-hour clock, so both times fall on the
        // start of their day.
        currentWeekdayCalendar.set(Calendar.HOUR, 0);
        currentWeekdayCalendar.set(Calendar.AM_PM, Calendar.AM);
        long currentWeekday = currentWeekdayCalendar.getTimeInMillis();
        long lastWeekday = Prefs.getLong("Last usage reset time", 0);
        // With no stored reset time yesterday is used, so the first call always counts as a new
        // day and resets the count.
        if(lastWeekday == 0) {
            currentWeekdayCalendar.add(Calendar.HOUR, -24);
        } else {
            currentWeekdayCalendar.setTimeInMillis(lastWeekday);
        }
        currentWeekdayCalendar.set(Calendar.MILLISECOND, 0);
        currentWeekdayCalendar.set(Calendar.SECOND, 0);
        currentWeekdayCalendar.set(Calendar.MINUTE, 0);
        currentWeekdayCalendar.set(Calendar.HOUR, 0);
        currentWeekdayCalendar.set(Calendar.AM_PM, Calendar.AM);
        lastWeekday = currentWeekdayCalendar.getTimeInMillis();
        if(lastWeekday != currentWeekday) {
            Prefs.putLong("Daily usage duration", 0);
            Prefs.putLong("Last usage reset time", currentWeekday);
            warned = false;
            if(limitReached) {
                unlockUsage();
            }
            // A stored day earlier than today calls onUsageRollback; one later than today, as
            // after the clock is set back, calls onUsageAdvance.
            if(lastWeekday < currentWeekday) {
                listener.onUsageRollback();
            } else {
                listener.onUsageAdvance();
            }
            // The tick that finds a new day adds nothing.
            elapsed = 0;
        }
        if(limitReached) {
            elapsed = 0;
        }
        long dailyUsageSeconds = elapsed+Prefs.getLong("Daily usage duration", 0);
        Prefs.putLong("Daily usage duration", dailyUsageSeconds);
        // Example: at 59 a tick makes 60 and locks, the warning check that follows is skipped, and
        // the listener gets 0 left. At 54 a tick makes 55, and 60 - 55 = 5 fires the one warning
        // of the day.
        if(!limitReached && dailyUsageSeconds >= 60L) {
            lockUsage();
        }
        if(!warned && !limitReached && 60L-dailyUsageSeconds <= 5L) {
            listener.onUsageWarning();
            warned = true;
        }
        listener.onUsageUpdated(60L-dailyUsageSeconds);
    }

    private void scheduleTicker() {
        // Removing first keeps a single ticker chain when start is called more than once;
        // startTracking does the same for tickTask.
        handler.removeCallbacks(usageTicker);
        handler.postDelayed(usageTicker, 60000L);
    }

    private void refreshBilling() {
        // 0 is the OK setup code; until setup reports it, getResponseCode returns -1 and the
        // refresh is skipped.
        if(billing != null && billing.getResponseCode() == 0) {
            billing.refreshPurchases();
        }
    }

    public void removeRestrictions() {
        billing.buy("remove_restrictions", BillingClient.SkuType.INAPP);
    }

    public void startTracking() {
        handler.removeCallbacks(tickTask);
        if(mobileSite) {
            if(limitReached) {
                unlockUsage();
            }
            return;
        }
        tickTask.running = true;
        handler.post(tickTask);
    }

    public void lockUsage() {
        limitReached = true;
        listener.onLimitReached();
    }
    
    public void unlockUsage() {
        limitReached = false;
        listener.onLimitLifted();
    }
    
    public boolean isMobileSite() {
        return mobileSite;
    }
    
    public boolean isLimitReached() {
        return limitReached;
    }
    
    public long getTotalUsage() {
        return Prefs.getLong("Total usage", 0);
    }

    public void stopTracking() {
        handler.removeCallbacks(tickTask);
        handler.removeCallbacks(usageTicker);
    }

    public void start() {
        // The refresh is tried once, 5 s later; if billing setup hasn't succeeded by then, this
        // start does not refresh purchases.
        handler.postDelayed(() -> refreshBilling(), 5000);
        startTracking();
        scheduleTicker();
    }

    public void destroyBilling() {
        if(billing != null) {
            billing.destroy();
        }
    }
}
