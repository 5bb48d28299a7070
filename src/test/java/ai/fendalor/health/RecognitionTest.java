/*
 * Drives activity recognition through the FendalorActivity plugin on a simulated Device. Play
 * services transitions are delivered through the stub, and the results are read back as stored
 * events, notifications and preferences. The history test writes through ActivityStore directly to
 * check its size cap.
 */
package ai.fendalor.health;

import static ai.fendalor.health.Jobs.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.DetectedActivity;

import host.Device;
import host.PlayServicesStub;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Activity recognition, the auto-log check and music per movement. */
@RunWith(RobolectricTestRunner.class)
public class RecognitionTest {
  static final String ACT = "FendalorActivity";
  static final int ENTER = ActivityTransition.ACTIVITY_TRANSITION_ENTER;

  /**
   * Fails the test unless startRecognition reports active, so every caller begins with recognition
   * running.
   */
  private static Device recognising() throws Exception {
    Device d = new Device(launch());
    d.grant(Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.POST_NOTIFICATIONS);
    assertTrue(data(d.call(ACT, "startRecognition", null)).getBoolean("active"));
    return d;
  }

  /**
   * Syncs after delivery so the app's handling of the transition has run before the caller
   * asserts.
   */
  private static void transition(Device d, int type, int enter) throws Exception {
    PlayServicesStub.deliver(d.app, type, enter);
    d.sync();
  }

  @Test
  public void recognitionKeepsTransitionsAndTheCurrentTrip() throws Exception {
    Device d = recognising();
    assertTrue(data(d.call(ACT, "status", null)).getBoolean("recognition"));
    transition(d, DetectedActivity.WALKING, ENTER);
    JSONObject r = data(d.call(ACT, "getEvents", null));
    JSONObject walk = r.getJSONArray("events").getJSONObject(0);
    assertEquals("walking", walk.getString("type"));
    assertEquals("walking", r.getString("curType"));

    d.waitMinutes(1);
    transition(d, DetectedActivity.STILL, ENTER);
    // The wait gives the still event a later ts. The single result shows that since is exclusive,
    // so the walking event at exactly that ts is left out.
    r = data(d.call(ACT, "getEvents", json("since", walk.getLong("ts"))));
    assertEquals(1, r.getJSONArray("events").length());
    assertEquals("still", r.getJSONArray("events").getJSONObject(0).getString("type"));
    assertTrue(r.isNull("curType"));

    d.call(ACT, "clearEvents", null);
    assertEquals(0, data(d.call(ACT, "getEvents", null)).getJSONArray("events").length());
    d.call(ACT, "stopRecognition", null);
    assertNull(PlayServicesStub.transitions);
    assertFalse(data(d.call(ACT, "status", null)).getBoolean("recognition"));
  }

  @Test
  public void autoLogNotifiesOncePerTripWithEnoughStepsAndOffersItsMusic() throws Exception {
    Device d = recognising();
    d.call(ACT, "setMusic", json("enabled", true, "walking", "music://walk", "running", "music://run"));
    d.steps(1000);
    transition(d, DetectedActivity.WALKING, ENTER);
    // 1100 against the 1000 counted before the walk is a 100-step trip, and two minutes later no
    // notification exists.
    d.steps(1100);
    d.waitMinutes(2);
    assertEquals(0, notifications(d).size());

    transition(d, DetectedActivity.WALKING, ENTER);
    d.steps(1300);
    d.waitMinutes(2);
    // After another walking enter and a total of 1300, a notification appears whose first action
    // opens the walking music uri.
    Notification n = notifications(d).get(0);
    assertEquals("Abrir música", n.actions[0].title.toString());
    assertEquals("music://walk", shadowOf(n.actions[0].actionIntent).getSavedIntent().getDataString());

    d.app.getSystemService(NotificationManager.class).cancelAll();
    // Replays the check for the same trip after cancelling; nothing is posted again, so one trip
    // notifies at most once.
    d.app.sendBroadcast(new Intent(d.app, AutoLogCheckReceiver.class).putExtra("type", "walking")
        .putExtra("enter", ActivityStore.prefs(d.app).getLong("curEnter", 0)));
    d.sync();
    assertEquals(0, notifications(d).size());

    d.call(ACT, "setMusic", json("enabled", true, "running", "music://run"));
    // setMusic without a walking uri removes its stored key.
    assertFalse(ActivityStore.prefs(d.app).contains("music_walking"));
    transition(d, DetectedActivity.ON_BICYCLE, ENTER);
    d.waitMinutes(2);
    // A bicycle trip with no music set still notifies after two minutes with no steps added, but
    // its notification has no actions.
    assertNull(notifications(d).get(0).actions);
  }

  @Test
  public void historyKeepsTheNewest600Events() throws Exception {
    Context c = RuntimeEnvironment.getApplication();
    // Writes 601 events with ts 1 to 601; only 600 are kept and the oldest goes, so the first left
    // has ts 2.
    for (int i = 0; i <= 600; i++) ActivityStore.addEvent(c, "walking", i % 2 == 0, i + 1);
    JSONArray events = new JSONArray(ActivityStore.prefs(c).getString("events", "[]"));
    assertEquals(600, events.length());
    assertEquals(2, events.getJSONObject(0).getLong("ts"));
  }
}
