package com.brivaza.bfandroid.utils

import android.net.Uri
import android.util.Xml
import com.brivaza.bfsdk.adapters.DateParser
import org.xmlpull.v1.XmlPullParser
import java.io.InputStream
import java.util.Date

/**
 * Reads an RSS 2.0 feed: the channel's ttl and each item's title, link, pubDate, enclosure url
 * and image. Other elements are skipped.
 */
class RssParser {

    fun parse(inputStream: InputStream): Channel {
        inputStream.use {
            val parser = Xml.newPullParser()
            parser.setInput(it, null)
            var ttl: Int? = null
            val items = ArrayList<Item>()
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                when (parser.name) {
                    "ttl" -> ttl = readText(parser)?.toIntOrNull()
                    "item" -> items.add(readItem(parser))
                }
            }
            return Channel(ttl, items)
        }
    }

    private fun readItem(parser: XmlPullParser): Item {
        var title: String? = null
        var link: Uri? = null
        var pubDate: Date? = null
        var enclosure: Enclosure? = null
        var image: Image? = null
        val depth = parser.depth
        while (next(parser, depth)) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when (parser.name) {
                "title" -> title = readText(parser)
                "link" -> link = readText(parser)?.let { Uri.parse(it) }
                // RFC 822 dates, e.g. "Tue, 10 Jun 2003 04:00:00 GMT"; null when the date does not match
                "pubDate" -> pubDate = DateParser.parse(readText(parser), "EEE, dd MMM yyyy HH:mm:ss Z")
                "enclosure" -> enclosure = Enclosure(parser.getAttributeValue(null, "url")?.let { Uri.parse(it) })
                // <image> holds its address as text or in a <url> child
                "image" -> image = Image(readText(parser)?.let { Uri.parse(it) })
            }
        }
        return Item(title, link, pubDate, enclosure, image)
    }

    /**
     * Moves on; false once the end tag of the element at depth (or the document's end) is reached.
     */
    private fun next(parser: XmlPullParser, depth: Int): Boolean {
        val event = parser.next()
        return event != XmlPullParser.END_DOCUMENT && !(event == XmlPullParser.END_TAG && parser.depth == depth)
    }

    /**
     * The trimmed text of the element at the cursor, or of its <url> child when it has one; null
     * when empty. Leaves the cursor on the element's end tag.
     */
    private fun readText(parser: XmlPullParser): String? {
        val depth = parser.depth
        val text = StringBuilder()
        var url: String? = null
        while (next(parser, depth)) {
            if (parser.eventType == XmlPullParser.TEXT && parser.depth == depth) {
                text.append(parser.text)
            } else if (parser.eventType == XmlPullParser.START_TAG && parser.name == "url") {
                url = readText(parser)
            }
        }
        return url ?: text.toString().trim().ifEmpty { null }
    }
}
