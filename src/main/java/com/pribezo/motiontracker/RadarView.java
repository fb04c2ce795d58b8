/*
 * Draws an animated radar screen in the style of a green phosphor display: a forward-facing
 * 96-degree cone with range rings and a bouncing sweep line, a compass dial that turns with the
 * heading, blips for the targets held by a TargetManager, and a HUD with text and an LED meter.
 * Callers push the heading and range through the setters and attach a TargetManager. Each onDraw
 * advances the sweep by elapsed time, paints the layers back to front, and asks for another frame,
 * so the view animates for as long as it keeps being drawn. The contact in focus is refreshed
 * while the blips are drawn and then read by the HUD in the same frame.
 */
package com.pribezo.motiontracker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;
import java.util.Locale;

/**
 * Custom View whose only drawing happens in onDraw. Every value below is read fresh on each frame.
 */
public class RadarView extends View {

    /* ── Colores (fósforo verde + alerta blanca) ─────────────────────────── */
    private static final int COLOR_CRT_BG          = 0xFF020904;   // Verde ultra-oscuro
    /**
     * COLOR_PHOSPHOR_BRIGHT, MED and DIM are three levels of one green. HOT is the near-white
     * colour used for alerts, lock brackets, the north label and the top LEDs.
     */
    private static final int COLOR_PHOSPHOR_BRIGHT = 0xFF39FF14;   // Verde neón CRT
    private static final int COLOR_PHOSPHOR_MED    = 0xFF24C448;   // Verde medio
    private static final int COLOR_PHOSPHOR_DIM    = 0xFF0D3816;   // Verde oscuro
    private static final int COLOR_PHOSPHOR_HOT    = 0xFFDCFFE5;   // Alerta blanco verdoso
    private static final int COLOR_LED_OFF         = 0xFF061A0A;   // LED apagado

    // Medio cono (48 grados) a cada lado del frente
    private static final float CONE_HALF_ANGLE = 48f;

    /* ── State ───────────────────────────────────────────────────────────── */
    private TargetManager targetManager;
    /**
     * Distance in meters that maps to the outer ring. Blip radius, ring labels and the RANGE text
     * all scale from it.
     */
    private float maxRangeMeters  = 30f;
    /**
     * Heading in degrees, with 0 treated as north by the dial and by getCompassDirection. It turns
     * the dial and the target bearings into screen angles.
     */
    private float currentHeading  = 0f;
    /**
     * Sweep position in degrees relative to straight up, kept within plus or minus CONE_HALF_ANGLE
     * by the bounce logic in onDraw.
     */
    private float sweepAngle      = 0f;
    /**
     * True while the sweep moves clockwise toward +48. It flips at each edge of the cone and also
     * picks which side the trail is drawn on.
     */
    private boolean sweepForward  = true;
    /**
     * Zero means no frame has been drawn yet, so the first frame advances the sweep by 0 seconds.
     */
    private long lastFrameTime    = 0;

    // Contacto en foco (null si no hay)
    private TargetManager.TargetFocusInfo currentFocus = null;

    /* ── Paints ──────────────────────────────────────────────────────────── */
    private final Paint bgPaint          = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint        = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridDimPaint     = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint coneFillPaint    = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sweepPaint       = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint blipCorePaint    = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint blipGlowPaint    = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint        = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textLargePaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint lockBracketPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ledOnPaint       = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ledOffPaint      = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint scanlinePaint    = new Paint();
    private final Paint dialRingPaint    = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tickMajorPaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tickMedPaint     = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tickMinorPaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cardinalNorthPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cardinalPaint      = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cardinalInterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint degreeTextPaint    = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint lubberPaint        = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Reused each frame by drawRadarCone and drawRangeRings, each of which sets the bounds before
     * use, so no allocations are needed for them.
     */
    private final RectF arcRect = new RectF();
    private final Path conePath = new Path();

