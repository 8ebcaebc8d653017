package droom.daro.core.bid.provider

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Process
import com.cynetia.rtbcore.provider.GeoSnapshot

/**
 * The device's newest last known location, read only when collection is enabled and a location
 * permission is granted.
 */
object GeoLocationProvider {
    fun geoSnapshot(context: Context, enabled: Boolean): GeoSnapshot? {
        if (!enabled || !(isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION) || isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION))) {
            return null
        }
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        // getProviders(true) lists only enabled providers this app may read.
        val location = locationManager.getProviders(true)
            .mapNotNull { locationManager.getLastKnownLocation(it) }
            .maxByOrNull { it.time } ?: return null
        return GeoSnapshot(
            lat = location.latitude,
            lon = location.longitude,
            accuracy = if (location.hasAccuracy()) location.accuracy.toInt() else null,
        )
    }

    private fun isGranted(context: Context, permission: String): Boolean =
        context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED
}
