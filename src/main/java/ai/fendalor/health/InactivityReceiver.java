package ai.fendalor.health;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Aviso de inactividad: al dispararse la alarma se lee una vez el contador de pasos
 * (con un límite de 4 s) y se decide si avisar de moverse. También atiende la
 * acción «Aplazar» de la notificación.
 */
public class InactivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        SharedPreferences p = ActivityStore.prefs(ctx);

        // Acción «Aplazar N min»: marca hasta cuándo se aplaza, cierra el aviso y reprograma.
        if (ActivityStore.ACTION_SNOOZE.equals(intent.getAction())) {
            // Snooze lasts at least 10 minutes and defaults to 30.
            int mins = Math.max(10, p.getInt("snoozeMin", 30));
            long until = System.currentTimeMillis() + mins * 60000L;
            p.edit().putLong("snoozeUntil", until).apply();
            ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(ActivityStore.NOTIF_MOVE);
            ActivityStore.scheduleInactivity(ctx);
            return;
        }

        // goAsync keeps the broadcast alive during the sensor wait; every path below must call
        // finish() exactly once.
        final BroadcastReceiver.PendingResult pr = goAsync();
        if (!p.getBoolean("inactEnabled", false)) { pr.finish(); return; }

        final SensorManager sm =
                (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        final Sensor step = sm == null ? null
                : sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        // Only the first of the sensor reading or the 4 s timeout decides and finishes; the later
        // one returns.
        final boolean[] done = new boolean[1];
        final Runnable decide = new Runnable() {
            @Override public void run() {
                if (done[0]) return; done[0] = true;
                finishDecision(ctx, p, -1);
                pr.finish();
            }
        };

        if (step == null) { decide.run(); return; }   // sin sensor → decide sin él

        final SensorEventListener l = new SensorEventListener() {
            @Override public void onSensorChanged(SensorEvent e) {
                if (done[0]) return; done[0] = true;
                sm.unregisterListener(this);
                finishDecision(ctx, p, (long) e.values[0]);
                pr.finish();
            }
            @Override public void onAccuracyChanged(Sensor s, int a) { }
        };
        sm.registerListener(l, step, SensorManager.SENSOR_DELAY_NORMAL);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override public void run() {
                sm.unregisterListener(l);   // sin lectura a tiempo: decide sin el sensor
                decide.run();
            }
        }, 4000);
    }

    /** Decide con [steps] del contador (-1 = sin lectura): re-ancla si hubo pasos,
     *  avisa si la inactividad alcanza el umbral en hora permitida y reprograma. */
    static void finishDecision(Context ctx, SharedPreferences p, long steps) {
        long now = System.currentTimeMillis();
        long lastMove = p.getLong("lastMove", 0);
        // The threshold is at least 15 minutes; the default of 60 gives 3,600,000 ms.
        int min = Math.max(15, p.getInt("inactMinutes", 60));
        long thr = min * 60000L;

        // 40 pasos o más (o un contador reiniciado) cuentan como movimiento
        if (steps >= 0) {
            long prev = p.getLong("lastStepCount", -1);
            // The first reading only stores a baseline. A count below the previous one, as after a
            // counter reset, also counts as movement.
            if (prev >= 0 && (steps - prev >= 40 || steps < prev)) { lastMove = now; p.edit().putLong("lastStepsChange", now).apply(); }
            p.edit().putLong("lastStepCount", steps).apply();
        }
        // The later of the two timestamps is used.
        lastMove = Math.max(lastMove, p.getLong("lastStepsChange", 0));

        // margen de un minuto por la deriva de la alarma
        if (now - lastMove >= thr - 60_000 && ActivityStore.allowedAt(ctx, now)) {
            ActivityStore.notify(ctx, ActivityStore.CH_MOVE, ActivityStore.NOTIF_MOVE,
                    ActivityStore.str(ctx, "move_title", "¿Un respiro para moverte?"),
                    ActivityStore.str(ctx, "move_body", "Llevas un rato sin moverte. " +
                            "Unos minutos de caminata o estiramiento pueden sentar bien."));
            p.edit().putLong("lastMove", now).apply();   // re-ancla
        }
        ActivityStore.scheduleInactivity(ctx);
    }
}
