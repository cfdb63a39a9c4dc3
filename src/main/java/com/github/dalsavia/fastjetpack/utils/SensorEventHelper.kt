/*
 * Follows the orientation sensor and exposes its heading as angle. Readings arrive only between
 * registerSensorListener and unRegisterSensorListener, which the caller must pair.
 */
package com.github.dalsavia.fastjetpack.utils

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.Surface

/**
 * Keeps the latest compass heading in degrees (-180..180), corrected for the screen rotation.
 */
class SensorEventHelper(private val context: Context) : SensorEventListener {
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private var lastTime = 0L

    var angle = 0f
        private set

    fun registerSensorListener() {
        sensorManager.registerListener(
            this,
            sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
            SensorManager.SENSOR_DELAY_NORMAL
        )
    }

    fun unRegisterSensorListener() {
        sensorManager.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        val now = System.currentTimeMillis()
        // Events less than TIME_SENSOR (100 ms) after the last accepted one are dropped; lastTime
        // moves only when an event is accepted.
        if (now - lastTime < TIME_SENSOR) return
        // Example: azimuth 300 at 90° rotation gives 390 % 360 = 30, and azimuth 350 at no
        // rotation gives 350, which the next line folds to -10. Kotlin's % keeps the sign, so 10
        // with a -90 offset stays at -80.
        var heading = (event.values[0] + screenRotationAngle()) % 360f
        if (heading > 180f) heading -= 360f else if (heading < -180f) heading += 360f
        angle = heading
        lastTime = now
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    private fun screenRotationAngle(): Int {
        // A context that is not an Activity has no window here, so the offset is 0.
        return when ((context as? Activity)?.windowManager?.defaultDisplay?.rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> -90
            else -> 0
        }
    }

    companion object {
        private const val TIME_SENSOR = 100L
    }
}
