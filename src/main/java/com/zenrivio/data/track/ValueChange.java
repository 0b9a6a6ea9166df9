/*
 * Pairs an old and a new code with their texts, defaulting to 0 and an empty string.
 */
package com.zenrivio.data.track;

import com.google.gson.JsonObject;

@SuppressWarnings("checkstyle:DesignForExtension")
public class ValueChange {
    public int oldCode = 0;
    public String oldText = "";
    public int newCode = 0;
    public String newText = "";

    public ValueChange() {
    }

    @Override
    public String toString() {
        JsonObject json = new JsonObject();

        // Each side reads as code then text, as in "3,abc".
        json.addProperty("new", newCode + "," + newText);
        json.addProperty("old", oldCode + "," + oldText);

        return json.toString();
    }
}
