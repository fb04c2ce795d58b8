/*
 * Ties the radar view, the compass, the audio tracker and the remote sync manager together on one
 * screen. Heading changes from the compass go to the UI thread, then to the radar and, while
 * connected, to the server; targets from the server go into the same TargetManager the radar draws
 * from. A 60 ms loop on the main looper copies the radar's current focus into the audio tracker.
 * onResume starts the sensors, the audio, that loop and the connection; onPause stops the first
 * three, and onDestroy releases the audio and disconnects.
 */
package com.pribezo.motiontracker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    private RadarView radarView;
    private Button btnZero;
    private Button btnRange;
    private Button btnAudio;
    private Button btnVibrate;
    private Button btnOpenMaster;
    private TextView tvClock;
    private TextView tvTrackerIp;
    private TextView tvSoldierName;

    private TargetManager targetManager;
    private CompassManager compassManager;
    private AudioTracker audioTracker;
    private RemoteSyncManager remoteSyncManager;

    /**
     * Bound to the main looper, so the sync runnable runs on the UI thread, where radarView is
     * read.
     */
    private final Handler updateHandler = new Handler(Looper.getMainLooper());
    /**
     * The runnable reposts itself unconditionally, so the only way it stops is the removeCallbacks
     * in onPause.
     */
    private final Runnable syncAudioRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioTracker != null && radarView != null && targetManager != null) {
                TargetManager.TargetFocusInfo focus = radarView.getCurrentFocus();
                if (focus != null) {
                    // The audio thread turns these values into a cadence: with angleDiff 13 the
                    // alignment is 1 - 13/65 = 0.8 and the base interval is 1200 - 760 = 440 ms;
                    // with a distance of 16 m the distance factor is 0.5, the modifier is 0.925,
                    // and the ping interval comes out at about 407 ms. Vibration also needs
                    // angleDiff below 45.
                    audioTracker.updateTargetStatus(true, focus.angleDiff, focus.distance, focus.isInCone);
                } else {
                    // With hasTarget false the audio thread uses a fixed 1800 ms interval at
                    // volume 0.12 and does not vibrate, so the angle and distance passed here are
                    // not read.
                    audioTracker.updateTargetStatus(false, 180.0f, 30.0f, false);
                }
            }
            // Repetir cada 60 ms para mantener el audio sincronizado con el radar
            updateHandler.postDelayed(this, 60);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Mantener la pantalla encendida durante todo el operativo en campo
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_main);
        // Also called again in onResume, so the bars are hidden again each time the activity
        // returns.
        enableImmersiveMode();

        // Referencias UI
        radarView = findViewById(R.id.radar_view);
        btnZero = findViewById(R.id.btn_zero);
        btnRange = findViewById(R.id.btn_range);
        btnAudio = findViewById(R.id.btn_audio);
        btnVibrate = findViewById(R.id.btn_vibrate);
        btnOpenMaster = findViewById(R.id.btn_open_master);
        tvClock = findViewById(R.id.tv_clock);
        tvTrackerIp = findViewById(R.id.tv_tracker_ip);
        tvSoldierName = findViewById(R.id.tv_soldier_name);

        // Instanciar el gestor de amenazas
        targetManager = new TargetManager();
        // The radar reads the same TargetManager that onAliensReceived fills, so targets from the
        // server appear without further wiring.
        radarView.setTargetManager(targetManager);

        // Inicializar sensores
        compassManager = new CompassManager(this);

        // Inicializar audio direccional
        audioTracker = new AudioTracker(this);

        // Obtener el gestor de sincronización con el servidor remoto
        remoteSyncManager = RemoteSyncManager.getInstance(this);
        // Both labels are filled from the values already stored in the sync manager, before any
        // connection status arrives.
        updateIpDisplay();
        updateSoldierNameDisplay();

        remoteSyncManager.setStatusListener(new RemoteSyncManager.OnRemoteStatusListener() {
            @Override
            public void onConnectionChanged(boolean connected, String statusText) {
                // The status text overwrites the clock label, and each connection state gets its
                // own ARGB colour.
                tvClock.setText(statusText);
                tvClock.setTextColor(connected ? 0xFF39FF14 : 0xFF1B6127);
            }

            @Override
            public void onAliensReceived(List<AlienTarget> aliens) {
                if (targetManager != null) {
                    targetManager.setExternalTargets(aliens);
                }
            }
        });

        // Configurar listener del rumbo magnético
        compassManager.setOnHeadingChangeListener(new CompassManager.OnHeadingChangeListener() {
            @Override
            public void onHeadingChanged(final float headingDeg) {
                // runOnUiThread runs the block at once if the call is already on the UI thread,
                // and otherwise posts it there, because the radar view must only be touched on
                // that thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (radarView != null) {
                            radarView.setHeading(headingDeg);
                        }
                        // Reportar rumbo al servidor si estamos conectados
                        if (remoteSyncManager != null && remoteSyncManager.isConnected()) {
                            // The heading sent already has the zero offset subtracted, since
                            // CompassManager passes getCurrentHeading() to the listener.
                            remoteSyncManager.sendHeading(headingDeg);
                        }
                    }
                });
            }
        });

        setupButtonListeners();
    }

    private void updateIpDisplay() {
        if (tvTrackerIp != null && remoteSyncManager != null) {
            tvTrackerIp.setText("SRV: " + remoteSyncManager.getServerIp());
        }
    }

    private void updateSoldierNameDisplay() {
        if (tvSoldierName != null && remoteSyncManager != null) {
            tvSoldierName.setText("👤 " + remoteSyncManager.getSoldierName().toUpperCase());
        }
    }

    private void setupButtonListeners() {
        btnOpenMaster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, MasterActivity.class);
                startActivity(intent);
            }
        });

        tvTrackerIp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showIpConfigDialog();
            }
        });

        tvSoldierName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSoldierNameDialog();
            }
        });

        btnZero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the current smoothed heading as the offset, so later headings read 0 in
                // this direction. Nothing on this screen calls resetZeroHeading.
                compassManager.zeroHeading();
                Toast.makeText(MainActivity.this, "RUMBO CALIBRADO A CERO", Toast.LENGTH_SHORT).show();
            }
        });

        btnRange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radarView.cycleRange();
                // Shows the range after cycling as two digits: a range of 5 reads "RNG: 05M". A
                // fractional range is truncated by the int cast.
                btnRange.setText(String.format(Locale.US, "RNG: %02dM", (int) radarView.getMaxRange()));
            }
        });

        btnAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This flips the volatile flag. The audio thread only reads it on its next pass,
                // so a chirp already being written still finishes.
                boolean isMuted = !audioTracker.isMuted();
                audioTracker.setMuted(isMuted);
                btnAudio.setText(isMuted ? "SND: OFF" : "SND: ON");
                btnAudio.setTextColor(isMuted ? 0xFF0E3816 : 0xFF39FF14);
            }
        });

        btnVibrate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean enabled = !audioTracker.isVibrateEnabled();
                audioTracker.setVibrateEnabled(enabled);
                btnVibrate.setText(enabled ? "VIB: ON" : "VIB: OFF");
                btnVibrate.setTextColor(enabled ? 0xFF39FF14 : 0xFF0E3816);
            }
        });
    }

    private void showSoldierNameDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("IDENTIFICACIÓN DEL SOLDADO");
        
        final EditText input = new EditText(this);
        input.setText(remoteSyncManager.getSoldierName());
        input.setHint("Ej: Cabo Hicks, Ripley, Vasquez...");
        builder.setView(input);

        builder.setPositiveButton("GUARDAR", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Input is trimmed, and empty or blank input is ignored, so the stored name never
                // becomes empty from this dialog.
                String name = input.getText().toString().trim();
                if (!name.isEmpty()) {
                    remoteSyncManager.setSoldierName(name);
                    updateSoldierNameDisplay();
                    Toast.makeText(MainActivity.this, "IDENTIFICACIÓN: " + name, Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNegativeButton("CANCELAR", null);
        builder.show();
    }

    private void showIpConfigDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("DIRECCIÓN IP DEL SERVIDOR");
        
        final EditText input = new EditText(this);
        input.setText(remoteSyncManager.getServerIp());
        input.setHint("ejemplo: tracker.example o 192.168.x.x:8080");
        builder.setView(input);

        builder.setPositiveButton("CONECTAR", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Same rule as the name dialog: blank input leaves the server address unchanged.
                // The label is refreshed only after setServerIp.
                String ip = input.getText().toString().trim();
                if (!ip.isEmpty()) {
                    remoteSyncManager.setServerIp(ip);
                    updateIpDisplay();
                    Toast.makeText(MainActivity.this, "CONECTANDO A " + ip, Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNegativeButton("CANCELAR", null);
        builder.show();
    }

    private void enableImmersiveMode() {
        // API 30 and later use the insets controller, and bars swiped into view hide again on
        // their own. Older versions use the system UI visibility flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        enableImmersiveMode();
        // AudioTracker.start returns early if it is already running, and rebuilds its AudioTrack
        // if the track is missing or not initialized.
        if (compassManager != null) compassManager.start();
        if (audioTracker != null) audioTracker.start();
        // Paired with the removeCallbacks in onPause, so no more than one chain of the sync loop
        // runs at a time.
        updateHandler.post(syncAudioRunnable);
        if (remoteSyncManager != null) {
            // connect is called on every resume. Nothing here disconnects on pause, only in
            // onDestroy.
            remoteSyncManager.connect("tracker");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        updateHandler.removeCallbacks(syncAudioRunnable);
        if (compassManager != null) compassManager.stop();
        // stop() interrupts the audio thread but keeps the AudioTrack, so onResume can start again
        // with the same track. release() in onDestroy waits for the thread to end and then frees
        // the track.
        if (audioTracker != null) audioTracker.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (audioTracker != null) {
            audioTracker.release();
            // Setting the field to null makes the null checks in the sync runnable and the
            // lifecycle methods skip the released tracker.
            audioTracker = null;
        }
        if (remoteSyncManager != null) {
            remoteSyncManager.disconnect();
        }
    }
}
