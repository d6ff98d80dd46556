/*
 * A thin subclass of the platform GL view that only adds a public way to request one frame.
 */
package com.ralbenex.mp;

import android.content.Context;

/**
 * The program's GL view. The engine draws into it through the renderer that unnamed.RenderManager
 * sets, in RENDERMODE_WHEN_DIRTY: the render thread sleeps until a frame is requested.
 */
public class GLSurfaceView extends android.opengl.GLSurfaceView {
	public GLSurfaceView(Context context) {
		super(context);
	}

	/**
	 * Wakes the render thread out of its sleep so the engine runs its next frame (the engine's
	 * onSleepInterrupt reaches this through NeutronMPCore.wakeRendering).
	 */
	public void requestFrame() {
		// Repeated calls before the render thread draws merge into a single pending frame.
		requestRender();
	}
}
