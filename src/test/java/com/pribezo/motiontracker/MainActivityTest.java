/*
 * Drives the tracker screen under Robolectric, with a shadow rotation-vector sensor added before
 * setup. Output is read from three places: pixels of RadarView drawn into an offscreen bitmap, the
 * focus the radar reports after drawing, and sound and vibration as recorded by ChirpRecorder and
 * the shadow vibrator. The local contact starts about 45 degrees right at about 18 m, so turning
 * to azimuth 45 puts it dead ahead. Sound and vibration are checked in real time with TestWait
 * polls and sleeps rather than by idling the looper.
 */
package com.pribezo.motiontracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChirpRecorder.class)
public class MainActivityTest {
    private SensorManager sensorManager;
    private Sensor rotationVector;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private RadarView radar;
    private Bitmap screen;

    @Before
    public void openTracker() {
        // ChirpRecorder's fields are static and outlive each test, so they are reset before every
        // one.
        ChirpRecorder.chirpVolumes.clear();
        ChirpRecorder.released = false;
        Context app = RuntimeEnvironment.getApplication();
        sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        rotationVector = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        // The sensor has to exist before setup so the activity finds it when it registers its
        // listener.
        shadowOf(sensorManager).addSensor(rotationVector);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        radar = activity.findViewById(R.id.radar_view);
        // Setup has already laid out the views, so the radar's size is non-zero and the bitmap
        // matches it.
        screen = Bitmap.createBitmap(radar.getWidth(), radar.getHeight(), Bitmap.Config.ARGB_8888);
    }

    @After
    public void closeTracker() {
        // Some tests destroy the activity themselves; the check avoids driving a destroyed
        // controller again.
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
    }

