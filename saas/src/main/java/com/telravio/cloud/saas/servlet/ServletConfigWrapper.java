/*
 * Supplies parameters for the typed getters from one servlet's own init parameters;
 * SPSSODescriptorServlet reads entityID, httpPostUrl and signingCertURL through it.
 */
package com.telravio.cloud.saas.servlet;

import com.telravio.cloud.saas.AbstractServletConfigWrapper;

import javax.servlet.ServletConfig;

/**
 * Helper class 
 */
public class ServletConfigWrapper extends AbstractServletConfigWrapper
{
    private final ServletConfig config;

    public ServletConfigWrapper(ServletConfig config) {
        this.config = config;
    }

    @Override
    protected String getInitParameter(String name) {
        return config.getInitParameter(name);
    }
}
