package com.dalnonex.android.touchtest;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * Reads the pixels of a GLSurfaceView. Both methods must run on the view's GL thread (through
 * queueEvent), where its EGL context is current.
 */
final class TTGLSurfaceViewUtils {

    private TTGLSurfaceViewUtils() {
    }

    /**
     * Reads the view's whole surface through GLES20.
     */
    static Bitmap captureGingerbread(GLSurfaceView view) {
        int width = view.getWidth();
        int height = view.getHeight();
        ByteBuffer pixels = allocatePixels(width, height);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        return toBitmap(pixels, width, height);
    }

    /**
     * Reads the current EGL draw surface through the GL10 interface of the current context; the
     * size is the surface's own.
     */
    static Bitmap captureFroyo() {
        EGL10 egl = (EGL10)EGLContext.getEGL();
        EGLDisplay display = egl.eglGetCurrentDisplay();
        EGLSurface surface = egl.eglGetCurrentSurface(EGL10.EGL_DRAW);
        int[] value = new int[1];
        egl.eglQuerySurface(display, surface, EGL10.EGL_WIDTH, value);
        int width = value[0];
        egl.eglQuerySurface(display, surface, EGL10.EGL_HEIGHT, value);
        int height = value[0];

        GL10 gl = (GL10)egl.eglGetCurrentContext().getGL();
        ByteBuffer pixels = allocatePixels(width, height);
        gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixels);
        return toBitmap(pixels, width, height);
    }

    private static ByteBuffer allocatePixels(int width, int height) {
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4);
        pixels.order(ByteOrder.LITTLE_ENDIAN);
        return pixels;
    }

    /**
     * GL rows run bottom to top with bytes R, G, B, A; a bitmap wants rows top to bottom with ints
     * 0xAARRGGBB. Read as little-endian ints the pixels are 0xAABBGGRR, so red and blue swap.
     */
    private static Bitmap toBitmap(ByteBuffer pixels, int width, int height) {
        IntBuffer source = pixels.asIntBuffer();
        int[] colors = new int[width * height];
        for (int row = 0; row < height; row++) {
            int from = (height - 1 - row) * width;
            for (int column = 0; column < width; column++) {
                int pixel = source.get(from + column);
                colors[row * width + column] = (pixel & 0xFF00FF00) | ((pixel & 0xFF) << 16)
                        | ((pixel >> 16) & 0xFF);
            }
        }
        return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
    }
}