    /** Sends rotation-vector events for one azimuth until the smoothed heading has settled. */
    private void turnTo(double azimuthDeg, int events) {
        double half = Math.toRadians(azimuthDeg) / 2;
        for (int i = 0; i < events; i++) {
            // Events go through the shadow SensorManager, so they reach whichever listener the
            // activity registered.
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(rotationVector).setTimestamp(i + 1)
                    .setValues(new float[] {0f, 0f, (float) -Math.sin(half), (float) Math.cos(half)}).build());
        }
    }

    private TargetManager.TargetFocusInfo drawRadar() {
        // The focus is computed during drawing, so the radar is drawn before it is read.
        radar.draw(new Canvas(screen));
        return radar.getCurrentFocus();
    }

    private String click(int id) {
        Button button = activity.findViewById(id);
        button.performClick();
        return button.getText().toString();
    }

    /** Aims at the local contact and waits until the biosonar chirps for it at full volume. */
    private void aimAtContact() throws InterruptedException {
        turnTo(45, 60);
        drawRadar();
        // Only writes above 0.9 volume count, which separates a full-volume chirp from quieter
        // ones.
        TestWait.until("a loud chirp", () -> loudChirps() > 0);
    }

    private static long loudChirps() {
        return ChirpRecorder.chirpVolumes.stream().filter(v -> v > 0.9f).count();
    }

    private static long vibrationMs() {
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        return shadowOf(vibrator).getMilliseconds();
    }

    private AlertDialog enterInDialog(int labelId, String text) {
        activity.findViewById(labelId).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets posted work from the positive button, such as label updates,
        // run before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private String label(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void trackerScreenOpens() {
        int[] ids = {R.id.radar_view, R.id.btn_zero, R.id.btn_range, R.id.btn_audio, R.id.btn_vibrate,
                R.id.btn_open_master, R.id.tv_clock, R.id.tv_tracker_ip, R.id.tv_soldier_name};
        for (int id : ids) {
            View view = activity.findViewById(id);
            assertTrue(view.isShown() && view.getWidth() > 0);
        }
        assertTrue(radar.getHeight() > 0);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                activity.getWindow().getInsetsController().getSystemBarsBehavior());
        assertEquals("RNG: 30M", label(R.id.btn_range));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void radarDrawsTheLocalContactAndTheHudFollowsTheFocus() {
        TargetManager.TargetFocusInfo focus = drawRadar();
        assertEquals(45f, focus.angleDiff, 1f);
        assertEquals(18f, focus.distance, 0.5f);
        assertTrue(focus.isInCone);
        // The blip sits at 45 degrees right of straight up, at distance / 30 m of the scope radius.
        float maxRadius = Math.min(screen.getWidth() * 0.36f, screen.getHeight() * 0.27f);
        double r = focus.distance / 30f * maxRadius, angle = Math.toRadians(focus.angleDiff + 270);
        int blip = screen.getPixel((int) (screen.getWidth() / 2f + r * Math.cos(angle)),
                (int) (screen.getHeight() * 0.44f + r * Math.sin(angle)));
        // The green channel above 150 marks a drawn blip at that point.
        assertTrue((blip >> 8 & 0xFF) > 150);
        int offAxisLeds = litLeds();

        turnTo(45, 60);
        drawRadar();
        assertTrue(litLeds() > offAxisLeds);
        assertTrue(offAxisLeds > 0);
    }

    private int litLeds() {
        int lit = 0;
        // The LED row is centred and 294 px wide, with one LED every 30 px. The pixel 12 px into
        // each slot at y 70 counts as lit unless it has the dark unlit colour.
        float startX = (screen.getWidth() - 294f) / 2f;
        for (int i = 0; i < 10; i++) {
            if (screen.getPixel((int) (startX + i * 30 + 12), 70) != 0xFF061A0A) lit++;
        }
        return lit;
    }

    @Test
    public void rotationVectorTurnsTheRadar() {
        turnTo(45, 60);
        TargetManager.TargetFocusInfo focus = drawRadar();
        // After turning to 45, the contact sits straight ahead.
        assertEquals(0f, focus.angleDiff, 1f);
    }

    @Test
    public void zeroButtonCalibratesTheCurrentDirection() {
        turnTo(120, 60);
        // At 120 degrees the contact lies 75 degrees to the left, outside the cone.
        assertFalse(drawRadar().isInCone);
        click(R.id.btn_zero);
        assertEquals("RUMBO CALIBRADO A CERO", ShadowToast.getTextOfLatestToast());
        // The heading is already at 120, so one event is enough; after zeroing, that direction
        // reads as 0 and the contact is back at 45 degrees.
        turnTo(120, 1);
        TargetManager.TargetFocusInfo focus = drawRadar();
        assertEquals(45f, focus.angleDiff, 1f);
        assertTrue(focus.isInCone);
    }

    @Test
    public void rangeButtonCycles() {
        // The range cycles 30, 60, 15 and back to 30.
        assertEquals("RNG: 60M", click(R.id.btn_range));
        assertEquals("RNG: 15M", click(R.id.btn_range));
        assertEquals("RNG: 30M", click(R.id.btn_range));
        assertEquals(30f, radar.getMaxRange(), 0f);
    }

    @Test
    public void biosonarChirpsAndVibratesForTheAimedContact() throws InterruptedException {
        aimAtContact();
        TestWait.until("a vibration", () -> vibrationMs() > 0);
    }

    @Test
    public void soundToggleMutesTheChirps() throws InterruptedException {
        aimAtContact();
        assertEquals("SND: OFF", click(R.id.btn_audio));
        // The first sleep lets any chirp already under way finish before the record is cleared.
        // The following 700 ms window must then see no writes at all, not just no loud ones.
        TestWait.sleep(300);
        ChirpRecorder.chirpVolumes.clear();
        TestWait.sleep(700);
        assertEquals(0, ChirpRecorder.chirpVolumes.size());
        assertTrue(vibrationMs() > 0);
        assertEquals("SND: ON", click(R.id.btn_audio));
        TestWait.until("chirps again", () -> loudChirps() > 0);
    }

    @Test
    public void vibrationToggleStopsTheVibration() throws InterruptedException {
        aimAtContact();
        assertEquals("VIB: OFF", click(R.id.btn_vibrate));
        TestWait.sleep(300);
        // Resetting clears the recorded milliseconds, so the later check sees only vibrations
        // started after the toggle.
        ShadowVibrator.reset();
        ChirpRecorder.chirpVolumes.clear();
        TestWait.sleep(700);
        assertEquals(0, vibrationMs());
        assertTrue(loudChirps() > 0);
        assertEquals("VIB: ON", click(R.id.btn_vibrate));
        TestWait.until("a vibration", () -> vibrationMs() > 0);
    }

    @Test
    public void serverAddressDialogSavesAndIgnoresBlank() {
        AlertDialog dialog = enterInDialog(R.id.tv_tracker_ip, "127.0.0.1:9");
        assertEquals("DIRECCIÓN IP DEL SERVIDOR", shadowOf(dialog).getTitle().toString());
        assertEquals("SRV: 127.0.0.1:9", label(R.id.tv_tracker_ip));
        assertEquals("127.0.0.1:9", RemoteSyncManager.getInstance(activity).getServerIp());
        // Whitespace-only input keeps the previous address.
        enterInDialog(R.id.tv_tracker_ip, "   ");
        assertEquals("SRV: 127.0.0.1:9", label(R.id.tv_tracker_ip));
    }

    @Test
    public void soldierNameDialogSavesAndIgnoresBlank() {
        enterInDialog(R.id.tv_soldier_name, "Ripley");
        // The label shows the name upper-cased behind an icon, while the manager stores it as
        // typed.
        assertEquals("👤 RIPLEY", label(R.id.tv_soldier_name));
        enterInDialog(R.id.tv_soldier_name, " ");
        assertEquals("👤 RIPLEY", label(R.id.tv_soldier_name));
        assertEquals("Ripley", RemoteSyncManager.getInstance(activity).getSoldierName());
    }

    @Test
    public void pauseStopsAndDestroyReleases() throws InterruptedException {
        aimAtContact();
        controller.pause();
        // Pausing unregisters every sensor listener.
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
        TestWait.sleep(300);
        ChirpRecorder.chirpVolumes.clear();
        TestWait.sleep(700);
        assertEquals(0, ChirpRecorder.chirpVolumes.size());
        // Pausing silences the chirps, but the audio track is released only on destroy.
        assertFalse(ChirpRecorder.released);
        controller.stop().destroy();
        assertTrue(ChirpRecorder.released);
        TestWait.until("the disconnect", () -> "DESCONECTADO".equals(label(R.id.tv_clock)));
    }
}
