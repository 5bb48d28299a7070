/*
 * Exposes the Capacitor method "google", which runs Google sign-in through Credential Manager and
 * resolves the JavaScript call with only the ID token. It reads serverClientId and an optional
 * nonce from the call and builds a sign-in option. It then requests a credential over the current
 * activity, with callbacks run on the main thread. Each path settles the call once: it resolves
 * with idToken or rejects with "not_configured", "bad_credential", "cancelled" or "google_failed".
 */
package ai.fendalor.health;

import android.os.CancellationSignal;

import androidx.core.content.ContextCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

/**
 * Login nativo con Google mediante Credential Manager.
 * Devolvemos el idToken de Google.
 */
@CapacitorPlugin(name = "FendalorAuth")
public class AuthPlugin extends Plugin {

  @PluginMethod
  public void google(final PluginCall call) {
    String clientId = call.getString("serverClientId");
    String nonce = call.getString("nonce");
    // A missing or empty client ID rejects before any picker is shown.
    if (clientId == null || clientId.isEmpty()) { call.reject("not_configured"); return; }

    GetSignInWithGoogleOption.Builder option = new GetSignInWithGoogleOption.Builder(clientId);
    // The nonce is added to the option only when the caller supplies one.
    if (nonce != null) option.setNonce(nonce);
    GetCredentialRequest request = new GetCredentialRequest.Builder()
      .addCredentialOption(option.build()).build();

    CredentialManager cm = CredentialManager.create(getContext());
    // The activity is passed so the picker can appear over it. The main executor lets the
    // callbacks settle the call on the UI thread.
    cm.getCredentialAsync(getActivity(), request, new CancellationSignal(),
      ContextCompat.getMainExecutor(getContext()),
      new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
        @Override public void onResult(GetCredentialResponse res) {
          Credential c = res.getCredential();
          // Only a custom credential of the Google ID token type is accepted. Any other credential
          // rejects with "bad_credential".
          if (c instanceof CustomCredential
              && "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL".equals(c.getType())) {
            try {
              // If the credential data cannot be parsed, the call rejects with the same
              // "bad_credential" code.
              GoogleIdTokenCredential gc = GoogleIdTokenCredential.createFrom(c.getData());
              JSObject r = new JSObject();
              r.put("idToken", gc.getIdToken());
              call.resolve(r);
            } catch (Exception e) { call.reject("bad_credential"); }
          } else {
            call.reject("bad_credential");
          }
        }
        // The picker's cancellation maps to "cancelled", so JavaScript can tell a dismissal apart
        // from a failure.
        @Override public void onError(GetCredentialException e) {
          // Cancelar el selector no es un fallo real.
          call.reject(e instanceof GetCredentialCancellationException ? "cancelled" : "google_failed");
        }
      });
  }
}
