/*
 * Stand-in for Play services, which Robolectric cannot be: it counts as available, and
 * ActivityRecognition's client keeps the PendingIntent that requestActivityTransitionUpdates
 * registers (forgotten on remove). deliver() sends a transition to it as Play services does.
 */
package host;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Proxy;
import java.util.Collections;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public final class PlayServicesStub {
  /** The PendingIntent registered for transitions, null when none. */
  public static volatile PendingIntent transitions;

  @Implements(GoogleApiAvailability.class)
  public static class ShadowGoogleApiAvailability {
    /**
     * Always SUCCESS, unlike the real class, which checks whether Play services is usable on the
     * device.
     */
    @Implementation
    protected int isGooglePlayServicesAvailable(Context c) { return ConnectionResult.SUCCESS; }
  }

  @Implements(ActivityRecognition.class)
  public static class ShadowActivityRecognition {
    @Implementation
    protected static ActivityRecognitionClient getClient(Context c) {
      return (ActivityRecognitionClient) Proxy.newProxyInstance(ActivityRecognitionClient.class.getClassLoader(),
          new Class<?>[] { ActivityRecognitionClient.class }, (proxy, m, args) -> {
            // Only stores the last PendingIntent and registers nothing with Play services; any
            // other client method throws UnsupportedOperationException, and handled calls return
            // an already-completed Task with a null result.
            if (m.getName().equals("requestActivityTransitionUpdates")) transitions = (PendingIntent) args[1];
            else if (m.getName().equals("removeActivityTransitionUpdates") && args[0].equals(transitions)) transitions = null;
            else throw new UnsupportedOperationException(m.getName());
            return Tasks.forResult(null);
          });
    }
  }

  /** Sends one transition (DetectedActivity type, ActivityTransition enter/exit) happening now. */
  public static void deliver(Context c, int activityType, int transition) throws PendingIntent.CanceledException {
    ActivityTransitionResult result = new ActivityTransitionResult(Collections.singletonList(
        new ActivityTransitionEvent(activityType, transition, SystemClock.elapsedRealtimeNanos())));
    Intent fill = new Intent();
    SafeParcelableSerializer.serializeToIntentExtra(result, fill,
        "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT");
    transitions.send(c, 0, fill);
  }

  private PlayServicesStub() {}
}
