package unnamed;

import android.content.Context;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.ralbenex.mp.GLSurfaceView;
import com.ralbenex.mp.NeutronMP;

import java.lang.ref.WeakReference;

/**
 * GL surface that reports itself as a text editor and forwards touch, mouse button and wheel input
 * to the engine.
 */
public class InputSurfaceView extends GLSurfaceView {
    /**
     * Weak, so this view doesn't keep the handler alive. detach clears and nulls it.
     */
    public WeakReference handlerRef;

    public InputSurfaceView(Context context, RenderManager engineHandler) {
        super(context);
        this.handlerRef = new WeakReference(engineHandler);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        InputConnection connection = new BaseInputConnection(this, false);
        editorInfo.actionLabel = null;
        // The keyboard input type follows the handler's current input-mode setting, while the view
        // still has its handler.
        RenderManager handler = (this.handlerRef != null) ? (RenderManager) this.handlerRef.get() : null;
        if (handler != null)
            editorInfo.inputType = NeutronMP.keyboardInputType(handler.getCore().getImeState());
        editorInfo.imeOptions = NeutronMP.imeOptions();
        return connection;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Source bit 2 is SOURCE_CLASS_POINTER, action 8 is ACTION_SCROLL and axis 9 is
        // AXIS_VSCROLL. The cast truncates fractional scroll toward zero.
        if ((event.getSource() & 2) != 0 && event.getAction() == 8) {
            NeutronMP.INPOnMouseWheel((int) event.getAxisValue(9));
            return true;
        }
        return super.onGenericMotionEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.handlerRef == null) {
            return false;
        }
        RenderManager handler = (RenderManager) this.handlerRef.get();
        if (handler == null) {
            return false;
        }
        int action = event.getAction();
        int button = 0;
        // With several pointers, only pointer 0's action is forwarded, as button 0. Other
        // pointers' actions are consumed.
        if (event.getPointerCount() > 1) {
            if (event.getActionIndex() != 0) {
                return true;
            }
            handler.dispatchTouch(0, action, event.getPressure(0), event.getX(0), event.getY(0), true);
            return true;
        }
        // Buttons are mapped only on down or up: 1 to 1, 2 to 3, 4 to 2, 64 to 3. Any combination
        // maps to 0.
        if (NeutronMP.atLeastApi14() && (action == 0 || action == 1)) {
            int buttonState = event.getButtonState();
            if (buttonState != 1) {
                if (buttonState != 2) {
                    if (buttonState != 4) {
                        if (buttonState != 8) {
                            if (buttonState == 64) {
                                button = 3;
                            } else {
                                button = 0;
                            }
                        } else {
                            // back button
                            if (action == 0) {
                                // Fires on down only. The matching up is consumed too, so the
                                // engine never sees it.
                                handler.onBackButton();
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
        handler.dispatchTouch(button, action, event.getPressure(), event.getX(), event.getY(), true);
        return true;
    }

    /**
     * After this, onTouchEvent returns false for every event.
     */
    public void detach() {
        if (this.handlerRef != null) {
            this.handlerRef.clear();
            this.handlerRef = null;
        }
        if (NeutronMP.atLeastApi14()) {
            releaseSurface();
        }
    }

    public void releaseSurface() {
        Surface surface = getHolder().getSurface();
        if (surface != null) {
            surface.release();
        }
    }
}
