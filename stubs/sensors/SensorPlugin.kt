/*
 * Stand-in for the Flutter sensors plug-in (not served here): one stream handler per sensor, each
 * with the SensorManager, its sensor, the listener while Dart listens and the sampling period.
 */
package sensors

import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager

class SensorPlugin(sensorManager: SensorManager) {
    val accelerometerStreamHandler = StreamHandler(sensorManager, Sensor.TYPE_ACCELEROMETER)
    val userAccelStreamHandler = StreamHandler(sensorManager, Sensor.TYPE_LINEAR_ACCELERATION)
    val gyroscopeStreamHandler = StreamHandler(sensorManager, Sensor.TYPE_GYROSCOPE)
    val magnetometerStreamHandler = StreamHandler(sensorManager, Sensor.TYPE_MAGNETIC_FIELD)
    val barometerStreamHandler = StreamHandler(sensorManager, Sensor.TYPE_PRESSURE)
}

class StreamHandler(@JvmField val sensorManager: SensorManager, type: Int) {
    @JvmField val sensor: Sensor? = sensorManager.getDefaultSensor(type)
    @JvmField var sensorListener: SensorEventListener? = null
    @JvmField var samplingPeriod = 200000
}
