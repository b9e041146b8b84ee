/*
 * Turns rotation-vector readings into azimuth (0 to 360), pitch and roll in degrees, with the axes
 * remapped for an upright device. It calls the listener on the first reading, or when any angle
 * moved by at least its sensitivity since the last report.
 */
package orientation;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import orientationlistener.OrientationListener;

/**
 * Stand-in for the unserved orientation sensor library: reads the rotation-vector sensor (device held upright)
 * and reports azimuth, pitch and roll in degrees when one of them moved by more than its sensitivity.
 */
public class OrientationSensor implements SensorEventListener {
    private final SensorManager sensorManager;
    private final Sensor sensor;
    private final OrientationListener listener;
    private double azimuthSensitivity, pitchSensitivity, rollSensitivity;
    private double azimuth = Double.NaN, pitch, roll;

    public OrientationSensor(Context context, OrientationListener listener) {
        this.listener = listener;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    }

    public void configure(double azimuthSensitivity, double pitchSensitivity, double rollSensitivity) {
        this.azimuthSensitivity = azimuthSensitivity;
        this.pitchSensitivity = pitchSensitivity;
        this.rollSensitivity = rollSensitivity;
    }

    public boolean isSupported() {
        return sensor != null;
    }

    public void start(int delay) {
        if (sensor != null) sensorManager.registerListener(this, sensor, delay);
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] rotation = new float[9], remapped = new float[9], values = new float[3];
        SensorManager.getRotationMatrixFromVector(rotation, event.values);
        SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_X, SensorManager.AXIS_Z, remapped);
        SensorManager.getOrientation(remapped, values);
        double a = (Math.toDegrees(values[0]) + 360) % 360, p = Math.toDegrees(values[1]), r = Math.toDegrees(values[2]);
        if (Double.isNaN(azimuth) || Math.abs(a - azimuth) >= azimuthSensitivity
                || Math.abs(p - pitch) >= pitchSensitivity || Math.abs(r - roll) >= rollSensitivity) {
            azimuth = a;
            pitch = p;
            roll = r;
            listener.onOrientationChanged(a, p, r);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
