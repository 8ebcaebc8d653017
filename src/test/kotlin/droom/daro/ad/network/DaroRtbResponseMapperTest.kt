/*
 * Exercises DaroRtbResponseMapper.selectResult on hand-built responses against factory inputs. It
 * checks how the winning bid and its ad info and lifecycle context are picked, when a response
 * counts as no fill or as invalid, and how bid ext JSON becomes a deeplink+ click-through URL
 * depending on bidder and format. The helpers build bids whose ids, creative ids and markup derive
 * from one short id, so assertions can trace each field back to its bid.
 */
package droom.daro.ad.network

import com.cynetia.rtbcore.request.DaroAdFormat
import com.cynetia.rtbcore.request.DaroAdRequestInput
import com.cynetia.rtbcore.view.DaroResponseAdaptError
import droom.daro.ad.network.model.DaroAdResponse
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DaroRtbResponseMapperTest {
    private val factory = DaroRtbAdRequestFactory("k")
    private val banner = factory.bannerInput("b-unit", 320, 50)
    private val rewarded = factory.rewardedInput("r-unit", 1080, 1920)

    /**
     * Every field is derived from id: impression "imp-id", creative "ad-id", markup
     * "<div>id</div>" and a billing URL ending in the id.
     */
    private fun bid(id: String, price: Double? = 1.0, bidder: String = "net", ext: String? = null) =
        DaroAdResponse.Bid("imp-$id", id, "ad-$id", price, "USD", bidder, 320, 50, "<div>$id</div>", burl = "http://127.0.0.1/bill/$id", ext = ext)

    /**
     * The response id defaults to "resp". Passing null exercises the missing-id check.
     */
    private fun select(vararg bids: DaroAdResponse.Bid, input: DaroAdRequestInput = banner, id: String? = "resp") =
        DaroRtbResponseMapper.selectResult(DaroAdResponse(id, bids.toList()), input)

    private fun win(vararg bids: DaroAdResponse.Bid, input: DaroAdRequestInput = banner) =
        (select(*bids, input = input) as DaroRtbSelectionResult.Selected).selectedBid

    /**
     * Returns the click-through URL of a single-bid win, or null when no deeplink is built.
     */
    private fun link(bidder: String, ext: String?, input: DaroAdRequestInput = banner) =
        win(bid("d", bidder = bidder, ext = ext), input = input).candidate.clickThroughUrl

    @Test
    fun selectsWinningBidWithAdInfoAndContext() {
        val b = bid("b1", 2.5)
        val selected = win(b)
        assertSame(b, selected.bid)
        with(selected.adInfo) {
            assertEquals(listOf("ad-b1", "imp-b1", "USD", "b1", "net", "http://127.0.0.1/bill/b1"), listOf(creativeId, impressionId, currency, bidId, bidderName, billingNoticeUrl))
            assertEquals(2.5, price, 0.0)
        }
        with(selected.lifecycleContext) { assertEquals(listOf("b-unit", DaroAdFormat.BANNER, "imp-b1"), listOf(adUnitId, format, impressionId)) }
        assertEquals("<div>b1</div>", selected.candidate.markup)
    }

    @Test
    fun noBidsIsNoFillAndUnusableIsInvalid() {
        // An empty bid list maps to the NoFill singleton, not to an error.
        assertSame(DaroRtbSelectionResult.NoFill, select())
        // Zero and null prices are both unusable. With no usable bid left, the response is
        // Invalid, not NoFill.
        assertEquals(DaroRtbSelectionResult.Invalid(DaroResponseAdaptError.NO_USABLE_BID), select(bid("a", 0.0), bid("b", null)))
        // A missing response id makes the response invalid even when its only bid is usable.
        assertEquals(DaroRtbSelectionResult.Invalid(DaroResponseAdaptError.MISSING_RESPONSE_ID), select(bid("a"), id = null))
    }

    @Test
    fun bestPriceWinsTieGoesToEarlierAndRankMapsBackToResponseBid() {
        // The null-priced bid is skipped, and the highest price, 2.0, wins.
        assertEquals("c", win(bid("x", null), bid("b", 1.0), bid("c", 2.0)).bid.id)
        val tie = win(bid("x", -1.0), bid("b", 2.0), bid("c", 2.0))
        // On a price tie the earlier bid, b, wins. Its rank is 2, which matches b's one-based
        // place in the response list, with the unusable -1.0 bid still counted first.
        assertEquals(listOf("b", "imp-b", 2), listOf(tie.bid.id, tie.adInfo.impressionId, tie.candidate.rank))
    }

    @Test
    fun deeplinkDependsOnBidderFormatAndExt() {
        val ext = """{"deeplink":"app://open/1","fallback":"https://example.com/f"}"""
        assertEquals(
            "deeplink+://navigate?primaryUrl=app%3A%2F%2Fopen%2F1&fallbackUrl=https%3A%2F%2Fexample.com%2Ff",
            link("DaroDirect", ext),
        )
        // Bidder names match without regard to case, and the deeplink is trimmed. With no
        // fallback, only primaryUrl is added.
        assertEquals("deeplink+://navigate?primaryUrl=app%3A%2F%2Fopen%2F1", link("darodirecttest", """{"deeplink":" app://open/1 "}"""))
        assertNotNull(link("TaurusX", ext, rewarded))
        // The same TaurusX rewarded link is dropped when the fallback is not a usable URL.
        assertNull(link("TaurusX", """{"deeplink":"app://open/1","fallback":"nope"}""", rewarded))
        // DaroDirect gets a link for a banner but not for a rewarded input. An unknown bidder,
        // malformed ext JSON or a deeplink with no host all give null.
        assertNull(link("DaroDirect", ext, rewarded))
        assertNull(link("other", ext))
        assertNull(link("DaroDirect", "{oops"))
        assertNull(link("DaroDirect", """{"deeplink":"http://"}"""))
    }
}
