/*
 * The start: boots Robolectric, launches MainActivity as Android does and plays the web page and
 * the device from standard input, one line each:
 *   {"pluginId":…,"methodName":…,"options":{…}}   a plugin call as the page posts it
 *   grant PERMISSION…                               the user allows (other requests are denied)
 *   steps N                                         the step counter reports N
 *   location LAT LON ACC [ALT]                      a GPS fix
 *   transition TYPE enter|exit                      Play services reports an activity transition
 *   calendar NAME [ACCESS_LEVEL]                    a sync adapter adds a calendar (700: owner)
 *   cancel-signin                                   the user cancels the next Google sign-in
 *   wait MINUTES                                    the clock moves on; alarms falling due fire
 *   tap [ACTION TITLE]                              the user taps the newest notification, or the
 *                                                   action of that title on the newest that has one
 *   dnd-access                                      the user allows Do Not Disturb access
 * Everything the bridge sends to the page, every notification the app posts and every activity it
 * starts (other than MainActivity, which gets the intent as singleTask) is printed.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.CalendarContract;
import android.service.notification.StatusBarNotification;

import ai.fendalor.health.MainActivity;

import com.google.android.gms.location.ActivityTransition;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Host {
  private static final List<String> TYPES = Arrays.asList("vehicle", "cycling", "", "still", "", "", "", "walking", "running");

  public static void main(String[] args) {
    Result r = new JUnitCore().run(Host.class);
    for (Failure f : r.getFailures()) System.err.println(f.getTrace());
    System.exit(r.wasSuccessful() ? 0 : 1);
  }

  private final List<Notification> shown = new ArrayList<>();
  private int printed, calls;

  @Test
  public void session() throws Exception {
    Device d = new Device(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    d.stepCounter();
    print(d);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = in.readLine()) != null; ) {
      String[] w = line.trim().split("\\s+");
      try {
        if (line.trim().startsWith("{")) {
          JSONObject m = new JSONObject(line);
          if (!m.has("type")) m.put("type", "message");
          if (!m.has("callbackId")) m.put("callbackId", "host" + (++calls));
          d.post(m.toString());
        } else if (w[0].equals("grant")) {
          d.grant(Arrays.copyOfRange(w, 1, w.length));
        } else if (w[0].equals("steps")) {
          d.steps(Long.parseLong(w[1]));
        } else if (w[0].equals("location")) {
          d.location(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Float.parseFloat(w[3]),
              w.length > 4 ? Double.valueOf(w[4]) : null);
        } else if (w[0].equals("transition")) {
          PlayServicesStub.deliver(d.app, TYPES.indexOf(w[1]), w[2].equals("enter")
              ? ActivityTransition.ACTIVITY_TRANSITION_ENTER : ActivityTransition.ACTIVITY_TRANSITION_EXIT);
        } else if (w[0].equals("calendar")) {
          ContentValues v = new ContentValues();
          v.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, w[1]);
          v.put(CalendarContract.Calendars.ACCOUNT_NAME, "host@localhost");
          v.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, w.length > 2 ? Integer.parseInt(w[2]) : 700);
          d.app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, v);
        } else if (w[0].equals("cancel-signin")) {
          CredentialServiceStub.cancel = true;
        } else if (w[0].equals("wait")) {
          d.waitMinutes(Double.parseDouble(w[1]));
        } else if (w[0].equals("tap")) {
          tap(d, line.trim().substring(3).trim());
        } else if (w[0].equals("dnd-access")) {
          shadowOf(d.app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        } else if (!w[0].isEmpty()) {
          System.out.println("? " + line);
        }
        d.answerPermissions();
        d.sync();
        opened(d);
      } catch (Exception e) {
        System.out.println("! " + line + ": " + e);
      }
      print(d);
    }
  }

  /** Sends the content intent of the newest notification shown (cancelling it when it auto-cancels),
   *  or the intent of the action titled so on the newest notification that has one. */
  private void tap(Device d, String action) throws Exception {
    NotificationManager nm = d.app.getSystemService(NotificationManager.class);
    for (int i = shown.size() - 1; i >= 0; i--) {
      Notification n = shown.get(i);
      for (StatusBarNotification s : nm.getActiveNotifications()) {
        if (s.getNotification() != n) continue;
        if (action.isEmpty()) {
          if (n.contentIntent != null) n.contentIntent.send();
          if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) nm.cancel(s.getTag(), s.getId());
          return;
        }
        if (n.actions != null) for (Notification.Action a : n.actions) {
          if (action.equals(String.valueOf(a.title))) { a.actionIntent.send(); return; }
        }
      }
    }
    throw new IllegalStateException("no notification to tap");
  }

  /** Hands what the app started to Android: MainActivity (singleTask) gets it as a new intent, any
   *  other activity is printed. */
  private void opened(Device d) throws Exception {
    for (Intent i; (i = shadowOf(d.app).getNextStartedActivity()) != null; ) {
      if (i.getComponent() != null && i.getComponent().getClassName().equals(MainActivity.class.getName())) {
        d.controller.newIntent(i);
        d.sync();
      } else {
        System.out.println("activity " + new JSONObject().put("action", i.getAction()).put("data", i.getDataString()));
      }
    }
  }

  /** Prints what reached the page and the notifications posted since the last call. */
  private void print(Device d) throws Exception {
    List<String> scripts;
    synchronized (RecordingShadowWebView.SCRIPTS) {
      scripts = RecordingShadowWebView.SCRIPTS.subList(printed, RecordingShadowWebView.SCRIPTS.size());
      printed = RecordingShadowWebView.SCRIPTS.size();
      for (String s : scripts) {
        System.out.println(s.startsWith(Device.FROM_NATIVE) ? s.substring(Device.FROM_NATIVE.length(), s.length() - 1) : s);
      }
    }
    for (Notification n : shadowOf(d.app.getSystemService(NotificationManager.class)).getAllNotifications()) {
      if (shown.stream().anyMatch(m -> m == n)) continue;
      shown.add(n);
      JSONArray actions = new JSONArray();
      if (n.actions != null) for (Notification.Action a : n.actions) actions.put(String.valueOf(a.title));
      System.out.println("notification " + new JSONObject()
          .put("title", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
          .put("text", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))).put("actions", actions));
    }
  }
}
