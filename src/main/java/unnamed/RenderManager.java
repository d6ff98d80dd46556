/*
 * Sits between the GL view, the engine's static NeutronMP calls and the NeutronMPCore activity.
 * The constructor builds the view and installs itself as its renderer. pause and resume switch
 * rendering and the sensor together, and every input or state change ends in wake, because the
 * view draws only on request. The volatile fields are shared between the UI thread and the render
 * thread, and results go back to the activity as empty messages on its handler.
 */
package unnamed;

import android.hardware.SensorManager;
import android.opengl.GLSurfaceView.Renderer;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.ralbenex.mp.NeutronMP;
import com.ralbenex.mp.NeutronMPCore;

import java.lang.ref.WeakReference;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The engine's side of NeutronMPCore: creates the GL view (InputSurfaceView) and hands frames,
 * touches, back presses, display size, visibility and (while rotation is unlocked) the sensor
 * rotation to the engine. The renderer is the engine's: each frame is one APPRunOneFrame.
 * Touches, back and visibility reach the engine on the UI thread, frames and the surface size on
 * the render thread.
 */
public class RenderManager implements Renderer {
	// NeutronMPCore message ids that the surface sends empty (see NeutronMPCore.dispatchMessage)
	public static final int MSG_SPLASH_DONE = 0;
	/**
	 * Sent only when the very first frame throws; later failures just set failed.
	 */
	public static final int MSG_FAILED_TO_START_RENDER = 9;
	/**
	 * Sent when the engine declines a back press.
	 */
	public static final int MSG_FINISH_TASK = 19;

	/**
	 * Weak, so this manager doesn't keep a finished activity alive; every use checks for null.
	 */
	public final WeakReference<NeutronMPCore> coreRef;
	public final Handler uiHandler = new Handler(Looper.getMainLooper());
	public InputSurfaceView glView;
	public OrientationSensor orientationSensor = null;

	/**
	 * Read on the render thread in onDrawFrame and written on the UI thread, hence volatile.
	 */
	public volatile boolean suspended = false;
	/** Set when the renderer failed; such a surface can't be kept while the activity is hidden. */
	public volatile boolean failed = false;
	public volatile boolean firstFrameDone = false;
	public boolean rotationLocked = true;
	/** Rotation the engine draws at, relative to the activity's fixed orientation: 0, 90, 180, 270. */
	public volatile int rotation = 0;
	/**
	 * Both stay 0 until the first onSurfaceChanged; setRotation reports sizes only after that.
	 */
	public volatile int width = 0;
	public volatile int height = 0;

	public RenderManager(NeutronMPCore core) {
		this.coreRef = new WeakReference<NeutronMPCore>(core);
		glView = new InputSurfaceView(core, this);
		// Asks the view to keep its GL context through onPause; some devices may still lose it.
		glView.setPreserveEGLContextOnPause(true);
		glView.setRenderer(this);
		glView.setRenderMode(android.opengl.GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		glView.setFocusable(true);
		glView.setFocusableInTouchMode(true);
		glView.requestFocus();
	}

	public NeutronMPCore getCore() {
		return coreRef.get();
	}

	public InputSurfaceView getGlView() {
		return glView;
	}

	public boolean isRenderSuspended() {
		return suspended;
	}

	/**
	 * A surface whose renderer failed can't be suspended; the activity then finishes instead.
	 */
	public boolean canSuspend() {
		return glView != null && !failed;
	}

	/**
	 * Tells the engine its UI is hidden (UIOnVisible: shown, focused, left for good), then pauses
	 * the render thread. resumable is false when the activity is finishing and this surface won't
	 * come back.
	 */
	public void pause(boolean resumable) {
		// Repeated pauses do nothing, so the engine hears of each hide once.
		if (suspended) return;
		suspended = true;
		if (orientationSensor != null) {
			orientationSensor.unregister();
		}
		// The engine is told before the render thread stops.
		NeutronMP.UIOnVisible(false, false, !resumable);
		if (glView != null) {
			glView.onPause();
		}
	}

	public void resume() {
		if (!suspended) return;
		suspended = false;
		if (glView != null) {
			glView.onResume();
		}
		// The sensor comes back only if rotation is unlocked and a sensor exists.
		if (!rotationLocked && orientationSensor != null && orientationSensor.hasSensor()) {
			orientationSensor.register();
		}
		NeutronMP.UIOnVisible(true, true, false);
		// Nothing else requests a frame after resume, since the view renders only when dirty.
		wake();
	}

	/** Wakes the render thread for the next frame, unless rendering is suspended. */
	public void wake() {
		InputSurfaceView view = glView;
		if (view != null && !suspended) {
			view.requestFrame();
		}
	}

	/**
	 * The system rotates the activity; the engine draws unrotated.
	 */
	public void lockRotation() {
		rotationLocked = true;
		if (orientationSensor != null) {
			orientationSensor.unregister();
		}
		// Going back to 0 also reports the size again, once it is known, if the rotation was
		// different.
		setRotation(0);
	}

	/**
	 * The activity keeps its fixed orientation (NeutronMPCore.rotationDegrees) and the engine
	 * rotates its drawing as the accelerometer turns.
	 */
	public void unlockRotation() {
		rotationLocked = false;
		NeutronMPCore core = coreRef.get();
		// Created once and kept; a later unlock reuses it.
		if (orientationSensor == null && core != null) {
			orientationSensor = new OrientationSensor(core, SensorManager.SENSOR_DELAY_NORMAL) {
				@Override
				public void onOrientationChanged(int orientation) {
					onDeviceOrientation(orientation);
				}
			};
		}
		// While suspended it isn't registered now; resume registers it later.
		if (orientationSensor != null && orientationSensor.hasSensor() && !suspended) {
			orientationSensor.register();
		}
	}

	/**
	 * Sensor angle (0..359, -1 flat) to the engine's rotation: snapped to the nearest quarter turn
	 * and taken relative to the angle at which the activity's orientation is upright. A flat
	 * device keeps the last rotation.
	 */
	public void onDeviceOrientation(int degrees) {
		if (degrees < 0 || rotationLocked) return;
		// Snaps to the nearest quarter turn: 50 gives (95/90)%4*90 = 90, and 350 gives (395/90)%4
		// = 0.
		int snapped = (((degrees + 45) / 90) % 4) * 90;
		NeutronMPCore core = coreRef.get();
		int base = (core != null) ? core.rotationDegrees : 0;
		// Relative to the upright angle: snapped 0 with base 90 gives (0-90+360)%360 = 270.
		setRotation((snapped - base + 360) % 360);
	}

	public void setRotation(int degrees) {
		// An unchanged rotation sends nothing and wakes nothing.
		if (rotation == degrees) return;
		rotation = degrees;
		if (width > 0 && height > 0) {
			NeutronMP.UIOnDisplaySize(width, height, rotation, densityDpi());
		}
		wake();
	}

	public int densityDpi() {
		NeutronMPCore core = coreRef.get();
		// 0 when the activity is gone.
		return (core != null) ? core.getResources().getDisplayMetrics().densityDpi : 0;
	}

	/**
	 * Touch from the GL view (viewRelative, coordinates in the view) or from the activity
	 * (coordinates in the window, moved into the view here). button is the mouse button, 0 for a
	 * finger; pointer-down/up of the first pointer count as down/up.
	 */
	public void dispatchTouch(int button, int action, float pressure, float x, float y, boolean viewRelative) {
		InputSurfaceView view = glView;
		if (view == null) return;

		// getLocationInWindow gives the view's offset, which turns window coordinates into view
		// coordinates.
		if (!viewRelative) {
			int[] location = new int[2];
			view.getLocationInWindow(location);
			x -= location[0];
			y -= location[1];
		}

		// Masking drops the pointer index, so a second finger's down or up reaches the engine as a
		// plain down or up.
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			NeutronMP.INPOnTouchDown(button, x, y, pressure);
			break;

		case MotionEvent.ACTION_MOVE:
			NeutronMP.INPOnTouchMove(button, x, y, pressure);
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_CANCEL:
			NeutronMP.INPOnTouchUp(button, x, y, pressure);
			break;

		default:
			// Any other action returns without waking the renderer.
			return;
		}
		wake();
	}

