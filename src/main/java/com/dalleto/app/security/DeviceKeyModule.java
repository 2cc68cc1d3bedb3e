/*
 * Exposes device-bound signing keys and two network helpers to React Native under the module name
 * returned by getName. The generate, has, remove and sign calls are queued on one background
 * thread; each builds a body method that throws KeyFailure codes, and runKeyBody turns those into
 * promise rejections under "keys". Key generation tries StrongBox first, then an attested key,
 * then an unattested one, and reports a 65-byte public point, the certificate chain and where the
 * key lives. gatewayFetch and gatewayThrough each start a fresh thread. gatewayThrough builds a
 * single-outbound proxy config and sends the request through RenreNo.invoke, retrying when the
 * probe is preempted.
 */
package com.dalleto.app.security;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;
import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import renreNo.RenreNo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function0;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import unnamed.StrongBoxSupport;
import unnamed.ProbeOptionsParser;
import unnamed.RouteFormatter;
import unnamed.DeviceKeyModuleCompanion;
import unnamed.KeyFailure;
import unnamed.KeyCreation;
import unnamed.ProbeOptions;
import unnamed.ProxyProbeConfig;

public final class DeviceKeyModule extends ReactContextBaseJavaModule {

    public static final DeviceKeyModuleCompanion Companion = new DeviceKeyModuleCompanion();

    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String PREFIX = "dalleto.device.";
    private static final String TAG = "DalletoKeys";
    /**
     * Aliases must be 1 to 64 characters drawn from letters, digits, dot, underscore and hyphen;
     * entryName rejects anything else before it reaches the keystore.
     */
    private static final Regex ALIAS = new Regex("^[A-Za-z0-9._-]{1,64}$");

    private static final int MAX_RANDOM = 1024;
    /**
     * A single thread runs all key operations one at a time in submission order, so a generate
     * that deletes and recreates an entry cannot interleave with a sign or remove on the same
     * alias.
     */
    private final ExecutorService keyWork = Executors.newSingleThreadExecutor();
    private final SecureRandom random = new SecureRandom();

    public DeviceKeyModule(ReactApplicationContext context) {
        super(context);
    }

    /**
     * Resolves with whatever RouteFormatter.fetch returns. On failure it rejects with code "route"
     * and uses the IllegalStateException message as the reason, or "network" for any other
     * exception or a null message.
     */
    private static void fetchRouteBody(Promise promise, String request) {
        try {
            promise.resolve(RouteFormatter.fetch(new JSONObject(request)));
        } catch (Exception err) {
            IllegalStateException inFlight = err instanceof IllegalStateException ? (IllegalStateException) err : null;
            String message = inFlight != null ? inFlight.getMessage() : null;
            String code = message == null ? "network" : message;
            promise.reject("route", code);
        }
    }

