/*
 * Checks that the view manager registered in the running React host turns a JSON "data" prop into
 * RingGaugeView fields, and that the view then draws rings, ticks, spokes, a path and texts in a
 * set order. Tests reach the manager only through manager(), which starts the host and drains the
 * main looper first. draw() lays the view out as a 360-pixel square and returns the shadow canvas
 * whose recorded calls the assertions read. The last test drives the static readColor with a table
 * of inputs.
 */
package com.dalleto.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import com.dalleto.app.MainApplication;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.runtime.ReactHostImpl;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLog;

import host.HostRunner;
import unnamed.RingGaugeView;

@RunWith(HostRunner.class)
public class GaugeViewTest {
    /**
     * Three rays: "de" is hot with text, "nl" is dead with no text, and "fi" is plain with text.
     * The accent #00ff00 is read back as 0xff00ff00, with an opaque alpha added.
     */
    private static final String DATA = "{\"state\":\"on\",\"hidden\":4,"
            + "\"colors\":{\"bg\":\"#000000\",\"ring\":\"#ff0000\",\"ringLit\":\"#ff0000\",\"accent\":\"#00ff00\"},"
            + "\"rays\":[{\"key\":\"de\",\"label\":\"DE\",\"text\":\"42 ms\",\"tone\":\"good\",\"period\":800,"
            + "\"hot\":true,\"angle\":0,\"radius\":140},"
            + "{\"key\":\"nl\",\"label\":\"NL\",\"angle\":2.1,\"radius\":120,\"dead\":true},"
            + "{\"key\":\"fi\",\"label\":\"FI\",\"text\":\"90 ms\",\"tone\":\"mid\",\"angle\":4.2,\"radius\":150}]}";

    @SuppressWarnings("unchecked")
    private SimpleViewManager<RingGaugeView> manager() {
        final ReactHostImpl host = (ReactHostImpl) ((MainApplication) RuntimeEnvironment.getApplication()).getReactHost();
        host.start();
        // Robolectric's main looper runs queued work only when idled, so the host's startup work
        // is drained here before the context is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Looked up by the name it is registered under and cast to the gauge's manager type, hence
        // the suppressed warning.
        return (SimpleViewManager<RingGaugeView>) ((ReactApplicationContext) host.getCurrentReactContext()).viewManagers.get("DalletoMetronome");
    }

    /** Draws on a Canvas over a Bitmap; Robolectric's canvas keeps what was drawn. */
    private static ShadowCanvas draw(final RingGaugeView view) {
        // Without a layout the view has zero size; 0 to 360 puts its centre at 180, the x that
        // every ring circle must have.
        view.layout(0, 0, 360, 360);
        final Canvas canvas = new Canvas(Bitmap.createBitmap(360, 360, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return shadowOf(canvas);
    }

    @Test
    public void managerFromTheAppPackageSetsDataAndTheViewDraws() {
        final SimpleViewManager<RingGaugeView> manager = manager();
        final RingGaugeView view = manager.createView(new ThemedReactContext(RuntimeEnvironment.getApplication()));
        manager.updateProperty(view, "data", DATA);
        assertEquals("on", view.state);
        assertEquals(3, view.rays.size());
        assertEquals(3, view.states.size());
        assertEquals(0xff00ff00, view.accentColor);

        final ShadowCanvas canvas = draw(view);
        // The first three recorded circles are the rings, their radii taken from ringRadii in
        // order.
        for (int ring = 0; ring < 3; ring++) {
            assertEquals(RingGaugeView.ringRadii[ring], canvas.getDrawnCircle(ring).radius, 0f);
            assertEquals(180f, canvas.getDrawnCircle(ring).centerX, 0f);
        }
        // 48 ticks, then the spokes
        assertTrue(canvas.getLinePaintHistoryCount() > 48 + 3);
        assertTrue(canvas.hasDrawnPath());
        // labels and texts, the hot ray's last
        final List<String> texts = new ArrayList<>();
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
            texts.add(canvas.getDrawnTextEvent(i).text);
        }
        // Each ray draws its label, then its text, and the dead NL draws an empty text. DE comes
        // last though it is first in the array, because it is hot.
        assertEquals(Arrays.asList("NL", "", "FI", "90 ms", "DE", "42 ms"), texts);
    }

    @Test
    public void badDataIsOnlyLogged() {
        final SimpleViewManager<RingGaugeView> manager = manager();
        final RingGaugeView view = manager.createView(new ThemedReactContext(RuntimeEnvironment.getApplication()));
        manager.updateProperty(view, "data", DATA);
        // Truncated JSON fails to parse before any field is applied, so the state stays "on"; this
        // is the first of the two logged exceptions.
        manager.updateProperty(view, "data", "{\"state\":");
        assertEquals("on", view.state);
        // no rays: what came before them is applied, the rays stay
        manager.updateProperty(view, "data", "{\"state\":\"search\"}");
        assertEquals("search", view.state);
        assertEquals(3, view.rays.size());
        // A null payload is logged the same way, giving the second counted message.
        manager.updateProperty(view, "data", null);
        assertEquals("search", view.state);
        assertEquals(2, ShadowLog.getLogsForTag("DalletoMetronome").stream()
                .filter(item -> item.msg.equals("data: JSONException")).count());
        // Passes only if drawing with the kept rays does not throw.
        draw(view);
    }

    @Test
    public void readColorTakesHexAndRgbOnly() throws Exception {
        final int fallback = 0x12345678;
        // Hex is '#' plus six or eight digits in either case, with outer spaces trimmed; eight
        // digits read as RRGGBBAA, so "#1a2b3c80" gives 0x801a2b3c. An rgba alpha of 0.5 is 127.5
        // of 255 and lands on 0x80 (128), not 127. Components over 255, an alpha over 1, malformed
        // numbers, missing parts and bare names all fall back.
        final Object[][] table = {
                {"#1a2B3c", 0xff1a2b3c},
                {"  #1a2b3c80 ", 0x801a2b3c},
                {"#1a2b3", fallback},
                {"#1a2b3c8", fallback},
                {"1a2b3c", fallback},
                {"rgb(1, 2, 3)", 0xff010203},
                {"rgba(1,2,3,0.5)", 0x80010203},
                {"rgba(255, 255, 255, 0)", 0x00ffffff},
                {"rgb(256, 0, 0)", fallback},
                {"rgba(1, 2, 3, 1.5)", fallback},
                {"rgba(1, 2, 3, 1-2)", fallback},
                {"rgb(1, 2)", fallback},
                {"red", fallback},
                {"", fallback},
        };
        for (final Object[] row : table) {
            final JSONObject colors = new JSONObject().put("c", row[0]);
            assertEquals((String) row[0], (int) (Integer) row[1], RingGaugeView.readColor(colors, "c", fallback));
        }
        assertEquals(fallback, RingGaugeView.readColor(new JSONObject(), "c", fallback));
    }
}