	/** The mouse back button of the GL view counts as a back press. */
	public void onBackButton() {
		scheduleBackPress();
	}

	/**
	 * Hands back to the engine on the UI thread; when the engine doesn't use it (its UI is at its
	 * top level), the activity's task goes to the background.
	 */
	public void scheduleBackPress() {
		// Posted to the main looper, so it runs after the current input handling returns.
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				// The manager may have been destroyed before the post ran.
				if (glView == null) return;
				if (!NeutronMP.UIOnBackButton()) {
					sendToCore(MSG_FINISH_TASK);
				}
				wake();
			}
		});
	}

	public void sendToCore(int what) {
		NeutronMPCore core = coreRef.get();
		if (core != null) {
			Handler h = core.handler;
			if (h != null) {
				// Messages carry no data; the core's handler tells them apart by what.
				h.sendEmptyMessage(what);
			}
		}
	}

	/**
	 * Stops the sensor and detaches the view from this manager; the render thread ends when the
	 * activity removes the view.
	 */
	public void destroy() {
		// Drops back presses still queued, so none runs after destroy.
		uiHandler.removeCallbacksAndMessages(null);
		if (orientationSensor != null) {
			orientationSensor.release();
			orientationSensor = null;
		}
		InputSurfaceView view = glView;
		// Cleared before detaching, so wake and queued work see no view.
		glView = null;
		if (view != null) {
			view.detach();
		}
	}

	// Renderer: runs on the render thread

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// A fresh surface clears an earlier failure, so canSuspend can be true again.
		failed = false;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h) {
		width = w;
		height = h;
		// Runs on the render thread, before the first frame at the new size.
		NeutronMP.UIOnDisplaySize(w, h, rotation, densityDpi());
	}

	/**
	 * One engine frame. A non-zero answer asks for the next frame at once; zero lets the render
	 * thread sleep until a touch, a resume or the engine's sleep interrupt wakes it.
	 */
	@Override
	public void onDrawFrame(GL10 gl) {
		// A frame already queued when pause ran is skipped.
		if (suspended) return;
		int more;
		try {
			more = NeutronMP.APPRunOneFrame();
		}
		catch (Throwable t) {
			t.printStackTrace();
			failed = true;
			// Only a failure before any success reaches the activity; later ones just set failed.
			if (!firstFrameDone) {
				sendToCore(MSG_FAILED_TO_START_RENDER);
			}
			return;
		}
		if (!firstFrameDone) {
			firstFrameDone = true;
			// The first completed frame sends MSG_SPLASH_DONE exactly once.
			sendToCore(MSG_SPLASH_DONE);
		}
		if (more != 0) {
			// The engine wants more, so the next frame is queued right away.
			wake();
		}
	}
}
