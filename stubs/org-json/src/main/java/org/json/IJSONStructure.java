/*
 * Stand-in for the org.json variant that the Telravio web-service client is written against, in
 * which JSONObject and JSONArray share this interface. No registry serves that variant.
 */
package org.json;

/**
 * A JSON object or array; toString() is its compact JSON text.
 */
public interface IJSONStructure {
}
