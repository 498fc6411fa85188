/*
 * Receives remote cursor input over a line-based link and replays it to a RemoteCursorListener in
 * step with frames. Subclasses supply the transport. connect posts handleServerStart to a private
 * high-priority handler thread, which blocks in openServer and on success starts two loops there.
 * pollInput reads one line per pass into timed entries in a reusable ring of CursorEvents, then
 * reposts after 5 ms. checkKeepAlive sends KA every 500 ms and drops the client after 2.8 s
 * without one back. On the frame scheduler, scheduleDispatch reposts itself each frame and runs
 * dispatchEvents 8 ms later, which fires due entries in order and merges consecutive motions into
 * single onMove calls.
 */
package com.garsanix.browser_module;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import java.util.ListIterator;

public abstract class RemoteCursorConnection {
    public enum ConnectionResult {
        SUCCESS,
        FAILED_OTHER,
        FAILED_SOCKET_CLOSED,
        FAILED_ADDRESS_ALREADY_IN_USE,
        FAILED_BLUETOOTH_NOT_SUPPORTED,
        FAILED_BLUETOOTH_NOT_ENABLED,
        FAILED_BLUETOOTH_JUST_DISABLED
    }

    /**
     * Callbacks arrive on different threads: connection status from the handler thread, and cursor
     * and button events from dispatchEvents on the frame scheduler.
     */
    public interface RemoteCursorListener extends CursorEventListener {
        void onStatusChanged(ConnectionResult result);
        void onConnected();
        void onNotResponding();
    }

    protected abstract String readLine();
    protected abstract void sendMessage(String message);
    protected abstract ConnectionResult openServer();
    protected abstract void closeConnection();
    public abstract boolean isAccepting();
    public abstract boolean isClientConnected();
    private HandlerThread handlerThread;
    private Handler handler;
    /**
     * Each lock pairs one loop with disconnect: the loop checks its runnable under the lock and
     * disconnect clears it under the same lock, so a pass already running cannot repost itself
     * afterwards.
     */
    private Object readLock = new Object();
    private Object keepAliveLock = new Object();
    private long lastKeepAliveTime;
    private Runnable pollRunnable;
    private Runnable keepAliveRunnable;
    private boolean enabled;

