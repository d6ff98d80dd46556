/*
 * Queues signed-time requests and sends them to a remote service that is bound through reflection,
 * tracking which requests are in flight and unbinding once none remain. enqueue builds a request.
 * If the service is connected it drains the queue at once; otherwise it starts a bind and leaves
 * the request queued until onServiceConnected drains it. Each dispatched request gets a
 * ResultCallback that arms a 30-second timeout on a private handler thread. A reply or the timeout
 * both end in releaseRequest. Methods that touch the queue, the active set or the service are
 * synchronized on the client, and replies and timeouts reach them from the handler thread.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.ralbenex.player.NeutronMP;
import com.ralbenex.player.SignedTimeSync;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

public class BoundServiceClient implements ServiceConnection {
  
  /**
   * Used as the name of the handler thread.
   */
  public final String emptyText = "";
  public final Set activeRequests;
  public final Queue requestQueue;
  public final WeakReference contextRef;
  public final Authorizer authorizer;
  /**
   * Algorithm name given to KeyFactory when the constructor parses its key string.
   */
  public final String keyAlgorithm = EncodedStrings.keyAlgorithm();
  public final String packageName;
  /**
   * Milliseconds a dispatched request may wait for a reply before it is failed and released.
   */
  public final int timeoutMs = 30000;

  /**
   * Copied from NeutronMP.enabled at construction and passed into every new request.
   */
  public boolean enabled;
  /**
   * Found by name on the context's class in the constructor. If no method matches it stays null,
   * and the invoke call throws and is caught as a failed bind.
   */
  public Method bindMethod;
  public Method unbindMethod;
  public PublicKey publicKey;
  public Handler handler;
  public ServiceControl service;
  /**
   * BIND_AUTO_CREATE, so the bind creates the service if it is not running.
   */
  public int bindFlags;

  /**
   * Static bridges that ResultCallback and its runnables use to reach the client.
   */
  public static void failRequest(BoundServiceClient outer, SignedTimeSync request) {
    outer.rejectRequest(request);
  }

  public static void completeRequest(BoundServiceClient outer, SignedTimeSync request) {
    outer.releaseRequest(request);
  }

  public static Set getActiveRequests(BoundServiceClient outer) {
    return outer.activeRequests;
  }

  public static PublicKey getPublicKey(BoundServiceClient outer) {
    return outer.publicKey;
  }

  public static Handler getHandler(BoundServiceClient outer) {
    return outer.handler;
  }

  /**
   * Builds the service intent, limiting it to one package when NeutronMP says an explicit intent
   * is needed, and calls the reflected bind method. Any exception, including a cleared context
   * reference or a missing method, yields false.
   */
  public final boolean bindService() {
    boolean success = false;
    try {
      Intent intent = new Intent(EncodedStrings.serviceAction());
      if (NeutronMP.needsExplicitIntent())
        intent.setPackage(EncodedStrings.servicePackage());
      Context context = (Context) contextRef.get();
      success = (Boolean) bindMethod.invoke(context, intent, this, bindFlags);
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return success;
  }

  /**
   * Each call makes a fresh request around the caller's listener. If the bind returns false, the
   * listener is answered through rejectRequest and nothing is queued.
   */
  public synchronized void enqueue(StatusCallback listener) {
    DefaultSink callback = new DefaultSink();
    SignedTimeSync request = new SignedTimeSync(authorizer, callback, listener, packageName, enabled);
    boolean serviceConnected = (service != null);
    if (serviceConnected) {
      requestQueue.offer(request);
      drainQueue();
      return;
    }
    try {
      if (!bindService()) {
        rejectRequest(request);
        return;
      }
    } catch (Throwable e) {
      listener.onError(2546);
      return;
    }
    // Queued only after the bind call. onServiceConnected is also synchronized, so it cannot drain
    // the queue before this offer.
    requestQueue.offer(request);
  }

  /**
   * Clears the service reference even when the reflected unbind fails, so the next enqueue binds
   * again.
   */
  public final void unbindService() {
    if (service != null) {
      try {
        Context context = (Context) this.contextRef.get();
        this.unbindMethod.invoke(context, this);
      } catch (Throwable e) {
        e.printStackTrace();
      }
      this.service = null;
    }
  }

  /**
   * The binding lasts only while some dispatched request is still unfinished.
   */
  public final synchronized void releaseRequest(SignedTimeSync request) {
    activeRequests.remove(request);
    // is there active requests?
    if (activeRequests.isEmpty())
      unbindService();
  }

  /**
   * Decodes the text with ByteDecoder and reads it as an X.509 key. Any failure leaves the key
   * null, and that null is then passed to every response check.
   */
  public final PublicKey parsePublicKey(String input) {
    PublicKey key = null;
    try {
      byte[] decoded = ByteDecoder.decode(input);
      key = KeyFactory.getInstance(keyAlgorithm).generatePublic(new X509EncodedKeySpec(decoded));
    } catch (Throwable e) {
    }
    return key;
  }

  /**
   * Answers the listener through setSuccess, using the authorizer's answers for no track and
   * request code 1763.
   */
  public final synchronized void rejectRequest(SignedTimeSync request) {
    request.listener.setSuccess(authorizer.isAllowed(null, 1763) && authorizer.isRestricted(null, 1763));
  }

  /**
   * Quitting the looper also stops any pending timeouts and posted replies from running.
   */
  public synchronized void shutdown() {
    unbindService();
    try {
      if (handler != null)
        handler.getLooper().quit();
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  /**
   * Sends every queued request, each with its own ResultCallback, whose constructor has already
   * armed the timeout. If service is null, connect throws, and each request is rejected instead of
   * becoming active.
   */
  public final void drainQueue() {
    SignedTimeSync request = (SignedTimeSync) this.requestQueue.poll();
    while (request != null) {
      ResultCallback callback = new ResultCallback(request);
      try {
        service.connect(request.startTime, request.payload, callback);
        activeRequests.add(request);
      } catch (Throwable e) {
        rejectRequest(request);
      }
      request = (SignedTimeSync) requestQueue.poll();
    }
  }

  /**
   * Gives timeouts and service replies a looper thread of their own.
   */
  public final void startHandlerThread() {
    HandlerThread thread = new HandlerThread(emptyText);
    thread.start();
    handler = new Handler(thread.getLooper());
  }

  /**
   * Holds the context weakly and looks up the bind and unbind methods by case-insensitive name on
   * the context's runtime class, taking the first match. A null decoded name skips that lookup.
   * The handler thread is started last, so callbacks have somewhere to run.
   */
  public BoundServiceClient(Context context, Authorizer authorizer, String key) {
    contextRef = new WeakReference(context);
    this.authorizer = authorizer;
    publicKey = parsePublicKey(key);
    enabled = NeutronMP.enabled;
    packageName = ((Context) contextRef.get()).getPackageName();
    activeRequests = new HashSet();
    requestQueue = new LinkedList();
    bindFlags = Context.BIND_AUTO_CREATE;
    String methodName = EncodedStrings.decode(EncodedStrings.bindMethodName, EncodedStrings.key);
    if (methodName != null)
      for (Method method : context.getClass().getMethods()) {
        if (method.getName().equalsIgnoreCase(methodName)) {
          this.bindMethod = method;
          break;
        }
      }
    methodName = EncodedStrings.decode(EncodedStrings.unbindMethodName, EncodedStrings.key);
    if (methodName != null)
      for (Method method : context.getClass().getMethods()) {
        if (method.getName().equalsIgnoreCase(methodName)) {
          this.unbindMethod = method;
          break;
        }
      }
    startHandlerThread();
  }

  @Override
  public synchronized void onServiceConnected(ComponentName name, IBinder binder) {
    // Wraps the binder, then dispatches everything queued while binding.
    service = ServiceControl.ServiceControlStub.asInterface(binder);
    drainQueue();
  }

  @Override
  public synchronized void onServiceDisconnected(ComponentName name) {
    // Only drops the reference. Active requests still finish through their timeouts.
    service = null;
  }

  /**
   * Carries one request's reply from the service and races it against the timeout. Whichever runs
   * first on the handler thread finishes the request.
   */
  public class ResultCallback extends ServiceCallback.ServiceCallbackStub {

    public final SignedTimeSync request;

    public Runnable timeoutTask;

    private BoundServiceClient getOuter() {
      return BoundServiceClient.this;
    }

    public static SignedTimeSync getRequest(ResultCallback outer) {
      return outer.request;
    }

    public static void stopTimeout(ResultCallback outer) {
      outer.cancelTimeout();
    }

    @Override
    public void onEvent(final int localTime, final String serverTime, final String signature) {
      try {
        getHandler(BoundServiceClient.this).post(new Runnable() {

          @Override
          public void run() {
            if (getActiveRequests(BoundServiceClient.this).contains(request)) {
              ResultCallback.stopTimeout(ResultCallback.this);
              request.handleResponse(localTime, serverTime, signature, getPublicKey(BoundServiceClient.this));
              BoundServiceClient.completeRequest(getOuter(), request);
            }
          }

        });
      } catch (Throwable e) {
      }
    }

    public final void cancelTimeout() {
      handler.removeCallbacks(timeoutTask);
    }

    public final void startTimeout() {
      handler.postDelayed(timeoutTask, timeoutMs);
    }

    /**
     * Arms the timeout immediately. If posting fails, the exception is swallowed and the request
     * has no timeout.
     */
    public ResultCallback(SignedTimeSync request) {
      this.request = request;
      try {
        this.timeoutTask = new Runnable() {

          @Override
          public void run() {
            BoundServiceClient.failRequest(getOuter(), request);
            BoundServiceClient.completeRequest(getOuter(), request);
          }

        };
        startTimeout();
      } catch (Throwable e) {
      }
    }
  }
}
