/*
 * Renders the client through a GLSurfaceView renderer that sets the viewport to the surface size
 * on each size change. Every frame is drawn by the native library. Touch events go straight to
 * native code, whose answer becomes the view's result.
 */
package com.brimetia.client;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Class for drawing onlive client graphics using OpenGL
 */
class OnLiveViewOpenGL extends GLSurfaceView {

    public OnLiveViewOpenGL(Context context) {
        super(context);
        // setRenderer also starts the GL thread, so the three callbacks below run there rather
        // than on the main thread.
        setRenderer(new Renderer() {
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            }

            public void onSurfaceChanged(GL10 gl, int width, int height) {
                gl.glViewport(0, 0, width, height);
            }

            public void onDrawFrame(GL10 gl) {
                OnLiveLib.drawOpenGL();
            }
        });
    }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Whether the touch is consumed is decided entirely by the native handler.
    return OnLiveLib.onTouchEvent(event);
  }
}
