package com.pribezo.motiontracker;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Administrador de sensores de rotación, acelerómetro y magnetómetro.
 * Calcula y suaviza el rumbo (bearing) en tiempo real usando el Rotation Vector
 * cuando está disponible, con una resolución suave en grados.
 */
public class CompassManager implements SensorEventListener {

    private final SensorManager sensorManager;
    private final WindowManager windowManager;
    private Sensor rotationVectorSensor;
    private Sensor accelerometerSensor;
    private Sensor magneticSensor;

    // Arreglo de orientación de datos de los sensores
    private final float[] rotationMatrix = new float[9];
    private final float[] remappedMatrix = new float[9];
    private final float[] orientationAngles = new float[3];
    
    // Fallbacks tradicionales para magnetómetro y acelerómetro si falta el Rotation Vector
    private final float[] lastAccelerometer = new float[3];
    private final float[] lastMagnetometer = new float[3];
    private boolean lastAccelerometerSet = false;
    private boolean lastMagnetometerSet = false;

    // Suavizado de rumbo para evitar salto de grados en las transiciones
    private static final float ALPHA = 0.18f; // Factor de filtro paso bajo (0 = inmóvil, 1 = sin suavizado)
    /**
     * Starting at (sin 0, cos 1) means the first readings ease in from heading 0 rather than
     * jumping.
     */
    private double sinSmooth = 0.0;
    private double cosSmooth = 1.0;

    private float currentHeading = 0.0f; // Rumbo físico original del sensor [0, 360)
    private float zeroOffset = 0.0f;     // Compensación en grados para resetear el Norte en un punto dado

    private OnHeadingChangeListener listener;

    public interface OnHeadingChangeListener {
        void onHeadingChanged(float headingDeg);
    }

    public CompassManager(Context context) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (sensorManager != null) {
            rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            // The fallback sensors are looked up only without a rotation vector, so start()
            // registers exactly one of the two paths.
            if (rotationVectorSensor == null) {
                accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            }
        }
    }

    public void setOnHeadingChangeListener(OnHeadingChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Inicia la escucha de los sensores con la cadencia de juego (SENSOR_DELAY_GAME).
     */
    public void start() {
        if (sensorManager == null) return;
        if (rotationVectorSensor != null) {
            sensorManager.registerListener(this, rotationVectorSensor, SensorManager.SENSOR_DELAY_GAME);
        } else {
            if (accelerometerSensor != null) {
                sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_GAME);
            }
            if (magneticSensor != null) {
                sensorManager.registerListener(this, magneticSensor, SensorManager.SENSOR_DELAY_GAME);
            }
        }
    }

    /**
     * Detiene la escucha para conservar la batería.
     */
    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    /**
     * Asigna el rumbo actual como CERO (calibración absoluta).
     */
    public void zeroHeading() {
        // The offset is taken from the smoothed raw heading, so after calibration
        // getCurrentHeading() reads 0 in the direction currently faced.
        zeroOffset = currentHeading;
    }

    /**
     * Restaura el norte absoluto sin compensaciones.
     */
    public void resetZeroHeading() {
        zeroOffset = 0.0f;
    }

    public float getCurrentHeading() {
        // The double modulo maps negatives into range. For example, 10 - 350 = -340 becomes 20.
        return ((currentHeading - zeroOffset) % 360.0f + 360.0f) % 360.0f;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
            processRotationMatrix(rotationMatrix);
        } else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Copies event.values.length values into three-element arrays; accelerometer and
            // magnetometer events carry three axes.
            System.arraycopy(event.values, 0, lastAccelerometer, 0, event.values.length);
            lastAccelerometerSet = true;
            tryComputeOrientationFallback();
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, lastMagnetometer, 0, event.values.length);
            lastMagnetometerSet = true;
            tryComputeOrientationFallback();
        }
    }

    private void tryComputeOrientationFallback() {
        // No heading is produced until both sensors have reported. If getRotationMatrix() returns
        // false, the event is dropped.
        if (lastAccelerometerSet && lastMagnetometerSet) {
            if (SensorManager.getRotationMatrix(rotationMatrix, null, lastAccelerometer, lastMagnetometer)) {
                processRotationMatrix(rotationMatrix);
            }
        }
    }

    private void processRotationMatrix(float[] inR) {
        int axisX = SensorManager.AXIS_X;
        int axisY = SensorManager.AXIS_Y;

        // Soporta rotación del celular en cualquier posición en el campo de batalla
        if (windowManager != null && windowManager.getDefaultDisplay() != null) {
            // Remapping makes the azimuth refer to the top of the screen in every display rotation
            // instead of the device's natural top.
            int rotation = windowManager.getDefaultDisplay().getRotation();
            if (rotation == Surface.ROTATION_90) {
                axisX = SensorManager.AXIS_Y;
                axisY = SensorManager.AXIS_MINUS_X;
            } else if (rotation == Surface.ROTATION_180) {
                axisX = SensorManager.AXIS_MINUS_X;
                axisY = SensorManager.AXIS_MINUS_Y;
            } else if (rotation == Surface.ROTATION_270) {
                axisX = SensorManager.AXIS_MINUS_Y;
                axisY = SensorManager.AXIS_X;
            }
        }

        SensorManager.remapCoordinateSystem(inR, axisX, axisY, remappedMatrix);
        SensorManager.getOrientation(remappedMatrix, orientationAngles);

        // El azimut está en radianes de -PI a PI
        float azimuthRad = orientationAngles[0];

        // Filtrado de paso bajo por circularidad trigonométrica (evita el salto entre 359° y 0°)
        double targetSin = Math.sin(azimuthRad);
        double targetCos = Math.cos(azimuthRad);

        // Each sample moves the filter 18% toward the new reading; after 10 samples it has covered
        // about 86% of a step. Averaging sin and cos makes 359 and 1 degrees blend to 0, not 180.
        sinSmooth = (1.0 - ALPHA) * sinSmooth + ALPHA * targetSin;
        cosSmooth = (1.0 - ALPHA) * cosSmooth + ALPHA * targetCos;

        // atan2 only needs the direction of the averaged vector, so a vector shortened during a
        // turn still gives a valid angle.
        double smoothedRad = Math.atan2(sinSmooth, cosSmooth);
        currentHeading = ((float) Math.toDegrees(smoothedRad) % 360.0f + 360.0f) % 360.0f;

        if (listener != null) {
            // The listener always receives the calibrated heading, never the raw one.
            listener.onHeadingChanged(getCurrentHeading());
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Ignorado
    }
}
