package com.example.launcher.service;
import com.example.launcher.model.LauncherConfig;
import java.io.IOException;
import java.nio.file.Path;
public class ConfigService {
    public ConfigService(Path configPath) { }
    public LauncherConfig loadConfig() { throw new UnsupportedOperationException("TODO"); }
    public void saveConfig(LauncherConfig config) throws IOException { throw new UnsupportedOperationException("TODO"); }
}
