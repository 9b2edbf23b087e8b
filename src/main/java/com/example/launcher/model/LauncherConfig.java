package com.example.launcher.model;

/**
 * Настройки лаунчера, хранятся в config/launcher.json (см. ConfigService).
 */
public class LauncherConfig {
    private String gameDirectory = "game";
    private String javaPath;
    private String language = "ru";
    private String theme = "violet";
    private String lastSelectedVersion;
    private String lastSelectedLoader;
    private String lastSelectedServerVersion;
    private String lastSelectedServerLoader;
    private String lastSelectedServerId;
    private String lastUsername;
    private int minMemoryMb = 1024;
    private int maxMemoryMb = 4096;
    private boolean closeLauncherOnLaunch;
    private boolean showSnapshots;
    private boolean offlineMode;
    private boolean telemetryEnabled = true;

    public String getGameDirectory() { return gameDirectory; }
    public String getJavaPath() { return javaPath; }
    public void setJavaPath(String javaPath) { this.javaPath = javaPath; }
    public String getLanguage() { return language; }
    public void setLanguage(String language) { this.language = language; }
    public String getTheme() { return theme; }
    public void setTheme(String theme) { this.theme = theme; }
    public String getLastSelectedVersion() { return lastSelectedVersion; }
    public void setLastSelectedVersion(String lastSelectedVersion) { this.lastSelectedVersion = lastSelectedVersion; }
    public String getLastSelectedLoader() { return lastSelectedLoader; }
    public void setLastSelectedLoader(String lastSelectedLoader) { this.lastSelectedLoader = lastSelectedLoader; }
    public String getLastSelectedServerVersion() { return lastSelectedServerVersion; }
    public void setLastSelectedServerVersion(String v) { this.lastSelectedServerVersion = v; }
    public String getLastSelectedServerLoader() { return lastSelectedServerLoader; }
    public void setLastSelectedServerLoader(String l) { this.lastSelectedServerLoader = l; }
    public void setLastSelectedServerId(String id) { this.lastSelectedServerId = id; }
    public String getLastUsername() { return lastUsername; }
    public void setLastUsername(String lastUsername) { this.lastUsername = lastUsername; }
    public int getMinMemoryMb() { return minMemoryMb; }
    public void setMinMemoryMb(int minMemoryMb) { this.minMemoryMb = minMemoryMb; }
    public int getMaxMemoryMb() { return maxMemoryMb; }
    public void setMaxMemoryMb(int maxMemoryMb) { this.maxMemoryMb = maxMemoryMb; }
    public boolean isCloseLauncherOnLaunch() { return closeLauncherOnLaunch; }
    public void setCloseLauncherOnLaunch(boolean v) { this.closeLauncherOnLaunch = v; }
    public boolean isShowSnapshots() { return showSnapshots; }
    public void setShowSnapshots(boolean showSnapshots) { this.showSnapshots = showSnapshots; }
    public boolean isOfflineMode() { return offlineMode; }
    public void setOfflineMode(boolean offlineMode) { this.offlineMode = offlineMode; }
    public boolean isTelemetryEnabled() { return telemetryEnabled; }
}
