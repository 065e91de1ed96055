/*
 * Supplies parameters for the typed getters from one filter's own init parameters, as held by the
 * FilterConfig given to that filter's init.
 */
package com.telravio.cloud.saas.filter;

import com.telravio.cloud.saas.AbstractServletConfigWrapper;

import javax.servlet.FilterConfig;

/**
 * Helper class to get the parameters
 */
public class FilterConfigWrapper extends AbstractServletConfigWrapper
{
    private final FilterConfig config;

    public FilterConfigWrapper(FilterConfig config) {
        this.config = config;
    }

    @Override
    protected String getInitParameter(String name) {
        return config.getInitParameter(name);
    }
}
