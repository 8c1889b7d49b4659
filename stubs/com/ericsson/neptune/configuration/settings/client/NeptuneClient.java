package com.ericsson.neptune.configuration.settings.client;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Objects;

/**
 * Small replacement for the REST client of the settings library: POSTs a body to a path under a
 * route's base URL, which is read from the route's system property.
 */
public class NeptuneClient<T> {

    public enum Route {
        TITLE_SERVICE("title.service.url");

        public final String urlProperty;

        Route(String urlProperty) {
            this.urlProperty = urlProperty;
        }
    }

    private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    private final Route route;
    private final String path;

    public NeptuneClient(Route route, String path) {
        this.route = route;
        this.path = path;
    }

    /**
     * Sends the body as text; a null body is sent empty. A connection or HTTP error is an
     * IOException, a route with no URL set an IllegalStateException. The response has no content
     * that the callers read, so the result is null.
     */
    public T invoke(Class<T> responseType, Object body) throws IOException {
        String baseUrl = System.getProperty(route.urlProperty);
        if (baseUrl == null) {
            throw new IllegalStateException("No URL set for route " + route + " (" + route.urlProperty + ")");
        }
        HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + "/" + path))
                .POST(HttpRequest.BodyPublishers.ofString(Objects.toString(body, ""))).build();
        try {
            HttpResponse<String> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() >= 300) {
                throw new IOException("HTTP " + response.statusCode() + " from " + request.uri());
            }
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException(e.getMessage());
        }
    }
}
