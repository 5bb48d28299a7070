package ai.fendalor.health;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONObject;

/** Estimación de sueño: mientras sleepEnabled, cada alarma guarda una muestra (hora y pasos)
 *  en sleepSamples y se reprograma. */
public class SleepSampleReceiver extends BroadcastReceiver {
  static final int RC_SLEEP = 7303;
  static final long INTERVAL = 30 * 60000L;
  /** A week of samples at one every 30 minutes; the oldest are dropped first. */
  private static final int MAX_SAMPLES = 336;

  /** Arms the sleep sampling alarm while sleepEnabled; cancels it when off. */
  static void schedule(Context c) {
    AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
    PendingIntent pi = PendingIntent.getBroadcast(c, RC_SLEEP, new Intent(c, SleepSampleReceiver.class),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    am.cancel(pi);
    if (ActivityStore.prefs(c).getBoolean("sleepEnabled", false))
      am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + INTERVAL, pi);
  }

  @Override
  public void onReceive(Context c, Intent intent) {
    if (!ActivityStore.prefs(c).getBoolean("sleepEnabled", false)) return;
    final BroadcastReceiver.PendingResult pr = goAsync();
    final Context app = c.getApplicationContext();
    StepSampler.sample(app, new StepSampler.Done() {
      public void run(long steps) {
        try { store(app, System.currentTimeMillis(), steps); schedule(app); }
        finally { try { pr.finish(); } catch (Exception ignored) {} }
      }
    });
  }

  private static synchronized void store(Context c, long ts, long steps) {
    SharedPreferences p = ActivityStore.prefs(c);
    try {
      JSONObject o = new JSONObject().put("ts", ts);
      if (steps >= 0) o.put("steps", steps);
      p.edit().putString("sleepSamples", StepSampler.append(p.getString("sleepSamples", "[]"), o, MAX_SAMPLES)).apply();
    } catch (Exception ignored) {}
  }
}
