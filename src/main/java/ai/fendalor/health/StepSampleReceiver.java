package ai.fendalor.health;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Alarma de muestreo de pasos: toma una muestra y se reprograma. También entrega el aviso
 *  pospuesto de la meta (GOAL_HELD, programado por GoalNotifier). */
public class StepSampleReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context c, Intent intent) {
    if ("ai.fendalor.health.GOAL_HELD".equals(intent.getAction())) {
      GoalNotifier.deliverHeld(c, System.currentTimeMillis());
      return;
    }
    // The broadcast stays alive until the sample arrives; finish always runs.
    final BroadcastReceiver.PendingResult pr = goAsync();
    final Context app = c.getApplicationContext();
    StepSampler.sample(app, new StepSampler.Done() {
      public void run(long steps) {
        try { StepSampler.schedule(app); } finally { try { pr.finish(); } catch (Exception ignored) {} }
      }
    });
  }
}
