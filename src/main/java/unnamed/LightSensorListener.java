package unnamed;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.ralbenex.mp.NeutronMP;
import com.ralbenex.mp.NeutronMPService;

/**
 * Reports proximity changes as service event 25, with state 1 for near and 0 for far. Only changes
 * are posted.
 */
public class LightSensorListener implements SensorEventListener {

  public Sensor lightSensor = null;
  public int lastState = -1;
  
  public static boolean isAvailable(Context context)
  {
    SensorManager sensorManager = (SensorManager) context.getSystemService("sensor");
    if (sensorManager != null) {
      return sensorManager.getDefaultSensor(8) != null; // 8 is Sensor.TYPE_PROXIMITY
    }
    return false;
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) { }
  
  @Override
  public void onSensorChanged(SensorEvent event) {
    if (event == null)
      return;
    // Readings at or below 0 count as near.
    int state = event.values[0] <= 0.0F ? 1 : 0;
    if (this.lastState != state)
    {
      NeutronMPService service = NeutronMP.currentService();
      if (service != null)
        service.sendCommand(25, state);
      // Updated even with no running service, so the same state is not posted later.
      this.lastState = state;
    }
  }

  public void unregister(Context nasty) {
    if (lightSensor != null)
    {
      SensorManager sensorManager = (SensorManager) nasty.getSystemService("sensor");
      if (sensorManager != null) {
        sensorManager.unregisterListener(this, lightSensor);
        lightSensor = null;
      }
    }
  }

  public void stop(Context nasty) {
    unregister(nasty);
  }

  public void register(Context nasty) {
    // Reset so the first reading after registering is always posted.
    lastState = -1;
    if (lightSensor == null)
    {
      SensorManager sensorManager = (SensorManager) nasty.getSystemService("sensor");
      if (sensorManager != null) {
        lightSensor = sensorManager.getDefaultSensor(8); // 8 is Sensor.TYPE_PROXIMITY
        if (lightSensor != null)
          sensorManager.registerListener(this, lightSensor, 3); // 3 is SENSOR_DELAY_NORMAL
      }
    }
  }
}
