package com.example.launcher.service;
import java.nio.file.Path;
import java.util.function.Consumer;
public class JavaDownloadService {
    public JavaDownloadService(Path gameDir) { }
    public int[] getJavaVersionRange(String mcVersion) { throw new UnsupportedOperationException("TODO"); }
    public Path getJavaExecutable(int major) { throw new UnsupportedOperationException("TODO"); }
    public String downloadAndInstallJava(int major, Consumer<String> log) throws Exception { throw new UnsupportedOperationException("TODO"); }
}
