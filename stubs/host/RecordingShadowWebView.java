/*
 * Robolectric's WebView, recording every script the bridge runs in the page: replies, errors and
 * events reach the page as window.Capacitor.fromNative({...}) or as window events.
 */
package host;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class RecordingShadowWebView extends ShadowWebView {
  public static final List<String> SCRIPTS = new ArrayList<>();

  @Override
  @Implementation
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    synchronized (SCRIPTS) { SCRIPTS.add(script); }
    super.evaluateJavascript(script, callback);
  }
}
