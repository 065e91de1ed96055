/*
 * Stand-in for the org.json variant that the Telravio web-service client is written against: a JSON
 * array whose parsing and printing are handed on to Jackson.
 */
package org.json;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A JSON array.
 */
public class JSONArray implements IJSONStructure {
    private final JsonNode node;

    /**
     * Parses a JSON array.
     *
     * @throws JSONException if the text is not a JSON array
     */
    public JSONArray(String json) {
        node = JSONObject.parse(json);
        if (!node.isArray()) {
            throw new JSONException("Not a JSON array: " + json, null);
        }
    }

    @Override
    public String toString() {
        return node.toString();
    }
}
