package co.bravinor.saferoom.scan

import android.content.Context
import android.location.GnssStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import co.bravinor.saferoom.rf.GnssAssessment
import co.bravinor.saferoom.rf.GnssInterferenceLevel
import co.bravinor.saferoom.rf.GnssSignalMetric
import co.bravinor.saferoom.rf.safeRoomEvaluationClock
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

// Bounded GNSS read. Runs the GPS provider for windowMs, listens to GnssStatus, then judges the
// carrier-to-noise density (C/N0) of the satellites seen for signs of jamming or attenuation.
class GnssRadioScanner(context: Context) {
    private val appContext = context.applicationContext

    fun hasPermission(): Boolean = RadioPermissions.gnssGranted(appContext)

    /** Blocks the calling thread for windowMs while satellite status is collected. */
    fun scan(windowMs: Long = SCAN_WINDOW_MS): Result {
        if (!hasPermission()) return Result.PermissionDenied

        val locationManager = appContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: return Result.AdapterUnavailable
        if (LocationManager.GPS_PROVIDER !in locationManager.allProviders) return Result.AdapterUnavailable
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) return Result.ProviderOff

        // The latest reading of each satellite, keyed by constellation and svid.
        val satellites = LinkedHashMap<Pair<Int, Int>, Satellite>()
        val statusArrived = AtomicBoolean(false)
        val callback = object : GnssStatus.Callback() {
            override fun onSatelliteStatusChanged(status: GnssStatus) {
                synchronized(satellites) {
                    for (i in 0 until status.satelliteCount) {
                        val constellation = status.getConstellationType(i)
                        satellites[constellation to status.getSvid(i)] = Satellite(
                            constellation, status.getCn0DbHz(i).toDouble(), status.usedInFix(i)
                        )
                    }
                }
                statusArrived.set(true)
            }
        }
        // Location updates keep the GPS engine running; only the status is read. Every method is
        // overridden because before API 30 none of them has a default.
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) = Unit
            override fun onProviderEnabled(provider: String) = Unit
            override fun onProviderDisabled(provider: String) = Unit
            @Deprecated("Still called before API 29")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
        }

        val looper = Looper.getMainLooper()
        try {
            locationManager.registerGnssStatusCallback(callback, Handler(looper))
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, UPDATE_INTERVAL_MS, 0f, listener, looper
            )
            Thread.sleep(windowMs)
        } catch (_: SecurityException) {
            return Result.PermissionDenied
        } catch (_: InterruptedException) {
            // Restores the interrupt flag that sleep cleared; a cut-short window is no reading.
            Thread.currentThread().interrupt()
            return Result.TimedOut
        } finally {
            // Runs on every path, so neither the callback nor the provider is left registered.
            locationManager.unregisterGnssStatusCallback(callback)
            locationManager.removeUpdates(listener)
        }

        if (!statusArrived.get()) return Result.TimedOut
        val readings = synchronized(satellites) { satellites.values.toList() }
        return Result.Success(assess(readings, safeRoomEvaluationClock()))
    }

    private class Satellite(val constellation: Int, val cn0DbHz: Double, val usedInFix: Boolean)

    sealed class Result {
        data class Success(val assessment: GnssAssessment) : Result()

        data object PermissionDenied : Result()

        data object ProviderOff : Result()

        data object AdapterUnavailable : Result()

        data object TimedOut : Result()
    }

    companion object {
        /** 5 s — status arrives about once a second, so each satellite is read several times. */
        const val SCAN_WINDOW_MS = 5_000L

        /** 1 s — the usual GNSS rate; the updates are asked for only to keep the engine on. */
        private const val UPDATE_INTERVAL_MS = 1_000L

        /** A fix needs four satellites, so fewer C/N0 readings say too little about the band. */
        const val MIN_CN0_SATELLITES = 4

        /** Open-sky carriers read 35 to 50 dB-Hz; below 30 a good part of their strength is gone. */
        const val SUSPICIOUS_CN0_DBHZ = 30.0

        /** Below 20 dB-Hz a receiver barely tracks a carrier: the signal has collapsed. */
        const val HOSTILE_CN0_DBHZ = 20.0

        private fun assess(satellites: List<Satellite>, at: Long): GnssAssessment {
            // A C/N0 of 0 means the satellite is listed but its carrier is not tracked.
            val cn0Readings = satellites.map { it.cn0DbHz }.filter { it > 0.0 }
            val metrics = satellites.groupBy { it.constellation }.map { (constellation, group) ->
                val readings = group.map { it.cn0DbHz }.filter { it > 0.0 }
                val mean = if (readings.isEmpty()) 0.0 else readings.average()
                GnssSignalMetric(
                    constellation = constellationName(constellation),
                    satellitesObserved = group.size,
                    meanCn0DbHz = mean,
                    carrierAnomaly = readings.isNotEmpty() && mean < SUSPICIOUS_CN0_DBHZ
                )
            }
            val meanCn0 = if (cn0Readings.isEmpty()) 0.0 else cn0Readings.average()
            val level = when {
                satellites.none { it.usedInFix } -> GnssInterferenceLevel.NO_FIX
                cn0Readings.size < MIN_CN0_SATELLITES -> GnssInterferenceLevel.INSUFFICIENT_DATA
                meanCn0 < HOSTILE_CN0_DBHZ -> GnssInterferenceLevel.HOSTILE
                meanCn0 < SUSPICIOUS_CN0_DBHZ -> GnssInterferenceLevel.SUSPICIOUS
                else -> GnssInterferenceLevel.NORMAL
            }
            // A jammer drowns the whole band; a collapse on one constellation alone is not one.
            val jamming = level == GnssInterferenceLevel.HOSTILE &&
                metrics.all { it.meanCn0DbHz < HOSTILE_CN0_DBHZ }

            val details = listOf(
                dbHz("mean C/N0 %.1f dB-Hz over ${cn0Readings.size} tracked satellite(s)", meanCn0)
            ) + metrics.map {
                dbHz("${it.constellation}: ${it.satellitesObserved} satellite(s), mean C/N0 %.1f dB-Hz", it.meanCn0DbHz)
            }
            val caveats = when (level) {
                GnssInterferenceLevel.NO_FIX -> listOf("No satellite is used in a fix; indoors that is common and says nothing of interference.")
                GnssInterferenceLevel.INSUFFICIENT_DATA -> listOf("Fewer than $MIN_CN0_SATELLITES satellites report C/N0, too few to judge the band.")
                GnssInterferenceLevel.NORMAL -> emptyList()
                else -> listOf("Walls, metallised glass and bodies weaken satellite carriers too; compare with a reading by a window or outdoors.")
            }
            return GnssAssessment(
                at = at,
                isJammingDetected = jamming,
                level = level,
                satellitesCount = satellites.size,
                metrics = metrics,
                details = details,
                caveats = caveats
            )
        }

        private fun dbHz(format: String, value: Double): String = String.format(Locale.US, format, value)

        private fun constellationName(type: Int): String = when (type) {
            GnssStatus.CONSTELLATION_GPS -> "GPS"
            GnssStatus.CONSTELLATION_GLONASS -> "GLONASS"
            GnssStatus.CONSTELLATION_GALILEO -> "Galileo"
            GnssStatus.CONSTELLATION_BEIDOU -> "BeiDou"
            GnssStatus.CONSTELLATION_QZSS -> "QZSS"
            GnssStatus.CONSTELLATION_SBAS -> "SBAS"
            GnssStatus.CONSTELLATION_IRNSS -> "NavIC"
            else -> "Unknown"
        }
    }
}
