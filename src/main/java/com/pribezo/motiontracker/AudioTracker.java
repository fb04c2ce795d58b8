package com.pribezo.motiontracker;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

/**
 * Sintetizador directo de biosonar.
 * Utiliza un hilo de prioridad máxima que emite pulsos cortos con envoltura de decaimiento
 * rápido, con cadencia y volumen según la alineación y distancia del blanco.
 */
public class AudioTracker implements Runnable {
    /**
     * The chirp is 44100 * 38 / 1000 = 1675 samples; integer division drops the 0.8.
     */
    private static final int SAMPLE_RATE = 44100;
    private static final int CHIRP_DURATION_MS = 38; // Pulso ultra-corto y nítido
    private short[] chirpSamples;
    private AudioTrack audioTrack;
    private Thread audioThread;
    /**
     * These flags are written from the UI thread and read by the audio thread on every loop, so
     * they must stay volatile.
     */
    private volatile boolean isRunning = false;
    private volatile boolean isMuted = false;

    private final Context context;
    private Vibrator vibrator;
    private volatile boolean isVibrateEnabled = true;

    // Variables de estado atómicas sincronizadas en tiempo real
    private volatile float currentAngleDiff = 180.0f; // 0 = alineado, 180 = en la dirección opuesta
    private volatile float currentDistance = 20.0f;   // Metros medios
    private volatile boolean hasActiveTarget = false;
    private volatile boolean isTargetInCone = false;

    public AudioTracker(Context ctx) {
        // Holding the application context keeps the tracker from retaining the activity.
        this.context = ctx.getApplicationContext();
        initVibrator();
        // The chirp must exist before initAudioTrack(), because the buffer size is derived from
        // chirpSamples.length.
        generateChirpSample();
        initAudioTrack();
    }

