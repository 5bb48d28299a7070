package ai.fendalor.health;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;

/** Recibe las transiciones de actividad del Activity Recognition API (PendingIntent). */
public class ActivityTransitionsReceiver extends BroadcastReceiver {

  /**
   * ON_FOOT is folded into walking. Any unmapped type becomes "unknown", and handle skips those.
   */
  static String typeOf(int t) {
    switch (t) {
      case DetectedActivity.STILL: return "still";
      case DetectedActivity.WALKING:
      case DetectedActivity.ON_FOOT: return "walking";
      case DetectedActivity.RUNNING: return "running";
      case DetectedActivity.ON_BICYCLE: return "cycling";
      case DetectedActivity.IN_VEHICLE: return "vehicle";
      default: return "unknown";
    }
  }

  @Override
  public void onReceive(Context c, Intent intent) {
    if (!ActivityTransitionResult.hasResult(intent)) return;
    ActivityTransitionResult r = ActivityTransitionResult.extractResult(intent);
    if (r == null) return;
    // goAsync keeps the broadcast alive until the step sample arrives. finish runs in finally, so
    // it is called even if handling throws.
    final BroadcastReceiver.PendingResult pr = goAsync();
    final Context app = c.getApplicationContext();
    StepSampler.sample(app, new StepSampler.Done() {
      public void run(long steps) {
        try { handle(c, r, steps); } finally { try { pr.finish(); } catch (Exception ignored) {} }
      }
    });
  }

  private void handle(Context c, ActivityTransitionResult r, long stepsNow) {
    // Every event in the batch gets the same step reading, taken when the broadcast was received.
    for (ActivityTransitionEvent ev : r.getTransitionEvents()) {
      // Hora real de la transición, derivada de su marca de reloj elapsedRealtime
      // respecto al actual.
      long ts = System.currentTimeMillis()
        - (SystemClock.elapsedRealtimeNanos() - ev.getElapsedRealTimeNanos()) / 1_000_000L;
      // For example, an event 30 s old by elapsed time gets ts = now - 30 000.
      String type = typeOf(ev.getActivityType());
      boolean enter = ev.getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_ENTER;
      if ("unknown".equals(type)) continue; // no ensucia el historial
      ActivityStore.addEvent(c, type, enter, ts, stepsNow);

      // Al entrar en un trayecto, a los dos minutos de la entrada se verifica con los pasos reales.
      if (enter && !"still".equals(type) && !"vehicle".equals(type)) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // The request code is fixed and UPDATE_CURRENT is set, so a newer entry overwrites the
        // pending check and only the latest trip is verified.
        PendingIntent pi = PendingIntent.getBroadcast(c, ActivityStore.RC_AUTOLOG,
          new Intent(c, AutoLogCheckReceiver.class).putExtra("type", type).putExtra("enter", ts),
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The alarm targets two minutes after entry but waits at least 5 s. An entry delivered
        // three minutes late is checked after 5 s.
        am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
          + Math.max(5_000L, ts + 120_000L - System.currentTimeMillis()), pi);
      }

      // Salvo al entrar en reposo, se replanifica el aviso por inactividad.
      if (!"still".equals(type) || !enter) ActivityStore.scheduleInactivity(c);
    }
  }
}
