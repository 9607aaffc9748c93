/*
 * Classifies HTTP method names by exact, case-sensitive string match, so "post" matches nothing
 * and a null method throws NullPointerException.
 */
package com.ucweb.union.net.http;

/**
 * Checks on HTTP method names.
 */
public final class HttpMethod {
    @SuppressWarnings("SpellCheckingInspection")
    public static boolean requiresRequestBody(final String method) {
        return method.equals("POST")
                || method.equals("PUT")
                || method.equals("PATCH")
                || method.equals("PROPPATCH")
                || method.equals("REPORT");
    }

    @SuppressWarnings("SpellCheckingInspection")
    public static boolean allowsRequestBody(final String method) {
        // Every method that requires a body also allows one. DELETE, for example, allows a body
        // but does not require one.
        return requiresRequestBody(method)
                || method.equals("OPTIONS")
                || method.equals("DELETE")
                || method.equals("PROPFIND")
                || method.equals("MKCOL")
                || method.equals("LOCK");
    }
}
