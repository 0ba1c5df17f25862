/*
 * Supplies the portal's base address and a blocking GET that reads a whole response body into one
 * string.
 */
package com.quamelia.net;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

/** The portal's address and plain GET requests. */
public class NetUtils {
    // The system property "portal.url" points the app at another portal.
    public String getBaseURL() {
        return System.getProperty("portal.url", "https://apps.client-portal.example/");
    }

    // Returns the body as text, or null when the request fails or the body is empty.
    public static String executeGetRequest(String url) {
        try (InputStream in = new URL(url).openStream()) {
            // The \A delimiter matches only at the start of input, so next returns the whole
            // stream as one token. An empty body throws, and the catch turns that into null.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } catch (Exception e) {
            return null;
        }
    }
}
