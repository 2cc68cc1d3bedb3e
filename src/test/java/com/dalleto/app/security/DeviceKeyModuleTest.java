/*
 * Exercises the DalletoKeys native module as the app's React host builds it. Each method is driven
 * with a JsPromise and awaited until it settles: resolutions land in value, rejections in code and
 * message. The tests cover a device key's life from generate through sign, has and remove, the
 * argument checks, the 65-byte public point, the bounds of randomBytes, and both gateway requests.
 * Those requests are sent against a LocalProxy that records every request it receives.
 */
package com.dalleto.app.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalleto.app.MainApplication;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.runtime.ReactHostImpl;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import host.HostRunner;
import host.JsPromise;
import host.LocalProxy;
import renreNo.RenreNo;

/** DalletoKeys as the app's React host builds it: device keys, random bytes and the two gateway requests. */
@RunWith(HostRunner.class)
public class DeviceKeyModuleTest {
    private LocalProxy server;
    private DeviceKeyModule keys;

    @Before
    public void setUp() throws Exception {
        // A fresh LocalProxy per test keeps its recorded requests (seen, count) separate from
        // other tests.
        server = new LocalProxy();
        final ReactHostImpl host = (ReactHostImpl) ((MainApplication) RuntimeEnvironment.getApplication()).getReactHost();
        // Starting the host builds the React context. The module is then taken from the context's
        // native module map under its JS name.
        host.start();
        keys = (DeviceKeyModule) ((ReactApplicationContext) host.getCurrentReactContext()).nativeModules.get("DalletoKeys");
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Challenges and messages are passed as unpadded URL-safe base64. Keys and signatures come
     * back in the same form and are decoded with unb64.
     */
    private static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static byte[] unb64(Object text) {
        return Base64.getUrlDecoder().decode((String) text);
    }

    /**
     * Fails the test on any rejection, then parses the JSON string the promise resolved with.
     */
    private JSONObject generate(String alias, String challenge) throws Exception {
        final JsPromise r = new JsPromise();
        keys.generate(alias, challenge, r);
        assertNull(r.await().code);
        return new JSONObject((String) r.value);
    }

    /**
     * Any method name other than generate, sign or has runs remove. The settled promise is
     * returned so callers can check value, code or message.
     */
    private JsPromise call(String method, String alias, String challenge) throws Exception {
        final JsPromise r = new JsPromise();
        switch (method) {
            case "generate": keys.generate(alias, challenge, r); break;
            case "sign": keys.sign(alias, challenge, r); break;
            case "has": keys.has(alias, r); break;
            default: keys.remove(alias, r); break;
        }
        return r.await();
    }

    /**
     * The first chain entry is the leaf certificate. Its public key supplies the generated key's
     * point and curve parameters.
     */
    private static ECPublicKey leafKey(JSONObject made) throws Exception {
        return (ECPublicKey) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(unb64(made.getJSONArray("chain").getString(0)))).getPublicKey();
    }

    @Test
    public void generatedKeySignsWhatItsPointVerifiesUntilRemoved() throws Exception {
        final JSONObject made = generate("device-1", b64("nonce".getBytes(StandardCharsets.UTF_8)));
        // The keystore stand-in has no StrongBox and keeps keys in software; the challenge is kept.
        assertFalse(made.getBoolean("strongBox"));
        assertTrue(made.getBoolean("attested"));
        assertFalse(made.getBoolean("hardware"));
        final byte[] pub = unb64(made.getString("pub"));
        // A length of 65 with a leading 4 is the uncompressed point form: one 0x04 byte, then 32
        // bytes of X and 32 bytes of Y.
        assertEquals(65, pub.length);
        assertEquals(4, pub[0]);
        assertEquals(true, call("has", "device-1", null).value);

        final byte[] message = "login challenge".getBytes(StandardCharsets.UTF_8);
        final JsPromise signed = call("sign", "device-1", b64(message));
        // The verifier is rebuilt from the raw point alone, with the curve taken from the
        // certificate, to show that pub is enough to check a signature.
        final ECPoint point = new ECPoint(new BigInteger(1, Arrays.copyOfRange(pub, 1, 33)),
                new BigInteger(1, Arrays.copyOfRange(pub, 33, 65)));
        final PublicKey verifier = KeyFactory.getInstance("EC")
                .generatePublic(new ECPublicKeySpec(point, leafKey(made).getParams()));
        final Signature check = Signature.getInstance("SHA256withECDSA");
        check.initVerify(verifier);
        check.update(message);
        // The signature, decoded from base64url, must verify over the original message bytes under
        // SHA256withECDSA.
        assertTrue(check.verify(unb64(signed.value)));

        // A second generate replaces the key
        assertFalse(made.getString("pub").equals(generate("device-1", b64(new byte[]{1})).getString("pub")));
        // remove resolves with null. Afterwards has reports false and sign rejects with no_key.
        assertNull(call("remove", "device-1", null).value);
        assertEquals(false, call("has", "device-1", null).value);
        assertEquals("no_key", call("sign", "device-1", b64(message)).message);
        // Removing a key that no longer exists still resolves with no error code.
        assertNull(call("remove", "device-1", null).code);
    }

