package com.elvidex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.webkit.WebView;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

/** The page registers a key behind the prompt and signs challenges with it. */
@RunWith(RobolectricTestRunner.class)
public class KeysTest {

    private MainActivity activity;
    private WebView web;
    private AppBridge bridge;

    @Before public void setUp() {
        AndroidKeyStoreStandIn.install();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = AppTest.web(activity);
        bridge = AppTest.bridge(activity);
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
    }

    /** What the page got for request id, as window.__elvidexNative(id, "<json>") hands it over. */
    private JSONObject answer(int id) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(web).getLastEvaluatedJavascript();
        String call = "window.__elvidexNative && window.__elvidexNative(" + id + ", ";
        assertTrue(js, js.startsWith(call));
        return new JSONObject((String) new JSONTokener(js.substring(call.length(), js.length() - 1)).nextValue());
    }

    /** Runs the bridge's work up to the prompt, and the user passes it. */
    private JSONObject passPrompt(int id) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        return answer(id);
    }

    private JSONObject register(int id) throws Exception {
        bridge.register(id, "{\"challenge\":\"reg-challenge\",\"origin\":\"https://evil.example\"}");
        return passPrompt(id);
    }

    private void sign(int id, String credentialId, String rpId) {
        bridge.sign(id, "{\"credentialId\":\"" + credentialId + "\",\"challenge\":\"c" + id
                + "\",\"rpId\":\"" + rpId + "\",\"origin\":\"https://evil.example\"}");
    }

    private static byte[] b64(String s) { return Base64.getUrlDecoder().decode(s); }

    private static JSONObject clientData(JSONObject o) throws Exception {
        return new JSONObject(new String(b64(o.getString("clientDataJSON")), StandardCharsets.UTF_8));
    }

    @Test public void registeredKeyVerifiesEachSignature() throws Exception {
        JSONObject credential = register(1);
        assertEquals(-7, credential.getInt("alg"));
        JSONObject registration = clientData(credential);
        assertEquals("reg-challenge", registration.getString("challenge"));
        assertEquals("https://elvidex.example", registration.getString("origin"));
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(b64(credential.getString("publicKey"))));
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        for (int count = 1; count <= 2; count++) {
            sign(1 + count, credential.getString("credentialId"), "elvidex.example");
            JSONObject assertion = passPrompt(1 + count);
            byte[] authenticatorData = b64(assertion.getString("authenticatorData"));
            ByteBuffer expected = ByteBuffer.allocate(37).put(sha.digest("elvidex.example".getBytes(StandardCharsets.UTF_8)))
                    .put((byte) 0x05).putInt(count);
            assertArrayEquals(expected.array(), authenticatorData);
            JSONObject client = clientData(assertion);
            assertEquals("c" + (1 + count), client.getString("challenge"));
            assertEquals("https://elvidex.example", client.getString("origin"));
            Signature verify = Signature.getInstance("SHA256withECDSA");
            verify.initVerify(key);
            verify.update(authenticatorData);
            verify.update(sha.digest(b64(assertion.getString("clientDataJSON"))));
            assertTrue(verify.verify(b64(assertion.getString("signature"))));
        }
        register(4);
        sign(5, credential.getString("credentialId"), "elvidex.example");
        assertEquals("a new registration leaves the count rising", 3,
                ByteBuffer.wrap(b64(passPrompt(5).getString("authenticatorData"))).getInt(33));
    }

    @Test public void registerNeedsAPageAndAScreenLock() throws Exception {
        web.loadUrl("about:blank");
        bridge.register(1, "{\"challenge\":\"x\"}");
        assertEquals("SecurityError", answer(1).getString("name"));
        web.loadUrl("https://elvidex.example/");
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(false);
        ((ShadowBiometricManager) Shadow.extract(activity.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        bridge.register(2, "{\"challenge\":\"x\"}");
        assertEquals("NotSupported", answer(2).getString("name"));
    }

    @Test public void cancelledPromptGivesNoCredential() throws Exception {
        bridge.register(1, "{\"challenge\":\"x\"}");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancelled");
        JSONObject answer = answer(1);
        assertEquals("NotAllowedError", answer.getString("name"));
        assertEquals("تم إلغاء البصمة", answer.getString("error"));
        assertFalse(answer.has("credentialId"));
    }

    @Test public void signWithUnknownKeyGivesNoKeyWithoutPrompt() throws Exception {
        sign(1, "unknown", "elvidex.example");
        assertEquals("NoKey", answer(1).getString("name"));
    }

    @Test public void rpIdIsThePageHostOrAParentOfIt() throws Exception {
        web.loadUrl("https://app.example.com/login");
        String credentialId = register(1).getString("credentialId");
        sign(2, credentialId, "myexample.com");
        assertEquals("SecurityError", answer(2).getString("name"));
        sign(3, credentialId, "example.com");
        assertTrue(passPrompt(3).has("signature"));
    }
}
