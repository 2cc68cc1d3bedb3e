/*
 * Draws a circular gauge as an Android view: three rings, a 48-tick outer scale, and a spoke, tip,
 * dot and two-line label for each ray. applyState parses a JSON snapshot into the state string,
 * flags, palette, tone map and rays list, keeps one RayState per key, and calls invalidate. onDraw
 * first eases every RayState and the shared activeLevel and alertLevel toward the targets the
 * snapshot implies, using the time since the previous frame. It then paints in a fixed 360-unit
 * space scaled to the view width. While not reduced and shown, each draw posts a ModuleRunnable
 * for a later animation step; with reduced set, every eased value jumps straight to its target.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.MapsKt;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.CharsKt;
import kotlin.text.MatchResult;
import kotlin.text.StringsKt;

import com.facebook.react.uimanager.ThemedReactContext;

public final class RingGaugeView extends View {
    /**
     * Radii of the three rings in the 360-unit drawing space around the centre (180, 180); the
     * outer one sits just inside the tick band, which starts at 167.
     */
    public static final float[] ringRadii = {97f, 130f, 164f};

    /**
     * RayData entries from the latest applyState, in JSON order; that order sets the sweep order,
     * the polygon's vertex order and which hot ray the gate arc follows.
     */
    public List rays = CollectionsKt.emptyList();
    /**
     * Per-key RayState holding eased angle, radius, reveal, focus, pulse, phase and recoverGlow;
     * entries for keys that remain survive applyState, so motion continues from where it was
     * instead of restarting.
     */
    public final HashMap states = new HashMap();

    public final Paint strokePaint;
    public final Paint fillPaint;
    public final Paint textPaint;
    public final DashPathEffect dashFine;
    public final DashPathEffect dashCoarse;
    public final Path sweepPath;
    public final RectF arcRect;
    public final RectF pillRect;

    /**
     * Mode string compared in drawing against off, search, recovering, on and waiting; any other
     * value gets none of their special treatment.
     */
    public String state = "off";
    /**
     * Number of ticks, counted clockwise from the top, drawn longer, thicker and dim; values above
     * 48 are capped when drawing.
     */
    public int hiddenCount;
    public boolean scouting;
    public boolean reduced;
    /**
     * Eased 0..1 levels: activeLevel follows whether the state is on or recovering, alertLevel
     * whether any ray is hot.
     */
    public float activeLevel;
    public float alertLevel;
    /**
     * Uptime of the previous frame; zero means no frame has been drawn yet, so the first step is
     * taken as 16 ms.
     */
    public long lastFrameMillis;

    public int bgColor;
    public int ringColor;
    public int ringLitColor;
    public int accentColor;
    public int onAccentColor;
    public int inkColor;
    public int dimColor;
    public int deadColor;
    public int dangerColor;
    public Map toneColors;

    public RingGaugeView(ThemedReactContext context) {
        super(context);

        // Flag 1 is Paint.ANTI_ALIAS_FLAG; this paint is reused for every outline, and its colour,
        // width, alpha and dash are set before each use.
        strokePaint = new Paint(1);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.BUTT);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);

        fillPaint = new Paint(1);
        fillPaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint(1);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Falls back to the system monospace face when the bundled font cannot be loaded
        Typeface typeface;
        try {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/JetBrainsMono_bold.ttf");
        } catch (Throwable e) {
            typeface = Typeface.MONOSPACE;
        }
        textPaint.setTypeface(typeface);

        // Fine dashes (3 on, 5 off) mark dead spokes and hot spokes while waiting; coarse dashes
        // (4 on, 5 off) mark the middle ring.
        dashFine = new DashPathEffect(new float[]{3f, 5f}, 0f);
        dashCoarse = new DashPathEffect(new float[]{4f, 5f}, 0f);

        sweepPath = new Path();
        arcRect = new RectF();
        pillRect = new RectF();

        // Defaults used until applyState reads a colors object; entries missing there keep
        // whatever is currently set.
        bgColor = -16777216;
        ringColor = -7829368;
        ringLitColor = -7829368;
        accentColor = -16711936;
        onAccentColor = -16777216;
        inkColor = -1;
        dimColor = -7829368;
        deadColor = -7829368;
        dangerColor = -65536;

        toneColors = MapsKt.emptyMap();
    }

    /**
     * Milliseconds since the last sweep step, and the ray the idle sweep currently highlights;
     * both advance only inside onDraw.
     */
    public float sweepTimer;
    public int sweepIndex;

    @Override
    public final void onDraw(Canvas canvas) {
        float radius;
        float amount;
        boolean pulsing;
        float pulseAmount;
        float glow;
        boolean ready;
        float ready1;
        float amount1;
        float percent;
        float pulse;
        float opacity;
        float pivotX;
        boolean listening;
        Iterator iterator;
        Object item;
        RayData found;
        RayState ray;

        super.onDraw(canvas);

        long now = SystemClock.uptimeMillis();

        // Frame step in ms, held in radius: the real gap clamped to 50 so a stall does not make
        // animations jump, or a huge value under reduced so each smoothTowards call lands on its
        // target.
        if (lastFrameMillis == 0L) {
            radius = 16f;
        } else {
            radius = Math.min(50f, (float) (now - lastFrameMillis));
        }

        lastFrameMillis = now;

        if (reduced) {
            radius = 10000f;
        }

        // amount is 1 only in search or recovering and lets every live ray pulse; pulsing marks
        // the on state, where only hot rays pulse.
        amount = !Objects.equals(state, "search") && !Objects.equals(state, "recovering") ? 0f : 1f;
        pulsing = Objects.equals(state, "on");

        if (pulsing || Objects.equals(state, "recovering")) {
            pulseAmount = 1f;
        } else {
            pulseAmount = 0f;
        }

        // Lights the ring colour while on or recovering, easing in or out with a 130 ms time
        // constant.
        activeLevel = reduced ? pulseAmount : smoothTowards(activeLevel, pulseAmount, radius, 130f);

        glow = 0f;

        // glow becomes 1 as soon as any ray is hot; the loop stops at the first one.
        if (!rays.isEmpty()) {
            Iterator iterator1 = rays.iterator();

            while (iterator1.hasNext()) {
                if (((RayData) iterator1.next()).hot) {
                    glow = 1f;
                    break;
                }
            }

        }

        if (reduced) {
            ready1 = glow;
        } else {
            ready1 = smoothTowards(alertLevel, glow, radius, 200f);
        }

        alertLevel = ready1;

        // Sweep step length: 620 ms while scouting, otherwise 1500 ms.
        if (scouting) {
            amount1 = 620f;
        } else {
            amount1 = 1500f;
        }

        sweepTimer += radius;

        // When a step finishes, the timer restarts and the sweep moves to the next ray with
        // wrap-around: with three rays the index runs 0, 1, 2, 0; with none it stays 0.
        if (sweepTimer >= amount1) {
            sweepTimer = 0f;

            sweepIndex = rays.isEmpty() ? 0 : (sweepIndex + 1) % rays.size();
        }

        int index = 0;

        for (Iterator iterator2 = rays.iterator(); iterator2.hasNext(); index++) {
            item = iterator2.next();

            // Throws if the int index ever overflows past Integer.MAX_VALUE.
            if (index < 0) {
                CollectionsKt.throwIndexOverflow();

                throw null;
            }

            found = (RayData) item;

            String key = found.key;
            boolean dead = found.dead;
            float inAngle = found.angle;
            float inRadius = found.radius;
            float period = found.period;
            boolean on = found.hot;

            // Rays without a state entry are left untouched by this easing pass.
            ray = (RayState) states.get(key);

            if (ray != null) {
                if (!reduced) {
                    inRadius = smoothTowards(ray.radius, inRadius, radius, 220f);
                }
                ray.radius = inRadius;
                if (reduced) {
                    percent = inAngle;
                } else {
                    percent = ray.angle;
                    // Turn along the shortest way round the circle
                    percent = (float) Math.atan2((float) Math.sin(inAngle - percent), (float) Math.cos(inAngle - percent)) * (1f - (float) Math.exp(-radius / 220f)) + percent;
                }
                ray.angle = percent;

                // reveal eases toward 1 with a 200 ms constant, so a ray whose state starts lower
                // fades in; focus eases toward 1 for hot rays and 0 otherwise.
                ray.reveal = reduced ? 1f : smoothTowards(ray.reveal, 1f, radius, 200f);
                ray.focus = !reduced ? smoothTowards(ray.focus, on ? 1f : 0f, radius, 200f) : on ? 1f : 0f;

                boolean recoveringRay = on && Objects.equals(state, "recovering");

                // A ray pulses only when it is live (not dead, positive period) and is not the hot
                // ray during recovery, and either the gauge is in search or recovering, or the
                // gauge is on and this ray is hot.
                if (!dead && period > 0f && !recoveringRay && (amount != 0f || pulsing && on)) {
                    ready = true;
                } else {
                    ready = false;
                }

                if (reduced) {
                    pulse = ready ? 1f : 0f;
                } else {
                    pulse = smoothTowards(ray.pulse, ready ? 1f : 0f, radius, 170f);
                }

                ray.pulse = pulse;

                // Reduced mode freezes phase: 0.24 plus 0.041 per index in search or recovering,
                // else 0.5, the peak of the pulse. Otherwise phase advances by step/period, one
                // full cycle per period ms, and holds still when not pulsing.
                if (reduced) {
                    ray.phase = amount != 0f ? (float) index * 0.041f + 0.24f : 0.5f;
                } else if (ready) {
                    ray.phase = (radius / period) + ray.phase;
                }

                // Raised cosine: 0 at whole phases and pulse at half phases; e.g. phase 0.25 with
                // pulse 1 gives 0.5.
                opacity = (1f - (float) Math.cos(ray.phase * 6.2831855f)) * pulse / 2f;

                // Idle sweep: in the off state the selected ray gets one bump that peaks at 1 when
                // sweepTimer is period/2 and falls back to 0 at period. If period exceeds the
                // sweep step, the timer resets first and cuts the bump short.
                if (Objects.equals(state, "off") && !reduced && index == sweepIndex && period > 0f && !dead && sweepTimer < period) {
                    opacity = Math.max(opacity, 0.5f * (1f - (float) Math.cos(sweepTimer * 6.2831855f / period)));
                }

                // recoverGlow eases to 0.72 with a 130 ms constant for the hot ray in recovery and
                // drops straight to 0 otherwise; while that ray recovers it replaces the pulse.
                ray.recoverGlow = !recoveringRay ? 0f : smoothTowards(ray.recoverGlow, 0.72f, radius, 130f);

                if (recoveringRay) {
                    opacity = ray.recoverGlow;
                }
                // extension (0..1) sets how far the accent spoke, polygon vertex and tip reach
                // from 72 toward labelRadius.
                ray.extension = opacity;
            }
        }

        // All drawing uses a 360-unit square centred at (180, 180); both axes take the width
        // factor, so the gauge stays round and the view's height is not consulted.
        float scale = (float) getWidth() / 360f;

        canvas.save();
        canvas.scale(scale, scale);

        // The ring colour blends from ringColor to ringLitColor by activeLevel; blendColor returns
        // an opaque colour.
        int color_sum = blendColor(ringColor, ringLitColor, activeLevel);
        strokePaint.setColor(color_sum);
        strokePaint.setStrokeWidth(1.25f);

        for (int ring_index = 0; ring_index < 3; ring_index++) {
            // Only the middle ring (radius 130) is dashed; the effect is cleared afterwards so
            // later strokes stay solid.
            strokePaint.setPathEffect(ring_index == 1 ? dashCoarse : null);
            canvas.drawCircle(180f, 180f, ringRadii[ring_index], strokePaint);
        }
        strokePaint.setPathEffect(null);

        int tick_count = 48;
        int tick = 0;

        while (tick < tick_count) {
            // Ticks start at the top (-π/2) and step 7.5° clockwise on screen, since screen y
            // grows downward.
            float tickAngle = tick * 2 * 3.1415927f / 48f + -1.5707964f;
            // The first hiddenCount ticks, capped at 48, reach to 173 instead of 170 and are
            // thicker and dim; all ticks start at 167.
            boolean hidden = tick < Math.min(hiddenCount, tick_count);
            strokePaint.setColor(hidden ? dimColor : color_sum);
            strokePaint.setStrokeWidth(hidden ? 2f : 1f);
            float outer = (hidden ? 9 : 6) + 164f;

            double tickRadians = tickAngle;

            canvas.drawLine((float) Math.cos(tickRadians) * 167f + 180f, (float) Math.sin(tickRadians) * 167f + 180f,
                    (float) Math.cos(tickRadians) * outer + 180f, (float) Math.sin(tickRadians) * outer + 180f, strokePaint);
            tick++;
        }

        for (Object ray1 : rays) {
            RayData ray2 = (RayData) ray1;

            String key1 = ray2.key;
            boolean dead1 = ray2.dead;
            boolean on1 = ray2.hot;

            ray = (RayState) states.get(key1);

            if (ray == null) {
                continue;
            }

            boolean recoveringRay = on1 && Objects.equals(state, "recovering");
            boolean active = on1 && Objects.equals(state, "on");

            strokePaint.setAlpha(255);

            int nextColor;

            // Spoke colour: danger for the hot ray in recovery, accent for the hot ray when on,
            // ring colour otherwise; active spokes are 2 wide.
            if (recoveringRay) {
                nextColor = dangerColor;
            } else if (active) {
                nextColor = accentColor;
            } else {
                nextColor = ringColor;
            }

            strokePaint.setColor(nextColor);
            strokePaint.setStrokeWidth(active ? 2f : 1f);
            strokePaint.setPathEffect(!dead1 && (!on1 || !Objects.equals(state, "waiting")) ? null : dashFine);
            // Alpha follows reveal; unless reduced, the active spoke is dimmed to 40%, and the
            // 3-wide pulse segment drawn later overlays it.
            strokePaint.setAlpha((int) (ray.reveal * 255f * (active && !reduced ? 0.4f : 1f)));

            drawSpoke(canvas, ray, 72f, labelRadius(ray));

            strokePaint.setPathEffect(null);

            // An accent overlay from 72 out to the eased extension shows pulses and the idle sweep
            // on ordinary live rays; it is skipped for active, dead and recovering rays.
            if (ray.extension > 0.01f && !active && !dead1 && !recoveringRay) {
                strokePaint.setColor(accentColor);
                strokePaint.setAlpha((int) (165f * ray.reveal));
                strokePaint.setStrokeWidth(1f);

                drawSpoke(canvas, ray, 72f, lerp(72f, labelRadius(ray), ray.extension));
            }
            strokePaint.setAlpha(255);
        }

        // Connects every ray's current tip in list order: a line for two rays, a closed polygon
        // for three or more.
        if (rays.size() >= 2) {
            listening = Objects.equals(state, "search") || Objects.equals(state, "recovering");
            sweepPath.reset();
            int index1 = 0;

            for (Object ray3 : rays) {
                index = index1 + 1;

                if (index1 < 0) {
                    CollectionsKt.throwIndexOverflow();

                    throw null;
                }

                ray = (RayState) states.get(((RayData) ray3).key);

                if (ray != null) {
                    float extent = lerp(72f, labelRadius(ray), ray.extension);
                    pivotX = pointX(ray, extent);
                    float pivotY = pointY(ray, extent);

                    if (index1 == 0) {
                        sweepPath.moveTo(pivotX, pivotY);
                    } else {
                        sweepPath.lineTo(pivotX, pivotY);
                    }
                }

                index1 = index;
            }

            if (rays.size() > 2) {
                sweepPath.close();
            }

            strokePaint.setColor(accentColor);
            strokePaint.setStrokeWidth(1.25f);

            // Polygon alpha: 0.9 in search or recovering, else lerp(0.3, 0.7, activeLevel) times
            // lerp(1, 0.7, alertLevel); e.g. both levels at 1 give 0.49, alpha 124.
            if (listening) {
                pivotX = 0.9f;
            } else {
                pivotX = lerp(0.3f, 0.7f, activeLevel) * lerp(1f, 0.7f, alertLevel);
            }

            strokePaint.setAlpha((int) (pivotX * 255f));
            canvas.drawPath(sweepPath, strokePaint);
            strokePaint.setAlpha(255);
        }

        for (Object ray4 : rays) {
            RayData ray5 = (RayData) ray4;

            String key2 = ray5.key;
            boolean on2 = ray5.hot;

            ray = (RayState) states.get(key2);

            if (ray == null) {
                continue;
            }

            float extent = lerp(72f, labelRadius(ray), ray.extension);
            float tipX = pointX(ray, extent);
            float tipY = pointY(ray, extent);
            Paint paint = fillPaint;

            // Tip for the hot ray in recovery: a hollow 4-unit danger ring over a
            // background-filled disc, then on to the next ray.
            if (on2 && Objects.equals(state, "recovering")) {
                paint.setColor(bgColor);
                canvas.drawCircle(tipX, tipY, 4f, paint);
                strokePaint.setColor(dangerColor);
                strokePaint.setStrokeWidth(1.5f);
                canvas.drawCircle(tipX, tipY, 4f, strokePaint);
                continue;
            }

            if (on2 && Objects.equals(state, "on")) {
                // swing follows the sine of phase scaled by pulse, so the 3-wide segment's inner
                // end moves up to 30 units either side of the tip, clamped between 72 and
                // labelRadius.
                float swing = (float) Math.sin(ray.phase * 6.2831855f) * ray.pulse;

                strokePaint.setColor(accentColor);
                strokePaint.setStrokeWidth(3f);
                drawSpoke(canvas, ray, RangesKt.coerceIn(extent - swing * 30f, 72f, labelRadius(ray)), extent);

                paint.setColor(bgColor);
                // A 6.5-unit background disc under a 5-unit accent dot leaves a 1.5-unit gap ring
                // around the tip.
                canvas.drawCircle(pointX(ray, extent), pointY(ray, extent), 6.5f, paint);
                paint.setColor(accentColor);
                canvas.drawCircle(pointX(ray, extent), pointY(ray, extent), 5f, paint);
                continue;
            }

            int color;

            // Other tips are 3-unit dots: dead colour for dead rays, accent when extended or when
            // activeLevel is above 0.5 with alertLevel below 0.5, dim otherwise.
            if (ray5.dead) {
                color = deadColor;
            } else if (!(ray.extension > 0.01f) && (!(activeLevel > 0.5f) || !(alertLevel < 0.5f))) {
                color = dimColor;
            } else {
                color = accentColor;
            }

            paint.setColor(color);

            canvas.drawCircle(tipX, tipY, 3f, paint);
        }

        // Hot rays are drawn last so their labels stay on top
        for (Object ray6 : rays) {
            if (!((RayData) ray6).hot) {
                drawRay(canvas, (RayData) ray6);
            }
        }

        for (Object ray7 : rays) {
            if (((RayData) ray7).hot) {
                drawRay(canvas, (RayData) ray7);
            }
        }

        // Gate arc: drawn only when on and not reduced, and follows the first hot ray in list
        // order.
        if (Objects.equals(state, "on") && !reduced) {
            iterator = rays.iterator();

            do {
                if (!iterator.hasNext()) {
                    item = null;
                    break;
                }

                item = iterator.next();
            } while (!((RayData) item).hot);

            RayData selected_ray = (RayData) item;

            if (selected_ray != null) {
                RayState state_2 = (RayState) states.get(selected_ray.key);

                if (state_2 != null) {
                    // Fractional part of phase; gate_alpha is 1 at a whole phase and falls to 0 at
                    // 0.12 away from it, e.g. fraction 0.03 gives 0.75 and alpha 191.
                    float state_2_gate = state_2.phase - (float) ((int) state_2.phase);

                    float gate_alpha = 1f - (Math.min(state_2_gate, 1f - state_2_gate) / 0.12f);

                    if (!(gate_alpha <= 0f)) {
                        strokePaint.setColor(accentColor);
                        strokePaint.setStrokeWidth(3f);
                        strokePaint.setAlpha((int) (Math.min(1f, gate_alpha) * 255f));

                        // Converts radians to degrees for drawArc; the 23° arc is centred on the
                        // ray and lies on a circle of radius 63 around the centre.
                        float geo = (float) ((state_2.angle * 180f) / Math.PI);

                        arcRect.set(117f, 117f, 243f, 243f);

                        canvas.drawArc(arcRect, geo - 11.5f, 23f, false, strokePaint);

                        strokePaint.setAlpha(255);
                    }
                }
            }
        }

        canvas.restore();

        // Posts a ModuleRunnable to run on an animation step at least 10 ms later, only while not
        // reduced and while the view is shown.
        if (!reduced && isShown()) {
            postOnAnimationDelayed(
                    new ModuleRunnable(16, this),
                    10L
            );
        }
    }

    /**
     * Draws a line along the ray's eased angle from radius from to radius to, using strokePaint as
     * currently set; callers set colour, width, alpha and dash first.
     */
    public final void drawSpoke(Canvas canvas, RayState ray, float from, float to) {
        canvas.drawLine(pointX(ray, from), pointY(ray, from), pointX(ray, to), pointY(ray, to), strokePaint);
    }

    /**
     * Places and draws one ray's marker dot and two-line label. Unfocused, the dot sits 14 units
     * above the point at ray.radius and the label sits on that point; as focus rises, both are
     * interpolated toward the spoke end and an outer position, and ray.dotX, dotY, labelX and
     * labelY store the result.
     */
    public final void drawRay(Canvas canvas, RayData rayData) {
        String key = rayData.key;
        String text = rayData.text;
        String label = rayData.label;

        RayState ray = (RayState) states.get(key);

        if (ray == null) {
            return;
        }

        float baseX = pointX(ray, ray.radius);
        float baseY = pointY(ray, ray.radius);
        ray.dotX = baseX;
        float dotY = ray.dotY = baseY - 14f;
        ray.labelX = baseX;
        ray.labelY = baseY;

        Paint paint = textPaint;
        if (!(ray.focus <= 0.001f)) {
            paint.setTextSize(12f);
            float labelWidth = paint.measureText(label) + 12f;
            paint.setTextSize(11f);
            // Box width is the wider of the label (size 12, plus 12) and the text line (size 11,
            // plus 6); textPaint's size is set before each measure.
            float boxWidth = Math.max(labelWidth, paint.measureText(text) + 6f);

            float spokeEnd = labelRadius(ray);
            // Pushes the box past labelRadius + 13 by half its width along x and by half of a
            // 32-unit height along y, so its near edge clears the spoke. Example: angle 0,
            // labelRadius 100 and width 60 give distance 143 and x 323, inside the clamp limit of
            // 328.
            float reach = Math.abs((float) Math.cos(ray.angle)) * boxWidth / 2f + (spokeEnd + 13f);
            float distance = Math.abs((float) Math.sin(ray.angle)) * 32f / 2f + reach;
            float rawX = (float) Math.cos(ray.angle) * distance + 180f;
            float halfWidth = boxWidth / 2f;
            // Keeps the box 2 units inside the left and right edges, and its centre between 17 and
            // 343 vertically.
            float target_x = RangesKt.coerceIn(rawX, halfWidth + 2f, 360f - halfWidth - 2f);
            float target_y = RangesKt.coerceIn((float) Math.sin(ray.angle) * distance + 180f, 17f, 343f);

            ray.dotX = lerp(baseX, pointX(ray, spokeEnd), ray.focus);
            ray.dotY = lerp(dotY, pointY(ray, spokeEnd), ray.focus);
            ray.labelX = lerp(baseX, target_x, ray.focus);
            ray.labelY = lerp(baseY, target_y - 5.5f, ray.focus);
        }
        float pivotX = ray.labelX;
        float geo = ray.labelY;

        int rayColor;
        // Non-hot rays use their tone colour, or dim if the tone is not in the map; hot rays are
        // danger in recovery, dim while waiting and accent otherwise.
        if (!rayData.hot) {
            Integer toneColor = (Integer) toneColors.get(rayData.tone);
            if (toneColor != null) {
                rayColor = toneColor;
            } else {
                rayColor = dimColor;
            }
        } else if (Objects.equals(state, "recovering")) {
            rayColor = dangerColor;
        } else if (!Objects.equals(state, "waiting")) {
            rayColor = accentColor;
        } else {
            rayColor = dimColor;
        }

        // Unfocused rays fade toward half opacity as alertLevel rises; e.g. focus 0 with
        // alertLevel 1 gives 0.5 and alpha 127, while a fully focused ray stays at 255.
        int alpha = (int) (lerp(1f, 0.5f, (1f - ray.focus) * alertLevel) * 255f);

        // Dead rays get a hollow 4-unit ring in the dead colour; live ones get a filled dot that
        // grows from 5 to 7 with focus.
        if (rayData.dead) {
            fillPaint.setColor(bgColor);

            canvas.drawCircle(ray.dotX, ray.dotY, 4f, fillPaint);

            strokePaint.setColor(deadColor);
            strokePaint.setAlpha(alpha);

            strokePaint.setStrokeWidth(1.5f);

            canvas.drawCircle(ray.dotX, ray.dotY, 4f, strokePaint);

            strokePaint.setAlpha(255);

        } else {
            fillPaint.setColor(rayColor);
            fillPaint.setAlpha(alpha);
            canvas.drawCircle(ray.dotX, ray.dotY, lerp(5f, 7f, ray.focus), fillPaint);
        }

        if (ray.focus > 0.01f) {
            strokePaint.setColor(rayColor);
            strokePaint.setStrokeWidth(1.25f);
            strokePaint.setAlpha((int) (120f * ray.focus));
            canvas.drawCircle(ray.dotX, ray.dotY, 11f, strokePaint);

            // The ripple ring grows from 11 to 26 and fades while the fraction of phase minus 0.46
            // is below 0.4, which is from 0.46 to 0.86 of each cycle.
            if (Objects.equals(state, "on") && !reduced) {
                float shifted = ray.phase - 0.46f;
                float ripple = (shifted - (float) Math.floor(shifted)) / 0.4f;

                if (ripple < 1f) {
                    strokePaint.setStrokeWidth(1.5f);
                    strokePaint.setAlpha((int) ((1f - ripple) * 210f * ray.focus));
                    canvas.drawCircle(ray.dotX, ray.dotY, (ripple * 15f) + 11f, strokePaint);
                }
            }
            strokePaint.setAlpha(255);
        }

        // Label background: a rectangle 3 units wider than the label on each side and 13 tall
        // masks what lies beneath. When focused, a rounded pill 3 units wider still and 15 tall,
        // with 7.5 corners, is filled over it in the ray colour.
        paint.setTextSize(12f);
        float label_width_opacity = paint.measureText(label) + 6f;

        fillPaint.setColor(bgColor);
        float pivotY = pivotX - (label_width_opacity / 2f);
        float pill_left_pivot = pivotX + (label_width_opacity / 2f);
        canvas.drawRect(pivotY, geo - 7f, pill_left_pivot, geo + 6f, fillPaint);

        if (ray.focus > 0.01f) {
            pillRect.set(pivotY - 3f, geo - 8f, pill_left_pivot + 3f, geo + 7f);
            fillPaint.setColor(rayColor);
            fillPaint.setAlpha((int) (ray.focus * 255f));
            canvas.drawRoundRect(pillRect, 7.5f, 7.5f, fillPaint);
            fillPaint.setAlpha(255);
        }

        // Label ink blends from inkColor to onAccentColor as focus rises; blendColor's result is
        // opaque, so the shared alpha is applied afterwards.
        paint.setColor(blendColor(inkColor, onAccentColor, ray.focus));
        paint.setAlpha(alpha);

        canvas.drawText(label, pivotX, geo + 4f, paint);
        paint.setTextSize(11f);

        // Second line: the text at size 11, with its own background strip from 7 to 19 below the
        // label centre and its baseline at +17.
        float label_width_color = paint.measureText(text) + 6f;

        fillPaint.setColor(bgColor);
        float label_half_width = label_width_color / 2f;

        float b = geo + 7f;
        float r2 = geo + 19f;

        canvas.drawRect(pivotX - label_half_width, b, pivotX + label_half_width, r2, fillPaint);
        paint.setColor(rayColor);
        paint.setAlpha(alpha);
        canvas.drawText(text, pivotX, geo + 17f, paint);
    }

    /**
     * Radius where spokes end: 20 inside the ray's radius but never below 80, e.g. 150 gives 130
     * and 90 gives 80.
     */
    public static float labelRadius(RayState ray) {
        return Math.max(80f, ray.radius - 20f);
    }

    /**
     * Linear interpolation without clamping: f 0 gives a, f 1 gives b, and values outside 0..1
     * extrapolate.
     */
    public static float lerp(float a, float b, float f) {
        return (b - a) * f + a;
    }

    /**
     * Screen point at the given radius along the ray's eased angle, measured from the centre (180,
     * 180).
     */
    public static float pointX(RayState ray, float radius) {
        return (float) Math.cos(ray.angle) * radius + 180f;
    }

    public static float pointY(RayState ray, float radius) {
        return (float) Math.sin(ray.angle) * radius + 180f;
    }

    /**
     * Replaces the view's snapshot from a JSON string and requests a redraw. It throws
     * JSONException if the text, the rays array, or any ray's key, label, angle or radius is
     * missing or malformed; fields assigned before the throw keep their new values.
     */
    public final void applyState(String json) throws JSONException {

        JSONObject data = new JSONObject(json);

        // Optional scalars: state defaults to off, hidden to 0, and scouting and reduced to false.
        state = data.optString("state", "off");

        hiddenCount = data.optInt("hidden");
        scouting = data.optBoolean("scouting");
        reduced = data.optBoolean("reduced");

        JSONObject colors = data.optJSONObject("colors");

        // A missing colors object acts as empty, so every readColor call returns its fallback, the
        // current colour.
        if (colors == null) {
            colors = new JSONObject();
        }

        bgColor = readColor(colors, "bg", bgColor);
        ringColor = readColor(colors, "ring", ringColor);
        ringLitColor = readColor(colors, "ringLit", ringLitColor);
        accentColor = readColor(colors, "accent", accentColor);
        onAccentColor = readColor(colors, "onAccent", onAccentColor);
        inkColor = readColor(colors, "ink", inkColor);
        dimColor = readColor(colors, "dim", dimColor);
        deadColor = readColor(colors, "dead", deadColor);
        dangerColor = readColor(colors, "danger", dangerColor);

        // good, mid and slow fall back to their previous tone colour, or on first use to accent,
        // dim and danger; dead and wait always follow deadColor and dimColor.
        Integer fallbackValue = (Integer) toneColors.get("good");

        Integer good = readColor(colors, "good", fallbackValue != null ? fallbackValue.intValue() : accentColor);

        fallbackValue = (Integer) toneColors.get("mid");

        Integer mid = readColor(colors, "mid", fallbackValue != null ? fallbackValue.intValue() : dimColor);

        fallbackValue = (Integer) toneColors.get("slow");

        Integer slow = readColor(colors, "slow", fallbackValue != null ? fallbackValue.intValue() : dangerColor);

        Integer dead = deadColor;
        Integer wait = dimColor;

        Pair[] entries = new Pair[]{
                new Pair("good", good),
                new Pair("mid", mid),
                new Pair("slow", slow),
                new Pair("dead", dead),
                new Pair("wait", wait)
        };

        toneColors = MapsKt.mapOf(entries);
        JSONArray array = data.getJSONArray("rays");
        int length = array.length();
        ArrayList rays_1 = new ArrayList(length);

        for (int i = 0; i < length; i++) {
            JSONObject jsonObject = array.getJSONObject(i);

            String key = jsonObject.getString("key");
            String label = jsonObject.getString("label");
            String text = jsonObject.optString("text");
            // Optional ray fields: text defaults to empty, tone to wait, period to 0 (such a ray
            // never pulses), and dead and hot to false.
            String tone = jsonObject.optString("tone", "wait");

            float period = (float) jsonObject.optDouble("period", 0.0d);
            boolean deadRay = jsonObject.optBoolean("dead");
            boolean on = jsonObject.optBoolean("hot");
            float angle = (float) jsonObject.getDouble("angle");
            float radius = (float) jsonObject.getDouble("radius");

            rays_1.add(new RayData(key, label, text, tone, period, deadRay, on, angle, radius));
        }

        rays = rays_1;

        RayData rayData;

        int collectionSize = CollectionsKt.collectionSizeOrDefault(rays_1, 10);
        ArrayList collectionSizeOrDefault = new ArrayList(collectionSize);

        for (Object element : rays_1) {
            collectionSizeOrDefault.add(((RayData) element).key);
        }

        // Set of the new keys; rays that share a key also share one RayState.
        Set intersection = CollectionsKt.toSet(collectionSizeOrDefault);

        HashMap map = states;

        // Drop states of rays that are gone, start new rays at their target position
        map.keySet().retainAll(intersection);

        for (Object element : rays) {
            rayData = (RayData) element;

            // New keys start at their target angle and radius, so they appear in place rather than
            // sliding in; other RayState fields keep their initial values.
            if (map.get(rayData.key) == null) {
                RayState ray = new RayState();
                ray.angle = rayData.angle;
                ray.radius = rayData.radius;
                map.put(rayData.key, ray);
            }
        }
        invalidate();
    }

    /**
     * Trims the colour string and tries two forms matched by ColorPatterns; returns fallback when
     * neither matches or a value is out of range.
     */
    public static final int readColor(JSONObject jsonObject, String key, int fallback) {
        String raw = jsonObject.optString(key);

        String text = StringsKt.trim(raw).toString();

        // Hex form: the first group is parsed base 16 as the colour bits, and the second, or ff
        // when empty, becomes the top alpha byte; e.g. groups 336699 and empty give 0xFF336699.
        MatchResult matchResult = ColorPatterns.HEX.matchEntire(text);
        Integer colorResult;

        if (matchResult != null) {
            String rgbHex = matchResult.getGroupValues().get(1);
            CharsKt.checkRadix(16);
            int rgb = Integer.parseInt(rgbHex, 16);

            CharSequence alphaHex = matchResult.getGroupValues().get(2);
            String result = (String) (alphaHex.length() == 0 ? "ff" : alphaHex);
            CharsKt.checkRadix(16);

            colorResult = rgb | Integer.parseInt(result, 16) << 24;

        } else {

            // Decimal form: groups 1 to 3 are red, green and blue, rejected if any exceeds 255;
            // group 4 is alpha, default 1, which must pass DoubleFormat and lie within 0..1.
            MatchResult matchResult_2 = ColorPatterns.RGB.matchEntire(text);

            if (matchResult_2 != null) {
                IntRange channels = new IntRange(1, 3);
                ArrayList channelValues = new ArrayList(CollectionsKt.collectionSizeOrDefault(channels, 10));

                Iterator iterator = channels.iterator();
                while (true) {
                    IntIterator iterator1 = (IntIterator) iterator;

                    if (!iterator1.hasNext()) {
                        break;
                    }
                    int nextInt = iterator1.nextInt();
                    channelValues.add(Integer.valueOf(Integer.parseInt(matchResult_2.getGroupValues().get(nextInt))));
                }

                int r = ((Number) channelValues.get(0)).intValue();
                int g = ((Number) channelValues.get(1)).intValue();
                int b = ((Number) channelValues.get(2)).intValue();
                if (r <= 255 && g <= 255 && b <= 255) {
                    CharSequence alpha = matchResult_2.getGroupValues().get(4);
                    String alphaInput = (String) (alpha.length() == 0 ? "1" : alpha);

                    Double alphaDouble;
                    try {
                        if (DoubleFormat.matches(alphaInput)) {
                            alphaDouble = Double.parseDouble(alphaInput);
                        } else {
                            alphaDouble = null;
                        }
                    } catch (NumberFormatException ignored) {
                        alphaDouble = null;
                    }

                    if (alphaDouble != null) {
                        double a = alphaDouble;
                        if (!(0.0 <= a) || !(a <= 1.0)) {
                            alphaDouble = null;
                        }

                        if (alphaDouble != null) {
                            // The alpha byte is round(a × 255), e.g. 0.5 gives 128.
                            colorResult = (int) Math.round(alphaDouble * 255.0d) << 24 | r << 16 | g << 8 | b;
                        } else {
                            colorResult = null;
                        }
                    } else {
                        colorResult = null;
                    }
                } else {
                    colorResult = null;
                }

            } else {
                colorResult = null;
            }
        }

        return (colorResult != null) ? colorResult.intValue() : fallback;
    }

    /**
     * Exponential easing independent of frame rate: each call closes the fraction 1 -
     * exp(-frameMillis / timeConstantMillis) of the gap, so two 8 ms steps equal one 16 ms step.
     * Example: 0 toward 1 with 16 and 130 gives about 0.116; a very large frameMillis lands on the
     * target.
     */
    public static float smoothTowards(float current, float target, float frameMillis, float timeConstantMillis) {
        float alpha = 1f - (float) Math.exp(-frameMillis / timeConstantMillis);

        return current + (target - current) * alpha;
    }

    /**
     * Per-channel linear blend truncated to int; both inputs' alpha is ignored and the result is
     * opaque. Example: a channel going from 0 to 255 at ratio 0.5 gives 127.
     */
    public static int blendColor(int colorA, int colorB, float ratio) {
        int r = (int) lerp(Color.red(colorA), Color.red(colorB), ratio);
        int g = (int) lerp(Color.green(colorA), Color.green(colorB), ratio);
        int b = (int) lerp(Color.blue(colorA), Color.blue(colorB), ratio);

        return Color.rgb(r, g, b);
    }
}
