/*
 * Stand-in for kXML 1 (not served by Maven Central): one event of XmlParser.
 */
package org.kxml.parser;

public class ParseEvent {
    private int type;
    private String name;
    private String text;

    public ParseEvent(int type, String name, String text) {
        this.type = type;
        this.name = name;
        this.text = text;
    }

    /** 64 start tag, 16 end tag, 8 end of document, 128 text. */
    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }
}
