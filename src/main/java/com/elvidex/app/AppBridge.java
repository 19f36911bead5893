/*
 * Lets the page in the WebView register and use device-bound signing keys through
 * JavaScript-callable methods. Each bridge call is posted to the main thread. There it checks the
 * loaded page's origin and that the phone has a screen lock, then calls Keys behind a
 * BiometricPrompt. It answers asynchronously through reply with the caller's numeric id. Callbacks
 * for the device-credential screen are kept in fields between confirmOnKeyguard and
 * onKeyguardResult, so the activity has to forward the REQ_KEYGUARD result to onKeyguardResult.
 */
package com.elvidex.app;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.UserNotAuthenticatedException;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import org.json.JSONObject;

import java.util.Locale;

/**
 * JS bridge for the WebView. Biometric calls run their UI work on the main
 * thread and reply by calling window.__elvidexNative(id, <json string>) on
 * the WebView.
 */
public class AppBridge {

    // Request code for the confirm-device-credential activity result.
    static final int REQ_KEYGUARD = 11;

    private final MainActivity activity;
    private final WebView web;
    /**
     * JavascriptInterface methods run on a WebView background thread, so work that touches the
     * prompt, the activity or the WebView is posted to this main-looper handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Holds the callbacks of the one pending keyguard confirmation; a new confirmOnKeyguard
     * overwrites them, and onKeyguardResult clears them.
     */
    private Runnable afterKeyguard, keyguardFailed;

    AppBridge(MainActivity activity, WebView web) {
        this.activity = activity;
        this.web = web;
    }

    @JavascriptInterface public String info() { return "ElviDexApp/1.0.261111 (26111110)"; }

    @JavascriptInterface public String pushToken() { return PushService.token(activity); }

    /** Opens the native settings screen for the given path. */
    @JavascriptInterface public void openSettings(String path) {
        main.post(() -> SettingsActivity.openFor(activity, path));
    }

    /**
     * Expects JSON with a "challenge" field. A parse error or a missing field falls into the catch
     * and is reported as "Error".
     */
    @JavascriptInterface public void register(int id, String json) {
        main.post(() -> {
            try {
                JSONObject o = new JSONObject(json);
                String origin = pageOrigin();
                // A null origin means no URL is loaded, or the URL has no scheme or host.
                if (origin == null) { fail(id, "تعذر التحقق من الصفحة", "SecurityError"); return; }
                String block = unlockBlocker();
                if (block != null) { fail(id, block, "NotSupported"); return; }
                // The key pair and its alias entry are created before the prompt is shown, and the
                // credential is only sent to the page from the prompt's success callback.
                JSONObject credential = Keys.register(activity, o.getString("challenge"), origin);
                prompt("تسجيل الموبايل للبصمة", "ضع إصبعك (أو افتح الموبايل) لتسجيل هذا الموبايل", () -> done(id, credential), e -> fail(id, e, "NotAllowedError"));
            } catch (Exception e) { fail(id, "تعذر إنشاء مفتاح البصمة على الموبايل", "Error"); }
        });
    }

    @JavascriptInterface public void sign(int id, String json) {
        main.post(() -> {
            try {
                JSONObject o = new JSONObject(json);
                String credentialId = o.getString("credentialId");
                // Keys.has requires both the stored alias and the keystore entry, so a key removed
                // from the keystore is reported here as "NoKey" before any prompt appears.
                if (!Keys.has(activity, credentialId)) {
                    fail(id, "مفتاح البصمة مش موجود على الموبايل ده — سجّل بصمة الموبايل من جديد", "NoKey");
                    return;
                }
                String origin = pageOrigin();
                String rpId = o.getString("rpId");
                // For example, a page on app.example.com accepts the rpId "example.com" or
                // "app.example.com" and rejects "other.com".
                if (origin == null || !rpIdMatchesPage(rpId)) { fail(id, "تعذر التحقق من الصفحة", "SecurityError"); return; }
                String block = unlockBlocker();
                if (block != null) { fail(id, block, "NotSupported"); return; }
                // Runs only after the prompt succeeds, which opens the key's auth window. If the
                // window has lapsed anyway, the user confirms the device credential and the
                // signing is retried once. Any other signing failure is reported as a changed key
                // ("NoKey").
                Runnable doSign = () -> {
                    try {
                        done(id, Keys.sign(activity, credentialId, o.getString("challenge"), origin, rpId));
                    } catch (UserNotAuthenticatedException e) {
                        // Grace window lapsed — confirm the phone credential, then sign.
                        confirmOnKeyguard(() -> {
                            try {
                                done(id, Keys.sign(activity, credentialId, o.getString("challenge"), origin, rpId));
                            } catch (Exception ex) { fail(id, "تعذر توقيع البصمة — جرّب تاني", "Error"); }
                        }, () -> fail(id, "تم إلغاء البصمة", "NotAllowedError"));
                    } catch (Exception e) { fail(id, "مفتاح البصمة اتغيّر على الموبايل — سجّل بصمة الموبايل من جديد", "NoKey"); }
                };
                // The page may pass "title"; it is shown as the prompt's subtitle, with a fixed
                // default when it is absent.
                prompt("بصمة الحضور", o.optString("title", "ضع إصبعك على حساس البصمة"), doSign, e -> fail(id, e, "NotAllowedError"));
            } catch (Exception e) { fail(id, "تعذر توقيع البصمة", "Error"); }
        });
    }