    /**
     * One slot of the ring; pending marks an entry not yet fired.
     */
    private class CursorEvent {
        public long time;
        private boolean pending;
        public float dx;
        public float dy;
        public EventHandler handler;
        public void setMotion(float dx, float dy, long time, EventHandler handler) {
            schedule(time, handler);
            this.dx = dx;
            this.dy = dy;
        }
        public void schedule(long time, EventHandler handler) {
            this.pending = true;
            this.time = time;
            this.handler = handler;
        }
        public boolean isPending() {
            return pending;
        }
        public void fire() {
            handler.handle(this);
            pending = false;
        }
    }
    /**
     * The item policy counts slots that are no longer pending as matching and creates fresh
     * CursorEvents when asked.
     */
    private CyclicList<CursorEvent> eventQueue = new CyclicList<>(new CyclicList.ItemPolicy<CursorEvent>() {
        @Override
        public boolean matches(CursorEvent c) {
            return !c.isPending();
        }
        @Override
        public CursorEvent newItem() {
            return new CursorEvent();
        }
    });
    /**
     * queueIndex is where dispatchEvents resumes; lastEventTime is the due time of the newest
     * entry, so the remote's gaps are laid end to end.
     */
    private int queueIndex;
    private long lastEventTime;
    private EventHandler noOpHandler = new EventHandler() {@Override public void handle(CursorEvent e) {}};
    private EventHandler touchDownHandler = new EventHandler() {@Override public void handle(CursorEvent e) {
        listener.onTriggerDown();
    }};
    private EventHandler touchUpHandler = new EventHandler() {@Override public void handle(CursorEvent e) {
        listener.onTriggerUp();
    }};
    private EventHandler vDownPressHandler = new EventHandler() {@Override public void handle(CursorEvent e) {
        listener.onBackDown();
    }};
    private EventHandler vDownReleaseHandler = new EventHandler() {@Override public void handle(CursorEvent e) {
        listener.onBackUp();
    }};
    private EventHandler vUpPressHandler = new EventHandler() {@Override public void handle(CursorEvent e) {
        listener.onHomeDown();
    }};
    private EventHandler vUpReleaseHandler = new EventHandler() {@Override public void handle(CursorEvent e) {
        listener.onHomeUp();
    }};
    private abstract class EventHandler {public abstract void handle(CursorEvent e);}
    RemoteCursorListener listener;
    private boolean starting;
    /**
     * Adds the remote's gap before this event, shrunk to 95%, to the previous entry's time, which
     * lets a backlog drain; a past time is clamped to now, and a time over 1000 ms ahead is
     * capped. Example: last entry 5000, now 5010, gap 20 gives 5000 + 19 - 5010 = 9, so the event
     * is due at 5019; a gap of 5 gives -6, clamped to 0, so it is due at 5010.
     */
    private long computeEventTime(int timeBeforeThis) {
        long time = SystemClock.uptimeMillis();
        int duration = (int)(lastEventTime + (int)(timeBeforeThis * 0.95f) - time);
        if (duration < 0)
            duration = 0;
        lastEventTime = time + (duration > 1000 ? 1000 : duration);
        return lastEventTime;
    }
    private void enqueueEvent(String event, EventHandler handler) {
        String tokens[] = event.split(",");
        long idleTime = 0;
        // Field 3 of the comma-separated line is the gap in ms; if it is missing or malformed the
        // time stays 0, which dispatchEvents treats as already due.
        try {idleTime = computeEventTime(Integer.parseInt(tokens[3]));} catch (Exception e) {}
        synchronized (eventQueue) {
            eventQueue.next().schedule(idleTime, handler);
        }
    }
    private void enqueueMotionEvent(String event) {
        String tokens[] = event.split(",");
        long idleTime = 0;
        float dx = 0;
        float dy = 0;
        // dx and dy come from fields 1 and 2; a parse failure leaves the remaining values at 0.
        // The no-op handler is what marks the entry as a motion for dispatchEvents.
        try {
            dx = Float.parseFloat(tokens[1]);
            dy = Float.parseFloat(tokens[2]);
            idleTime = computeEventTime(Integer.parseInt(tokens[3]));
        } catch (Exception e) {}
        synchronized (eventQueue) {
            eventQueue.next().setMotion(dx, dy, idleTime, noOpHandler);
        }
    }
    private void handleMessage(String msg) {
        if (!msg.equals("")) {
            EventHandler handler = null;
            // The prefixes do not overlap, so the order of the checks below does not change which
            // handler is chosen; empty lines are skipped.
            if (msg.startsWith("M")) { //receives motion event line by line, and enqueue it instead of handling it directly to use the idle time indication
                enqueueMotionEvent(msg);
            } else {
                if (msg.startsWith("TD"))
                    handler = touchDownHandler;
                else if (msg.startsWith("TU"))
                    handler = touchUpHandler;
                else if (msg.startsWith("VDP"))
                    handler = vDownPressHandler;
                else if (msg.startsWith("VDR"))
                    handler = vDownReleaseHandler;
                else if (msg.startsWith("VUP"))
                    handler = vUpPressHandler;
                else if (msg.startsWith("VUR"))
                    handler = vUpReleaseHandler;
                else if (msg.equals("Examplesoft VR Browser?")) {
                    //answer the client's handshake query
                    this.handler.post(this::sendHandshake);
                    return;
                } else {
                    //ignore
                    Log.e("sdf", "Received abnormal data from remote: " + msg);
                    return;
                }
                // Button events are queued with their timing too, so they fire in order with the
                // motions around them.
                enqueueEvent(msg, handler);
            }
        }
    }
    private void startPolling() {
        // The keep-alive clock starts now, so a new client has the full 2.8 s before its first KA
        // must arrive.
        lastKeepAliveTime = SystemClock.uptimeMillis();
        pollRunnable = () -> pollInput();
        handler.post(pollRunnable);
        keepAliveRunnable = () -> checkKeepAlive();
        handler.post(keepAliveRunnable);
    }
    /**
     * Walks at most one full turn from queueIndex, wrapping to the start, and stops at the first
     * slot that is free or not yet due, so entries fire in arrival order. Motion deltas are summed
     * and flushed as one onMove before the next button event and at the end. Example: due entries
     * M(1,0), M(2,1), TD, M(0,3) give onMove(3,1), then onTriggerDown, then onMove(0,3).
     */
    private void dispatchEvents() {
        synchronized (eventQueue) {
            long time = SystemClock.uptimeMillis();
            ListIterator<CursorEvent> iter = eventQueue.iteratorAt(queueIndex);
            int length = eventQueue.size();
            float dx = 0, dy = 0;
            for (int i = 0; i < length; i++) {
                if (!iter.hasNext())
                    iter = eventQueue.iteratorAt(0);
                CursorEvent ce = iter.next();
                if (!ce.isPending() || ce.time > time)
                    break;
                if (ce.handler == noOpHandler) {
                    dx += ce.dx;
                    dy += ce.dy;
                } else if (dx != 0 || dy != 0) {
                    listener.onMove(dx, dy);
                    dx = 0;
                    dy = 0;
                }
                ce.fire();
                queueIndex = (queueIndex + 1) % length;
            }
            if (dx != 0 || dy != 0) {
                listener.onMove(dx, dy);
            }
        }
    }
    private FrameTaskRunner scheduler;
    private Runnable dispatchEventsRunnable = () -> dispatchEvents();
    private Runnable dispatchFrameRunnable = () -> scheduleDispatch();
    /**
     * Reposts itself every frame and schedules a dispatch 8 ms after each frame; stop cancels
     * dispatchFrameRunnable.
     */
    private void scheduleDispatch() {
        scheduler.postDelayed(dispatchEventsRunnable, "Dispatch remote cursor events each frame displaced", 8);
        scheduler.postOnFrame(dispatchFrameRunnable, "Dispatch remote cursor events each frame");
    }
    public RemoteCursorConnection(FrameTaskRunner scheduler, RemoteCursorListener listener) {
        this.listener = listener;
        this.scheduler = scheduler;
        // The blocking openServer, the polls and the keep-alive checks all share this one thread
        // at urgent-audio priority; raisePriority also sets its Java thread priority to the
        // maximum.
        handlerThread = new HandlerThread(getClass().getSimpleName(), Process.THREAD_PRIORITY_URGENT_AUDIO);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        handler.post(() -> raisePriority());
    }

