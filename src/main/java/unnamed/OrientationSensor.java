/*
 * Turns accelerometer readings into a rotation angle in degrees and reports each change to the
 * subclass through onOrientationChanged. The constructor picks the default accelerometer. register
 * and unregister attach and detach the inner listener, with the listening flag preventing double
 * registration. release detaches the listener and drops the context, sensor and listener. Readings
 * are taken at most once per 500 ms, and the angle is 0 to 359, or -1 when the device lies too
 * flat to tell.
 */
package unnamed;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public abstract class OrientationSensor {

  /**
   * Last reported angle: -1 before any reading, or while the device is too flat.
   */
  public int orientation = -1;
  public int sensorDelay = 0;
  public long lastUpdateTime = 0;
  
  public boolean listening = false;
  public Sensor sensor = null;
  public SensorEventListener listener = null;
  public WeakReference contextRef;

  /**
   * Static accessors used by OrientationListener.
   */
  public static long getLastUpdateTime(OrientationSensor outer) {
    return outer.lastUpdateTime;
  }

  public static long setLastUpdateTime(OrientationSensor outer, long value) {
    return outer.lastUpdateTime = value;
  }

  public static int getOrientation(OrientationSensor outer) {
    return outer.orientation;
  }

  public static int setOrientation(OrientationSensor outer, int value) {
    return outer.orientation = value;
  }

  /**
   * Holds the context weakly. Without a SensorManager the sensor stays null and hasSensor reports
   * false.
   */
  public OrientationSensor(Context context, int sensorDelay) {
    this.contextRef = new WeakReference(context);
    this.sensorDelay = sensorDelay;
    this.sensor = null;
    this.listener = new OrientationListener();
    SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    if (sensorManager == null)
      return;
    sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
  }

  public boolean hasSensor() {
    return sensor != null;
  }

  /**
   * Does nothing unless registered. If the context is already gone, listening stays true.
   */
  public void unregister() {
    if (!listening)
      return;
    Context context = (Context) this.contextRef.get();
    if (context == null)
      return;
    SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    if (sensorManager == null)
      return;
    if (sensor != null)
      sensorManager.unregisterListener(listener, sensor);
    listening = false;
  }

  public boolean register() {
    if (listening)
      return true;
    Context context = (Context) this.contextRef.get();
    if (context == null)
      return false;
    SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    if (sensorManager == null)
      return false;
    // listening is set only when registerListener reports success, so a failed attempt can be
    // retried.
    boolean registered = sensorManager.registerListener(listener, sensor, this.sensorDelay);
    if (!registered)
      return false;
    this.listening = true;
    return true;
  }

  /**
   * Detaches first, while contextRef is still present for unregister to use.
   */
  public void release() {
    unregister();
    Reference ref = contextRef;
    if (ref != null) {
      ref.clear();
      contextRef = null;
    }
    this.contextRef = null;
    this.sensor = null;
    this.listener = null;
  }

  public abstract void onOrientationChanged(int orientation);

  public class OrientationListener implements SensorEventListener {

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    @Override
    public void onSensorChanged(SensorEvent event) {
      long now = System.currentTimeMillis();
      // A reading less than 500 ms after the last accepted one is dropped. The time is stamped
      // before the null check, so a reading without values also starts a new window.
      if (now - getLastUpdateTime(OrientationSensor.this) < 500L)
        return;
      setLastUpdateTime(OrientationSensor.this, now);
      if (event.values == null)
        return;
      float x = -event.values[0];
      float y = -event.values[1];
      float z = -event.values[2];
      float planeSquared = x * x + y * y;
      float verticalSquared = z * z;
      int newOrientation = -1;
      // The in-plane part must be at least half the vertical part, since x² + y² ≥ z²/4. A device
      // lying flat, with z near 9.8 and x and y near 0, fails this test and gives -1.
      if (4.0F * planeSquared >= verticalSquared)
      {
        // 57.29578 is degrees per radian. Raw values (0, 9.8, 0) give atan2(9.8, 0) = 90°, so
        // newOrientation is 0.
        float angle = (float) Math.atan2(-y, x) * 57.29578F;
        newOrientation = 90 - Math.round(angle);

        // Wraps the angle into 0 to 359. For example, 90 − 180 = −90 becomes 270.
        while (newOrientation >= 360)
          newOrientation -= 360;
        while (newOrientation < 0)
          newOrientation += 360;
      }
      // Calls back only on a change, including changes to and from -1.
      if (newOrientation != getOrientation(OrientationSensor.this)) {
        setOrientation(OrientationSensor.this, newOrientation);
        onOrientationChanged(newOrientation);
      }
    }
  }

}
