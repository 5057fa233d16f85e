package com.brivaza.bfsdk.adapters;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a document into a tree of XMLNodes. Names are local names without a namespace prefix, so
 * "vmap:AdBreak" reads as "AdBreak".
 */
public final class XML {
    private XML() {}

    /**
     * Returns the root element. Malformed XML throws an IllegalArgumentException.
     */
    public static XMLNode deserialize(String xml) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(new StringReader(xml));
            parser.nextTag();
            return new XMLNode(parser);
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("Invalid XML: " + e.getMessage(), e);
        }
    }

    public static class XMLNode {
        private final String tagName;
        private final Map<String, String> attributes = new HashMap<>();
        private final List<XMLNode> children = new ArrayList<>();
        private final String text;

        /**
         * Reads the element the parser is on, up to and including its end tag.
         */
        private XMLNode(XmlPullParser parser) throws XmlPullParserException, IOException {
            tagName = parser.getName();
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
            }
            StringBuilder content = new StringBuilder();
            int event;
            while ((event = parser.next()) != XmlPullParser.END_TAG) {
                if (event == XmlPullParser.START_TAG) {
                    children.add(new XMLNode(parser));
                } else if (event == XmlPullParser.TEXT) {
                    content.append(parser.getText());
                } else if (event == XmlPullParser.END_DOCUMENT) {
                    throw new XmlPullParserException("Unexpected end of document in " + tagName);
                }
            }
            text = content.toString().trim();
        }

        public String getTagName() {
            return tagName;
        }

        public List<XMLNode> getChildren() {
            return children;
        }

        public Map<String, String> getAttributes() {
            return attributes;
        }

        /**
         * The element's own text (CDATA included) with surrounding white space removed.
         */
        public String getText() {
            return text;
        }
    }
}
