package droom.daro.ad.banner.internal

/**
 * Tells VAST from HTML banner markup by the bid's mtype (1 banner, 2 video) or, without it, by
 * the markup itself.
 */
internal object DaroBannerMarkupClassifier {
    enum class Format { HTML, VAST }

    private const val MTYPE_BANNER = 1
    private const val MTYPE_VIDEO = 2

    // A VAST document, optionally behind an XML declaration.
    private val vastStart = Regex("""^\s*(<\?xml[^>]*\?>\s*)?<VAST[\s>]""", RegexOption.IGNORE_CASE)
    private val htmlTag = Regex(
        """<(!doctype\s+html|html|head|body|div|span|script|iframe|img|a|p|table|style|link|meta)[\s>/]""",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Null for blank or unrecognised markup.
     */
    fun classify(markup: String, mtype: Int?): Format? = when {
        markup.isBlank() -> null
        mtype == MTYPE_VIDEO || vastStart.containsMatchIn(markup) -> Format.VAST
        mtype == MTYPE_BANNER || htmlTag.containsMatchIn(markup) -> Format.HTML
        else -> null
    }
}
