package droom.daro.ad

import android.content.Context
import droom.daro.ad.repository.DaroRemoteRepository

/**
 * The SDK's start. initialize keeps the app key and the ad server's
 * address (set here and nowhere else) and creates the repository the loaders use by default.
 */
object DaroSdk {
    @Volatile
    var isInitialized: Boolean = false
        private set

    var appKey: String = ""
        private set

    lateinit var defaultRepository: DaroRemoteRepository
        private set

    /**
     * When true, bid requests may carry the last known location, provided a location permission
     * is granted.
     */
    @Volatile
    var locationAutoCollectionEnabled: Boolean = false

    fun initialize(context: Context, appKey: String, serverUrl: String) {
        this.appKey = appKey
        defaultRepository = DaroRemoteRepository(serverUrl)
        isInitialized = true
    }

    /**
     * Reads the IAB keys a consent tool stores in the app's default SharedPreferences; a missing
     * key stays null. COPPA has no IAB key, so it stays null.
     */
    fun resolvedPrivacySignals(context: Context): DaroPrivacySignals {
        val preferences = context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
        return DaroPrivacySignals(
            gdprApplies = if (preferences.contains(KEY_GDPR_APPLIES)) preferences.getInt(KEY_GDPR_APPLIES, 0) == 1 else null,
            usPrivacy = preferences.getString(KEY_US_PRIVACY, null),
            tcfConsent = preferences.getString(KEY_TCF_CONSENT, null),
        )
    }

    private const val KEY_GDPR_APPLIES = "IABTCF_gdprApplies"
    private const val KEY_TCF_CONSENT = "IABTCF_TCString"
    private const val KEY_US_PRIVACY = "IABUSPrivacy_String"
}
