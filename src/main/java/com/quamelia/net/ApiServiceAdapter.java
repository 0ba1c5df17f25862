/*
 * Builds a Retrofit client for the portal and declares the single GET that fetches a named
 * resource.
 */
package com.quamelia.net;

import com.quamelia.BuildConfig;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Path;

/** The portal's plists, through Retrofit. */
public interface ApiServiceAdapter {
    // With clientContent the plists come from the client's own folder on the portal.
    static ApiServiceAdapter getInstance(boolean clientContent) {
        String base = new NetUtils().getBaseURL();
        // For a base ending in a slash and a CLIENT of x, the endpoint becomes base plus
        // clients/x.
        return new RestAdapter.Builder().setEndpoint(clientContent ? base + "clients/" + BuildConfig.CLIENT : base)
                .build().create(ApiServiceAdapter.class);
    }

    /**
     * With encode false, slashes in the resource stay path separators. Under HTTP rules the
     * If-None-Match etag lets the portal answer 304 for an unchanged copy.
     */
    @GET("/{resource}")
    void getHomePlist(@Path(value = "resource", encode = false) String resource,
                      @Header("If-None-Match") String etag, Callback<Response> callback);
}
