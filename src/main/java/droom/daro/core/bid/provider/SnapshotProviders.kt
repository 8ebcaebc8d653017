/*
 * Adapts snapshot values to the rtbcore provider interfaces that the request builder reads.
 * AppInfoProvider is the one class that builds a fresh value from the Context and PackageInfo on
 * each snapshot() call. The other eight classes return the same field instance every time, so
 * repeated reads during one request see identical values. Several class names here match the
 * interfaces they implement, which is why each supertype is written out with its full package.
 */
package droom.daro.core.bid.provider

import android.content.Context
import android.content.pm.PackageInfo
import com.cynetia.rtbcore.provider.AdvertisingIdentitySnapshot
import com.cynetia.rtbcore.provider.AppInfoSnapshot
import com.cynetia.rtbcore.provider.ConnectionInfoSnapshot
import com.cynetia.rtbcore.provider.DeviceInfoSnapshot
import com.cynetia.rtbcore.provider.PrivacySnapshot
import com.cynetia.rtbcore.provider.RequestExtrasSnapshot
import com.cynetia.rtbcore.provider.ScreenInfoSnapshot
import com.cynetia.rtbcore.provider.SdkConfigSnapshot
import com.cynetia.rtbcore.provider.UserAgentSnapshot
import droom.daro.ad.network.daroBuildNumber

/*
 * The request builder's providers. The factory reads device state once per request, so each of
 * these but AppInfoProvider hands back the snapshot it was given.
 */

class SdkConfigProvider(private val snapshot: SdkConfigSnapshot) : com.cynetia.rtbcore.provider.SdkConfigProvider {
    override fun snapshot(): SdkConfigSnapshot = snapshot
}

/**
 * The app's package name, version name, label and build number.
 */
class AppInfoProvider(
    private val context: Context,
    private val packageInfo: PackageInfo,
) : com.cynetia.rtbcore.provider.AppInfoProvider {
    /**
     * Builds a new snapshot on every call, so the label is loaded again through the PackageManager
     * each time. versionName comes straight from the PackageInfo and may be null when the package
     * declares none.
     */
    override fun snapshot(): AppInfoSnapshot =
        AppInfoSnapshot(
            bundle = context.packageName,
            version = packageInfo.versionName,
            name = context.applicationInfo.loadLabel(context.packageManager).toString(),
            buildNumber = daroBuildNumber(packageInfo),
        )
}

class DeviceInfoProvider(private val snapshot: DeviceInfoSnapshot) : com.cynetia.rtbcore.provider.DeviceInfoProvider {
    override fun snapshot(): DeviceInfoSnapshot = snapshot
}

class UserAgentProvider(private val snapshot: UserAgentSnapshot) : com.cynetia.rtbcore.provider.UserAgentProvider {
    override fun snapshot(): UserAgentSnapshot = snapshot
}

/**
 * Named AdvertisingIdProvider while it implements AdvertisingIdentityProvider, so searches by the
 * interface name will not find it.
 */
class AdvertisingIdProvider(
    private val snapshot: AdvertisingIdentitySnapshot,
) : com.cynetia.rtbcore.provider.AdvertisingIdentityProvider {
    override fun snapshot(): AdvertisingIdentitySnapshot = snapshot
}

class ConnectionInfoProvider(
    private val snapshot: ConnectionInfoSnapshot,
) : com.cynetia.rtbcore.provider.ConnectionInfoProvider {
    override fun snapshot(): ConnectionInfoSnapshot = snapshot
}

class ScreenInfoProvider(private val snapshot: ScreenInfoSnapshot) : com.cynetia.rtbcore.provider.ScreenInfoProvider {
    override fun snapshot(): ScreenInfoSnapshot = snapshot
}

/**
 * Implements PrivacyProvider under the name PrivacySnapshotProvider; like its siblings it returns
 * the snapshot it was built with.
 */
class PrivacySnapshotProvider(private val snapshot: PrivacySnapshot) : com.cynetia.rtbcore.provider.PrivacyProvider {
    override fun snapshot(): PrivacySnapshot = snapshot
}

class RequestExtrasProvider(
    private val snapshot: RequestExtrasSnapshot,
) : com.cynetia.rtbcore.provider.RequestExtrasProvider {
    override fun snapshot(): RequestExtrasSnapshot = snapshot
}
