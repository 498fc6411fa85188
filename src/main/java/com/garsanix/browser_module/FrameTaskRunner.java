/*
 * Schedules tasks on a Handler for the given looper, either at once, after a delay, or batched to
 * run when the next display frame starts. The constructor registers with the Choreographer and
 * doFrame registers again on every frame, so the frame loop keeps running for the life of the
 * object. Tasks added while a batch runs go into pendingTasks and wait for the following frame.
 */
package com.garsanix.browser_module;

import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

import java.util.ArrayList;

public class FrameTaskRunner implements Choreographer.FrameCallback {
    private Choreographer choreographer = Choreographer.getInstance();
    protected Handler handler;
    private ArrayList<Runnable> pendingTasks = new ArrayList<>();
    private ArrayList<Runnable> runningTasks = new ArrayList<>();

    public FrameTaskRunner(Looper mainLooper) {
        handler = new Handler(mainLooper);
        choreographer.postFrameCallback(this);
    }

    public void cancel(Runnable r) {
        handler.removeCallbacks(r);
        synchronized (pendingTasks) {
            pendingTasks.remove(r);
        }
        synchronized (runningTasks) {
            runningTasks.remove(r);
        }
    }

    public void post(Runnable r, String name) {
        handler.post(r);
    }

    public void postDelayed(Runnable r, String name, long delay) {
        handler.postDelayed(r, delay);
    }

    public void postOnFrame(Runnable r, String name) {
        synchronized (pendingTasks) {
            pendingTasks.add(r);
        }
    }


    @Override
    public void doFrame(long frameTimeNanos) {
        // Posted again before any task runs, so an exception thrown by a task doesn't stop later
        // frames.
        choreographer.postFrameCallback(this);
        synchronized (runningTasks) {
            synchronized (pendingTasks) {
                runningTasks.clear();
                runningTasks.addAll(pendingTasks);
                pendingTasks.clear();
            }
            // Taken off before it runs, so that a task can cancel itself or a later one of this frame
            while (!runningTasks.isEmpty()) {
                Runnable r = runningTasks.remove(0);
                r.run();
            }
        }
    }

}
