/*
 * Tests the FendalorAuth google method against CredentialServiceStub: no serverClientId gives
 * not_configured, a configured call returns an ID token, and the stub's cancel flag gives
 * cancelled.
 */
package ai.fendalor.health;

import static ai.fendalor.health.Jobs.*;
import static org.junit.Assert.*;

import host.CredentialServiceStub;
import host.Device;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Google sign-in through Credential Manager. */
@RunWith(RobolectricTestRunner.class)
public class AuthTest {

  @Test
  public void googleSignInReturnsTheRequestsIdTokenOrWhyNot() throws Exception {
    Device d = new Device(launch());
    assertEquals("not_configured", error(d.call("FendalorAuth", "google", null)));

    String token = data(d.call("FendalorAuth", "google", json("serverClientId", "web-123", "nonce", "n-1"))).getString("idToken");
    // The JWT payload is the second dot-separated segment, base64url-encoded; aud and nonce must
    // echo the request.
    JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8));
    assertEquals("web-123", claims.getString("aud"));
    assertEquals("n-1", claims.getString("nonce"));

    CredentialServiceStub.cancel = true;
    assertEquals("cancelled", error(d.call("FendalorAuth", "google", json("serverClientId", "web-123"))));
  }
}
