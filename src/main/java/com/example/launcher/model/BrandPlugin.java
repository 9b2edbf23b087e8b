package com.example.launcher.model;

/**
 * Плагин из каталога дополнений (см. BrandPluginCatalogService).
 */
public class BrandPlugin {
    private String id;
    private String name;
    private String description;
    private String iconUrl;
    private String downloadUrl;
    private String fileName;
    private String sha256;

    public String getId() { return id; }
    public String getName() { return name; }
    public String getDescription() { return description; }
    public String getIconUrl() { return iconUrl; }
    public String getDownloadUrl() { return downloadUrl; }
    public String getFileName() { return fileName; }
    public String getSha256() { return sha256; }
}
