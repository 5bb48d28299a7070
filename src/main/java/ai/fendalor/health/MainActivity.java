package ai.fendalor.health;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;

public class MainActivity extends BridgeActivity {

    private ValueCallback<Uri[]> pendingPick;
    private ActivityResultLauncher<PickVisualMediaRequest> pickOne;
    private ActivityResultLauncher<PickVisualMediaRequest> pickMany;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins and the theme are set before super.onCreate because the bridge is built during
        // it.
        registerPlugin(UpdaterPlugin.class);
        registerPlugin(ActivityPlugin.class);
        registerPlugin(CalendarPlugin.class);
        registerPlugin(BillingPlugin.class);
        registerPlugin(SecurePlugin.class);
        registerPlugin(SharePlugin.class);
        registerPlugin(AuthPlugin.class);
        registerPlugin(ThemePlugin.class);
        try { ThemePlugin.applyNight(this, ThemePlugin.saved(this), true); } catch (Exception ignored) { }
        registerPlugin(ModesPlugin.class);

        // Selector de fotos del sistema (Android Photo Picker) para los <input type=file>
        // de imágenes y vídeos de la WebView; hasta 4 elementos en modo múltiple.
        pickOne = registerForActivityResult(
            new ActivityResultContracts.PickVisualMedia(),
            uri -> deliver(uri == null ? null : new Uri[] { uri }));
        // Result launchers are registered in onCreate, before the activity starts. The
        // multi-picker is capped at 4 items.
        pickMany = registerForActivityResult(
            new ActivityResultContracts.PickMultipleVisualMedia(4),
            uris -> deliver(uris == null || uris.isEmpty() ? null : uris.toArray(new Uri[0])));

        super.onCreate(savedInstanceState);

        try {
            // bridge exists only after super.onCreate.
            bridge.getWebView().setWebChromeClient(new BridgeWebChromeClient(bridge) {
                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                                 FileChooserParams params) {
                    if (params.isCaptureEnabled()) {                    // cámara → flujo nativo de WebView
                        return super.onShowFileChooser(webView, filePathCallback, params);
                    }
                    ActivityResultContracts.PickVisualMedia.VisualMediaType type = mediaType(params.getAcceptTypes());
                    if (type == null) {                                 // tipo no-media → flujo nativo
                        return super.onShowFileChooser(webView, filePathCallback, params);
                    }
                    // WebView expects each chooser callback to be answered, so an older pending
                    // one gets null before it is replaced.
                    if (pendingPick != null) pendingPick.onReceiveValue(null);
                    pendingPick = filePathCallback;
                    PickVisualMediaRequest req = new PickVisualMediaRequest.Builder().setMediaType(type).build();
                    if (params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) pickMany.launch(req);
                    else pickOne.launch(req);
                    return true;
                }
            });
        } catch (Exception ignored) { /* fallback al comportamiento WebView por defecto */ }
        openTarget(getIntent());
    }

    private void deliver(Uri[] uris) {
        // A null result (cancelled pick) is passed on too. Clearing the callback keeps a late
        // result from being delivered twice.
        if (pendingPick != null) { pendingPick.onReceiveValue(uris); pendingPick = null; }
    }

    /** Traduce el atributo `accept` del <input type=file> a un VisualMediaType, o null si
     *  está vacío o incluye tipos que no son solo imagen/vídeo (p. ej. PDF). */
    private static ActivityResultContracts.PickVisualMedia.VisualMediaType mediaType(String[] accept) {
        boolean img = false, vid = false, other = false;
        if (accept != null) {
            for (String a : accept) {
                for (String t : a.split(",")) {
                    t = t.trim().toLowerCase();
                    if (t.isEmpty()) continue;
                    if (t.startsWith("image/")) img = true;
                    else if (t.startsWith("video/")) vid = true;
                    else other = true;
                }
            }
        }
        if (other || (!img && !vid)) return null;   // vacío o no-media → no sirve el picker de media
        if (img && vid) return ActivityResultContracts.PickVisualMedia.ImageAndVideo.INSTANCE;
        if (img) return ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE;
        return ActivityResultContracts.PickVisualMedia.VideoOnly.INSTANCE;
    }

    /** Si la activity ya existe, el extra de salto llega por aquí. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openTarget(intent);
    }

    /** Destino de salto: {@code zh_open} con el panel a abrir. Se guarda en la preferencia
     *  openTarget y se avisa a la web con el evento zhopen; el extra se consume para no
     *  re-saltar. */
    private void openTarget(Intent intent) {
        if (intent == null) return;
        String target = intent.getStringExtra("zh_open");
        if (target == null) return;
        // The extra is removed so the same intent does not trigger the jump again.
        intent.removeExtra("zh_open");
        ActivityStore.prefs(this).edit().putString("openTarget", target).apply();
        // The preference is stored even when the bridge is not ready, so the web side can still
        // read it later.
        try { if (bridge != null) bridge.triggerWindowJSEvent("zhopen"); } catch (Exception ignored) { }
    }
}
