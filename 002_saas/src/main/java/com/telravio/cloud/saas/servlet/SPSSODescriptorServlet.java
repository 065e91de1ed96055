package com.telravio.cloud.saas.servlet;

import javax.servlet.http.HttpServlet;

public class SPSSODescriptorServlet extends HttpServlet
{ 
}
