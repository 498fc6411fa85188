/*
 * Shows queued text messages one at a time in a single TextView placed over a FrameLayout, near a
 * point given by an AnchorProvider and kept inside the container's margins. enqueue adds a Toast
 * and, when nothing is being shown, starts advanceRunnable, which takes the next Toast, shows it
 * and posts itself again after the Toast's duration until the queue is empty. Switching from a
 * visible message hides the view first and lets hideTask show the new text 200 ms later. stop and
 * resume pause this loop, and attachTo can move the view to another container.
 */
package com.garsanix.browser_module;

import android.animation.LayoutTransition;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ToastManager {

    public interface AnchorProvider {
        float getAnchorX();
        float getAnchorY();
        int getAnchorWidth();
    }

    /**
     * No equals is defined, so skipIfQueued compares by identity; callers must reuse the same
     * instance to avoid duplicates.
     */
    public class Toast {
        public String text;
        public int durationMs;

        public Toast(String text, int durationMs){
            this.text = text;
            this.durationMs = durationMs;
        }
    }

    private FrameLayout container;
    private TextView textView;
    private Toast currentMessage;
    private ArrayList<Toast> queue = new ArrayList<>();
    private TextRunnable hideTask = new TextRunnable();
    private int marginPx;
    private int verticalOffsetPx;
    private AnchorProvider anchorProvider;
    private boolean paused;
    /**
     * True from the moment an advance is posted until the queue drains; it keeps enqueue from
     * starting a second advance loop.
     */
    private boolean showing = false;
    private int currentDurationMs;


    /**
     * The view's size is only known after layout, so the position is redone whenever its bounds
     * change.
     */
    private void onLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        updatePosition();
    }

    private void showText(String text) {
        textView.setVisibility(View.VISIBLE);
        textView.setText(text);
        // Example: anchor width 1000 and margin 20 give (1000 - 40) * 0.701224 = 673.2, so lines
        // wrap at 673 px.
        float maxWidth = (anchorProvider.getAnchorWidth() - marginPx * 2) * 0.701224f;
        textView.setMaxWidth((int) maxWidth);
        updatePosition();
    }

    private void updatePosition() {
        // Position the toast. We don't want it touching the edges.
        float anchorX = anchorProvider.getAnchorX();
        float anchorY = anchorProvider.getAnchorY();
        float toastWidth = textView.getWidth();
        float toastHeight = textView.getHeight();
        float containerWidth = container.getWidth();
        float containerHeight = container.getHeight();
        // Centred on the anchor, then clamped: anchorX 100, width 300 and margin 16 give -50,
        // moved to 16. The right clamp runs last, so a toast wider than the space between margins
        // ends at the right margin.
        float newLeft = anchorX - textView.getWidth() * 0.5f;
        float top = anchorY + verticalOffsetPx;
        if (newLeft < marginPx) {
            newLeft = marginPx;
        }
        if (newLeft + toastWidth > containerWidth - marginPx) {
            newLeft = containerWidth - marginPx - toastWidth;
        }
        if (top < marginPx) {
            top = marginPx;
        }
        if (top + toastHeight > containerHeight - marginPx) {
            top = containerHeight - marginPx - toastHeight;
        }
        textView.setTranslationX(newLeft);
        textView.setTranslationY(top);
    }

    public ToastManager(FrameLayout container, AnchorProvider anchorProvider) {
        attachTo(container);
        this.anchorProvider = anchorProvider;
    }

    public Toast createToast(String text, int durationMs) {
        return new Toast(text, durationMs);
    }

    public void stop() {
        paused = true;
        container.removeCallbacks(advanceRunnable);
        // A delayed swap is finished at once so the new message is shown rather than left hidden
        // while paused; the callback is then removed so it can't run again.
        if(hideTask.isPending()) {
            hideTask.run();
            container.removeCallbacks(hideTask);
        }
    }

    public void attachTo(FrameLayout container) {
        // The first attach creates and styles the view and reads the margin, offset and padding
        // sizes; later calls only move the existing view from the old container to the new one.
        if(textView == null) {
            textView = new TextView(container.getContext());
            textView.setVisibility(View.GONE);
            container.addView(textView);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            Resources r = container.getContext().getResources();
            marginPx = (int)r.getDimension(ResourceIds.Dimen.toast_margins);
            verticalOffsetPx = (int)r.getDimension(ResourceIds.Dimen.toast_vertical_offset);
            int paddingPx = (int)r.getDimension(ResourceIds.Dimen.toast_padding);
            textView.setLayoutParams(lp);
            textView.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
            textView.setBackgroundResource(ResourceIds.Drawable.border);
            textView.setTextColor(Color.LTGRAY);
            textView.addOnLayoutChangeListener((v, left,top,right,bottom,oldLeft,oldTop,oldRight,oldBottom) -> onLayoutChanged(v, left,top,right,bottom,oldLeft,oldTop,oldRight,oldBottom));
        } else {
            this.container.removeView(textView);
            container.addView(textView);
        }
        this.container = container;
        // The container must have a LayoutTransition set, as these calls use it directly; they
        // make the show and hide animations start at once and last 200 ms.
        container.getLayoutTransition().setStartDelay(LayoutTransition.DISAPPEARING, 0);
        container.getLayoutTransition().setStartDelay(LayoutTransition.APPEARING, 0);
        container.getLayoutTransition().setDuration(LayoutTransition.DISAPPEARING, 200);
        container.getLayoutTransition().setDuration(LayoutTransition.APPEARING, 200);
    }

    /**
     * Despite the field name hideTask, it shows the pending text once the old one has been hidden;
     * pending lets stop tell whether it is still waiting.
     */
    private class TextRunnable implements Runnable {
        private boolean pending;
        private String text;

        public void schedule(String text) {
            pending = true;
            this.text = text;
            container.postOnAnimationDelayed(this, 200);
        }

        public boolean isPending() {
            return pending;
        }

        @Override
        public void run() {
            showText(text);
            pending = false;
        }
    }

    public void enqueue(Toast m, boolean skipIfQueued) {
        synchronized(queue) {
            if(skipIfQueued && (currentMessage == m || queue.contains(m))) {
                return;
            }
            queue.add(m);
            if(!showing) {
                container.post(advanceRunnable);
                showing = true;
            }
        }
    }

    private Runnable advanceRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized(queue) {
                if(paused) {
                    return;
                }
                boolean visible = textView.getVisibility() == View.VISIBLE;
                int nextTimeout = 0;
                if(queue.isEmpty()) {
                    textView.setVisibility(View.GONE);
                    currentMessage = null;
                    currentDurationMs = 0;
                    showing = false;
                    return;
                }
                currentMessage = queue.get(0);
                queue.remove(0);
                if(visible) {
                    textView.setVisibility(View.GONE);
                    hideTask.schedule(currentMessage.text);
                    nextTimeout = 200;
                } else {
                    showText(currentMessage.text);
                }
                // Example: with a message already visible and durationMs 3000, the next advance is
                // 200 + 200 + 3000 = 3400 ms away; with none visible, 3200 ms.
                currentDurationMs = 200 + nextTimeout + currentMessage.durationMs;
                container.postDelayed(this, currentDurationMs);
            }
        }
    };

    public Toast show(String message, int duration_ms) {
        Toast m = new Toast(message, duration_ms);
        enqueue(m, false);
        return m;
    }

    public void resume() {
        paused = false;
        if(showing) {
            // A resume without a pause before it must not leave a second advance pending
            container.removeCallbacks(advanceRunnable);
            // Waits the whole current duration again, not what was left when stop was called.
            container.postDelayed(advanceRunnable, currentDurationMs);
        }
    }

}