    private static Unit generateBody(DeviceKeyModule self, String alias, String challenge, Promise promise) {
        String alias2;
        byte[] nonce;
        int len;
        try {
            alias2 = self.entryName(alias);
            nonce = self.decode(challenge);
            // The decoded challenge must be 1 to 128 bytes, so an empty string or an oversized
            // nonce is rejected before the keystore is touched.
            if (nonce.length == 0 || nonce.length > 128) {
                throw new KeyFailure("bad_challenge");
            }
            KeyStore keyStore = self.store();
            // Any existing entry is deleted first, so every generate replaces the key and old
            // signatures no longer match the new public key.
            if (keyStore.containsAlias(alias2)) {
                keyStore.deleteEntry(alias2);
            }
            // KeyCreation records whether StrongBox was used and whether the attestation challenge
            // was kept; both flags are echoed in the response.
            KeyCreation created = self.create(alias2, nonce);
            Certificate certificate = keyStore.getCertificate(alias2);
            if (certificate == null) {
                throw new KeyFailure("failed");
            }
            PublicKey publicKey = certificate.getPublicKey();
            ECPublicKey ecPublic = null;
            if (publicKey instanceof ECPublicKey) {
                ecPublic = (ECPublicKey) publicKey;
            }
            if (ecPublic == null) {
                throw new KeyFailure("failed");
            }
            // Uncompressed point: 0x04 || X || Y
            byte[] zero = new byte[1];
            zero[0] = 4;
            // fixed32 makes each coordinate exactly 32 bytes, so the result is always 1 + 32 + 32
            // = 65 bytes, whatever the BigInteger lengths were.
            byte[] xInit = ArraysKt.plus(zero, self.fixed32(ecPublic.getW().getAffineX()));
            byte[] xyInit = ArraysKt.plus(xInit, self.fixed32(ecPublic.getW().getAffineY()));
            JSONArray chain = new JSONArray();
            Certificate[] certs = keyStore.getCertificateChain(alias2);
            // Each certificate is DER-encoded and then encoded as text, leaf first as the keystore
            // returns it; a missing chain yields an empty array rather than a failure.
            if (certs != null) {
                len = certs.length;
                for (int i = 0; i < len; i++) {
                    Certificate item = certs[i];
                    byte[] encoded = item.getEncoded();
                    String encodedString = self.encode(encoded);
                    chain.put(encodedString);
                }
            }
            boolean hw = self.insideHardware(keyStore, alias2);
            // The response is a JSON string with fields pub, chain, hardware, strongBox and
            // attested.
            JSONObject response = new JSONObject().put("pub", self.encode(xyInit)).put("chain", chain).put("hardware", hw).put("strongBox", created.strongBox).put("attested", created.attested);
            String body = response.toString();
            promise.resolve(body);
            return Unit.INSTANCE;
        } catch (Throwable err) {
            // Checked exceptions escape as unchecked ones so the Function0 lambda compiles,
            // and runKeyBody's catch maps them to a rejection.
            throw sneakyThrow(err);
        }
    }

    private static Unit hasBody(Promise promise, DeviceKeyModule self, String alias) {
        try {
            KeyStore keyStore = self.store();
            // An invalid alias makes entryName throw, so the promise is rejected with "bad_alias"
            // instead of resolving false.
            boolean has = keyStore.containsAlias(self.entryName(alias));
            promise.resolve(has);
            return Unit.INSTANCE;
        } catch (Throwable err) {
            throw sneakyThrow(err);
        }
    }

