/*
 * Tests how the tracker screen and RemoteSyncManager talk to a SyncServer. It covers registration
 * and the TRACKER_UPDATE messages found in captured standard output, alien lists pushed by a
 * master socket, and local mode after a failed connection with its later retry. It also checks
 * that destroy cancels a pending retry and that a replaced socket's late close leaves the new link
 * up. The helpers drawRadar, status and closedPort are static so MasterActivityTest can reuse
 * them.
 */
package com.pribezo.motiontracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.java_websocket.handshake.ClientHandshake;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    static TargetManager.TargetFocusInfo drawRadar(MainActivity activity) {
        RadarView radar = activity.findViewById(R.id.radar_view);
        // Each call draws into a fresh bitmap and returns the focus, which is null when no target
        // is shown.
        radar.draw(new Canvas(Bitmap.createBitmap(radar.getWidth(), radar.getHeight(), Bitmap.Config.ARGB_8888)));
        return radar.getCurrentFocus();
    }

    /** A loopback port on which nothing listens. */
    static int closedPort() throws IOException {
        // The socket binds a free port and is closed by try-with-resources, leaving the port
        // unused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The tracker screen, in a new process, once its connection to a closed port has failed. */
    private static ActivityController<MainActivity> failedTracker(int closedPort) throws Exception {
        // A new process has no RemoteSyncManager yet; Robolectric keeps the one of an earlier test.
        Field instance = RemoteSyncManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Setting the static field to null makes the next getInstance build a fresh manager.
        instance.set(null, null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        RemoteSyncManager.getInstance(activity).setServerIp("127.0.0.1:" + closedPort);
        TestWait.until("the failure", () -> "SIN CONEXIÓN // MODO LOCAL ACTIVO".equals(status(activity)));
        return controller;
    }

    static String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_clock)).getText().toString();
    }

    @Test
    public void trackerRegistersAndTakesTheServersAliens() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Standard output is redirected with autoflush so the test can search the printed JSON
        // while it runs.
        System.setOut(new PrintStream(printed, true));
        SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor rotationVector = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensorManager).addSensor(rotationVector);
        SyncServer server = new SyncServer(0);
        server.startAndWait();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        RemoteSyncManager.getInstance(activity).setServerIp("127.0.0.1:" + server.getPort());
        TestWait.until("the connection", () -> "EN LÍNEA // SERVIDOR CONECTADO".equals(status(activity)));
        // A registered tracker is sent the server's list, which starts empty.
        TestWait.until("the server's empty list", () -> drawRadar(activity) == null);
        // While connected, each heading and a new soldier name go out as TRACKER_UPDATE.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(rotationVector).setValues(new float[] {0f, 0f, 0f, 1f}).setTimestamp(1).build());
        RemoteSyncManager.getInstance(activity).setSoldierName("Hicks");
        // The heading message has more fields after heading, so its prefix is matched up to the
        // comma.
        TestWait.until("the updates", () -> printed.toString().contains("{\"type\":\"TRACKER_UPDATE\",\"heading\":0,")
                && printed.toString().contains("{\"type\":\"TRACKER_UPDATE\",\"name\":\"Hicks\"}"));
        System.setOut(stdout);

        WebSocket master = new OkHttpClient().newWebSocket(
                new Request.Builder().url("ws://127.0.0.1:" + server.getPort() + "/ws").build(), new WebSocketListener() {});
        // The raw master socket registers first, and only then spawns an alien for the server to
        // broadcast.
        master.send("{\"type\":\"REGISTER\",\"role\":\"master\",\"id\":\"console\",\"name\":\"M\"}");
        master.send("{\"type\":\"SPAWN_ALIEN\",\"bearing\":20,\"distance\":12,\"speed\":0,\"isStalking\":false,\"name\":\"M\"}");
        TestWait.until("the spawned alien", () -> drawRadar(activity) != null);
        TargetManager.TargetFocusInfo focus = drawRadar(activity);
        // The heading is still 0, so the alien at 20 degrees and 12 m lies within the cone.
        assertEquals(20f, focus.target.getBearingDeg(), 0f);
        assertEquals(12f, focus.distance, 0f);
        assertTrue(focus.isInCone);

        master.close(1000, null);
        controller.pause().stop().destroy();
        server.stop();
    }

    @Test
    public void withoutServerTheLocalContactStaysUntilARetryConnects() throws Exception {
        int closedPort = closedPort();
        ActivityController<MainActivity> controller = failedTracker(closedPort);
        MainActivity activity = controller.get();
        TargetManager.TargetFocusInfo focus = drawRadar(activity);
        // While offline, the local contact at about 45 degrees stays on the radar.
        assertEquals(45f, focus.target.getBearingDeg(), 1f);

        // The retry, 5 s after the failure, finds the server started meanwhile.
        SyncServer server = new SyncServer(closedPort);
        server.startAndWait();
        TestWait.until("the retry", () -> "EN LÍNEA // SERVIDOR CONECTADO".equals(status(activity)));
        controller.pause().stop().destroy();
        server.stop();
    }

    @Test
    public void aDisconnectCancelsThePendingRetry() throws Exception {
        int closedPort = closedPort();
        ActivityController<MainActivity> controller = failedTracker(closedPort);
        RemoteSyncManager sync = RemoteSyncManager.getInstance(controller.get());
        controller.pause().stop().destroy();
        SyncServer server = new SyncServer(closedPort);
        server.startAndWait();
        // Advancing the main looper 6 s passes the 5 s retry delay; the retry would fire here if
        // it were still pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // The real-time sleep gives any connection attempt on other threads time to finish.
        TestWait.sleep(1000);
        assertFalse(sync.isConnected());
        server.stop();
    }

    @Test
    public void theReplacedSocketsLateCloseLeavesTheNewConnectionUp() throws Exception {
        // This server answers nothing, its socket's close included, until the hold is released.
        CountDownLatch hold = new CountDownLatch(1);
        SyncServer stalled = new SyncServer(0) {
            @Override
            public void onOpen(org.java_websocket.WebSocket conn, ClientHandshake handshake) {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        };
        stalled.startAndWait();
        SyncServer server = new SyncServer(0);
        server.startAndWait();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        RemoteSyncManager sync = RemoteSyncManager.getInstance(activity);
        sync.setServerIp("127.0.0.1:" + stalled.getPort());
        // The client counts as connected once the handshake completes, even though the server's
        // onOpen is still blocked.
        TestWait.until("the first connection", sync::isConnected);
        // Changing the address replaces the stalled socket with a new one.
        sync.setServerIp("127.0.0.1:" + server.getPort());
        TestWait.until("the second connection", sync::isConnected);
        hold.countDown();
        // Releasing the hold lets the stalled server finally process the old socket's close.
        TestWait.until("the old socket's close", () -> stalled.getConnections().isEmpty());
        TestWait.sleep(300);
        // The old socket's close must not mark the new connection as down.
        assertTrue(sync.isConnected());
        assertEquals("EN LÍNEA // SERVIDOR CONECTADO", status(activity));
        controller.pause().stop().destroy();
        server.stop();
        stalled.stop();
    }
}
