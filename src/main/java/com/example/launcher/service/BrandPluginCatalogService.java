package com.example.launcher.service;
import com.example.launcher.model.BrandPlugin;
import java.util.List;
import java.util.concurrent.CompletableFuture;
public class BrandPluginCatalogService {
    public CompletableFuture<List<BrandPlugin>> fetchCatalog() { throw new UnsupportedOperationException("TODO"); }
}
