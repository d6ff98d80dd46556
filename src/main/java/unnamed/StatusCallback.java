/*
 * Receives a request's outcome: an id, an error code, or a success flag.
 */
package unnamed;

public interface StatusCallback {
  int getRequestId();
  void onError(int code);
  void setSuccess(boolean success);
}
