/*
 * Robolectric's SensorManager with a step counter that behaves as the hardware does: once it has
 * counted (total set), a listener that registers gets the current total at once.
 */
package host;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystem;

@Implements(SensorManager.class)
public class ShadowStepCounter extends ShadowSensorManager {
  /** Steps since boot; null until the counter has reported. */
  public static volatile Float total;

  @Override
  @Implementation
  protected boolean registerListener(SensorEventListener l, Sensor s, int rate) {
    boolean ok = super.registerListener(l, s, rate);
    Float now = total;
    if (ok && now != null && s.getType() == Sensor.TYPE_STEP_COUNTER) {
      new Handler(Looper.getMainLooper()).post(() -> {
        if (hasListener(l, s)) l.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(s)
            .setValues(new float[] { now }).setTimestamp(ShadowSystem.nanoTime()).build());
      });
    }
    return ok;
  }
}
