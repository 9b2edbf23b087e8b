package com.example.launcher.model;

/**
 * Сборка (игровой профиль): версия, загрузчик, настройки запуска и статистика.
 * Хранится в profiles/&lt;name&gt;.json (см. ProfileService).
 */
public class Profile {
    private String name;
    private String username;
    private String uuid;
    private String versionId;
    private String modLoader;
    private String modLoaderVersion;
    private String javaPath;
    private int minMemoryMb;
    private int maxMemoryMb;
    private boolean onlineMode;
    private String iconText;
    private String iconGradient;
    private boolean liked;
    private boolean vanillaEntry;
    private String origin;
    /** Время последнего запуска, мс с эпохи; 0 — ни разу не запускалась. */
    private long lastLaunchedAt;
    private long totalPlaytimeMinutes;

    public Profile() {
    }

    public Profile(String name, String username, String uuid, String versionId, String modLoader) {
        this.name = name;
        this.username = username;
        this.uuid = uuid;
        this.versionId = versionId;
        this.modLoader = modLoader;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }
    public String getVersionId() { return versionId; }
    public void setVersionId(String versionId) { this.versionId = versionId; }
    public String getModLoader() { return modLoader; }
    public void setModLoader(String modLoader) { this.modLoader = modLoader; }
    public String getModLoaderVersion() { return modLoaderVersion; }
    public void setModLoaderVersion(String modLoaderVersion) { this.modLoaderVersion = modLoaderVersion; }
    public String getJavaPath() { return javaPath; }
    public void setJavaPath(String javaPath) { this.javaPath = javaPath; }
    public int getMinMemoryMb() { return minMemoryMb; }
    public void setMinMemoryMb(int minMemoryMb) { this.minMemoryMb = minMemoryMb; }
    public int getMaxMemoryMb() { return maxMemoryMb; }
    public void setMaxMemoryMb(int maxMemoryMb) { this.maxMemoryMb = maxMemoryMb; }
    public boolean isOnlineMode() { return onlineMode; }
    public void setOnlineMode(boolean onlineMode) { this.onlineMode = onlineMode; }
    public String getIconText() { return iconText; }
    public void setIconText(String iconText) { this.iconText = iconText; }
    public String getIconGradient() { return iconGradient; }
    public void setIconGradient(String iconGradient) { this.iconGradient = iconGradient; }
    public boolean isLiked() { return liked; }
    public void setLiked(boolean liked) { this.liked = liked; }
    public boolean isVanillaEntry() { return vanillaEntry; }
    public void setVanillaEntry(boolean vanillaEntry) { this.vanillaEntry = vanillaEntry; }
    public void setOrigin(String origin) { this.origin = origin; }
    public void setLastLaunchedAt(long lastLaunchedAt) { this.lastLaunchedAt = lastLaunchedAt; }

    public long getTotalPlaytimeMinutes() { return totalPlaytimeMinutes; }

    public long getTotalPlaytimeHours() { return totalPlaytimeMinutes / 60; }

    /** Дней с последнего запуска; ни разу не запускавшиеся сборки идут в конец. */
    public long getDaysSinceLastLaunch() {
        if (lastLaunchedAt <= 0) return Long.MAX_VALUE;
        return (System.currentTimeMillis() - lastLaunchedAt) / 86_400_000L;
    }
}
