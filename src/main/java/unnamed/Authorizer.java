/*
 * Declares two checks an authorizer makes on a track for a numeric request code.
 */
package unnamed;

public interface Authorizer {
  boolean isAllowed(TrackInfo track, int requestCode);
  boolean isRestricted(TrackInfo track, int requestCode);
}
