/*
 * Stand-in for the Google sign-in service behind Android's credential manager: a request for a
 * Google ID token is answered with an unsigned token (JWT form) made from the request's server
 * client id and nonce, or with the user's cancellation when cancel is set.
 */
package host;

import android.credentials.Credential;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.credentials.ICredentialManager;
import android.credentials.IGetCredentialCallback;
import android.os.Bundle;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;

public final class CredentialServiceStub {
  static final String GOOGLE = "com.google.android.libraries.identity.googleid.";
  /** The user cancels the next sign-in. */
  public static volatile boolean cancel;

  static ICredentialManager create() {
    return (ICredentialManager) Proxy.newProxyInstance(ICredentialManager.class.getClassLoader(),
        new Class<?>[] { ICredentialManager.class }, (proxy, m, args) -> {
          // Only executeGetCredential is answered. Every other method of the interface returns
          // null without calling its callback, unlike the platform service.
          if (m.getName().equals("executeGetCredential")) answer((GetCredentialRequest) args[0], (IGetCredentialCallback) args[1]);
          return null;
        });
  }

  private static void answer(GetCredentialRequest request, IGetCredentialCallback callback) throws Exception {
    if (cancel) {
      cancel = false;
      callback.onError("android.credentials.GetCredentialException.TYPE_USER_CANCELED", "cancelled by the user");
      return;
    }
    for (CredentialOption o : request.getCredentialOptions()) {
      if (!o.getType().equals(GOOGLE + "TYPE_GOOGLE_ID_TOKEN_CREDENTIAL")) continue;
      Bundle asked = o.getCredentialRetrievalData();
      JSONObject claims = new JSONObject()
          .put("aud", asked.getString(GOOGLE + "siwg.BUNDLE_KEY_SERVER_CLIENT_ID"))
          .put("nonce", asked.getString(GOOGLE + "siwg.BUNDLE_KEY_NONCE"))
          .put("sub", "host-user");
      Bundle data = new Bundle();
      // The account id and the token's sub are fixed for every request, not those of a chosen
      // account.
      data.putString(GOOGLE + "BUNDLE_KEY_ID", "host-user@localhost");
      data.putString(GOOGLE + "BUNDLE_KEY_ID_TOKEN", part("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + part(claims.toString()) + ".");
      callback.onResponse(new GetCredentialResponse(new Credential(GOOGLE + "TYPE_GOOGLE_ID_TOKEN_CREDENTIAL", data)));
      return;
    }
    callback.onError("android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL", "no credential for this request");
  }

  private static String part(String json) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
  }

  private CredentialServiceStub() {}
}