    private void initVibrator() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager vm = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                if (vm != null) {
                    vibrator = vm.getDefaultVibrator();
                }
            } else {
                vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Genera dinámicamente un pulso de "Chirp" biológico (doble armónica barrida).
     * Se calcula con aplicación de ventana de envoltura acústica para evitar chasquidos de contacto.
     */
    private void generateChirpSample() {
        int numSamples = (SAMPLE_RATE * CHIRP_DURATION_MS) / 1000;
        chirpSamples = new short[numSamples];

        double startFreq = 2350.0; // Frecuencia ultra-aguda y metálica de inicio
        double endFreq = 1920.0;   // Frecuencia de cierre descendente suave
        double phase = 0.0;

        for (int i = 0; i < numSamples; i++) {
            double t = (double)i / SAMPLE_RATE;
            double progress = (double)i / numSamples;

            // Barrido lineal de frecuencia; la fase se acumula muestra a muestra
            double currentFreq = startFreq + (endFreq - startFreq) * progress;
            // The phase is accumulated instead of computing 2*pi*f*t. With a changing frequency
            // the accumulated phase keeps the waveform continuous and follows the sweep.
            phase += 2.0 * Math.PI * currentFreq / SAMPLE_RATE;

            // Envoltura acústica con decaimiento rápido pero nítido
            double envelope;
            // The 3 ms attack is about 132 samples of linear ramp from zero. At the end of the
            // decay the envelope reaches exp(-3.5), about 0.03.
            double attackTime = 0.003; // Ataque acústico instantáneo de 3ms
            if (t < attackTime) {
                envelope = t / attackTime;
            } else {
                double decayProgress = (t - attackTime) / ((double)CHIRP_DURATION_MS / 1000.0 - attackTime);
                envelope = Math.exp(-3.5 * decayProgress); // Vaciado veloz (sin arrastre largo)
            }

            // Generación de señal doble seno con sesgo armónico
            double sampleValue = Math.sin(phase) * 0.75 + Math.sin(phase * 1.5) * 0.25;
            chirpSamples[i] = (short) (sampleValue * envelope * 32767.0);
        }
    }

    private void initAudioTrack() {
        try {
            int minBufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // The size is in bytes: 1675 samples * 2 bytes * 4 = 13400, room for four chirps.
            int bufferSize = Math.max(minBufferSize, chirpSamples.length * 2 * 4); // Buffer de baja latencia ultrarrápidos

            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            AudioFormat format = new AudioFormat.Builder()
                    .setSampleRate(SAMPLE_RATE)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build();

            // On the first call audioTrack is still null, so a new audio session is generated.
            audioTrack = new AudioTrack(attributes, format, bufferSize, AudioTrack.MODE_STREAM, audioTrack != null ? audioTrack.getAudioSessionId() : android.media.AudioManager.AUDIO_SESSION_ID_GENERATE);
            audioTrack.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Envía el estado geométrico al motor acústico.
     */
    public void updateTargetStatus(boolean hasTarget, float angleDiffDeg, float distanceMeters, boolean inCone) {
        // The four fields are written separately, so the audio thread can read a mix of old and
        // new values for one iteration.
        this.hasActiveTarget = hasTarget;
        this.currentAngleDiff = angleDiffDeg;
        this.currentDistance = distanceMeters;
        this.isTargetInCone = inCone;
    }

    public void setMuted(boolean muted) {
        this.isMuted = muted;
    }

    public boolean isMuted() {
        return isMuted;
    }

    public void setVibrateEnabled(boolean enabled) {
        this.isVibrateEnabled = enabled;
    }

    public boolean isVibrateEnabled() {
        return isVibrateEnabled;
    }

    /**
     * A second call while running is ignored. After stop(), each start() creates a new thread.
     */
    public synchronized void start() {
        if (isRunning) return;
        isRunning = true;
        if (audioTrack == null || audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            initAudioTrack();
        }
        audioThread = new Thread(this, "AlienAudioTrackerThread");
        audioThread.setPriority(Thread.MAX_PRIORITY);
        audioThread.start();
    }

    public synchronized void stop() {
        isRunning = false;
        if (audioThread != null) {
            // The interrupt wakes the thread from its sleep, so it exits without waiting out the
            // interval of up to 1800 ms. The thread stays in audioThread for release() to wait on.
            audioThread.interrupt();
        }
    }

    public void release() {
        stop();
        if (audioThread != null) {
            // The audio thread, stopped here or by an earlier stop(), may be writing a chirp: the
            // track is released once it has ended.
            try {
                audioThread.join();
            } catch (InterruptedException ignored) {}
        }
        if (audioTrack != null) {
            try {
                audioTrack.stop();
                audioTrack.release();
            } catch (Exception ignored) {}
            // After release, start() sees null and builds a new track.
            audioTrack = null;
        }
    }

    @Override
    public void run() {
        while (isRunning) {
            long pingIntervalMs;
            float volume;

            if (!hasActiveTarget) {
                // Promedio de exploración dispersa biosonar muy relajada si no hay blanco
                pingIntervalMs = 1800;
                volume = 0.12f;
            } else {
                // En un cono frontal de visión del soldado (desviaciones pequeñas), la frecuencia se vuelve muy rápida y urgente.
                // Se normaliza la cercanía en una curva amplificada para rango frontal denso:
                float maxScanAngle = 65.0f;
                // Offsets of 65 degrees or more give alignment 0.
                float clampedAngle = Math.min(maxScanAngle, currentAngleDiff);
                float alignment = 1.0f - (clampedAngle / maxScanAngle); // [0 en los bordes, 1.0 justo al frente]

                // Atenuación / Distancia auditiva
                float distFactor = Math.max(0.15f, Math.min(1.0f, (30.0f - currentDistance) / 28.0f));

                // Nivel de volumen agudo según direccionalidad:
                if (alignment > 0.05f) {
                    // Pico biosonar agudo cercano a centro
                    volume = 0.15f + (0.85f * (float) Math.pow(alignment, 1.6));
                } else {
                    volume = 0.08f; // Susurro tenue de confirmación periférica
                }

                // Cadencia rítmica: intervalos más cortos cuanto más alineado y cercano está el blanco
                if (alignment > 0.01f) {
                    // distFactor is 1.0 at 2 m or closer, 0.5 at 16 m, and floors at 0.15 from
                    // 25.8 m. Examples: dead ahead at 2 m gives 250 * 0.6 = 150 ms; alignment 0.5
                    // at 16 m gives 725 * 0.925, about 670 ms.
                    float baseInterval = 1200.0f - (alignment * 950.0f); // De 1200ms a 250ms
                    float distanceMod = 1.25f - (0.65f * distFactor);    // Modula por cercanía
                    pingIntervalMs = (long) (baseInterval * distanceMod);
                    if (pingIntervalMs < 85) pingIntervalMs = 85; // Cadencia máxima
                } else {
                    pingIntervalMs = 1400;
                }
            }

            // 1. Emitir el Chirp según el volumen esperado
            if (!isMuted && volume > 0.01f && audioTrack != null) {
                playChirp(volume);
            }

            // 2. Vibrar el teléfono como señal táctil del acecho
            if (isVibrateEnabled && vibrator != null && vibrator.hasVibrator() && hasActiveTarget && currentAngleDiff < 45.0f) {
                // Pulso de vibración corto alineado con el disparador auditivo
                int vibMs = (int)(12.0f + (1.0f - (currentAngleDiff / 45.0f)) * 18.0f); // Micro chasquido de pulso limitado a 30 ms críticos
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        int amplitude = Math.min(255, (int)(volume * 255f));
                        // The amplitude is floored at 40 of 255. For example, the peripheral
                        // volume 0.08 maps to 20, which is raised to 40.
                        vibrator.vibrate(VibrationEffect.createOneShot(vibMs, Math.max(40, amplitude)));
                    } else {
                        vibrator.vibrate(vibMs);
                    }
                } catch (Exception ignored) {}
            }

            // 3. Pausa real del pulso
            try {
                // The interval is counted after the write returns, not from the start of the
                // chirp.
                Thread.sleep(pingIntervalMs);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    private void playChirp(float volume) {
        try {
            // This resumes the track if it is not playing. The volume applies to the whole track,
            // not only to this chirp.
            if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                audioTrack.play();
            }
            audioTrack.setVolume(volume);
            audioTrack.write(chirpSamples, 0, chirpSamples.length);
        } catch (Exception ignored) {}
    }
}
