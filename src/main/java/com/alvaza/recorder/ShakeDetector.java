/*
 * Detects a shake from the accelerometer as a burst of movement followed by more than 500 ms of
 * calm, then calls the listener once. onSensorChanged moves through three states. The first sample
 * after reset only records a baseline. A later sample whose change from the previous one exceeds
 * 1.4 marks shaking, and the first calm sample after that starts the pending timer. One shared
 * instance comes from getInstance and is cleared by release; start registers for sensor events and
 * stop unregisters.
 */
package com.alvaza.recorder;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.Calendar;

/**
 * 传感器控制
 */
class ShakeDetector implements SensorEventListener {
    /**
     * 是否监听中
     */
    boolean listening = false;
    /**
     * 是否停止
     */
    boolean stopped = false;
    /**
     * 是否还有未完成的别调
     */
    boolean pending = false;
    private static final int SHAKE_NONE = 0;
    private static final int SHAKE_1 = 1;
    private static final int SHAKE_2 = 2;

    private int shakeState = SHAKE_NONE;


    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Calendar calendar;
    private int lastX;
    private int lastY;
    private int lastZ;
    private long lastShakeTime = 0;
    private OnShakeListener listener;
    private static ShakeDetector instance;
    private int sensorMode = 1;

    private ShakeDetector(Context context) {
        if (null != context) {
            sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
    }

    /**
     * The context is used only on the first call. Later calls return the existing instance
     * whatever context they pass.
     */
    public static ShakeDetector getInstance(Context context) {
        if (instance == null)
            instance = new ShakeDetector(context);
        return instance;
    }

    public void release() {
        if (null != sensorManager) {
            stop();
        }
        accelerometer = null;
        sensorManager = null;
        // Clearing the instance makes the next getInstance build a new detector.
        instance = null;
        Log.d("SensorControler", "onPause");
    }

    public interface OnShakeListener {
        void onShake();
    }


    public void setOnShakeListener(OnShakeListener listener) {
        this.listener = listener;
    }

    /**
     * 开始检测传感器
     */
    public void start() {
        // The state is reset first, so the first event after start only records a baseline.
        reset();
        listening = true;

        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * 停止传感器
     */
    public void stop() {
        sensorManager.unregisterListener(this, accelerometer);
        listening = false;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor == null)
            return;

        // While stopped is set, each event just resets the state, so no shake can build up.
        if (stopped) {
            reset();
            return;
        }

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            int x = (int) event.values[0];
            int y = (int) event.values[1];
            int z = (int) event.values[2];

            calendar = Calendar.getInstance();
            long currentTime = calendar.getTimeInMillis();
            calendar.get(Calendar.SECOND);

            if (shakeState != SHAKE_NONE) {
                int deltaX = Math.abs(lastX - x);
                int deltaY = Math.abs(lastY - y);
                int deltaZ = Math.abs(lastZ - z);
                // Readings are truncated to ints before differencing. A move from (0,9,0) to
                // (1,9,1) gives sqrt(2), about 1.41, which counts as shaking; a change of 1 on one
                // axis gives 1.0 and counts as calm.
                double magnitude = Math.sqrt(deltaX * deltaX + deltaY * deltaY
                        + deltaZ * deltaZ);

                if (magnitude > 1.4) {
                    shakeState = SHAKE_2;
                } else {
                    if (shakeState == SHAKE_2) {
                        lastShakeTime = currentTime;
                        pending = true;
                    }
                    if (pending) {
                        // Fires only once more than 500 ms have passed since shaking ended with no
                        // new shaking in between. Clearing pending makes each shake fire once.
                        if (currentTime - lastShakeTime > 500 && !stopped) {
                            pending = false;
                            if (listener != null) {
                                listener.onShake();
                            }
                        }
                    }
                    shakeState = SHAKE_1;
                }
            } else {
                lastShakeTime = currentTime;
                shakeState = SHAKE_1;
            }
            lastX = x;
            lastY = y;
            lastZ = z;
        }
    }

    private void reset() {
        shakeState = SHAKE_NONE;
        pending = false;
        lastX = 0;
        lastY = 0;
        lastZ = 0;
    }
}