    /* ── Constructor ─────────────────────────────────────────────────── */
    public RadarView(Context context) { super(context); init(); }
    public RadarView(Context context, AttributeSet attrs) { super(context, attrs); init(); }
    public RadarView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); init(); }

    /**
     * Only sets fixed colours, styles and widths. Text size and colour on textPaint and the shared
     * blip paints are set again right before each use, because several draw methods change them.
     */
    private void init() {
        bgPaint.setColor(COLOR_CRT_BG);
        bgPaint.setStyle(Paint.Style.FILL);

        gridPaint.setColor(COLOR_PHOSPHOR_BRIGHT);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(3f);

        gridDimPaint.setColor(COLOR_PHOSPHOR_DIM);
        gridDimPaint.setStyle(Paint.Style.STROKE);
        gridDimPaint.setStrokeWidth(1.5f);

        coneFillPaint.setStyle(Paint.Style.FILL);

        sweepPaint.setColor(0xFF88FFAA); // Línea de barrido verde claro
        sweepPaint.setStyle(Paint.Style.STROKE);
        sweepPaint.setStrokeWidth(4f);

        blipCorePaint.setStyle(Paint.Style.FILL);
        blipGlowPaint.setStyle(Paint.Style.FILL);

        textPaint.setColor(COLOR_PHOSPHOR_BRIGHT);
        textPaint.setTextSize(28f);
        textPaint.setFakeBoldText(true);

        textLargePaint.setColor(COLOR_PHOSPHOR_BRIGHT);
        textLargePaint.setTextSize(54f);
        textLargePaint.setFakeBoldText(true);

        lockBracketPaint.setColor(COLOR_PHOSPHOR_HOT);
        lockBracketPaint.setStyle(Paint.Style.STROKE);
        lockBracketPaint.setStrokeWidth(3.5f);

        // Configuración LEDs
        ledOffPaint.setStyle(Paint.Style.FILL);
        ledOffPaint.setColor(COLOR_LED_OFF);
        ledOnPaint.setStyle(Paint.Style.FILL);
        ledOnPaint.setColor(COLOR_PHOSPHOR_BRIGHT);

        // Scanline nítidas y muy sutiles
        scanlinePaint.setColor(Color.argb(25, 0, 0, 0));
        scanlinePaint.setStrokeWidth(1.5f);

        // Dial compás
        dialRingPaint.setColor(0xFF184D24);
        dialRingPaint.setStyle(Paint.Style.STROKE);
        dialRingPaint.setStrokeWidth(2f);

        tickMajorPaint.setColor(COLOR_PHOSPHOR_BRIGHT);
        tickMajorPaint.setStyle(Paint.Style.STROKE);
        tickMajorPaint.setStrokeWidth(2.5f);

        tickMedPaint.setColor(Color.argb(165, 57, 255, 20));
        tickMedPaint.setStyle(Paint.Style.STROKE);
        tickMedPaint.setStrokeWidth(1.8f);

        tickMinorPaint.setColor(Color.argb(90, 57, 255, 20));
        tickMinorPaint.setStyle(Paint.Style.STROKE);
        tickMinorPaint.setStrokeWidth(1.2f);

        cardinalNorthPaint.setColor(COLOR_PHOSPHOR_HOT);
        cardinalNorthPaint.setTextAlign(Paint.Align.CENTER);
        cardinalNorthPaint.setFakeBoldText(true);

        cardinalPaint.setColor(COLOR_PHOSPHOR_BRIGHT);
        cardinalPaint.setTextAlign(Paint.Align.CENTER);
        cardinalPaint.setFakeBoldText(true);

        cardinalInterPaint.setColor(0xFF1C6D2F);
        cardinalInterPaint.setTextAlign(Paint.Align.CENTER);
        cardinalInterPaint.setFakeBoldText(true);

        degreeTextPaint.setColor(0xFF228537);
        degreeTextPaint.setTextAlign(Paint.Align.CENTER);
        degreeTextPaint.setFakeBoldText(true);

        lubberPaint.setColor(COLOR_PHOSPHOR_HOT);
        lubberPaint.setStyle(Paint.Style.FILL);
    }

    /* ── Setters de Estado ────────────────────────────────────────────── */
    public void setTargetManager(TargetManager targetManager) { this.targetManager = targetManager; }
    /**
     * invalidate asks for a redraw. The animation loop in onDraw would pick up the new value
     * anyway.
     */
    public void setHeading(float heading) { this.currentHeading = heading; invalidate(); }
    public void setMaxRange(float range) { this.maxRangeMeters = range; invalidate(); }
    public float getMaxRange() { return maxRangeMeters; }

    /**
     * Cycles 15 to 30 to 60 and back to 15. Exact float comparison works because only these
     * literals are assigned here, but any other value set through setMaxRange, such as 45, falls
     * through to 15.
     */
    public void cycleRange() {
        if (maxRangeMeters == 15f) maxRangeMeters = 30f;
        else if (maxRangeMeters == 30f) maxRangeMeters = 60f;
        else maxRangeMeters = 15f;
        invalidate();
    }

    /**
     * Returns the focus computed during the last drawn frame. It is null before the first draw,
     * when no TargetManager is set, or when getFocusInfo returned null.
     */
    public TargetManager.TargetFocusInfo getCurrentFocus() { return currentFocus; }

    /* ── Dibujado Principal ───────────────────────────────────────────── */
    @Override
    protected void onDraw(Canvas canvas) {
        // Paint order is back to front. Targets must be drawn before the HUD because
        // drawAlienTargets refreshes currentFocus, which drawHUD reads. Scanlines come last so
        // they overlay everything, and postInvalidateOnAnimation at the end schedules the next
        // frame.
        super.onDraw(canvas);

        // The sweep moves by elapsed wall time, not by frame count, so it keeps the same speed at
        // any frame rate.
        long now = SystemClock.uptimeMillis();
        if (lastFrameTime == 0) lastFrameTime = now;
        float dt = (now - lastFrameTime) / 1000f;
        lastFrameTime = now;
        // Clamping to 100 ms stops a long pause, such as the view being hidden, from making the
        // sweep jump. The most it can move in one frame is 85 × 0.1 = 8.5 degrees.
        if (dt > 0.1f) dt = 0.1f;

        // Velocidad angular del sweep (grados por segundo)
        float sweepSpeed = 85f;
        // Bounces between -48 and +48. At 85 degrees per second one pass across the 96-degree cone
        // takes about 1.13 s. Snapping to the edge keeps the angle from overshooting the cone.
        if (sweepForward) {
            sweepAngle += sweepSpeed * dt;
            if (sweepAngle >= CONE_HALF_ANGLE) {
                sweepAngle = CONE_HALF_ANGLE;
                sweepForward = false;
            }
        } else {
            sweepAngle -= sweepSpeed * dt;
            if (sweepAngle <= -CONE_HALF_ANGLE) {
                sweepAngle = -CONE_HALF_ANGLE;
                sweepForward = true;
            }
        }

        int width  = getWidth();
        int height = getHeight();

        // 1. Fondo principal
        canvas.drawRect(0, 0, width, height, bgPaint);

        // 2. Centros ajustados para compás CRT limpio
        float cx = width / 2f;
        // Places the radar in the upper part of the screen, leaving room for the HUD text near 83%
        // of the height.
        float cy = height * 0.44f; // Radar centrado en el cuadrante alto
        // Fits both the width and the height. For example, at 1080×2200 the radius is min(388.8,
        // 594) = 388.8, the dial ring sits at 416 and the labels at about 459.
        float maxRadius = Math.min(width * 0.36f, height * 0.27f);
        float dialRadius = maxRadius * 1.07f;
        float labelRadius = maxRadius * 1.18f; // Labels de grados fuera del dial

        // 3. Dibujar bulbo CRT y componentes radar
        drawFullRadarTube(canvas, cx, cy, maxRadius);
        // Canvas angles start at +x and grow clockwise because y points down, so 270 degrees is
        // straight up. Every helper below adds 270 to place "forward" at the top.
        drawRadarCone(canvas, cx, cy, maxRadius);
        drawRangeRings(canvas, cx, cy, maxRadius);
        drawRadialLines(canvas, cx, cy, maxRadius);
        drawSweepLine(canvas, cx, cy, maxRadius);
        
        // 4. Compás dial y puntero fijo
        drawCompassDial(canvas, cx, cy, maxRadius, dialRadius, labelRadius);
        // The pointer is fixed at the top of the dial, while the dial itself rotates underneath
        // it.
        drawLubberPointer(canvas, cx, cy, dialRadius, maxRadius);

        // 5. Blips de contactos
        drawAlienTargets(canvas, cx, cy, maxRadius, now);

        // 6. Interfaz HUD Pro y Medidores LED
        drawHUD(canvas, width, height, cx, cy, maxRadius);

        // 7. Scanlines CRT
        drawScanlines(canvas, width, height);

        // Programa el siguiente frame
        postInvalidateOnAnimation();
    }

    /**
     * Full-circle background, unlike the cone: a filled disc, an outline, five faint rings and
     * twelve spokes at 30-degree steps. Its Paint objects are created anew on each call.
     */
    private void drawFullRadarTube(Canvas canvas, float cx, float cy, float radius) {
        canvas.drawCircle(cx, cy, radius, bgPaint);

        Paint tubeStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        tubeStroke.setStyle(Paint.Style.STROKE);
        tubeStroke.setColor(0xFF12381A);
        tubeStroke.setStrokeWidth(2.5f);
        canvas.drawCircle(cx, cy, radius, tubeStroke);

        // Rings are evenly spaced, so with a radius of 300 they fall at 60, 120, 180, 240 and 300.
        // This matches the spacing in drawRangeRings.
        int numRings = 5;
        Paint diffuseRing = new Paint(Paint.ANTI_ALIAS_FLAG);
        diffuseRing.setStyle(Paint.Style.STROKE);
        diffuseRing.setColor(Color.argb(85, 16, 62, 26));
        diffuseRing.setStrokeWidth(1.4f);
        for (int i = 1; i <= numRings; i++) {
            float r = radius / numRings * i;
            canvas.drawCircle(cx, cy, r, diffuseRing);
        }

        Paint diffuseSpoke = new Paint(Paint.ANTI_ALIAS_FLAG);
        diffuseSpoke.setStyle(Paint.Style.STROKE);
        diffuseSpoke.setColor(Color.argb(60, 12, 48, 20));
        diffuseSpoke.setStrokeWidth(1.2f);
        for (int deg = 0; deg < 360; deg += 30) {
            double rad = Math.toRadians(deg);
            float endX = (float) (cx + radius * Math.cos(rad));
            float endY = (float) (cy + radius * Math.sin(rad));
            canvas.drawLine(cx, cy, endX, endY, diffuseSpoke);
        }
    }

    /**
     * Builds a pie wedge: a line from the center to the arc start, the arc itself, then close back
     * to the center.
     */
    private void drawRadarCone(Canvas canvas, float cx, float cy, float radius) {
        arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        conePath.reset();
        conePath.moveTo(cx, cy);
        // Starts at 270 − 48 = 222 degrees and sweeps clockwise 96 degrees to 318, a span centered
        // on straight up.
        conePath.arcTo(arcRect, 270f - CONE_HALF_ANGLE, 2 * CONE_HALF_ANGLE);
        conePath.close();

        // Fades from a lighter green at the center to the background colour at the rim. CLAMP
        // keeps the edge colour beyond the radius.
        RadialGradient gradient = new RadialGradient(
                cx, cy, radius,
                0xFF0F3617, COLOR_CRT_BG,
                Shader.TileMode.CLAMP
        );
        coneFillPaint.setShader(gradient);
        canvas.drawPath(conePath, coneFillPaint);
        // The shader is cleared so coneFillPaint holds no gradient between frames. The outline
        // then uses the plain gridDimPaint.
        coneFillPaint.setShader(null);
        canvas.drawPath(conePath, gridDimPaint);
    }

    /**
     * Draws five ring arcs only within the cone, plus a distance label on each. The outermost ring
     * uses the brighter grid paint.
     */
    private void drawRangeRings(Canvas canvas, float cx, float cy, float radius) {
        int numRings = 5;
        // Labels follow the range. 30 m gives 6, 12, 18, 24, 30, while 15 m gives 3, 6, 9, 12, 15,
        // shown as "03", "06" and so on because of %02d.
        float stepMeters = maxRangeMeters / numRings;

        for (int i = 1; i <= numRings; i++) {
            float r = radius / numRings * i;
            float meters = i * stepMeters;

            arcRect.set(cx - r, cy - r, cx + r, cy + r);
            Paint p = (i == numRings) ? gridPaint : gridDimPaint;
            canvas.drawArc(arcRect, 270f - CONE_HALF_ANGLE, 2 * CONE_HALF_ANGLE, false, p);

            // Etiqueta de rango sobre el contorno izquierdo para radar limpio
            double leftRad = Math.toRadians(270f - CONE_HALF_ANGLE);
            // Anchors each label at the point where its ring meets the cone's left edge, at 222
            // degrees.
            float txLeft = (float) (cx + r * Math.cos(leftRad));
            float tyLeft = (float) (cy + r * Math.sin(leftRad));

            // Changes the shared textPaint. drawAlienTargets and drawHUD set color and size again
            // before their own text.
            textPaint.setColor(COLOR_PHOSPHOR_MED);
            textPaint.setTextSize(22f);
            // The int cast truncates, so a step such as 7.5 m would read "07".
            String distStr = String.format(Locale.US, "%02d", (int)meters);
            canvas.drawText(distStr, txLeft - 30f, tyLeft, textPaint);
        }
    }

    /**
     * Guide lines at 15-degree steps within ±30 of forward, with the center line bright. A small
     * cross marks the top of the outer ring.
     */
    private void drawRadialLines(Canvas canvas, float cx, float cy, float radius) {
        // These angles are relative to forward. Adding 270 turns them into canvas angles, so -30
        // points up and to the left.
        float[] degrees = {-30f, -15f, 0f, 15f, 30f};
        for (float deg : degrees) {
            double rad = Math.toRadians(deg + 270.0);
            float endX = (float) (cx + radius * Math.cos(rad));
            float endY = (float) (cy + radius * Math.sin(rad));
            Paint p = (deg == 0) ? gridPaint : gridDimPaint;
            canvas.drawLine(cx, cy, endX, endY, p);
        }

        // Crosshair tech en borde superior
        canvas.drawLine(cx, cy - radius - 15f, cx, cy - radius + 15f, gridPaint);
        // Horizontal half of the cross, centered on the point where the forward line meets the
        // outer ring.
        canvas.drawLine(cx - 15f, cy - radius, cx + 15f, cy - radius, gridPaint);
    }

    /**
     * Draws the sweep line at sweepAngle and a faint triangle on the side it has just left.
     */
    private void drawSweepLine(Canvas canvas, float cx, float cy, float radius) {
        // sweepAngle is relative to up, so 0 points straight up and +48 lies on the right edge of
        // the cone.
        double sweepRad = Math.toRadians(sweepAngle + 270.0);
        float endX = (float) (cx + radius * Math.cos(sweepRad));
        float endY = (float) (cy + radius * Math.sin(sweepRad));
        
        // Línea de sweeper
        canvas.drawLine(cx, cy, endX, endY, sweepPaint);

        // Estela (trail fade) lineal de precisión
        float trailExtent = sweepForward ? -6f : 6f;
        // When moving forward (clockwise) the trail sits 6 degrees counter-clockwise, behind the
        // line. It switches sides when the sweep reverses.
        double trailRad = Math.toRadians(sweepAngle + 270.0 + trailExtent);
        float trailEndX = (float) (cx + radius * Math.cos(trailRad));
        float trailEndY = (float) (cy + radius * Math.sin(trailRad));

        // Triangle from the center to the sweep tip to the trail tip. It is filled with low-alpha
        // green.
        Path trailPath = new Path();
        trailPath.moveTo(cx, cy);
        trailPath.lineTo(endX, endY);
        trailPath.lineTo(trailEndX, trailEndY);
        trailPath.close();
        
        Paint trailPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trailPaint.setColor(Color.argb(40, 57, 255, 20));
        trailPaint.setStyle(Paint.Style.FILL);
        canvas.drawPath(trailPath, trailPaint);
    }

    /**
     * Rotates the whole scale by the heading so the bearing being faced sits at the top, under the
     * lubber pointer.
     */
    private void drawCompassDial(Canvas canvas, float cx, float cy, float radius, float dialRadius, float labelRadius) {
        canvas.drawCircle(cx, cy, dialRadius, dialRingPaint);

        // Text sizes scale with the radius but never fall below their floors. With a radius of
        // 300, north is 28.5, the other cardinals 25.5, the intercardinals 18.6 and the numbers
        // 17.4.
        float northTextSize = Math.max(22f, radius * 0.095f);
        float cardinalTextSize = Math.max(20f, radius * 0.085f);
        float interTextSize = Math.max(16f, radius * 0.062f);
        float numberTextSize = Math.max(15f, radius * 0.058f);

        cardinalNorthPaint.setTextSize(northTextSize);
        cardinalPaint.setTextSize(cardinalTextSize);
        cardinalInterPaint.setTextSize(interTextSize);
        degreeTextPaint.setTextSize(numberTextSize);

        // 72 ticks at 5-degree steps. Every 30 degrees is major (12 ticks), other multiples of 10
        // are medium, and the rest are minor.
        for (int bearing = 0; bearing < 360; bearing += 5) {
            // Subtracting the heading rotates the scale, and −90 moves bearing 0 to the top. For
            // example, with heading 90, bearing 90 gives −90 degrees, which is straight up, and
            // north moves to the left.
            float angleDeg = bearing - currentHeading - 90f;
            double angleRad = Math.toRadians(angleDeg);

            float cosVal = (float) Math.cos(angleRad);
            float sinVal = (float) Math.sin(angleRad);

            // isMed is also true for majors, but the major check is tested first in every ternary,
            // so majors keep their own length and paint.
            boolean isMajor = (bearing % 30 == 0);
            boolean isMed   = (bearing % 10 == 0);

            // Ticks grow inward from the dial ring, so all of them share the same outer end.
            float tickLen = isMajor ? radius * 0.07f : isMed ? radius * 0.045f : radius * 0.025f;
            float rInner = dialRadius - tickLen;
            float rOuter = dialRadius;

            float xInner = cx + rInner * cosVal;
            float yInner = cy + rInner * sinVal;
            float xOuter = cx + rOuter * cosVal;
            float yOuter = cy + rOuter * sinVal;

            Paint tickP = isMajor ? tickMajorPaint : isMed ? tickMedPaint : tickMinorPaint;
            canvas.drawLine(xInner, yInner, xOuter, yOuter, tickP);

            if (isMajor) {
                float txLabel = cx + labelRadius * cosVal;
                // drawText places text on its baseline, so shifting down by about a third of the
                // text size roughly centers the label on its anchor. The number size is used here
                // even for the N, E, S and W letters.
                float tyLabel = cy + labelRadius * sinVal + numberTextSize * 0.35f; // Centra texto verticalmente

                if (bearing == 0) {
                    canvas.drawText("N", txLabel, tyLabel, cardinalNorthPaint);
                } else if (bearing == 90) {
                    canvas.drawText("E", txLabel, tyLabel, cardinalPaint);
                } else if (bearing == 180) {
                    canvas.drawText("S", txLabel, tyLabel, cardinalPaint);
                } else if (bearing == 270) {
                    canvas.drawText("W", txLabel, tyLabel, cardinalPaint);
                } else {
                    // Other major bearings are shown as three digits, for example 30 as "030".
                    String val = String.format(Locale.US, "%03d", bearing);
                    canvas.drawText(val, txLabel, tyLabel, degreeTextPaint);
                }
            } else if (bearing % 45 == 0) {
                // 45, 135, 225 and 315 are not multiples of 30, so they reach this branch and get
                // intercardinal labels. The final "NW" covers 315.
                float txLabel = cx + labelRadius * cosVal;
                float tyLabel = cy + labelRadius * sinVal + interTextSize * 0.35f;
                String inter = (bearing == 45) ? "NE" : (bearing == 135) ? "SE" : (bearing == 225) ? "SW" : "NW";
                canvas.drawText(inter, txLabel, tyLabel, cardinalInterPaint);
            }
        }
    }

    /**
     * Fixed triangle pointing down at the top of the dial ring. Its tip sits 2 px above the ring
     * and its base is 7% of the radius higher.
     */
    private void drawLubberPointer(Canvas canvas, float cx, float cy, float dialRadius, float radius) {
        Path lubberPath = new Path();
        // Drawn in screen space and never rotated, so it always marks the top of the dial, the
        // direction currently faced.
        lubberPath.moveTo(cx, cy - dialRadius - 2f);
        lubberPath.lineTo(cx - radius * 0.035f, cy - dialRadius - radius * 0.07f);
        lubberPath.lineTo(cx + radius * 0.035f, cy - dialRadius - radius * 0.07f);
        lubberPath.close();
        canvas.drawPath(lubberPath, lubberPaint);
    }

    /**
     * Draws every target, with a pulsing style inside the cone and a dimmer static style outside
     * it. It also refreshes currentFocus for the HUD and for getCurrentFocus.
     */
    private void drawAlienTargets(Canvas canvas, float cx, float cy, float maxRadius, long nowMs) {
        // Without a manager there are no blips, and currentFocus keeps whatever value it had.
        if (targetManager == null) return;

        // update runs once per frame, before the snapshot and the focus query, so both reflect the
        // same state.
        targetManager.update();
        List<AlienTarget> targets = targetManager.getTargetsSnapshot();
        // The focus query uses the same heading and cone half-angle that the drawing uses.
        currentFocus = targetManager.getFocusInfo(currentHeading, CONE_HALF_ANGLE);

        for (AlienTarget target : targets) {
            // Converts the target's bearing into an angle relative to the facing direction. 0
            // means dead ahead and positive values lie to the right.
            float normalizedRel = TargetManager.normalizeAngle180(target.getBearingDeg() - currentHeading);
            float dist = target.getDistance();
            // Scales distance linearly to the range. For example, 12 m at a 30 m range with a
            // radius of 300 gives 120 px. Anything beyond the range is pinned to the outer ring.
            float r = Math.min(maxRadius, dist / maxRangeMeters * maxRadius);

            double bRad = Math.toRadians(normalizedRel + 270.0);
            float bx = (float) (cx + r * Math.cos(bRad));
            float by = (float) (cy + r * Math.sin(bRad));

            // Needs both conditions. A target within the angle but past the range goes to the
            // out-of-cone branch.
            boolean inCone = (Math.abs(normalizedRel) <= CONE_HALF_ANGLE && dist <= maxRangeMeters);
            if (inCone) {
                // The sweep "hits" a target when it passes within 4 degrees of it. At 85 degrees
                // per second that window lasts only a few frames, and each frame inside it resets
                // the timestamp.
                float aDiff = Math.abs(sweepAngle - normalizedRel);
                if (aDiff < 4f) {
                    target.setLastSweepPass(nowMs);
                }

                long msAfter = nowMs - target.getLastSweepPass();
                // Brightness decays from 1.0 at the moment of the sweep pass: to 0.5 after 700 ms,
                // then holds at the 0.4 floor from 840 ms on, so targets never vanish between
                // passes.
                float pFactor = Math.max(0.4f, 1f - (msAfter / 1400f));

                boolean isFocused = (currentFocus != null && currentFocus.target.getId() == target.getId());
                // Targets are matched by id, not by reference. Only the focused target, and only
                // while within 14 degrees of center, gets the aimed style.
                boolean isAimedAt = isFocused && Math.abs(normalizedRel) < 14f;

                int coreColor;
                int glowColor;

                // Aimed targets and any in-cone target closer than 6 m share the white-core style.
                // Both core and glow alpha follow the pulse factor.
                if (isAimedAt || dist < 6f) {
                    coreColor = Color.argb((int)(pFactor * 255f), 220, 255, 230); // Brillo blanco brillante
                    glowColor = Color.argb((int)(160f * pFactor), 57, 255, 20);   // Resplandor neón verde
                } else {
                    coreColor = Color.argb((int)(pFactor * 255f), 57, 255, 20);     // Verde neón puro
                    glowColor = Color.argb((int)(120f * pFactor), 20, 180, 45);     // Resplandor suave verde
                }

                blipGlowPaint.setColor(glowColor);
                // The glow is drawn before the core so the core stays on top. Aimed targets get a
                // larger halo.
                canvas.drawCircle(bx, by, isAimedAt ? 24f : 18f, blipGlowPaint);

                blipCorePaint.setColor(coreColor);
                canvas.drawCircle(bx, by, 7.5f, blipCorePaint);

                if (isAimedAt) {
                    // Four L-shaped corners with 8 px arms on a 44 px square around the blip. Each
                    // pair of lines below forms one corner.
                    float bSize = 22f;
                    lockBracketPaint.setColor(COLOR_PHOSPHOR_HOT);

                    canvas.drawLine(bx - bSize, by - bSize, bx - bSize + 8, by - bSize, lockBracketPaint);
                    canvas.drawLine(bx - bSize, by - bSize, bx - bSize, by - bSize + 8, lockBracketPaint);
                    canvas.drawLine(bx + bSize, by - bSize, bx + bSize - 8, by - bSize, lockBracketPaint);
                    canvas.drawLine(bx + bSize, by - bSize, bx + bSize, by - bSize + 8, lockBracketPaint);
                    canvas.drawLine(bx - bSize, by + bSize, bx - bSize + 8, by + bSize, lockBracketPaint);
                    canvas.drawLine(bx - bSize, by + bSize, bx - bSize, by + bSize - 8, lockBracketPaint);
                    canvas.drawLine(bx + bSize, by + bSize, bx + bSize - 8, by + bSize, lockBracketPaint);
                    canvas.drawLine(bx + bSize, by + bSize, bx + bSize, by + bSize - 8, lockBracketPaint);

                    textPaint.setColor(COLOR_PHOSPHOR_HOT);
                    textPaint.setTextSize(24f);
                    // The distance label sits to the right of the bracket square, to one decimal
                    // place.
                    canvas.drawText(String.format(Locale.US, "%.1fm", dist), bx + bSize + 6f, by + 8f, textPaint);
                }

            } else {
                // Blips fuera de cono atenuados con notable legibilidad
                float fDiff = Math.abs(normalizedRel) - CONE_HALF_ANGLE;
                // Fades with the angle past the cone edge. For example, a target at 90 degrees
                // gives fDiff 42 and progress 0.68, so the halo alpha is about 91 and the core
                // alpha about 142. At 180 degrees progress is 0, giving a larger halo of 22 px but
                // a core of only 4 px.
                float fadeProgress = Math.max(0f, 1f - (fDiff / 132f));

                // The constant terms keep a minimum alpha (about 35 for the halo and 56 for the
                // core), so targets behind the user stay visible.
                int haloAlpha = (int) ((0.32f * fadeProgress + 0.14f) * 255f);
                int coreAlpha = (int) ((0.5f * fadeProgress + 0.22f) * 255f);
                float haloRadius = (1f - fadeProgress) * 10f + 12f;
                float coreRadius = 2f * fadeProgress + 4f;

                blipGlowPaint.setColor(Color.argb(haloAlpha, 25, 110, 38));
                canvas.drawCircle(bx, by, haloRadius, blipGlowPaint);

                blipCorePaint.setColor(Color.argb(coreAlpha, 57, 255, 20));
                canvas.drawCircle(bx, by, coreRadius, blipCorePaint);
            }
        }
    }

    /**
     * Draws the top text lines, a ten-segment LED meter and a centered status block. The status
     * block has three states: focus inside the cone, focus outside the cone, or no focus.
     */
    private void drawHUD(Canvas canvas, int width, int height, float cx, float cy, float radius) {
        // Encabezado de coordenadas (Top-Left & Top-Right)
        textPaint.setColor(COLOR_PHOSPHOR_BRIGHT);
        textPaint.setTextSize(26f);

        // The int cast truncates, so a heading of 359.7 shows "359°". The direction letters come
        // from getCompassDirection.
        String headingStr = String.format(Locale.US, "AZIMUTH: %03d° %s", (int)currentHeading, getCompassDirection(currentHeading));
        canvas.drawText(headingStr, 25f, 45f, textPaint);

        String rangeStr = String.format(Locale.US, "RANGE: %02dm", (int)maxRangeMeters);
        // The text width is measured so the range string can be right-aligned with a 25 px margin.
        float rangeTextWidth = textPaint.measureText(rangeStr);
        canvas.drawText(rangeStr, width - rangeTextWidth - 25f, 45f, textPaint);

        // Medidores LED Cuadrados (LED Meters)
        float ledBarY = 65f;
        float ledSquareW = 24f;
        float ledSquareH = 10f;
        float ledGap = 6f;
        // 10 segments of 24 px plus 9 gaps of 6 px make 294 px, centered across the width.
        float ledBarTotalW = 10 * ledSquareW + 9 * ledGap;
        float startLedX = (width - ledBarTotalW) / 2f;

        int activeLeds = 0;
        // The meter lights only when a focus exists within 65 degrees. Otherwise all segments show
        // as off.
        if (currentFocus != null && currentFocus.angleDiff <= 65f) {
            // Normalizar intensidad en base a distancia y alineación
            float alignFactor = 1f - (currentFocus.angleDiff / 65f);
            // Uses a fixed 30 m scale, independent of the selected range, clamped to between 0.1
            // and 1. Example: angleDiff 13 and distance 16 give 0.8 × 0.7 + 0.5 × 0.3 = 0.71, and
            // ceil(7.1) = 8 lit segments.
            float distFactor = Math.max(0.1f, Math.min(1f, (30f - currentFocus.distance) / 28f));
            float intensity = alignFactor * 0.7f + distFactor * 0.3f;
            activeLeds = (int) Math.ceil(intensity * 10);
        }

        for (int i = 0; i < 10; i++) {
            float lx = startLedX + i * (ledSquareW + ledGap);
            if (i < activeLeds) {
                // Segments 0 to 4 light medium green, 5 to 7 bright green and 8 to 9 in the hot
                // colour, so only strong readings reach the top colour.
                if (i >= 8) ledOnPaint.setColor(COLOR_PHOSPHOR_HOT);
                else if (i >= 5) ledOnPaint.setColor(COLOR_PHOSPHOR_BRIGHT);
                else ledOnPaint.setColor(COLOR_PHOSPHOR_MED);
                canvas.drawRect(lx, ledBarY, lx + ledSquareW, ledBarY + ledSquareH, ledOnPaint);
            } else {
                canvas.drawRect(lx, ledBarY, lx + ledSquareW, ledBarY + ledSquareH, ledOffPaint);
            }
        }

        // Información Objetivo (Pantallas inferiores HUD Center)
        float statusY = height * 0.83f;

        if (currentFocus != null && currentFocus.isInCone) {
            float dist = currentFocus.distance;
            // Under 7 m counts as danger and under 15 degrees as locked. Either one turns the
            // large distance text to the hot colour.
            boolean isDanger = dist < 7f;
            boolean isTargetLocked = currentFocus.angleDiff < 15f;

            // Alerta crítica o contacto alineado
            if (isDanger || isTargetLocked) {
                textLargePaint.setColor(COLOR_PHOSPHOR_HOT);
            } else {
                textLargePaint.setColor(COLOR_PHOSPHOR_BRIGHT);
            }

            String distText = String.format(Locale.US, "%.1f m", dist);
            float mainTW = textLargePaint.measureText(distText);
            canvas.drawText(distText, (width - mainTW) / 2f, statusY, textLargePaint);

            // Subtítulo contextual
            textPaint.setTextSize(22f);
            String subStr;
            // The subtitle priority is: six or more targets, then danger, then locked, then plain
            // tracking. Only the first matching case is shown.
            if (targetManager != null && targetManager.getTargetCount() >= 6) {
                textPaint.setColor(COLOR_PHOSPHOR_HOT);
                subStr = "!!! ATAQUE MASIVO (" + targetManager.getTargetCount() + " CONTACTOS) !!!";
            } else if (isDanger) {
                textPaint.setColor(COLOR_PHOSPHOR_HOT);
                subStr = "!!! PROXIMIDAD CRÍTICA !!!";
            } else if (isTargetLocked) {
                textPaint.setColor(COLOR_PHOSPHOR_HOT);
                subStr = "[ CONTACTO EN LA MIRA - ALINEADO ]";
            } else {
                textPaint.setColor(COLOR_PHOSPHOR_BRIGHT);
                subStr = "RASTREANDO CONTACTO";
            }
            float subTW = textPaint.measureText(subStr);
            canvas.drawText(subStr, (width - subTW) / 2f, statusY + 34f, textPaint);

        } else if (currentFocus != null && !currentFocus.isInCone) {
            textLargePaint.setColor(COLOR_PHOSPHOR_MED);
            String dimStr = "CONTACTO FUERA DE CONO";
            float dimTW = textLargePaint.measureText(dimStr);
            canvas.drawText(dimStr, (width - dimTW) / 2f, statusY, textLargePaint);

            textPaint.setColor(COLOR_PHOSPHOR_BRIGHT);
            // More than 90 degrees off means the focused target is behind the user.
            String hintStr = currentFocus.angleDiff > 90f ? "¡REVISA DETRÁS DE TI!" : "GIRA HACIA EL OBJETIVO";
            float hintTW = textPaint.measureText(hintStr);
            canvas.drawText(hintStr, (width - hintTW) / 2f, statusY + 32f, textPaint);

        } else {
            // With no focus, dim placeholder text is shown instead of a distance.
            textLargePaint.setColor(COLOR_PHOSPHOR_DIM);
            String noTargetStr = "--.- m";
            float noTW = textLargePaint.measureText(noTargetStr);
            canvas.drawText(noTargetStr, (width - noTW) / 2f, statusY, textLargePaint);

            textPaint.setColor(COLOR_PHOSPHOR_DIM);
            String searchStr = "ZONA DESPEJADA // ESCANEANDO";
            float searchTW = textPaint.measureText(searchStr);
            canvas.drawText(searchStr, (width - searchTW) / 2f, statusY + 34f, textPaint);
        }
    }

    /**
     * Dark lines at 25 alpha every 4 px across the full height, drawn last so they shade every
     * layer.
     */
    private void drawScanlines(Canvas canvas, int width, int height) {
        // Scanlines nítidas y sutiles para estilo CRT limpio y moderno
        for (int y = 0; y < height; y += 4) {
            canvas.drawLine(0, y, width, y, scanlinePaint);
        }
    }

    /**
     * Eight 45-degree sectors, each centered on a compass point. For example, 100 gives "E" and
     * 350 gives "N". Any value below 22.5, including negatives, also gives "N".
     */
    private String getCompassDirection(float heading) {
        if (heading >= 337.5 || heading < 22.5) return "N";
        if (heading < 67.5) return "NE";
        if (heading < 112.5) return "E";
        if (heading < 157.5) return "SE";
        if (heading < 202.5) return "S";
        if (heading < 247.5) return "SW";
        if (heading < 292.5) return "W";
        return "NW";
    }
}