    @Test
    public void aliasAndChallengeAreCheckedBeforeTheKeystore() throws Exception {
        // Sixteen zero bytes form a valid challenge, so each rejection below is caused by the
        // alias alone.
        final String ok = b64(new byte[16]);
        // A space, 65 characters, an empty alias and a slash are all refused as bad_alias.
        assertEquals("bad_alias", call("generate", "a b", ok).message);
        assertEquals("bad_alias", call("generate", "a".repeat(65), ok).message);
        assertEquals("bad_alias", call("has", "", null).message);
        assertEquals("bad_alias", call("sign", "x/y", ok).message);
        // Empty and 129-byte challenges are bad_challenge, while 128 bytes is accepted below, so
        // 128 is the inclusive upper bound.
        assertEquals("bad_challenge", call("generate", "k", "").message);
        assertEquals("bad_challenge", call("generate", "k", b64(new byte[129])).message);
        // Five characters, like the single "a" given to sign, is a length no base64 encoding
        // produces. Such input is reported as format rather than as a size problem.
        assertEquals("format", call("generate", "k", "abcde").message);
        final JsPromise r = call("generate", "k", b64(new byte[128]));
        assertNull(r.code);
        assertEquals("format", call("sign", "k", "a").message);
    }

    @Test
    public void publicPointPadsOrCutsEachCoordinateTo32Bytes() throws Exception {
        // BigInteger.toByteArray gives 33 bytes when a coordinate's top bit is set, because a sign
        // byte is added, and fewer than 32 when its leading bytes are zero. Keys are generated
        // until both cases have appeared, up to 3000 tries. Every pass checks that pub still holds
        // each coordinate exactly in its 32-byte field.
        boolean cut = false;
        boolean padded = false;
        for (int i = 0; i < 3000 && !(cut && padded); i++) {
            final JSONObject made = generate("pad", b64(new byte[]{7}));
            final byte[] pub = unb64(made.getString("pub"));
            final ECPoint w = leafKey(made).getW();
            assertEquals(65, pub.length);
            assertEquals(w.getAffineX(), new BigInteger(1, Arrays.copyOfRange(pub, 1, 33)));
            assertEquals(w.getAffineY(), new BigInteger(1, Arrays.copyOfRange(pub, 33, 65)));
            for (BigInteger c : new BigInteger[]{w.getAffineX(), w.getAffineY()}) {
                cut |= c.toByteArray().length > 32;
                padded |= c.toByteArray().length < 32;
            }
        }
        // If neither case turns up within the tries, the test fails rather than passing without
        // covering both encodings.
        assertTrue(cut && padded);
    }

    @Test
    public void randomBytesGivesOneTo1024Bytes() throws Exception {
        // 16.9 truncates to 16, matching the (int) cast in the check, while 1 and 1024 are the
        // inclusive bounds.
        for (double count : new double[]{1, 16.9, 1024}) {
            final JsPromise r = new JsPromise();
            keys.randomBytes(count, r);
            assertEquals((int) count, unb64(r.await().value).length);
        }
        // Zero, 1025, NaN and a negative count are all rejected as bad_count.
        for (double count : new double[]{0, 1025, Double.NaN, -3}) {
            final JsPromise r = new JsPromise();
            keys.randomBytes(count, r);
            assertEquals("bad_count", r.await().message);
        }
    }

