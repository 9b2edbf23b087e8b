package com.example.launcher.service;
import com.example.launcher.model.ModInfo;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
public class ModrinthService {
    public static class InstalledMeta { public String projectId, title; }
    public ModrinthService(Path gameDir) { }
    public List<ModInfo> search(String query, String gameVersion, String loader, String contentType, int limit) throws IOException { throw new UnsupportedOperationException("TODO"); }
    public String resolveBestVersion(String projectId, String gameVersion, String loader) throws IOException { throw new UnsupportedOperationException("TODO"); }
    public void downloadContent(String fileUrl, String buildName, String contentType, String projectId, String title, Consumer<String> log) throws IOException { throw new UnsupportedOperationException("TODO"); }
    public void downloadMod(String fileUrl, String buildName, String projectId, String title, Consumer<String> log) throws IOException { throw new UnsupportedOperationException("TODO"); }
    public List<ModInfo> listInstalledMods(String buildName) { throw new UnsupportedOperationException("TODO"); }
    public Map<String, InstalledMeta> loadInstalledMeta(String buildName) { throw new UnsupportedOperationException("TODO"); }
    public void deleteMod(String buildName, ModInfo mod) throws IOException { throw new UnsupportedOperationException("TODO"); }
}