    private void sendHandshake() {
        sendMessage("besm Allah 2");
    }

    private void pollInput() {
        synchronized (readLock) {
            // After disconnect has cleared pollRunnable, a pass that was already queued stops here
            // instead of reading.
            if (pollRunnable == null) //not polling anymore !
                return;
            //get input and handle it or buffer it
            String input = readLine();
            if (input != null) {
                String[] inputs = {input};
                for (int i = 0; i < inputs.length; i++) {
                    String msg = inputs[i];
                    if (msg.equals("KA")) {
                        lastKeepAliveTime = SystemClock.uptimeMillis();
                    } else {
                        handleMessage(msg);
                    }
                }
            }
            // Reposts even when no line arrived, so the loop keeps running until disconnect; each
            // pass handles at most one line.
            handler.postDelayed(pollRunnable, 5);
        }
    }
    private void checkKeepAlive() {
        synchronized (keepAliveLock) {
            if (keepAliveRunnable == null)
                return;
            if (isClientConnected()) {
                sendMessage("KA");
                long sinceLast = SystemClock.uptimeMillis() - lastKeepAliveTime;
                // More than 2800 ms since the last KA from the remote counts as lost; while no
                // client is connected the check only reschedules.
                if (sinceLast > 1000 * 2.8f) {
                    // Runs while holding keepAliveLock; Java monitors are reentrant, so disconnect
                    // can take the same lock again on this thread.
                    disconnect(true);
                    return;
                }
            }
            handler.postDelayed(keepAliveRunnable, 500); //2.8 sec without a keep-alive before kill
        }
    }
    private static void raisePriority() {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
    }

    private void handleServerStart() {
        // A start asked for while an earlier one ran (such as after a port change) waits for it, and is
        // only needed when that one ended without a server or a client
        starting = false;
        if (isAccepting() || isClientConnected())
            return;
        // openServer blocks this handler thread until a client connects or the listener is closed,
        // so nothing else posted to it runs in the meantime.
        ConnectionResult r = openServer();//blocking operation
        switch (r) {
            case SUCCESS:
                startPolling();
                listener.onConnected();
                Log.e("sdf", "Remote server started");
                break;
            default:
                listener.onStatusChanged(r);
                Log.e("sdf", "Remote cursor: Couldn't start server socket: " + r.toString());
                break;
        }
    }

    public void setEnabled(boolean enabled) {
        // Setting the current value again does nothing; the flag changes only after connect or
        // disconnect has been called.
        if (this.enabled == enabled)
            return;
        if (enabled)
            connect();
        else
            disconnect(false);
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void stop() {
        // Leaves enabled unchanged, so a later start reconnects.
        if (enabled)
            disconnect(false);
        scheduler.cancel(dispatchFrameRunnable);
    }

    /**
     * connectedBefore decides whether the loss is reported to the listener; checkKeepAlive passes
     * true.
     */
    protected void disconnect(boolean connectedBefore) {
        synchronized (readLock) {
            handler.removeCallbacks(pollRunnable);
            pollRunnable = null;
        }
        synchronized (keepAliveLock) {
            handler.removeCallbacks(keepAliveRunnable);
            keepAliveRunnable = null;
        }
        // Closing the listener makes a pending accept fail, which ends a handleServerStart that is
        // still waiting.
        closeConnection();
        if (connectedBefore) {
            listener.onText("remote cursor disconnection");
            listener.onNotResponding();
        }
    }
    /** Drops the client and, while enabled, accepts the next one. */
    public void disconnect() {
        disconnect(false);
        if (enabled)
            connect();
    }
    public void start() {
        if (enabled)
            connect();
        scheduler.post(dispatchFrameRunnable, "Dispatch remote cursor events each frame");
    }
    public void connect() {
        synchronized (this) {
            // starting covers the gap until handleServerStart runs and isAccepting covers the wait
            // in accept, so repeated calls do not post a second start.
            if (starting || isAccepting()) return;
            starting = true;
            handler.post(() -> handleServerStart());
        }
    }
}
