package ai.fendalor.health;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/** Tras entrar a caminar/correr/pedalear se comprueban los pasos reales antes de avisar de la actividad. */
public class AutoLogCheckReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(final Context c, final Intent intent) {
    // As in the transitions receiver, the broadcast stays alive until the step sample returns, and
    // finish always runs.
    final BroadcastReceiver.PendingResult pr = goAsync();
    final Context app = c.getApplicationContext();
    StepSampler.sample(app, new StepSampler.Done() {
      public void run(long steps) {
        try { handle(c, intent, steps); } finally { try { pr.finish(); } catch (Exception ignored) {} }
      }
    });
  }

  private void handle(Context c, Intent intent, long steps) {
    SharedPreferences p = ActivityStore.prefs(c);
    if (!p.getBoolean("autoNotify", true)) return;
    String type = intent.getStringExtra("type");
    // enter is the wall-clock entry time sent by the transitions receiver. Together with curEnter
    // it identifies the trip.
    long enter = intent.getLongExtra("enter", 0);
    if (type == null || "vehicle".equals(type) || "still".equals(type)) return;
    if (!type.equals(p.getString("curType", ""))) return; // ya hubo otro estado
    if (p.getLong("curEnter", -1) != enter) return;       // debe seguir el mismo trayecto
    if (p.getLong("notifiedEnter", -1) == enter) return;  // no se avisa dos veces
    // Exige un mínimo de pasos desde la entrada (salvo en bici o sin contador disponible).
    long enterSteps = p.getLong("curEnterSteps", -1);
    long minSteps = p.getLong("minSteps", 130);
    if (!"cycling".equals(type) && enterSteps >= 0 && steps >= 0) {
      // For example, entry at 1000 and now 1150 gives 150, which passes the default 130. A reading
      // of 40 after a counter reset counts as 40.
      long delta = steps >= enterSteps ? steps - enterSteps : steps; // contador reiniciado: se cuenta desde cero
      if (delta < minSteps) return;
    }
    // The trip is marked before notifying, so a repeated alarm is suppressed. This holds even when
    // notify is skipped for lack of permission.
    p.edit().putLong("notifiedEnter", enter).apply();
    // Música opcional asociada al tipo de actividad; la notificación ofrece abrirla.
    String music = p.getBoolean("musicOn", false) ? p.getString("music_" + type, null) : null;
    ActivityStore.notify(c, ActivityStore.CH_DETECT, ActivityStore.NOTIF_DETECT,
      ActivityStore.str(c, "detect_title", "Fendalor Health"),
      ActivityStore.str(c, "detect_" + type, ActivityStore.str(c, "detect_generic",
        "Registraremos esta actividad. Puedes editarla después.")), music);
  }
}
