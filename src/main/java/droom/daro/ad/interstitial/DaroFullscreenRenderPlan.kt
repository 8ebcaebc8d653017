package droom.daro.ad.interstitial

import android.util.Xml
import java.io.StringReader
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * How a fullscreen creative is rendered: a VAST document through the VAST renderer, anything else
 * as HTML. Sizes are in pixels.
 */
sealed class DaroFullscreenRenderPlan {
    abstract val width: Int
    abstract val height: Int
    abstract val rewarded: Boolean

    data class Vast(
        val vastXml: String,
        override val width: Int,
        override val height: Int,
        override val rewarded: Boolean,
        val primary: PrimaryCreative,
    ) : DaroFullscreenRenderPlan()

    data class Html(
        val html: String,
        override val width: Int,
        override val height: Int,
        override val rewarded: Boolean,
        val omidVerificationResources: List<String>,
    ) : DaroFullscreenRenderPlan()

    /**
     * VIDEO when the VAST document has a video media file, NON_VIDEO otherwise.
     */
    enum class PrimaryCreative { VIDEO, NON_VIDEO }

    internal companion object {
        fun from(markup: String, width: Int, height: Int, rewarded: Boolean): DaroFullscreenRenderPlan {
            val primary = vastPrimaryCreative(markup)
                ?: return Html(markup, width, height, rewarded, emptyList())
            return Vast(markup, width, height, rewarded, primary)
        }

        /**
         * Null when the root element is not VAST. A document that breaks after its root stays VAST;
         * the renderer reports it.
         */
        private fun vastPrimaryCreative(markup: String): PrimaryCreative? {
            val parser = Xml.newPullParser()
            try {
                parser.setInput(StringReader(markup))
                if (parser.nextTag() != XmlPullParser.START_TAG || parser.name != "VAST") return null
            } catch (e: XmlPullParserException) {
                return null
            }
            return try {
                while (parser.next() != XmlPullParser.END_DOCUMENT) {
                    if (parser.eventType == XmlPullParser.START_TAG &&
                        parser.name == "MediaFile" &&
                        parser.getAttributeValue(null, "type").orEmpty().startsWith("video/")
                    ) {
                        return PrimaryCreative.VIDEO
                    }
                }
                PrimaryCreative.NON_VIDEO
            } catch (e: XmlPullParserException) {
                PrimaryCreative.NON_VIDEO
            }
        }
    }
}

/**
 * A short description of the plan for log lines.
 */
fun DaroFullscreenRenderPlan.logContext(): String = when (this) {
    is DaroFullscreenRenderPlan.Vast -> "plan=vast primary=$primary size=${width}x$height rewarded=$rewarded"
    is DaroFullscreenRenderPlan.Html ->
        "plan=html size=${width}x$height rewarded=$rewarded omid=${omidVerificationResources.size}"
}
