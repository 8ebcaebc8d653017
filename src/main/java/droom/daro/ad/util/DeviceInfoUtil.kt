/*
 * Collects the Play services advertising ID and the device, locale, user agent, network and
 * carrier facts for bid requests. getAdvertisingInfo runs first, and its result feeds
 * buildDeviceInfo, which keeps the ID as deviceId only when isUsableAdvertisingId accepts it. The
 * object holds only constants.
 */
package droom.daro.ad.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.TelephonyManager
import android.webkit.WebSettings
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import droom.daro.ad.debug.DaroLogger
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the advertising ID and the device facts a bid request carries.
 */
object DeviceInfoUtil {
    private const val TAG = "DeviceInfoUtil"
    private const val ZERO_ADVERTISING_ID = "00000000-0000-0000-0000-000000000000"

    data class AdvertisingInfo(
        val id: String?,
        val isZeroAdvertisingId: Boolean,
    )

    /**
     * connectiontype is the OpenRTB connection type (0 unknown, 1 ethernet, 2 wifi, 3 cellular),
     * null without an active network; carrier is "" when unknown.
     */
    data class DeviceInfo(
        val os: String,
        val make: String,
        val model: String,
        val language: String,
        val deviceId: String?,
        val userAgent: String,
        val connectiontype: Int?,
        val carrier: String,
    )

    /**
     * Asks Play services off the main thread; any failure gives an info without an ID.
     */
    suspend fun getAdvertisingInfo(context: Context): AdvertisingInfo =
        withContext(Dispatchers.IO) {
            try {
                // getAdvertisingIdInfo blocks, so it runs on Dispatchers.IO rather than the
                // caller's thread.
                val info = AdvertisingIdClient.getAdvertisingIdInfo(context)
                val id: String? = info.id
                // isZeroAdvertisingId is an exact string match against ZERO_ADVERTISING_ID, so a
                // null id gives false.
                AdvertisingInfo(id, id == ZERO_ADVERTISING_ID)
            } catch (e: Exception) {
                DaroLogger.debug(TAG, "advertising id unavailable: $e")
                AdvertisingInfo(id = null, isZeroAdvertisingId = false)
            }
        }

    /**
     * Rejects null, empty, blank and the zero ID; for example, " " gives false.
     */
    fun isUsableAdvertisingId(id: String?): Boolean = !id.isNullOrBlank() && id != ZERO_ADVERTISING_ID

    fun buildDeviceInfo(context: Context, advertisingInfo: AdvertisingInfo): DeviceInfo =
        DeviceInfo(
            os = "Android",
            make = Build.MANUFACTURER,
            model = Build.MODEL,
            language = Locale.getDefault().language,
            deviceId = advertisingInfo.id.takeIf(::isUsableAdvertisingId),
            userAgent = WebSettings.getDefaultUserAgent(context),
            connectiontype = connectionType(context),
            carrier = (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.networkOperatorName.orEmpty(),
        )

    private fun connectionType(context: Context): Int? {
        // Null when there is no connectivity service or no active network, since the capabilities
        // lookup then yields null.
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
        val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork) ?: return null
        // Transports are tested in this order, so a network reporting both wifi and cellular gives
        // 2. Transports not listed, such as Bluetooth, give 0.
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 1
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 2
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 3
            else -> 0
        }
    }
}
