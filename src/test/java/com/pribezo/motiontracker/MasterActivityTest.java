/*
 * Starts a real SyncServer on a free port and exercises the master console end to end. The app
 * first connects as a tracker from MainActivity and opens the console through its button. Two
 * extra OkHttp WebSocket clients register as trackers p1 and p2 and queue every alien list the
 * server sends them. A second test checks that bad input is dropped silently and that an offline
 * console shows a toast. Both screens reach the same RemoteSyncManager through getInstance.
 */
package com.pribezo.motiontracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MasterActivityTest {
    private MasterActivity console;

    /** Another device, registered as a tracker: it queues each alien list the server sends it. */
    private static BlockingQueue<JSONArray> tracker(int port, String id) {
        BlockingQueue<JSONArray> lists = new LinkedBlockingQueue<>();
        // Messages arrive on OkHttp's threads, so lists are handed over through a blocking queue
        // read with a timeout.
        WebSocket socket = new OkHttpClient().newWebSocket(new Request.Builder().url("ws://127.0.0.1:" + port + "/ws").build(),
                new WebSocketListener() {
                    @Override
                    public void onMessage(WebSocket ws, String text) {
                        try {
                            lists.add(new JSONObject(text).getJSONArray("aliens"));
                        } catch (JSONException e) {
                            throw new AssertionError(e);
                        }
                    }
                });
        // OkHttp queues this send until the handshake completes, so registration needs no wait.
        socket.send("{\"type\":\"REGISTER\",\"role\":\"tracker\",\"id\":\"" + id + "\",\"name\":\"" + id + "\"}");
        return lists;
    }

    private static JSONArray next(BlockingQueue<JSONArray> lists) throws InterruptedException {
        // Returns null after 10 s without a list; the caller's length() call then fails the test.
        return lists.poll(10, TimeUnit.SECONDS);
    }

    /**
     * A negative bearing writes an empty field, which exercises the blank-bearing path.
     */
    private void fill(int bearing, String distance, String playerId) {
        ((EditText) console.findViewById(R.id.et_bearing)).setText(bearing < 0 ? "" : String.valueOf(bearing));
        ((EditText) console.findViewById(R.id.et_distance)).setText(distance);
        ((EditText) console.findViewById(R.id.et_player_id)).setText(playerId);
    }

    private void click(int id) {
        console.findViewById(id).performClick();
    }

    @Test
    public void consoleCommandsReachTheTrackers() throws Exception {
        // Port 0 lets the server choose a free port, which getPort reports after startup.
        SyncServer server = new SyncServer(0);
        server.startAndWait();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        RemoteSyncManager sync = RemoteSyncManager.getInstance(main.get());
        sync.setServerIp("127.0.0.1:" + server.getPort());
        TestWait.until("the tracker connection", sync::isConnected);

        main.get().findViewById(R.id.btn_open_master).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(MasterActivity.class.getName(), intent.getComponent().getClassName());
        main.pause();
        ActivityController<MasterActivity> master = Robolectric.buildActivity(MasterActivity.class, intent).setup();
        console = master.get();
        // The console's onResume has called connect("master"), and this waits for that connection.
        TestWait.until("the master connection", sync::isConnected);
        BlockingQueue<JSONArray> one = tracker(server.getPort(), "p1");
        BlockingQueue<JSONArray> two = tracker(server.getPort(), "p2");
        // A tracker is sent the current list when it registers, and the list is empty at first.
        assertEquals(0, next(one).length());
        assertEquals(0, next(two).length());

        fill(30, "12", "");
        click(R.id.btn_spawn);
        JSONObject alien = next(one).getJSONObject(0);
        assertEquals(30, alien.getDouble("bearing"), 0.001);
        assertEquals(12, alien.getDouble("distance"), 0.001);
        assertEquals(0.5, alien.getDouble("speed"), 0.001);
        assertEquals(true, alien.getBoolean("isStalking"));
        // A spawn without a player id reaches every tracker.
        assertEquals(1, next(two).length());

        fill(30, "", "p2");
        click(R.id.btn_ambush);
        // The targeted ambush goes only to p2, carrying four aliens.
        JSONArray ambush = next(two);
        assertEquals(4, ambush.length());
        // The ambush's rear alien stands 170 degrees from the given bearing, 25 m away.
        assertEquals(200, ambush.getJSONObject(3).getDouble("bearing"), 0.001);
        assertEquals(25, ambush.getJSONObject(3).getDouble("distance"), 0.001);

        click(R.id.btn_clear);
        // p1 missed the targeted ambush: its next list is the cleared one.
        assertEquals(0, next(one).length());
        assertEquals(0, next(two).length());

        fill(30, "", "");
        click(R.id.btn_massive);
        // The massive attack without an id sends nine aliens to each tracker.
        assertEquals(9, next(one).length());
        assertEquals(9, next(two).length());

        // Back on the tracker screen, the app is a tracker again, sent the current aliens.
        master.pause().stop().destroy();
        main.resume();
        TestWait.until("the massive attack on the radar", () -> SyncTest.drawRadar(main.get()) != null
                && SyncTest.drawRadar(main.get()).target.getId() > 1);
        // The short sleep lets a late status change land before the label is compared.
        TestWait.sleep(300);
        assertEquals("EN LÍNEA // SERVIDOR CONECTADO", SyncTest.status(main.get()));
        main.destroy();
        server.stop();
    }

    @Test
    public void blankFieldIsIgnoredAndAnOfflineConsoleSaysSo() throws Exception {
        ActivityController<MasterActivity> master = Robolectric.buildActivity(MasterActivity.class).setup();
        console = master.get();
        // Pointing at a port with no listener keeps the console offline.
        RemoteSyncManager.getInstance(console).setServerIp("127.0.0.1:" + SyncTest.closedPort());

        // These cases each make readNumber fail before the connection check, so no toast appears:
        // a blank bearing, a non-numeric distance, and a blank bearing for the ambush.
        fill(-1, "12", "");
        click(R.id.btn_spawn);
        fill(30, "doce", "");
        click(R.id.btn_spawn);
        fill(-1, "", "");
        click(R.id.btn_ambush);
        assertNull(ShadowToast.getLatestToast());

        fill(30, "12", "");
        click(R.id.btn_spawn);
        // Valid input with no connection reaches checkConnected, which shows the toast.
        assertEquals("SIN CONEXIÓN CON EL SERVIDOR", ShadowToast.getTextOfLatestToast());
        master.pause().stop().destroy();
    }
}
