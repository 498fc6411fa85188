/*
 * Picks an EGL config with 8-bit red, green and blue, the depth and stencil sizes given at
 * construction, and OpenGL ES 2 rendering. When multisampling is on, chooseConfig first asks for 4
 * samples, then repeats the same request without the sample attributes if that finds nothing.
 * choose builds the EGL_NONE-terminated attribute list and asks EGL for at most one match.
 */
package com.garsanix.browser_module;

import android.opengl.EGL14;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Chooses an RGB888 config with 4x multisampling when the display has one, else a plain RGB888 config.
 */
public class MsaaConfigChooser implements GLSurfaceView.EGLConfigChooser {
    private final boolean multisampling;
    private final int depthSize;
    private final int stencilSize;

    public MsaaConfigChooser(boolean multisampling, int depthSize, int stencilSize) {
        this.multisampling = multisampling;
        this.depthSize = depthSize;
        this.stencilSize = stencilSize;
    }

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        if (multisampling) {
            // These two pairs go after the base attributes, so the first request needs every base
            // constraint plus 4 samples.
            EGLConfig config = choose(egl, display, new int[] {EGL10.EGL_SAMPLE_BUFFERS, 1, EGL10.EGL_SAMPLES, 4});
            if (config != null) {
                return config;
            }
        }
        // An empty extra array asks with the base attributes only; the result is still null when
        // no config matches.
        return choose(egl, display, new int[0]);
    }

    private EGLConfig choose(EGL10 egl, EGLDisplay display, int[] extra) {
        int[] base = {EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_DEPTH_SIZE, depthSize,
                EGL10.EGL_STENCIL_SIZE, stencilSize, EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT};
        int[] attributes = new int[base.length + extra.length + 1];
        System.arraycopy(base, 0, attributes, 0, base.length);
        System.arraycopy(extra, 0, attributes, base.length, extra.length);
        // The list must end in EGL_NONE. For example, 12 base ints plus 4 sample ints give a
        // length of 17, with EGL_NONE at index 16.
        attributes[attributes.length - 1] = EGL10.EGL_NONE;
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Null when the call fails or reports zero matches; otherwise the single config written
        // into configs.
        return egl.eglChooseConfig(display, attributes, configs, 1, count) && count[0] > 0 ? configs[0] : null;
    }
}
