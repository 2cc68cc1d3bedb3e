/*
 * Runs RouteFormatter's fetch calls against a LocalProxy origin and checks both the JSON answer
 * they return and the request the server recorded.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import host.HostRunner;
import host.LocalProxy;

@RunWith(HostRunner.class)
public class RouteFormatterTest {
    private LocalProxy server;

    @Before
    public void setUp() throws Exception {
        server = new LocalProxy();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void postsByDefaultAndLowerCasesTheAnswerHeaders() throws Exception {
        // A 201 reply with one header pair, to check that the status and the headers are passed
        // back.
        server.reply("/api", 201, "{\"ok\":1}".getBytes(), 0L, "X-Answer", "yes");
        // The request gives no method key; the server records POST, because a body is present.
        final JSONObject answer = new JSONObject(RouteFormatter.fetchRoute(new JSONObject()
                .put("url", "http://127.0.0.1:" + server.port() + "/api?x=1")
                .put("headers", new JSONObject().put("X-Key", "k")).put("body", "hello")));
        assertEquals(201, answer.getInt("status"));
        // The header was sent as "X-Answer" but is read back as "x-answer", so the answer's header
        // names are lower-cased.
        assertEquals("yes", answer.getJSONObject("headers").getString("x-answer"));
        assertEquals("{\"ok\":1}", answer.getString("body"));
        final LocalProxy.Seen seen = server.seen.get(0);
        assertEquals("POST", seen.method);
        // The target arrives in origin form with the query kept, because this is a direct request
        // and does not go through a proxy.
        assertEquals("/api?x=1", seen.target);
        assertEquals("hello", seen.body);
        assertEquals("k", seen.headers.getFirst("X-Key"));
    }

    @Test
    public void dialsTheConnectEndpointWithTheGivenHost() throws Exception {
        server.reply("/api", 200, "");
        // The url uses a .invalid host, which never resolves; connect supplies the address
        // actually dialled, and host sets the Host header.
        final JSONObject answer = new JSONObject(RouteFormatter.fetch(new JSONObject().put("method", "GET")
                .put("url", "http://gateway.invalid/api").put("connect", "127.0.0.1:" + server.port())
                .put("host", "gateway.example")));
        assertEquals(200, answer.getInt("status"));
        assertEquals("GET", server.seen.get(0).method);
        // The Host header carries the given host, not the url's host.
        assertEquals("gateway.example", server.seen.get(0).headers.getFirst("Host"));
    }
}
