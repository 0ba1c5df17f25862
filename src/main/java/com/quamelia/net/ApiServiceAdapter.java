package com.quamelia.net;

import com.quamelia.BuildConfig;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Path;

/**
 * Fetches the portal's plists with Retrofit.
 */
public class ApiServiceAdapter {
    interface PortalService {
        @GET("/{resource}")
        void getPlist(@Path(value = "resource", encode = false) String resource,
                      @Header("If-None-Match") String etag, Callback<Response> callback);
    }

    private final PortalService service;

    private ApiServiceAdapter(String endpoint) {
        service = new RestAdapter.Builder().setEndpoint(endpoint).build().create(PortalService.class);
    }

    // With clientContent the resources come from the client's own folder on the portal.
    public static ApiServiceAdapter getInstance(boolean clientContent) {
        String base = new NetUtils().getBaseURL();
        return new ApiServiceAdapter(clientContent ? base + "clients/" + BuildConfig.CLIENT : base);
    }

    public void getHomePlist(String resource, String etag, Callback<Response> callback) {
        service.getPlist(resource, etag, callback);
    }
}
