/*
 * Fetches the brand plugin catalog, a JSON array, over HTTP and returns it as a list of
 * BrandPlugin through a CompletableFuture. A single HttpClient and Gson instance serve every call.
 * Each fetchCatalog call builds a fresh GET request, so calls are independent and need no order.
 */
package com.example.launcher.service;

import com.example.launcher.model.BrandPlugin;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Публичный каталог брендовых плагинов с бэкенда лаунчера (JSON-массив BrandPlugin).
 */
public class BrandPluginCatalogService {

    private static final String CATALOG_URL = "https://service-host.example/api/plugins/catalog.json";
    /**
     * The same 15-second limit bounds both connecting, set on the client, and the whole request,
     * set on each request.
     */
    private static final Duration HTTP_TIMEOUT = Duration.ofSeconds(15);

    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(HTTP_TIMEOUT)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    private final Gson gson = new Gson();

    /**
     * Загружает каталог асинхронно; при ошибке сети или не-200 future завершается с исключением.
     */
    public CompletableFuture<List<BrandPlugin>> fetchCatalog() {
        HttpRequest req = HttpRequest.newBuilder(URI.create(CATALOG_URL)).timeout(HTTP_TIMEOUT).GET().build();
        // The status check and the parsing run inside thenApply, so a non-200 status does not
        // throw from fetchCatalog. It completes the future exceptionally, with the
        // IllegalStateException wrapped in a CompletionException.
        return httpClient.sendAsync(req, HttpResponse.BodyHandlers.ofString()).thenApply(resp -> {
            if (resp.statusCode() != 200) {
                throw new IllegalStateException("Каталог плагинов недоступен (HTTP " + resp.statusCode() + ")");
            }
            // The anonymous TypeToken subclass keeps the List<BrandPlugin> element type that
            // erasure would drop. An empty body makes Gson return null rather than a list.
            return gson.fromJson(resp.body(), new TypeToken<List<BrandPlugin>>() { }.getType());
        });
    }
}