    @Test
    public void gatewayFetchSendsTheRequestDirectly() throws Exception {
        // The X-Reply header lets the test confirm that response headers come back under
        // lower-case names.
        server.reply("/direct", 200, "pong".getBytes(StandardCharsets.UTF_8), 0L, "X-Reply", "1");
        final JsPromise r = new JsPromise();
        keys.gatewayFetch(new JSONObject().put("url", "http://127.0.0.1:" + server.port() + "/direct")
                .put("method", "GET").toString(), r);
        final JSONObject answer = new JSONObject((String) r.await().value);
        assertEquals(200, answer.getInt("status"));
        assertEquals("pong", answer.getString("body"));
        assertEquals("1", answer.getJSONObject("headers").getString("x-reply"));
        assertEquals("GET", server.seen.get(0).method);

        final JsPromise big = new JsPromise();
        keys.gatewayFetch(new JSONObject().put("url", "http://127.0.0.1:" + server.port() + "/direct")
                .put("maxBytes", 2).toString(), big);
        assertEquals("route", big.await().code);
        assertEquals("network", big.message);
    }

    @Test
    public void gatewayThroughSendsTheRequestThroughTheServer() throws Exception {
        server.reply("/api", 201, "done".getBytes(StandardCharsets.UTF_8), 0L, "X-Answer", "Yes");
        final JsPromise r = new JsPromise();
        // The Host value carries spaces and is sent trimmed. With a body and no method given, the
        // proxy sees a POST.
        keys.gatewayThrough(new JSONObject().put("server", server.link("one")).put("url", "http://gateway.test/api")
                .put("headers", new JSONObject().put("X-Key", "k")).put("host", " front.test ").put("body", "hi").toString(), r);
        final JSONObject answer = new JSONObject((String) r.await().value);
        assertEquals(201, answer.getInt("status"));
        assertEquals("done", answer.getString("body"));
        assertEquals("Yes", answer.getJSONObject("headers").getString("x-answer"));
        // Header names appear only in lower case; the original casing is not kept as a second
        // entry.
        assertFalse(answer.getJSONObject("headers").has("X-Answer"));
        final LocalProxy.Seen seen = server.seen.get(0);
        assertEquals("POST", seen.method);
        // The proxy receives the absolute URL as the request target, the form used when a request
        // goes through an HTTP proxy.
        assertEquals("http://gateway.test/api", seen.target);
        assertEquals("front.test", seen.headers.getFirst("Host"));
        assertEquals("k", seen.headers.getFirst("X-Key"));
        assertEquals("hi", seen.body);
    }

    @Test
    public void gatewayThroughRetriesAPreemptedProbeTwice() throws Exception {
        // The reply is held for 700 ms, leaving time for a preemption to arrive while the request
        // is still in flight.
        server.reply("/slow", 200, "late".getBytes(StandardCharsets.UTF_8), 700L);
        final String request = new JSONObject().put("server", server.link("one")).put("url", "http://gateway.test/slow").toString();
        final JsPromise once = new JsPromise();
        keys.gatewayThrough(request, once);
        // After one preemption the retry succeeds, so the endpoint is hit twice.
        preempt(0, 1);
        assertEquals("late", new JSONObject((String) once.await().value).getString("body"));
        assertEquals(2, server.count("/slow"));

        final JsPromise always = new JsPromise();
        keys.gatewayThrough(request, always);
        // Three preemptions of the second call use up its two retries. It rejects with network
        // after three more hits, for five in all.
        preempt(2, 3);
        assertEquals("network", always.await().message);
        assertEquals(5, server.count("/slow"));
    }

    /** Preempts n requests after the first `seen` with an urgent ping batch, as a deep probe does. */
    private void preempt(int seen, int n) throws Exception {
        // An urgent pingBatch call in the JSON shape RenreNo.invoke takes: API version, method and
        // payload.
        final String urgent = new JSONObject().put("apiVersion", RenreNo.RenreNoAPIVersion).put("method", "pingBatch")
                .put("payload", new JSONObject().put("urgent", true).put("url", "http://gateway.test/ping")).toString();
        for (int i = 1; i <= n; i++) {
            final long deadline = System.currentTimeMillis() + 10_000;
            // Waits up to 10 s until the i-th request after `seen` has reached the proxy, so each
            // preemption meets a live request. On timeout the ping is sent anyway.
            while (server.count("/slow") < seen + i && System.currentTimeMillis() < deadline) {
                Thread.sleep(5);
            }
            // invoke answers with JSON whose success flag must be true.
            assertTrue(new JSONObject(RenreNo.invoke(urgent)).getBoolean("success"));
        }
    }
}
