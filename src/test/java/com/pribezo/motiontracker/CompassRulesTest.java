/*
 * Checks CompassManager's heading rules by calling onSensorChanged directly with synthetic events,
 * bypassing sensor registration. compassWith adds the requested sensor types to the shadow
 * SensorManager before building the compass, so the compass sees them at construction, and it
 * collects every reported heading in headings. One test covers smoothing across north and the zero
 * offset with the rotation vector. The other covers the fallback that needs both accelerometer and
 * magnetometer readings.
 */
package com.pribezo.motiontracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class CompassRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Float> headings = new ArrayList<>();

    private CompassManager compassWith(int... sensorTypes) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        for (int type : sensorTypes) {
            shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(type));
        }
        CompassManager compass = new CompassManager(context);
        compass.setOnHeadingChangeListener(headings::add);
        return compass;
    }

    /**
     * Timestamps run 1..times, so the events in a burst are distinct and increasing.
     */
    private static void send(CompassManager compass, int type, int times, float... values) {
        for (int i = 0; i < times; i++) {
            compass.onSensorChanged(SensorEventBuilder.newBuilder()
                    .setSensor(ShadowSensor.newInstance(type)).setValues(values).setTimestamp(i + 1).build());
        }
    }

    private static void azimuth(CompassManager compass, double degrees, int times) {
        // This is a quaternion about the z axis whose azimuth reads as the given degrees; for 90
        // degrees, half is 45 degrees and the values are 0, 0, -0.707, 0.707.
        double half = Math.toRadians(degrees) / 2;
        send(compass, Sensor.TYPE_ROTATION_VECTOR, times, 0f, 0f, (float) -Math.sin(half), (float) Math.cos(half));
    }

    @Test
    public void smoothingCrossesNorthTheShortWayAndZeroWraps() {
        CompassManager compass = compassWith(Sensor.TYPE_ROTATION_VECTOR);
        // Eighty events let the smoothed heading settle to within 0.1 degree.
        azimuth(compass, 350, 80);
        assertEquals(350f, compass.getCurrentHeading(), 0.1f);
        azimuth(compass, 10, 1);
        float first = compass.getCurrentHeading();
        // A single event takes only one smoothing step. A value above 350 shows the heading went
        // up through 360, the short 20 degree way, and not down by 340.
        assertTrue("moved " + first, first > 350f && first < 356f);

        compass.zeroHeading();
        assertEquals(0f, compass.getCurrentHeading(), 0.001f);
        azimuth(compass, 10, 80);
        // After zeroing at about first, the 10 degree target reads relative to it; with first at
        // 353 this gives 10 + 360 - 353 = 17.
        assertEquals(10f + 360f - first, compass.getCurrentHeading(), 0.1f);
        assertEquals(compass.getCurrentHeading(), headings.get(headings.size() - 1), 0f);
    }

    @Test
    public void fallbackNeedsBothAccelerometerAndMagnetometer() {
        CompassManager compass = compassWith(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD);
        send(compass, Sensor.TYPE_ACCELEROMETER, 1, 0f, 0f, 9.81f);
        // An accelerometer reading alone produces no heading.
        assertTrue(headings.isEmpty());
        // Magnetic north off the device's right side: the top of the screen faces west.
        send(compass, Sensor.TYPE_MAGNETIC_FIELD, 80, 30f, 0f, -40f);
        // Once both sensors have data, every magnetometer event yields exactly one heading
        // callback.
        assertEquals(80, headings.size());
        assertEquals(270f, compass.getCurrentHeading(), 0.5f);
    }
}
