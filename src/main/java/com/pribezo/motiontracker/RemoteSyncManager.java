/*
 * Keeps one app-wide WebSocket link to a sync server and stores the server host and a display name
 * in SharedPreferences. connect() builds a ws or wss URL from the stored host and opens the
 * socket. Once the socket opens, it sends a REGISTER message, and each TARGETS_UPDATE message it
 * receives is parsed into an AlienTarget list. Status and target callbacks are posted to the main
 * thread for a single listener. The send methods transmit only while a socket exists and
 * isConnected is true, and otherwise drop the message silently. A failed connection leads to one
 * delayed retry through the main-thread handler.
 */
package com.pribezo.motiontracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteSyncManager {
    private static final String TAG = "RemoteSyncManager";
    private static final String PREFS_NAME = "AlienRadarRemote";
    private static final String KEY_SERVER_IP = "server_ip";
    private static final String KEY_SOLDIER_NAME = "soldier_name";

    /**
     * Besides being the fallback host, any stored host containing this value makes connect()
     * choose wss.
     */
    public static final String DEFAULT_SERVER_IP = "sync.example";

    public interface OnRemoteStatusListener {
        void onConnectionChanged(boolean connected, String statusText);
        void onAliensReceived(List<AlienTarget> aliens);
    }

    private static RemoteSyncManager instance;
    private final Context context;
    private final SharedPreferences prefs;
    private final OkHttpClient client;
    /**
     * Volatile because connect/disconnect write it on the caller's thread while OkHttp listener
     * threads read it to tell the current socket from a replaced one.
     */
    private volatile WebSocket webSocket;
    private OnRemoteStatusListener statusListener;
    /**
     * Set true only in onOpen and cleared on closing, failure or disconnect(); every send method
     * checks it before writing.
     */
    private volatile boolean isConnected = false;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String currentServerIp;
    /**
     * Stays true from scheduling until the delayed task runs, so repeated failures queue only one
     * retry.
     */
    private volatile boolean isReconnecting = false;
    /**
     * Remembered so that reconnect(), setServerIp() and scheduled retries register with the last
     * role passed to connect().
     */
    private String clientRole = "tracker"; // Role por defecto

    private RemoteSyncManager(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        String savedIp = prefs.getString(KEY_SERVER_IP, DEFAULT_SERVER_IP);
        // Si el usuario tenía una IP local antigua guardada, la cambiamos al servidor por defecto
        if ("192.168.0.60:8080".equals(savedIp) || "localhost:8080".equals(savedIp) || savedIp.contains("192.168.")) {
            savedIp = DEFAULT_SERVER_IP;
            // Writing the default back means later launches read it directly instead of repeating
            // this substitution.
            prefs.edit().putString(KEY_SERVER_IP, savedIp).apply();
        }
        this.currentServerIp = savedIp;
        
        // A read timeout of 0 disables it, so an idle socket waiting for server pushes is not
        // dropped; a connect attempt that takes over 5 s reports onFailure and starts the retry
        // path.
        this.client = new OkHttpClient.Builder()
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .connectTimeout(5, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Lazy and synchronized; only the first caller's context is used, and its application context
     * is kept so no Activity is held by the singleton.
     */
    public static synchronized RemoteSyncManager getInstance(Context context) {
        if (instance == null) {
            instance = new RemoteSyncManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Only one listener is kept, and a new one replaces the old; notify methods read it when the
     * posted task runs, so null simply stops callbacks.
     */
    public void setStatusListener(OnRemoteStatusListener listener) {
        this.statusListener = listener;
    }

    public String getServerIp() {
        return currentServerIp;
    }

    public void setServerIp(String ip) {
        if (ip == null || ip.trim().isEmpty()) {
            ip = DEFAULT_SERVER_IP;
        }
        // Limpiar formatos antiguos de websocket
        ip = ip.trim().replace("https://", "").replace("http://", "").replace("wss://", "").replace("ws://", "");
        if (ip.endsWith("/")) {
            ip = ip.substring(0, ip.length() - 1);
        }
        this.currentServerIp = ip;
        prefs.edit().putString(KEY_SERVER_IP, ip).apply();
        reconnect();
    }

    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Any existing socket is closed first, so at most one socket is held in the field at a time.
     */
    public void connect(String role) {
        this.clientRole = role;
        if (webSocket != null) {
            disconnect();
        }

        // Determinar el protocolo (wss para el servidor por defecto, :443 o sin puerto; ws para host:puerto)
        String scheme = (currentServerIp.contains(DEFAULT_SERVER_IP) || currentServerIp.endsWith(":443")
                || !currentServerIp.contains(":"))
                ? "wss://" : "ws://";
        
        String wsUrl = scheme + currentServerIp + "/ws";
        
        Log.d(TAG, "Connecting to WebSocket: " + wsUrl);
        notifyStatus(false, "CONECTANDO A " + currentServerIp + "...");

        Request request = new Request.Builder().url(wsUrl).build();
        // newWebSocket returns at once; the callbacks below run on OkHttp threads, which is why UI
        // updates go through notifyStatus/notifyAliens.
        webSocket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                isConnected = true;
                isReconnecting = false;
                Log.d(TAG, "WebSocket connected successfully");
                notifyStatus(true, "EN LÍNEA // SERVIDOR CONECTADO");

                // Registrar rol en el servidor
                try {
                    JSONObject reg = new JSONObject();
                    reg.put("type", "REGISTER");
                    reg.put("role", clientRole);
                    // Device-derived id, e.g. a model "Pixel 7" is sent as "android_Pixel_7".
                    reg.put("id", "android_" + Build.MODEL.replace(" ", "_"));
                    reg.put("name", getSoldierName());
                    ws.send(reg.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                try {
                    JSONObject msg = new JSONObject(text);
                    String type = msg.optString("type");

                    // Only TARGETS_UPDATE is handled; other types are ignored. Missing fields take
                    // defaults (id index+1, bearing 0, distance 15, speed 0.5, stalking true), and
                    // an absent array still delivers an empty list.
                    if ("TARGETS_UPDATE".equals(type)) {
                        JSONArray arr = msg.optJSONArray("aliens");
                        List<AlienTarget> received = new ArrayList<>();
                        if (arr != null) {
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject obj = arr.getJSONObject(i);
                                int id = obj.optInt("id", i + 1);
                                float bearing = (float) obj.optDouble("bearing", 0.0);
                                float distance = (float) obj.optDouble("distance", 15.0);
                                float speed = (float) obj.optDouble("speed", 0.5);
                                boolean isStalking = obj.optBoolean("isStalking", true);
                                received.add(new AlienTarget(id, bearing, distance, speed, isStalking));
                            }
                        }
                        notifyAliens(received);
                    }
                } catch (Exception e) {
                    // A malformed message is logged and dropped; the connection stays open.
                    Log.e(TAG, "Error parsing server message", e);
                }
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                // A socket that a later connect() has replaced reports nothing.
                if (webSocket != null && ws != webSocket) return;
                isConnected = false;
                notifyStatus(false, "CONEXIÓN CERRADA");
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                if (webSocket != null && ws != webSocket) return;
                isConnected = false;
                Log.w(TAG, "WebSocket connection failed: " + t.getMessage());
                notifyStatus(false, "SIN CONEXIÓN // MODO LOCAL ACTIVO");
                // Only failures schedule a retry; a normal close does not.
                scheduleReconnect();
            }
        });
    }

    private void scheduleReconnect() {
        // Repeated failures collapse into one pending retry. The retry runs 5 s later, and only if
        // still disconnected and no disconnect() has ended the connection on purpose meanwhile.
        if (isReconnecting) return;
        isReconnecting = true;
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isReconnecting = false;
                if (!isConnected && webSocket != null) {
                    connect(clientRole);
                }
            }
        }, 5000);
    }

    public void disconnect() {
        if (webSocket != null) {
            try {
                // 1000 is the normal-closure code. Nulling the field afterwards also makes any
                // pending scheduled retry skip reconnecting.
                webSocket.close(1000, "Client disconnect");
            } catch (Exception ignored) {}
            webSocket = null;
        }
        isConnected = false;
        // Posted even when no socket existed, so the listener always sees the disconnected state.
        notifyStatus(false, "DESCONECTADO");
    }

    public void reconnect() {
        disconnect();
        connect(clientRole);
    }

    public String getSoldierName() {
        // When no name is stored, the fallback is built from the device model each time and is not
        // saved.
        return prefs.getString(KEY_SOLDIER_NAME, "Cabo " + Build.MODEL);
    }

    /**
     * Blank names are ignored. A valid name is trimmed, saved and, if connected, pushed at once as
     * a TRACKER_UPDATE carrying only the name.
     */
    public void setSoldierName(String name) {
        if (name != null && !name.trim().isEmpty()) {
            prefs.edit().putString(KEY_SOLDIER_NAME, name.trim()).apply();
            if (webSocket != null && isConnected) {
                try {
                    JSONObject msg = new JSONObject();
                    msg.put("type", "TRACKER_UPDATE");
                    msg.put("name", name.trim());
                    webSocket.send(msg.toString());
                } catch (Exception ignored) {}
            }
        }
    }

    public void sendHeading(float heading) {
        if (webSocket != null && isConnected) {
            try {
                JSONObject msg = new JSONObject();
                msg.put("type", "TRACKER_UPDATE");
                msg.put("heading", heading);
                // The name rides along with every heading update, so the server can keep it
                // current without a separate message.
                msg.put("name", getSoldierName());
                webSocket.send(msg.toString());
            } catch (Exception ignored) {}
        }
    }

    public void sendSpawnAlien(float bearing, float distance, float speed, boolean isStalking, String name) {
        if (webSocket != null && isConnected) {
            try {
                JSONObject msg = new JSONObject();
                msg.put("type", "SPAWN_ALIEN");
                msg.put("bearing", bearing);
                msg.put("distance", distance);
                msg.put("speed", speed);
                msg.put("isStalking", isStalking);
                msg.put("name", name);
                webSocket.send(msg.toString());
            } catch (Exception ignored) {}
        }
    }

    public void sendTriggerAttack(String attackType, float baseBearing) {
        // An untargeted attack is a targeted one with no player id, which leaves the
        // targetPlayerId key out of the message.
        sendTargetedAttack(attackType, null, baseBearing);
    }

    public void sendTargetedAttack(String attackType, String targetPlayerId, float baseBearing) {
        if (webSocket != null && isConnected) {
            try {
                JSONObject msg = new JSONObject();
                msg.put("type", "TRIGGER_ATTACK");
                msg.put("attackType", attackType);
                msg.put("bearing", baseBearing);
                if (targetPlayerId != null) {
                    msg.put("targetPlayerId", targetPlayerId);
                }
                webSocket.send(msg.toString());
            } catch (Exception ignored) {}
        }
    }

    public void sendClearAliens() {
        if (webSocket != null && isConnected) {
            try {
                JSONObject msg = new JSONObject();
                msg.put("type", "CLEAR_ALIENS");
                webSocket.send(msg.toString());
            } catch (Exception ignored) {}
        }
    }

    /**
     * Posting keeps listener calls on the main thread and in posting order; the listener is looked
     * up when the task runs, not when it is posted.
     */
    private void notifyStatus(boolean connected, String status) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (statusListener != null) {
                    statusListener.onConnectionChanged(connected, status);
                }
            }
        });
    }

    private void notifyAliens(List<AlienTarget> aliens) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (statusListener != null) {
                    statusListener.onAliensReceived(aliens);
                }
            }
        });
    }
}
