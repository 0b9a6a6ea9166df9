package com.zenrivio.utils;

/** One element read by {@link XmlParser}: its name and its text. */
public class XmlElement {
    public final String name;
    public String value;

    public XmlElement(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
