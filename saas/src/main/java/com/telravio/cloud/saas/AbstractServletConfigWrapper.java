/*
 * Reads named init parameters as boolean, int or String through the one lookup a subclass
 * supplies; the two-argument getters fall back to a default when the lookup returns null, while
 * the one-argument ones treat absence differently per type.
 */
package com.telravio.cloud.saas;

import javax.servlet.ServletException;

/**
 * Helper class to get the parameters
 */
public abstract class AbstractServletConfigWrapper
{
    abstract protected String getInitParameter(String name);

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = getInitParameter(key);
        return  value != null? Boolean.parseBoolean(value) : defaultValue;
    }
    public boolean getBoolean(String key) throws ServletException {
        String value = getInitParameter(key);
        // Null parses as false, so a missing key reads as false.
        return Boolean.parseBoolean(value);
    }
    public int getInteger(String key, int defaultValue) {
        String value = getInitParameter(key);
        return  value != null? Integer.parseInt(value) : defaultValue;
    }
    public int getInteger(String key) throws ServletException {
        String value = getInitParameter(key);
        // A missing or non-numeric value throws NumberFormatException.
        return Integer.parseInt(value);
    }
    public String getString(String key, String defaultValue) {
        String value = getInitParameter(key);
        return  value != null? value: defaultValue;
    }
    public String getString(String key) throws ServletException {
        String value = getInitParameter(key);
        if(value == null) {
            throw new ServletException("\"" +key+"\"" + " is a required parameter.");
        }
        return value;
    }

}
