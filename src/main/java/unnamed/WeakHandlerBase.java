/*
 * Splits message handling in two: the final handleMessage resolves the weakly held owner, and
 * subclasses implement the owner-taking overload, which therefore never sees a null owner.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A Handler on the main looper that holds its owner weakly, so pending messages don't keep a
 * finished activity alive. Messages that arrive after the owner is gone are dropped.
 */
public abstract class WeakHandlerBase<T> extends Handler {
	public final WeakReference<T> ownerRef;

	public WeakHandlerBase(T owner) {
		// The handler is fixed to the main looper whatever thread constructs it, so subclass
		// handling always runs on the UI thread.
		super(Looper.getMainLooper());
		this.ownerRef = new WeakReference<T>(owner);
	}

	@Override
	public final void handleMessage(Message msg) {
		T owner = ownerRef.get();
		if (owner != null) {
			handleMessage(owner, msg);
		}
	}

	public abstract void handleMessage(T owner, Message msg);
}
