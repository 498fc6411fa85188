/*
 * Turns a SurfaceFrameLayout's output into an external OES GL texture, using a GL view kept at 1x1
 * px. The texture and SurfaceTexture are created on the GL thread once both the GL surface exists
 * and a frame layout is set, whichever comes last, and the resulting Surface is handed to that
 * frame. requestFrameUpdate queues updateTexture on the GL thread, which latches the newest image
 * and sets frameAvailable under the view's monitor. consumeFrameAvailable reads that flag and
 * clears it.
 */
package com.garsanix.browser_module;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.Surface;
import android.widget.FrameLayout;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class OesTextureSurfaceView extends GLSurfaceView {

    /**
     * A value of 0 means that no texture has been created yet.
     */
    private int textureId;
    private SurfaceTexture surfaceTexture;
    private int textureWidth;
    private int textureHeight;

    /**
     * Guarded by this object's monitor, which is shared with updateTexture.
     */
    private boolean frameAvailable;

    private boolean surfaceReady;

    private SurfaceFrameLayout surfaceFrame;

    private Runnable updateFrameTask = () -> updateTexture();

    public OesTextureSurfaceView(final Context context) {
        super(context);

        // A 1x1 layout keeps the GL view in the hierarchy, so its context and thread exist, while
        // showing nothing.
        setLayoutParams(new FrameLayout.LayoutParams(1, 1));
        setEGLContextClientVersion(2);
        setPreserveEGLContextOnPause(true);

        setRenderer(new Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                Log.e("sdf", "OesTextureHandlingGlSurfaceView onSurfaceCreated");
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                // Marks the GL surface ready and then tries creation, which does nothing until a
                // frame layout has been set.
                surfaceReady = true;
                createSurfaceTexture();
            }
            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {

            }

            @Override
            public void onDrawFrame(GL10 gl) {

            }
        });

        // onDrawFrame does nothing, so all texture work comes from queued events.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    private void createSurfaceTexture() {
        if (surfaceFrame == null || !surfaceReady) {
            return;
        }
        // An existing texture and SurfaceTexture are released before they are replaced, so each
        // rebuild leaves one live pair.
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
        textureId = GlUtils.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0, 0);
        surfaceTexture = new SurfaceTexture(textureId);
        setTextureSize(textureWidth, textureHeight);

        Surface surface = new Surface(surfaceTexture);

        surfaceFrame.setSurface(surface);
        // The SurfaceTexture stays detached between updates; updateTexture attaches it only while
        // latching an image.
        detachTexture();
    }

    private void reinitSurface() {
        createSurfaceTexture();
    }

    private void updateTexture() {
        try {
            if (surfaceTexture != null) {
                synchronized (this) {
                    attachTexture(textureId);
                    surfaceTexture.updateTexImage();
                    detachTexture();
                    frameAvailable = true;
                    // Sets the flag and calls notify, which wakes any thread waiting on this
                    // monitor for a new frame.
                    notify();
                }
            }
        } catch (Exception e) {
            Log.e("sdf", "Couldn't update the surface texture", e);
        }
    }

    public void requestFrameUpdate() {
        queueEvent(updateFrameTask);
    }

    public void attachTexture(int texture) {
        try {
            // Exceptions on attach or detach are swallowed, so a failure here shows up only as a
            // frame that was not updated.
            surfaceTexture.attachToGLContext(texture);
        } catch (Exception e) {

        }
    }

    public void setTextureSize(int width, int height) {
        // Applied only when the size changes, and pushed to the current SurfaceTexture if one
        // exists.
        if (textureWidth != width || textureHeight != height) {
            textureWidth = width;
            textureHeight = height;

            if (surfaceTexture != null) {
                Log.e("sdf", "Surface texture size: " + textureWidth + ", " + textureHeight);
                surfaceTexture.setDefaultBufferSize(textureWidth, textureHeight);
            }
        }
    }

    public void detachTexture() {
        try {
            surfaceTexture.detachFromGLContext();
        } catch (Exception e) {

        }
    }

    public boolean consumeFrameAvailable() {
        synchronized (this) {
            boolean result = frameAvailable;
            frameAvailable = false;
            return result;
        }
    }

    public SurfaceFrameLayout getSurfaceFrameLayout() {
        return surfaceFrame;
    }

    public int getSurfaceHeight() {
        return surfaceFrame.getHeight();
    }

    public int getSurfaceWidth() {
        return surfaceFrame.getWidth();
    }

    public int getTextureHeight() {
        return textureHeight;
    }

    public int getTextureWidth() {
        return textureWidth;
    }

    public void setSurfaceFrameLayout(SurfaceFrameLayout frame) {
        this.surfaceFrame = frame;

        // Rebuilding runs on the GL thread, because creating and deleting textures needs the GL
        // context.
        queueEvent(() -> reinitSurface());
    }
}