    /** Origin of the page currently loaded in the WebView, or null. */
    private String pageOrigin() {
        String url = web.getUrl();
        if (url == null) return null;
        Uri u = Uri.parse(url);
        if (u.getScheme() == null || u.getHost() == null) return null;
        String scheme = u.getScheme().toLowerCase(Locale.ROOT);
        int port = u.getPort();
        boolean defaultPort = port == -1 || ("https".equals(scheme) && port == 443) || ("http".equals(scheme) && port == 80);
        return scheme + "://" + u.getHost().toLowerCase(Locale.ROOT) + (defaultPort ? "" : ":" + port);
    }

    /** True when rpId is the loaded page's host or a parent domain of it. */
    private boolean rpIdMatchesPage(String rpId) {
        String url = web.getUrl();
        String host = url == null ? null : Uri.parse(url).getHost();
        if (host == null || rpId == null || rpId.isEmpty()) return false;
        host = host.toLowerCase(Locale.ROOT);
        String rp = rpId.toLowerCase(Locale.ROOT);
        // The leading dot stops "badexample.com" from matching the rpId "example.com".
        return host.equals(rp) || host.endsWith("." + rp);
    }

    /**
     * The same set is used for the canAuthenticate check and for the prompt, so both agree on
     * which methods count.
     */
    private static int authenticators() {
        // Below API 30 the device credential is paired with the weak biometric class.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL
                : BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL;
    }

    /** Returns an Arabic error message when the phone has no usable unlock
     * method, else null. */
    private String unlockBlocker() {
        KeyguardManager km = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        // A secure keyguard (PIN, pattern or password) is enough by itself, even with no biometric
        // enrolled.
        if (km != null && km.isDeviceSecure()) return null;
        if (BiometricManager.from(activity).canAuthenticate(authenticators()) == BiometricManager.BIOMETRIC_SUCCESS) return null;
        return "فعّل قفل الشاشة (بصمة / وجه / رمز PIN) في إعدادات الموبايل الأول، وبعدين ارجع للتطبيق";
    }

    /** Shows the Android system "confirm PIN/pattern" screen; the result
     * arrives through onKeyguardResult. */
    private void confirmOnKeyguard(Runnable ok, Runnable onCancel) {
        KeyguardManager km = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        Intent intent = km == null ? null : km.createConfirmDeviceCredentialIntent("بصمة الحضور", "افتح الموبايل لتأكيد البصمة");
        // The system returns no intent when no secure lock is set, and that case is treated as a
        // cancel.
        if (intent == null) { onCancel.run(); return; }
        afterKeyguard = ok; keyguardFailed = onCancel;
        activity.startActivityForResult(intent, REQ_KEYGUARD);
    }

    void onKeyguardResult(boolean ok) {
        Runnable then = ok ? afterKeyguard : keyguardFailed;
        // The fields are cleared before the callback runs, so a repeated result cannot run it
        // twice.
        afterKeyguard = keyguardFailed = null;
        if (then != null) main.post(then);
    }

    private interface Fail { void run(String message); }

    /**
     * A new prompt is built for each call, with callbacks on the main executor. Rejected attempts
     * are not handled, so the prompt stays open for retries. The three cancel codes map to one
     * fixed message, and other errors pass on the system message.
     */
    private void prompt(String title, String subtitle, Runnable ok, Fail fail) {
        BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setSubtitle(subtitle)
                .setAllowedAuthenticators(authenticators())
                // false → no extra confirm tap once the biometric is accepted.
                .setConfirmationRequired(false)
                .build();
        new BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), new BiometricPrompt.AuthenticationCallback() {
            @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) { ok.run(); }
            @Override public void onAuthenticationError(int code, CharSequence msg) {
                if (code == BiometricPrompt.ERROR_USER_CANCELED || code == BiometricPrompt.ERROR_CANCELED
                        || code == BiometricPrompt.ERROR_NEGATIVE_BUTTON) fail.run("تم إلغاء البصمة");
                else fail.run(String.valueOf(msg));
            }
        }).authenticate(info);
    }

    private void done(int id, JSONObject result) { reply(id, result.toString()); }

    private void fail(int id, String message, String name) {
        // If building the error JSON throws, the exception is swallowed and the page gets no reply
        // for this id.
        try { reply(id, new JSONObject().put("error", message).put("name", name).toString()); } catch (Exception ignored) {}
    }

    private void reply(int id, String json) {
        // JSONObject.quote turns the payload into a JS string literal, so the page receives a JSON
        // string to parse, not an object. The guard skips the call when the page has not defined
        // the handler.
        main.post(() -> web.evaluateJavascript(
                "window.__elvidexNative && window.__elvidexNative(" + id + ", " + JSONObject.quote(json) + ")", null));
    }
}
