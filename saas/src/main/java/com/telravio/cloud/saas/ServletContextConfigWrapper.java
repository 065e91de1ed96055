/*
 * Supplies parameters for the typed getters from the web application's context init parameters,
 * which every servlet and filter of that application shares.
 */
package com.telravio.cloud.saas;

import javax.servlet.ServletContext;

/**
 * Helper class 
 */
public class ServletContextConfigWrapper extends AbstractServletConfigWrapper
{
    private final ServletContext servletContext;

    public ServletContextConfigWrapper(ServletContext servletContext) {
        this.servletContext = servletContext;
    }
    @Override
    protected String getInitParameter(String name) {
        return servletContext.getInitParameter(name);
    }
}
