package com.example.launcher.service;
import java.io.IOException;
import java.nio.file.Path;
public class VersionPatcher {
    public static void patchClientJar(Path jar) throws IOException { throw new UnsupportedOperationException("TODO"); }
}
