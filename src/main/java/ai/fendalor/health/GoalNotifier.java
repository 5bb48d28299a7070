package ai.fendalor.health;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.text.NumberFormat;

/**
 * Meta diaria de pasos: notifica una vez por día (marcador goalFiredDay) cuando
 * se alcanzan los pasos objetivo. Si en ese momento la ventana de aviso o las
 * horas de silencio no lo permiten, el aviso se pospone al siguiente minuto
 * permitido.
 */
final class GoalNotifier {

    /**
     * NOTIF_GOAL is also the request code of the open PendingIntent. RC_HELD identifies the held
     * alarm, and FLAG_UPDATE_CURRENT replaces that alarm rather than adding one.
     */
    static final String CH_GOAL = "fendalor_step_goal";
    static final int NOTIF_GOAL = 7103;
    static final int RC_HELD = 7302;

    /** ¿Se permite avisar AHORA (dentro de la ventana despierto y fuera de horas de silencio)? */
    static boolean allowed(Context ctx, long nowMs) {
        SharedPreferences p = ActivityStore.prefs(ctx);
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTimeInMillis(nowMs);
        // Minutes since midnight, e.g. 21:30 gives 1290.
        int now = cal.get(java.util.Calendar.HOUR_OF_DAY) * 60 + cal.get(java.util.Calendar.MINUTE);
        if (!ActivityStore.inRange(now, ActivityStore.hm(p.getString("wakeStart", "08:00")),
                ActivityStore.hm(p.getString("wakeEnd", "21:00")))) return false;
        // Quiet hours apply only when both ends are set.
        String qs = p.getString("quietStart", ""), qe = p.getString("quietEnd", "");
        return qs.isEmpty() || qe.isEmpty()
                || !ActivityStore.inRange(now, ActivityStore.hm(qs), ActivityStore.hm(qe));
    }

    /** Primer minuto en el que SÍ se permite avisar, tras [nowMs] (≤48h). */
    static long nextAllowed(Context ctx, long nowMs) {
        // Rounds up to the next whole minute, even from an exact minute: 10:15:30 and 10:15:00
        // both give 10:16:00. If none of the 2,880 minutes is allowed, the value 48 h after that
        // first minute is returned.
        long ms = (nowMs / 60000L + 1) * 60000L;
        for (int i = 0; i < 48 * 60; i++, ms += 60000L) if (allowed(ctx, ms)) return ms;
        return ms;
    }

    /**
     * Evalúa la meta y, si corresponde y aún no se disparó ni se pospuso para [day],
     * avisa ya o programa el aviso para el siguiente minuto permitido.
     * Parámetros: [day] jornada, [today] pasos del día, [nowMs].
     */
    static synchronized void check(Context ctx, String day, long today, long nowMs) {
        SharedPreferences p = ActivityStore.prefs(ctx);
        long goal = p.getLong("goalSteps", 0);
        boolean on = p.getBoolean("goalNotify", true);
        if (!on || goal <= 0 || today < goal) return;                 // aún no llega
        // A fired day and a held day both stop repeats. Only one of them is set per day, because
        // fire() and deliverHeld() clear or replace the held marker.
        if (day.equals(p.getString("goalFiredDay", ""))) return;      // ya notificada hoy
        if (day.equals(p.getString("goalHeldDay", ""))) return;       // ya programada posdatada

        if (allowed(ctx, nowMs)) {
            fire(ctx, day, today, false);
        } else {
            // Fuera de la ventana de aviso: posdatar al siguiente minuto permitido.
            p.edit().putString("goalHeldDay", day).putLong("goalHeldSteps", today).commit();
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(ctx, StepSampleReceiver.class)
                    .setAction("ai.fendalor.health.GOAL_HELD");
            PendingIntent pi = PendingIntent.getBroadcast(ctx, RC_HELD, i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            if (am != null) am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextAllowed(ctx, nowMs), pi);
        }
    }

    /** El aviso pospuesto de la meta venció: entregarlo si ahora se permite, o
     *  reprogramarlo si aún no. */
    static synchronized void deliverHeld(Context ctx, long nowMs) {
        SharedPreferences p = ActivityStore.prefs(ctx);
        String day = p.getString("goalHeldDay", "");
        if (day.isEmpty()) return;
        if (!allowed(ctx, nowMs)) {
            // Se libera la marca para que check() vuelva a posdatarlo.
            p.edit().remove("goalHeldDay").commit();
            check(ctx, day, p.getLong("goalHeldSteps", 0), nowMs);
            return;
        }
        long held = p.getLong("goalHeldSteps", 0),
             cur  = day.equals(p.getString("dayKey", "")) ? p.getLong("daySteps", 0) : 0;
        long today = Math.max(held, cur);
        p.edit().remove("goalHeldDay").remove("goalHeldSteps").commit();
        if (day.equals(p.getString("goalFiredDay", ""))) return;
        // The flag becomes "yesterday" when delivery happens on a later day than the goal day.
        fire(ctx, day, today, !day.equals(StepSampler.day(nowMs)));
    }

    static void fire(Context ctx, String day, long today, boolean yesterday) {
        // The fired marker is written before the permission gate, so a day with notifications
        // blocked still counts as fired and is never retried.
        ActivityStore.prefs(ctx).edit().putString("goalFiredDay", day).commit();
        if (!ActivityStore.canNotify(ctx)) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ctx.getSystemService(NotificationManager.class)
                    .createNotificationChannel(new NotificationChannel(
                            CH_GOAL, ActivityStore.str(ctx, "ch_goal", "Meta de pasos"),
                            NotificationManager.IMPORTANCE_DEFAULT));
        // Formatted with locale grouping, e.g. 10000 gives "10,000" in an English locale.
        String n = NumberFormat.getIntegerInstance().format(today);
        String title = ActivityStore.str(ctx, "goal_title", "🎉 ¡Meta cumplida!");
        String body = ActivityStore.str(ctx,
                yesterday ? "goal_body_yesterday" : "goal_body",
                yesterday ? "Ayer caminaste {n} pasos 👟✨" : "{n} pasos hoy 👟✨").replace("{n}", n);
        Intent it = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        if (it != null) it.putExtra("zh_open", "activity").addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent openPi = it == null ? null : PendingIntent.getActivity(ctx, NOTIF_GOAL, it,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CH_GOAL)
                .setSmallIcon(R.drawable.ic_stat_fendalor).setContentTitle(title).setContentText(body)
                .setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_DEFAULT);
        if (openPi != null) b.setContentIntent(openPi);
        try { ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(NOTIF_GOAL, b.build()); }
        catch (SecurityException ignored) { /* permiso revocado entre el gate y aquí */ }
    }
}
