/*
 * Stand-in for the org.json variant that the Telravio web-service client is written against: a JSON
 * object whose parsing and printing are handed on to Jackson.
 */
package org.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * A JSON object.
 */
public class JSONObject implements IJSONStructure {
    static final ObjectMapper MAPPER = new ObjectMapper();

    private final ObjectNode node;

    /**
     * An empty object.
     */
    public JSONObject() {
        node = MAPPER.createObjectNode();
    }

    /**
     * Parses a JSON object.
     *
     * @throws JSONException if the text is not a JSON object
     */
    public JSONObject(String json) {
        JsonNode parsed = parse(json);
        if (!parsed.isObject()) {
            throw new JSONException("Not a JSON object: " + json, null);
        }
        node = (ObjectNode) parsed;
    }

    static JsonNode parse(String json) {
        try {
            return MAPPER.readTree(json);
        } catch (Exception e) {
            throw new JSONException("Not JSON: " + json, e);
        }
    }

    /**
     * Sets a value (a string, a number, a boolean or null) under a key.
     *
     * @return this object
     */
    public JSONObject put(String key, Object value) {
        // A null value is stored here as JSON null, whereas org.json's put removes the key
        // instead.
        node.set(key, MAPPER.valueToTree(value));
        return this;
    }

    /**
     * @return the value's text, or "" when the key is missing or null
     */
    public String optString(String key) {
        JsonNode value = node.get(key);
        return value == null || value.isNull() ? "" : value.asText();
    }

    /**
     * @return the value as a boolean, or false when the key is missing
     */
    public boolean optBoolean(String key) {
        JsonNode value = node.get(key);
        return value != null && value.asBoolean();
    }

    @Override
    public String toString() {
        return node.toString();
    }
}
