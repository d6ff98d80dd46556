/*
 * A GL surface view that passes user input on to the render manager and the native layer. It
 * presents itself as a text editor so a soft keyboard can attach, and it sends mouse-wheel scrolls
 * to NeutronMP. Touches and mouse buttons become dispatchTouch calls on the render manager. That
 * manager is held weakly; after detach drops it and releases the surface, touches are refused.
 */
package unnamed;

import android.content.Context;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.ralbenex.mp.GLSurfaceView;
import com.ralbenex.mp.NeutronMP;

import java.lang.ref.WeakReference;

public class InputSurfaceView extends GLSurfaceView {
    /**
     * Weak, so this view doesn't keep the render manager alive. detach clears and nulls it.
     */
    public WeakReference renderManagerRef;

    public InputSurfaceView(Context context, RenderManager renderManager) {
        super(context);
        this.renderManagerRef = new WeakReference(renderManager);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // Returning true makes the input method treat this view as an editor, which leads to
        // onCreateInputConnection being called.
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        // With fullEditor false the connection keeps no editable text buffer of its own.
        InputConnection connection = new BaseInputConnection(this, false);
        // A null action label leaves the keyboard's action key with its default label.
        editorInfo.actionLabel = null;
        // The keyboard input type follows the render manager's current input-mode setting, while the
        // view still has its render manager.
        RenderManager renderManager = (this.renderManagerRef != null) ? (RenderManager) this.renderManagerRef.get() : null;
        if (renderManager != null)
            editorInfo.inputType = NeutronMP.keyboardInputType(renderManager.getCore().getImeState());
        editorInfo.imeOptions = NeutronMP.imeOptions();
        return connection;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // The cast truncates fractional scroll toward zero.
        if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0 && event.getAction() == MotionEvent.ACTION_SCROLL) {
            NeutronMP.INPOnMouseWheel((int) event.getAxisValue(MotionEvent.AXIS_VSCROLL));
            return true;
        }
        // Events that are not pointer scrolls get default handling and its return value.
        return super.onGenericMotionEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // After detach, or once the render manager has been collected, touches are refused by
        // returning false.
        if (this.renderManagerRef == null) {
            return false;
        }
        RenderManager renderManager = (RenderManager) this.renderManagerRef.get();
        if (renderManager == null) {
            return false;
        }
        int action = event.getAction();
        int button = 0;
        // Multi-touch: only events whose action index is 0 are forwarded, using the first
        // pointer's pressure and coordinates with button 0. Actions for other pointers are
        // consumed and dropped.
        if (event.getPointerCount() > 1) {
            if (event.getActionIndex() != 0) {
                return true;
            }
            renderManager.dispatchTouch(0, action, event.getPressure(0), event.getX(0), event.getY(0), true);
            return true;
        }
        // Buttons are mapped only on down or up: primary to 1, secondary to 3, tertiary to 2, stylus
        // secondary to 3. Any combination
        // maps to 0.
        if (NeutronMP.atLeastApi14() && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP)) {
            int buttonState = event.getButtonState();
            if (buttonState != MotionEvent.BUTTON_PRIMARY) {
                if (buttonState != MotionEvent.BUTTON_SECONDARY) {
                    if (buttonState != MotionEvent.BUTTON_TERTIARY) {
                        // The back mouse button never becomes a touch. Its down calls
                        // onBackButton, its up is only consumed, and dispatchTouch is skipped for
                        // both.
                        if (buttonState != MotionEvent.BUTTON_BACK) {
                            if (buttonState == MotionEvent.BUTTON_STYLUS_SECONDARY) {
                                button = 3;
                            } else {
                                button = 0;
                            }
                        } else {
                            // back button
                            if (action == MotionEvent.ACTION_DOWN) {
                                renderManager.onBackButton();
                            }
                            return true;
                        }
                    } else {
                        button = 2;
                    }
                } else {
                    button = 3;
                }
            } else {
                button = 1;
            }
        }
        // Move events, and every event when atLeastApi14 is false, keep button 0.
        renderManager.dispatchTouch(button, action, event.getPressure(), event.getX(), event.getY(), true);
        return true;
    }

    /**
     * The weak reference is cleared first, so later touches and input connections skip the render
     * manager. The surface is released only when atLeastApi14 holds.
     */
    public void detach() {
        if (this.renderManagerRef != null) {
            this.renderManagerRef.clear();
            this.renderManagerRef = null;
        }
        if (NeutronMP.atLeastApi14()) {
            releaseSurface();
        }
    }

    /**
     * Releases the holder's current Surface and does nothing when the holder returns none.
     */
    public void releaseSurface() {
        Surface surface = getHolder().getSurface();
        if (surface != null) {
            surface.release();
        }
    }
}
