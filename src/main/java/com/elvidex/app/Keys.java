/*
 * Creates EC P-256 signing keys in the Android Keystore and builds WebAuthn-shaped registration
 * and assertion payloads from them. register makes a random credential id and stores an
 * "alias:<id>" entry that maps the id to the keystore alias. has and sign resolve a credential
 * through that entry. sign also bumps one counter kept in the same preferences file, and signs the
 * authenticator data followed by the hash of the client data.
 */
package com.elvidex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;

import org.json.JSONObject;

/**
 * ECDSA P-256 keys in the Android Keystore for the WebAuthn contract. The
 * private key only signs when the user authenticated recently
 * (setUserAuthenticationRequired), either by strong biometrics or by the
 * device credential.
 */
final class Keys {
    private static final String STORE = "AndroidKeyStore";
    private static final String PREFS = "elvidex-keys";
    /**
     * After any qualifying unlock, signing is allowed for this many seconds, which covers the
     * prompt that AppBridge shows just before sign.
     */
    private static final int AUTH_WINDOW_SECONDS = 30;

    private Keys() {}

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * URL-safe, unpadded, single line: 16 bytes become 22 characters, and 32 bytes become 43.
     */
    static String b64u(byte[] b) { return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP); }

    static byte[] sha256(byte[] b) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(b);
    }

    /** Create a new key + credential id. Returns the registration payload. */
    static JSONObject register(Context c, String challenge, String origin) throws Exception {
        // 16 random bytes give a 22-character credential id, and the keystore alias adds the
        // "elvidex-" prefix.
        byte[] raw = new byte[16];
        new SecureRandom().nextBytes(raw);
        String credId = b64u(raw);
        String alias = "elvidex-" + credId;

        KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, STORE);
        KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(true);
        // Per-use authenticator types can only be set from API 30; older versions get just the
        // validity duration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            spec.setUserAuthenticationParameters(AUTH_WINDOW_SECONDS,
                    KeyProperties.AUTH_BIOMETRIC_STRONG | KeyProperties.AUTH_DEVICE_CREDENTIAL);
        } else {
            spec.setUserAuthenticationValidityDurationSeconds(AUTH_WINDOW_SECONDS);
        }
        // Enrolling a new fingerprint does not invalidate existing keys.
        spec.setInvalidatedByBiometricEnrollment(false);
        kpg.initialize(spec.build());
        PublicKey pub = kpg.generateKeyPair().getPublic();

        JSONObject clientData = new JSONObject()
                .put("type", "webauthn.create").put("challenge", challenge).put("origin", origin);
        // One counter is shared by every credential, and a registration leaves it where it is.
        prefs(c).edit().putString("alias:" + credId, alias).apply();

        // -7 is the COSE identifier for ES256, and getEncoded on the EC public key yields its
        // X.509 SubjectPublicKeyInfo bytes.
        return new JSONObject()
                .put("credentialId", credId)
                .put("publicKey", b64u(pub.getEncoded()))
                .put("alg", -7)  // ES256
                .put("clientDataJSON", b64u(clientData.toString().getBytes("UTF-8")));
    }

    static boolean has(Context c, String credId) {
        try {
            String alias = prefs(c).getString("alias:" + credId, null);
            if (alias == null) return false;
            KeyStore ks = KeyStore.getInstance(STORE);
            // The Android keystore is loaded with a null parameter; any failure while reading it
            // makes has return false.
            ks.load(null);
            return ks.containsAlias(alias);
        } catch (Exception e) { return false; }
    }

    /**
     * Sign an assertion. Throws UserNotAuthenticatedException on a lapsed
     * auth window (the caller confirms a device credential and retries).
     */
    static JSONObject sign(Context c, String credId, String challenge, String origin, String rpId) throws Exception {
        String alias = prefs(c).getString("alias:" + credId, null);
        if (alias == null) throw new IllegalStateException("no-key");
        KeyStore ks = KeyStore.getInstance(STORE);
        ks.load(null);
        PrivateKey key = (PrivateKey) ks.getKey(alias, null);
        if (key == null) throw new IllegalStateException("no-key");

        // The counter is saved before signing. For example, a stored 4 becomes 5 and 5 goes into
        // the data, and the next call on any credential uses 6.
        int count = prefs(c).getInt("counter", 0) + 1;
        prefs(c).edit().putInt("counter", count).apply();

        byte[] rpHash = sha256(rpId.getBytes("UTF-8"));
        // 37 bytes: the 32-byte rpId hash, one flags byte, and a 4-byte big-endian counter (the
        // ByteBuffer default order).
        ByteBuffer auth = ByteBuffer.allocate(32 + 1 + 4);
        // 0x05 is user-present (0x01) plus user-verified (0x04).
        auth.put(rpHash).put((byte) 0x05).putInt(count); // UP | UV set
        byte[] authenticatorData = auth.array();

        byte[] clientData = new JSONObject()
                .put("type", "webauthn.get").put("challenge", challenge).put("origin", origin)
                .toString().getBytes("UTF-8");

        // Signed message = authenticatorData (37 bytes) followed by SHA-256 of the clientData
        // bytes (32), 69 bytes in all.
        byte[] signedData = ByteBuffer.allocate(authenticatorData.length + 32)
                .put(authenticatorData).put(sha256(clientData)).array();

        Signature sig = Signature.getInstance("SHA256withECDSA");
        // On Android, a lapsed auth window surfaces here as UserNotAuthenticatedException.
        sig.initSign(key);
        sig.update(signedData);

        return new JSONObject()
                .put("authenticatorData", b64u(authenticatorData))
                .put("clientDataJSON", b64u(clientData))
                .put("signature", b64u(sig.sign()));
    }
}
