package com.pribezo.motiontracker;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the game's sync server, which is not part of this app: a plain WebSocket server on
 * a loopback port that RemoteSyncManager reaches at ws://127.0.0.1:PORT/ws. It keeps the aliens in
 * one TargetManager, changed by the master's SPAWN_ALIEN, TRIGGER_ATTACK and CLEAR_ALIENS, and
 * sends each change to the trackers as TARGETS_UPDATE. It prints every message it receives.
 *
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *        -Dexec.mainClass=com.pribezo.motiontracker.SyncServer -Dexec.arguments=PORT
 */
public class SyncServer extends WebSocketServer {
    private final TargetManager targetManager = new TargetManager();
    private final CountDownLatch started = new CountDownLatch(1);

    /** Port 0 takes a free one; getPort() tells which once startAndWait() returns. */
    public SyncServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        // The manager's own local contact is not the server's: the game starts with no aliens.
        targetManager.clearTargets();
    }

    public static void main(String[] args) throws InterruptedException {
        new SyncServer(Integer.parseInt(args[0])).startAndWait();
    }

    public void startAndWait() throws InterruptedException {
        start();
        started.await();
    }

    @Override
    public void onStart() {
        System.out.println("SyncServer listening on ws://127.0.0.1:" + getPort() + "/ws");
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        System.out.println(conn.getRemoteSocketAddress() + " -> " + text);
        try {
            JSONObject msg = new JSONObject(text);
            switch (msg.optString("type")) {
                case "REGISTER":
                    // The REGISTER message itself keeps the client's role and id.
                    conn.setAttachment(msg);
                    if (isTracker(conn)) {
                        conn.send(targetsUpdate());
                    }
                    break;
                case "SPAWN_ALIEN":
                    targetManager.spawnTarget((float) msg.getDouble("bearing"), (float) msg.getDouble("distance"),
                            (float) msg.getDouble("speed"), msg.getBoolean("isStalking"));
                    sendToTrackers(null);
                    break;
                case "TRIGGER_ATTACK":
                    float bearing = (float) msg.getDouble("bearing");
                    String attackType = msg.getString("attackType");
                    if ("AMBUSH".equals(attackType)) {
                        targetManager.spawnAmbush(bearing);
                    } else if ("MASSIVE".equals(attackType)) {
                        targetManager.spawnMassiveAttack(bearing);
                    } else {
                        break;
                    }
                    sendToTrackers(msg.optString("targetPlayerId", null));
                    break;
                case "CLEAR_ALIENS":
                    targetManager.clearTargets();
                    sendToTrackers(null);
                    break;
                default:
                    // TRACKER_UPDATE: the app reads no answer to it.
                    break;
            }
        } catch (JSONException e) {
            System.out.println("Bad message: " + e.getMessage());
        }
    }

    private static boolean isTracker(WebSocket conn) {
        JSONObject registration = conn.getAttachment();
        return registration != null && "tracker".equals(registration.optString("role"));
    }

    /** A null player id reaches every tracker; otherwise only the tracker registered with it. */
    private void sendToTrackers(String playerId) throws JSONException {
        String update = targetsUpdate();
        for (WebSocket conn : getConnections()) {
            if (isTracker(conn) && (playerId == null
                    || playerId.equals(((JSONObject) conn.getAttachment()).optString("id")))) {
                conn.send(update);
            }
        }
    }

    private String targetsUpdate() throws JSONException {
        JSONArray aliens = new JSONArray();
        for (AlienTarget target : targetManager.getTargetsSnapshot()) {
            aliens.put(new JSONObject()
                    .put("id", target.getId())
                    .put("bearing", target.getBearingDeg())
                    .put("distance", target.getDistance())
                    .put("speed", target.getSpeed())
                    .put("isStalking", target.isStalking()));
        }
        return new JSONObject().put("type", "TARGETS_UPDATE").put("aliens", aliens).toString();
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("SyncServer error: " + ex);
    }
}
