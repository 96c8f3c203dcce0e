/*
 * Turns a VAST XML string into Vast, VastAd, Creative, Linear, MediaFile and Tracking models by
 * walking the DOM one level at a time with the private children and text helpers. parse is the
 * single entry point. The click and tracking getters go through linears, which re-parses the whole
 * string on every call. selectMediaFile then picks the file to play from a Linear's list.
 */
package hi

import flipboard.model.Creative
import flipboard.model.Linear
import flipboard.model.MediaFile
import flipboard.model.Tracking
import flipboard.model.Vast
import flipboard.model.VastAd
import org.w3c.dom.Element
import org.xml.sax.InputSource
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory

/**
 * Reads the VAST XML of a video ad item: impressions, linear creatives with their media files,
 * tracking events and click URLs. Text that is not VAST gives null.
 */
object VastParser {

    @JvmStatic
    fun parse(xml: String?): Vast? {
        // A null, empty or whitespace-only string never reaches the XML parser.
        if (xml.isNullOrBlank()) return null
        val root = try {
            // Entity references are not expanded, and the resolver below answers every external
            // entity with empty input, so parsing reads only the given string.
            val builder = DocumentBuilderFactory.newInstance().apply { isExpandEntityReferences = false }.newDocumentBuilder()
            builder.setEntityResolver { _, _ -> InputSource(StringReader("")) }
            // byteInputStream encodes the string as UTF-8 before the DOM parser reads it.
            builder.parse(xml.byteInputStream()).documentElement
        } catch (e: Exception) {
            // Malformed XML of any kind gives null, whereas well-formed XML with no Ad child gives
            // Vast(null).
            return null
        }
        // Only the first Ad that is a direct child of the root is read; later ads are dropped.
        val adElement = root.children("Ad").firstOrNull() ?: return Vast(null)
        // InLine is listed first, so it wins over Wrapper; with neither, the Ad element itself is
        // searched for Impression and Creatives.
        val body = (adElement.children("InLine") + adElement.children("Wrapper")).firstOrNull() ?: adElement
        val impressions = body.children("Impression").mapNotNull { it.text() }
        // A Creative with no Linear child is kept with a null linear, which linears later filters
        // out.
        val creatives = body.children("Creatives").flatMap { it.children("Creative") }.map { creative ->
            Creative(creative.children("Linear").firstOrNull()?.let { parseLinear(it) })
        }
        return Vast(VastAd(impressions, creatives))
    }

    private fun parseLinear(linear: Element): Linear {
        // Missing or non-numeric width, height and bitrate become 0 (bitrate="high" gives 0), and
        // a missing or empty type becomes null, because getAttribute returns "" for an absent
        // attribute.
        val mediaFiles = linear.children("MediaFiles").flatMap { it.children("MediaFile") }.map {
            MediaFile(it.text(), it.getAttribute("type").ifEmpty { null }, it.getAttribute("width").toIntOrNull() ?: 0,
                it.getAttribute("height").toIntOrNull() ?: 0, it.getAttribute("bitrate").toIntOrNull() ?: 0)
        }
        val tracking = Tracking()
        linear.children("TrackingEvents").flatMap { it.children("Tracking") }.forEach { event ->
            val url = event.text() ?: return@forEach
            // Each URL is added to what that event already holds, so repeated events of one kind
            // accumulate; event names outside these seven are ignored.
            when (event.getAttribute("event")) {
                "start" -> tracking.start = tracking.start.orEmpty() + url
                "firstQuartile" -> tracking.firstQuartile = tracking.firstQuartile.orEmpty() + url
                "midpoint" -> tracking.midpoint = tracking.midpoint.orEmpty() + url
                "thirdQuartile" -> tracking.thirdQuartile = tracking.thirdQuartile.orEmpty() + url
                "complete" -> tracking.complete = tracking.complete.orEmpty() + url
                "pause" -> tracking.pause = tracking.pause.orEmpty() + url
                "fullscreen" -> tracking.fullscreen = tracking.fullscreen.orEmpty() + url
            }
        }
        val clicks = linear.children("VideoClicks")
        // Takes the first non-blank ClickThrough across all VideoClicks blocks.
        val clickThrough = clicks.flatMap { it.children("ClickThrough") }.firstNotNullOfOrNull { it.text() }
        val clickTracking = clicks.flatMap { it.children("ClickTracking") }.mapNotNull { it.text() }
        return Linear(mediaFiles, tracking, clickThrough, clickTracking)
    }

    /**
     * Matches direct children only, not deeper descendants, so nested elements of the same name
     * are never mixed in.
     */
    private fun Element.children(name: String): List<Element> {
        val nodes = childNodes
        return (0 until nodes.length).mapNotNull { nodes.item(it) as? Element }.filter { it.tagName == name }
    }

    /**
     * Whitespace-only text counts as absent.
     */
    private fun Element.text(): String? = textContent?.trim()?.ifEmpty { null }

    private fun linears(xml: String?): List<Linear> =
        parse(xml)?.ad?.creatives?.mapNotNull { it.linear }.orEmpty()

    /** The tracking events of each linear creative; null when there is no VAST. */
    @JvmStatic
    fun getTrackingEvents(xml: String?): List<Tracking>? = parse(xml)?.let { linears(xml).map { it.tracking } }

    /**
     * Empty, not null, when there is no VAST.
     */
    @JvmStatic
    fun getClickTrackingUrls(xml: String?): List<String> = linears(xml).flatMap { it.clickTracking }

    @JvmStatic
    fun getClickThroughUrl(xml: String?): String? = linears(xml).firstNotNullOfOrNull { it.clickThrough }

    /** The MP4 file with the highest bitrate, else the first file. */
    @JvmStatic
    fun selectMediaFile(mediaFiles: List<MediaFile>?): MediaFile? {
        // Null or empty input gives null.
        if (mediaFiles.isNullOrEmpty()) return null
        // For mp4 files at bitrates 500 and 1200 plus a webm at 2000, the mp4 at 1200 wins; with
        // no mp4 that has a uri, the first file is returned even if it has no uri.
        return mediaFiles.filter { it.type == "video/mp4" && it.uri != null }.maxByOrNull { it.bitrate } ?: mediaFiles.first()
    }
}
