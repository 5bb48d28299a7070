/*
 * Runs a foreground service that records GPS fixes and appends each one as a CSV line to route.csv
 * in the app's files directory. onStartCommand chooses the branch from the intent action: pause
 * and stop remove location updates, stop also ends the service, and any other action starts
 * recording. The static flags recording and paused are shared with other classes, and
 * onLocationChanged checks them before writing. startFixes and stopFixes keep lm non-null only
 * while updates are registered.
 */
package ai.fendalor.health;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileWriter;

/**
 * Grabación de ruta GPS en primer plano: cada posición se añade a route.csv como
 * lat,lon,ts,acc[,alt]. Acciones ROUTE_START / ROUTE_RESUME / ROUTE_PAUSE / ROUTE_STOP.
 */
public class RouteService extends Service implements LocationListener {
  static final String CH_ROUTE = "fendalor_route";
  static final int NOTIF_ROUTE = 7104;
  /**
   * Static and volatile so other classes can read the recording state without binding; paused only
   * matters while recording is true.
   */
  static volatile boolean recording, paused;
  /**
   * Also marks whether updates are registered; startFixes returns early when it is set.
   */
  private LocationManager lm;

  static boolean permOk(Context c) {
    return ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
  }

  static File file(Context c) { return new File(c.getFilesDir(), "route.csv"); }

  static boolean wanted(Context c) { return ActivityStore.prefs(c).getBoolean("routeWanted", false); }

  /**
   * Only the start branch below sets this, and ROUTE_STOP does not clear it.
   */
  static void setWanted(Context c, boolean on) { ActivityStore.prefs(c).edit().putBoolean("routeWanted", on).apply(); }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A START_STICKY service that the system restarts gets a null intent, which falls into the
    // start branch and resumes recording.
    String a = intent == null ? null : intent.getAction();
    if ("ai.fendalor.health.ROUTE_PAUSE".equals(a)) {
      stopFixes();
      paused = true;
    } else if ("ai.fendalor.health.ROUTE_STOP".equals(a)) {
      stopFixes();
      recording = false; paused = false;
      stopForeground(STOP_FOREGROUND_REMOVE);
      stopSelf();
    } else {   // ROUTE_START, ROUTE_RESUME
      // Runs before any other work so the service is in the foreground promptly after being
      // started.
      startForeground(NOTIF_ROUTE, notification());
      setWanted(this, true);
      recording = true; paused = false;
      startFixes();
    }
    // Asks the system to recreate the service after it is killed; the restart arrives with a null
    // intent.
    return START_STICKY;
  }

  private android.app.Notification notification() {
    // Channels exist only from API 26; creating an existing id again updates it rather than adding
    // a second channel.
    if (Build.VERSION.SDK_INT >= 26) {
      getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
        CH_ROUTE, ActivityStore.str(this, "ch_route", "Grabación de ruta"), NotificationManager.IMPORTANCE_LOW));
    }
    return new NotificationCompat.Builder(this, CH_ROUTE)
      .setSmallIcon(R.drawable.ic_stat_fendalor)
      .setContentTitle(ActivityStore.str(this, "route_title", "Fendalor Health"))
      .setContentText(ActivityStore.str(this, "route_body", "Grabando tu ruta"))
      .setOngoing(true)
      .build();
  }

  private void startFixes() {
    // Guards against registering the listener twice when start or resume arrives while fixes are
    // already on.
    if (lm != null) return;
    lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    // Without location permission the request throws SecurityException; lm goes back to null so a
    // later start tries again.
    try {
      // A minimum time of 0 and distance of 0 deliver every fix, with callbacks on the main
      // looper.
      lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, this, Looper.getMainLooper());
    } catch (SecurityException e) { lm = null; }
  }

  private void stopFixes() {
    if (lm != null) lm.removeUpdates(this);
    lm = null;
  }

  @Override
  public void onLocationChanged(Location l) {
    // Drops fixes that arrive between a pause or stop and the removal of updates.
    if (!recording || paused) return;
    // For example, a fix at 40.5, -3.7 with accuracy 4.0 and no altitude gives "40.5,-3.7,<time
    // ms>,4.0"; with an altitude, ",<alt>" is added at the end.
    String line = l.getLatitude() + "," + l.getLongitude() + "," + l.getTime() + "," + l.getAccuracy()
      + (l.hasAltitude() ? "," + l.getAltitude() : "");
    // The file is opened in append mode and closed after each fix; a write error is swallowed, so
    // that fix is lost.
    try (FileWriter w = new FileWriter(file(this), true)) { w.write(line + "\n"); } catch (Exception ignored) {}
  }

  // Abstract before API 30.
  @Override public void onProviderEnabled(String provider) {}
  @Override public void onProviderDisabled(String provider) {}
  @Override public void onStatusChanged(String provider, int status, android.os.Bundle extras) {}

  @Override
  public void onDestroy() {
    // Removes the listener so no updates outlive the service.
    stopFixes();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) { return null; }
}
