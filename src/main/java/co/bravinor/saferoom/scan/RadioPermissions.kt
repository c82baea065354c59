package co.bravinor.saferoom.scan

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/** The runtime permission that each radio's scan needs on the running API level. */
object RadioPermissions {

    /** Wi-Fi scan results reveal location, so they need fine location. */
    fun wifiScanGranted(context: Context): Boolean =
        granted(context, Manifest.permission.ACCESS_FINE_LOCATION)

    fun bleScanGranted(context: Context): Boolean = granted(context, blePermission())

    /** GNSS status comes from the GPS provider, which needs fine location. */
    fun gnssGranted(context: Context): Boolean =
        granted(context, Manifest.permission.ACCESS_FINE_LOCATION)

    /** Bluetooth LE scans need BLUETOOTH_SCAN from API 31, and fine location before that. */
    fun blePermission(): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Manifest.permission.BLUETOOTH_SCAN
        else Manifest.permission.ACCESS_FINE_LOCATION

    /** What the app asks for before a scan; from API 31 fine location is granted only asked with coarse. */
    fun requested(): Array<String> = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        blePermission()
    ).distinct().toTypedArray()

    private fun granted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
