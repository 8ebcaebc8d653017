package droom.daro.ad.core.tracking

import android.content.Context
import droom.daro.ad.repository.DaroRemoteRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Posts each event to the ad server in the background; the caller neither waits nor hears of
 * failures. The context is taken for the callers' sake; the repository needs none.
 */
internal class DaroServerAdEventReporter(
    @Suppress("UNUSED_PARAMETER") context: Context,
    private val repository: DaroRemoteRepository,
) : DaroAdEventReporting {
    private val scope = CoroutineScope(Dispatchers.IO)

    override fun report(event: DaroAdEvent, context: DaroAdEventContext) {
        scope.launch { repository.postAdEvent(event, context) }
    }
}
