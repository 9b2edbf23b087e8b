package com.example.launcher.service;
public class JavaVersionDetector {
    public int getMajorVersion(String javaPath) { throw new UnsupportedOperationException("TODO"); }
    public String getJavaForExactVersion(int major) { throw new UnsupportedOperationException("TODO"); }
    public String findBestJava(int min, int max) { throw new UnsupportedOperationException("TODO"); }
}
