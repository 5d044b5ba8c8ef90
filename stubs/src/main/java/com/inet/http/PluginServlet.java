package com.inet.http;

import jakarta.servlet.Servlet;

/**
 * Host stand-in: a servlet that a plugin registers ({@code spm.register( PluginServlet.class, servlet )}); the
 * host serves it under its path.
 */
public interface PluginServlet extends Servlet
{

    /**
     * Returns the path the servlet serves, without the context path; the servlet also gets every path below it.
     * @return the path, e.g. {@code /login/twofactor}
     */
    String getPathSpec();
}
