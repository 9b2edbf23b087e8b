package com.example.launcher.service;
import java.io.IOException;
import java.nio.file.Path;
import java.util.function.IntConsumer;
public class UpdateService {
    public static class UpdateManifest {
        public String latestVersion, changelog, downloadUrlJar, downloadUrlExe, sha256Jar, sha256Exe;
    }
    public UpdateManifest checkForUpdate() { throw new UnsupportedOperationException("TODO"); }
    public boolean isNewer(String candidate, String current) { throw new UnsupportedOperationException("TODO"); }
    public Path downloadAndVerify(String url, String sha256, IntConsumer percent) throws IOException { throw new UnsupportedOperationException("TODO"); }
    public void applyUpdateAndRestart(Path downloaded, Path selfPath) throws IOException { throw new UnsupportedOperationException("TODO"); }
}
