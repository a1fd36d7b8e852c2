/*
 * Stand-in for kXML 1 (not served by Maven Central): a small pull parser with the members the
 * MIDlet calls. Tags give start and end events (a self-closing tag gives both), text and CDATA
 * give text events, declarations and comments are skipped.
 */
package org.kxml.parser;

import java.io.IOException;
import java.io.Reader;

public class XmlParser {
    public static final int END_DOCUMENT = 8;
    public static final int END_TAG = 16;
    public static final int START_TAG = 64;
    public static final int TEXT = 128;

    private Reader reader;
    private int peek;
    private String pendingEnd;

    public XmlParser(Reader reader) throws IOException {
        this.reader = reader;
        peek = reader.read();
    }

    private int next() throws IOException {
        int c = peek;
        peek = reader.read();
        return c;
    }

    private String readUntil(String end) throws IOException {
        StringBuffer sb = new StringBuffer();
        while (peek != -1) {
            sb.append((char) next());
            if (sb.toString().endsWith(end)) {
                return sb.toString().substring(0, sb.length() - end.length());
            }
        }
        return sb.toString();
    }

    /**
     * Only the five predefined entities are decoded; numeric character references stay as written,
     * where an XML parser would replace them.
     */
    private static String decode(String s) {
        String[][] entities = {{"&lt;", "<"}, {"&gt;", ">"}, {"&quot;", "\""}, {"&apos;", "'"}, {"&amp;", "&"}};
        for (int i = 0; i < entities.length; i++) {
            int at;
            while ((at = s.indexOf(entities[i][0])) != -1) {
                s = s.substring(0, at) + entities[i][1] + s.substring(at + entities[i][0].length());
            }
        }
        return s;
    }

    public ParseEvent read() throws IOException {
        if (pendingEnd != null) {
            String name = pendingEnd;
            pendingEnd = null;
            return new ParseEvent(END_TAG, name, null);
        }
        while (peek != -1) {
            if (peek != '<') {
                StringBuffer text = new StringBuffer();
                while (peek != -1 && peek != '<') {
                    text.append((char) next());
                }
                return new ParseEvent(TEXT, null, decode(text.toString()));
            }
            next();
            String tag = readUntil(">");
            if (tag.startsWith("![CDATA[")) {
                while (!tag.endsWith("]]")) {
                    tag += ">" + readUntil(">");
                }
                return new ParseEvent(TEXT, null, tag.substring(8, tag.length() - 2));
            }
            if (tag.startsWith("!--")) {
                while (!tag.endsWith("--")) {
                    tag += ">" + readUntil(">");
                }
                continue;
            }
            if (tag.startsWith("?") || tag.startsWith("!")) {
                continue;
            }
            if (tag.startsWith("/")) {
                return new ParseEvent(END_TAG, tag.substring(1).trim(), null);
            }
            boolean empty = tag.endsWith("/");
            if (empty) {
                tag = tag.substring(0, tag.length() - 1);
            }
            // Attributes are dropped and the event carries only the tag name, unlike kXML, whose
            // start tags carry their attributes.
            int space = 0;
            while (space < tag.length() && tag.charAt(space) > ' ') {
                space++;
            }
            String name = tag.substring(0, space);
            if (empty) {
                pendingEnd = name;
            }
            return new ParseEvent(START_TAG, name, null);
        }
        return new ParseEvent(END_DOCUMENT, null, null);
    }
}