    private static Unit removeBody(DeviceKeyModule self, String alias, Promise promise) {
        try {
            KeyStore keyStore = self.store();
            String entry = self.entryName(alias);
            // Removing an alias that does not exist still resolves with null, so repeated removes
            // succeed.
            if (keyStore.containsAlias(entry)) {
                keyStore.deleteEntry(entry);
            }
            promise.resolve(null);
            return Unit.INSTANCE;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    private static void routeThrough(Promise promise, DeviceKeyModule self, String json) {
        try {
            JSONObject request = new JSONObject(json);
            String response = self.through(request);
            promise.resolve(response);
        } catch (Exception err) {
            // Every failure, including a missing "server" or "url" field, a malformed request or a
            // failed exchange, is reported to JS as the same "network" code.
            promise.reject("route", "network");
        }
    }

    private static void runKeyBody(Function0 block, Promise promise) {
        try {
            block.invoke();
        } catch (Exception err) {
            if (err instanceof KeyFailure) {
                // KeyFailure carries a short code such as bad_alias, bad_challenge, format or
                // no_key; any other exception collapses to "failed".
                promise.reject("keys", ((KeyFailure) err).code);
            } else {
                promise.reject("keys", "failed");
            }
        }
    }

    private static Unit signBody(DeviceKeyModule self, String alias, String challenge, Promise promise) {
        try {
            KeyStore keyStore = self.store();
            String entry = self.entryName(alias);
            // getKey returns null for a missing alias, which falls through to the "no_key"
            // rejection below.
            Key secret = keyStore.getKey(entry, null);
            PrivateKey priv = null;
            if (secret instanceof PrivateKey) {
                priv = (PrivateKey) secret;
            }
            if (priv == null) {
                throw new KeyFailure("no_key");
            }
            // The signature is produced over the SHA-256 of the raw decoded challenge. Unlike
            // generate, sign places no limit on the challenge length.
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(priv);
            signer.update(self.decode(challenge));
            byte[] signature = signer.sign();
            String signatureString = self.encode(signature);
            promise.resolve(signatureString);
            return Unit.INSTANCE;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    private final byte[] decode(String text) throws KeyFailure {
        try {
            // Uses the same flags as encode, so values produced by encode round-trip. Malformed
            // input becomes the "format" failure code.
            return Base64.decode(text, 11);
        } catch (IllegalArgumentException unused) {
            throw new KeyFailure("format");
        }
    }

    private final String encode(byte[] bytes) {
        String value = Base64.encodeToString(bytes, 11);
        return value;
    }

    private final String entryName(String alias) throws KeyFailure {
        if (!ALIAS.matches(alias)) {
            throw new KeyFailure("bad_alias");
        }
        String value = "dalleto.device.".concat(alias);
        return value;
    }

    /**
     * BigInteger.toByteArray is signed and minimal. A coordinate with its top bit set comes back
     * as 33 bytes with a leading zero, and the last 32 are kept. A coordinate below 2^248 comes
     * back as 31 bytes or fewer, and zeros are prepended, e.g. 31 bytes gains one zero byte in
     * front.
     */
    private final byte[] fixed32(BigInteger magnitude) {
        byte[] valueRaw = magnitude.toByteArray();
        if (valueRaw.length == 32) {
            return valueRaw;
        }
        byte[] replacement = valueRaw.length > 32 ? Arrays.copyOfRange(valueRaw, valueRaw.length - 32, valueRaw.length) : ArraysKt.plus(new byte[32 - valueRaw.length], valueRaw);
        return replacement;
    }

    private final boolean insideHardware(KeyStore keyStore, String entry) {
        int j;
        try {
            // Any failure here, such as a missing entry, a non-private key or a provider error, is
            // swallowed and reported as false rather than failing generate.
            Key raw = keyStore.getKey(entry, null);
            PrivateKey priv = (PrivateKey) raw;
            KeyFactory keyFactory = KeyFactory.getInstance(priv.getAlgorithm(), "AndroidKeyStore");
            KeyInfo keyInfo = keyFactory.getKeySpec(priv, KeyInfo.class);
            // Below API 31 only the boolean isInsideSecureHardware is available; from 31 the
            // numeric security level is read instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                return keyInfo.isInsideSecureHardware();
            }
            // Trusted environment, StrongBox or unknown secure level
            j = keyInfo.getSecurityLevel();
            if (j == 1 || j == 2 || j == -1) {
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    private final KeyCreation create(String alias, byte[] challenge) throws InvalidAlgorithmParameterException,
            NoSuchAlgorithmException, NoSuchProviderException {
        // StrongBox is tried only on API 28 and later. If it succeeds the key is both
        // StrongBox-backed and attested with the challenge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && strongBox(alias, challenge)) {
            return new KeyCreation(true, true);
        }
        try {
            KeyGenParameterSpec spec2 = spec(alias, challenge, false);
            generateWith(spec2);
            return new KeyCreation(false, true);
        } catch (ProviderException ignored) {
            // The failed attempt may have left a partial entry under the alias, so it is cleared
            // before retrying without an attestation challenge.
            deleteQuietly(alias);
            Log.w(TAG, "device key: attested generation failed, made without attestation");
            KeyGenParameterSpec fallback = spec(alias, null, false);
            generateWith(fallback);
            return new KeyCreation(false, false);
        }
    }

    private final void deleteQuietly(String alias) {
        try {
            // Errors are ignored because the entry may not exist after a failed generation.
            store().deleteEntry(alias);
        } catch (Throwable ignored) {
        }
    }

    private final KeyGenParameterSpec spec(String alias, byte[] challenge, boolean strongBox) {
        String algo = "secp256r1";
        // The key is P-256 with SHA-256 digests and no user authentication, so sign can use it
        // without a prompt.
        KeyGenParameterSpec.Builder b = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN).setAlgorithmParameterSpec(new ECGenParameterSpec(algo)).setDigests("SHA-256").setUserAuthenticationRequired(false);
        // A null challenge leaves attestation off; create passes null only on its last fallback.
        if (challenge != null) {
            b.setAttestationChallenge(challenge);
        }
        if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            StrongBoxSupport.enable(b);
        }
        KeyGenParameterSpec result = b.build();
        return result;
    }

    private final void generateWith(KeyGenParameterSpec spec) throws InvalidAlgorithmParameterException,
            NoSuchAlgorithmException, NoSuchProviderException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
        generator.initialize(spec);
        generator.generateKeyPair();
    }

    private final KeyStore store() throws IOException, KeyStoreException, NoSuchAlgorithmException,
            CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore must be loaded, with a null parameter, before aliases or keys can be
        // read. A fresh instance is made on each call.
        keyStore.load(null);
        return keyStore;
    }

    private final boolean strongBox(String alias, byte[] challenge) throws InvalidAlgorithmParameterException,
            NoSuchAlgorithmException, NoSuchProviderException {
        try {
            KeyGenParameterSpec spec = spec(alias, challenge, true);
            generateWith(spec);
            return true;
        } catch (StrongBoxUnavailableException ignored) {
            deleteQuietly(alias);
            return false;
        } catch (ProviderException ignored) {
            deleteQuietly(alias);
            return false;
        }
    }

    private final String through(JSONObject req) throws JSONException {
        // The optional "look" field defaults to an empty JSON object and is parsed into probe
        // options for building the outbound.
        String look = req.optString("look", "{}");
        ProbeOptions opts = ProbeOptionsParser.parse(look);
        String rawServer = req.getString("server");
        JSONObject outbound = ProxyProbeConfig.buildProbeOutbound(rawServer, opts);
        if (outbound == null) {
            throw new IllegalStateException("network");
        }
        // The proxy config holds exactly the one probe outbound; payload.outboundTag "probe" names
        // which outbound carries the request.
        JSONObject config = new JSONObject().put("outbounds", new JSONArray().put(outbound));
        String configString = config.toString();
        JSONObject jsonHeaders = req.optJSONObject("headers");
        if (jsonHeaders == null) {
            jsonHeaders = new JSONObject();
        }
        // Headers are copied through a string round trip, so adding Host does not change the
        // caller's object. A non-blank trimmed "host" then overrides any Host header already
        // given.
        JSONObject headers = new JSONObject(jsonHeaders.toString());
        String host = req.optString("host");
        String hostTrim = StringsKt.trim(host).toString();
        if (hostTrim.length() > 0) {
            headers.put("Host", hostTrim);
        }
        String body = req.optString("body", "");
        JSONObject payload = new JSONObject().put("xrayJson", configString).put("outboundTag", "probe").put("url", req.getString("url"));
        String method = req.optString("method", "POST");
        // A missing or empty method both become POST.
        String methodVal = method.length() == 0 ? "POST" : method;
        // The timeout defaults to 15000 ms and is passed through RangesKt.coerceIn with
        // bounds 1000 and 60000. maxBytes defaults to 12582912, which is 12 × 1024 × 1024.
        JSONObject data = payload.put("method", methodVal).put("headers", headers).put("timeoutMs", RangesKt.coerceIn(req.optInt("timeoutMs", 15_000), 1_000, 60_000)).put("maxBytes", req.optLong("maxBytes", 12_582_912L));
        // The body is included, text-encoded, only when non-empty, so an empty string sends no
        // body field.
        JSONObject bodyJson = body.length() > 0 ? data.put("body", Base64.encodeToString(body.getBytes(Charsets.UTF_8), Base64.NO_WRAP)) : data;
        JSONObject envelope = new JSONObject().put("apiVersion", 3).put("method", "requestThrough").put("payload", bodyJson);
        String bodyString = envelope.toString();
        JSONObject reply = new JSONObject(RenreNo.invoke(bodyString));
        int tries = 0;
        // Retry up to twice while the probe was preempted
        while (!reply.optBoolean("success") && tries < 2) {
            String error = reply.optString("error");
            if (!StringsKt.contains(error, "probe preempted", false)) {
                break;
            }
            tries++;
            reply = new JSONObject(RenreNo.invoke(bodyString));
        }
        if (!reply.optBoolean("success")) {
            throw new IllegalStateException("network");
        }
        JSONObject answer = reply.optJSONObject("data");
        if (answer == null) {
            throw new IllegalStateException("network");
        }
        JSONObject rawHeaders = answer.optJSONObject("headers");
        if (rawHeaders == null) {
            rawHeaders = new JSONObject();
        }
        JSONObject lowered = new JSONObject();
        Iterator<String> keyIter = rawHeaders.keys();
        boolean hasNext = keyIter.hasNext();
        while (hasNext) {
            String originalKey = keyIter.next();
            Locale locale = Locale.ROOT;
            // Locale.ROOT keeps lowercasing independent of the device language. Keys differing
            // only in case collapse, and the later one iterated overwrites the earlier.
            String key = originalKey.toLowerCase(locale);
            lowered.put(key, rawHeaders.optString(originalKey));
            hasNext = keyIter.hasNext();
        }
        // Callers get a JSON string with status, lowercased headers and the body text as RenreNo
        // returned it.
        JSONObject out = new JSONObject().put("status", answer.optInt("status")).put("headers", lowered).put("body", answer.optString("body"));
        return out.toString();
    }

    private final void keys(Promise promise, Function0 body) {
        // Rejection happens on the worker thread. Body methods resolve the promise themselves, and
        // runKeyBody rejects only when they throw.
        keyWork.execute(() -> runKeyBody(body, promise));
    }

    @ReactMethod
    public final void gatewayFetch(String request, Promise promise) {
        // Each call gets its own thread, so network requests are not serialized behind key
        // operations or each other.
        new Thread(() -> fetchRouteBody(promise, request)).start();
    }

    @ReactMethod
    public final void gatewayThrough(String json, Promise promise) {
        new Thread(() -> routeThrough(promise, this, json)).start();
    }

    @ReactMethod
    public final void generate(String alias, String challenge, Promise promise) {
        keys(promise, () -> generateBody(this, alias, challenge, promise));
    }

    @Override
    public String getName() {
        // This name is how JavaScript looks up the module. It matches TAG.
        return "DalletoKeys";
    }

    @ReactMethod
    public final void has(String alias, Promise promise) {
        keys(promise, () -> hasBody(promise, this, alias));
    }

    @ReactMethod
    public final void randomBytes(double count, Promise promise) {
        int maxVal;
        // The JS number is truncated toward zero, so 16.9 yields 16 bytes. NaN casts to 0 and very
        // large values cast to Integer.MAX_VALUE, and both fall outside 1..1024 and are rejected
        // with "bad_count".
        maxVal = (int) count;
        if (maxVal >= 1 && maxVal <= 1024) {
            byte[] bytes = new byte[maxVal];
            // Runs on the calling thread rather than the key queue, since it touches no keystore
            // state.
            random.nextBytes(bytes);
            String encoded = encode(bytes);
            promise.resolve(encoded);
        } else {
            promise.reject("keys", "bad_count");
        }
    }

    @ReactMethod
    public final void remove(String alias, Promise promise) {
        keys(promise, () -> removeBody(this, alias, promise));
    }

    @ReactMethod
    public final void sign(String alias, String challenge, Promise promise) {
        keys(promise, () -> signBody(this, alias, challenge, promise));
    }

    // Rethrows any throwable without declaring checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic erasure means the cast is unchecked and the original throwable propagates
        // unchanged. The declared RuntimeException return lets callers write "throw
        // sneakyThrow(x)".
        throw (T) thrown;
    }
}
