/*
 * Watches the default proximity sensor and, whenever the reading's state flips, sends the current
 * NeutronMPService command 25 with the new state. register resets the last state and attaches only
 * if no sensor is held. unregister, or stop, detaches the sensor and clears it so that register
 * can attach again.
 */
package unnamed;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.ralbenex.mp.NeutronMP;
import com.ralbenex.mp.NeutronMPService;

public class LightSensorListener implements SensorEventListener {

  public Sensor proximitySensor = null;
  /**
   * -1 matches neither state, so the first reading after register always counts as a change.
   */
  public int lastState = -1;
  
  /**
   * Only checks that a default proximity sensor exists; it registers nothing.
   */
  public static boolean isAvailable(Context context)
  {
    SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    if (sensorManager != null) {
      return sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null;
    }
    return false;
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) { }
  
  @Override
  public void onSensorChanged(SensorEvent event) {
    if (event == null)
      return;
    // A reading at or below zero gives 1 and anything higher gives 0. For example, 0.0 gives 1 and
    // 5.0 gives 0.
    int state = event.values[0] <= 0.0F ? 1 : 0;
    if (this.lastState != state)
    {
      NeutronMPService service = NeutronMP.currentService();
      if (service != null)
        service.sendCommand(25, state);
      // Recorded even when no service exists, so a change seen at that time is not resent later.
      this.lastState = state;
    }
  }

  public void unregister(Context context) {
    if (proximitySensor != null)
    {
      SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
      if (sensorManager != null) {
        sensorManager.unregisterListener(this, proximitySensor);
        proximitySensor = null;
      }
    }
  }

  public void stop(Context context) {
    unregister(context);
  }

  public void register(Context context) {
    lastState = -1;
    if (proximitySensor == null)
    {
      SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
      if (sensorManager != null) {
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (proximitySensor != null)
          sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
      }
    }
  }
}
