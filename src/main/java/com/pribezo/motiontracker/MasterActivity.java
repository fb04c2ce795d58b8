/*
 * Runs the master console, which turns a bearing, a distance and an optional player id into
 * commands sent through the shared RemoteSyncManager. Each button parses the fields it needs with
 * readNumber and then calls checkConnected before it sends. A blank or non-numeric field drops the
 * command with no message, while a missing connection shows a toast. onResume registers the shared
 * connection under the "master" role each time this screen comes to the front.
 */
package com.pribezo.motiontracker;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Consola del master: despliega aliens y lanza ataques en los trackers a través del servidor.
 */
public class MasterActivity extends AppCompatActivity {

    private EditText etBearing;
    private EditText etDistance;
    private EditText etPlayerId;

    private RemoteSyncManager remoteSyncManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_master);

        etBearing = findViewById(R.id.et_bearing);
        etDistance = findViewById(R.id.et_distance);
        etPlayerId = findViewById(R.id.et_player_id);
        Button btnSpawn = findViewById(R.id.btn_spawn);
        Button btnAmbush = findViewById(R.id.btn_ambush);
        Button btnMassive = findViewById(R.id.btn_massive);
        Button btnClear = findViewById(R.id.btn_clear);

        // The status listener stays MainActivity's, so its radar keeps receiving the aliens.
        remoteSyncManager = RemoteSyncManager.getInstance(this);

        btnSpawn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Float bearing = readNumber(etBearing);
                Float distance = readNumber(etDistance);
                // Both numbers are parsed before checkConnected, so bad input returns early and
                // never raises the offline toast.
                if (bearing != null && distance != null && checkConnected()) {
                    // Speed is fixed at 0.5 and stalking at true, and the sender is the soldier
                    // name held by the manager; for example, bearing 30 and distance 12 arrive at
                    // the trackers as exactly those values.
                    remoteSyncManager.sendSpawnAlien(bearing, distance, 0.5f, true, remoteSyncManager.getSoldierName());
                }
            }
        });

        btnAmbush.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the bearing field is read for attacks; the distance field plays no part
                // here.
                sendAttack("AMBUSH");
            }
        });

        btnMassive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAttack("MASSIVE");
            }
        });

        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkConnected()) {
                    remoteSyncManager.sendClearAliens();
                }
            }
        });
    }

    /**
     * Serves both attack buttons. The bearing is checked first, so an empty bearing returns before
     * the connection check and shows nothing.
     */
    private void sendAttack(String attackType) {
        Float bearing = readNumber(etBearing);
        if (bearing == null || !checkConnected()) return;
        // Without a player id the attack reaches every tracker.
        String playerId = etPlayerId.getText().toString().trim();
        if (playerId.isEmpty()) {
            remoteSyncManager.sendTriggerAttack(attackType, bearing);
        } else {
            remoteSyncManager.sendTargetedAttack(attackType, playerId, bearing);
        }
    }

    /**
     * Returns null for blank or non-numeric input, which is ignored like blank dialog input.
     */
    private Float readNumber(EditText field) {
        try {
            // Trimming lets padded numbers through; an empty or worded field such as "doce" throws
            // NumberFormatException and becomes null.
            return Float.parseFloat(field.getText().toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private boolean checkConnected() {
        // The send methods drop silently while disconnected, so the master is told here.
        if (!remoteSyncManager.isConnected()) {
            Toast.makeText(this, "SIN CONEXIÓN CON EL SERVIDOR", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs after onCreate and again on every return, so the connection is re-registered
        // as master whenever the console is in front.
        remoteSyncManager.connect("master");
    }
}
