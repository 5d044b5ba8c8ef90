package com.inet.remote.gui.angular;

import java.io.IOException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Host stand-in: a method that the pages of the web interface call by its name, with a JSON request and a JSON
 * answer. The host reads the request body into {@code P} (null for {@code Void} or an empty body) and writes the
 * result as JSON.
 * @param <P> the type of the request data
 * @param <R> the type of the result
 */
public abstract class ServiceMethod<P, R>
{

    /**
     * Returns the name under which the method is called.
     * @return the name, e.g. {@code twofactor.verifytwofactor}
     */
    public abstract String getMethodName();

    /**
     * Returns the kind of the method; 1 is a call with JSON request and answer, the only kind the stand-in knows.
     * @return the kind
     */
    public abstract short getMethodType();

    /**
     * Runs the method.
     * @param request the HTTP request
     * @param response the HTTP response; a method that writes an answer itself commits it
     * @param requestData the request data read from the body
     * @return the result, written as JSON
     * @throws IOException if reading or writing fails
     */
    public abstract R invoke( HttpServletRequest request, HttpServletResponse response, P requestData ) throws IOException;
}
