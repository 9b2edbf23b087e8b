package com.example.launcher.service;
import java.util.List;
public class ModConflictAnalyzer {
    public enum Action { REPLACE, INSTALL, REMOVE }
    public static class Suggestion { public Action action; public String modTitle, versionPrefix, detail; }
    public static boolean looksLikeModConflict(String log) { throw new UnsupportedOperationException("TODO"); }
    public static List<Suggestion> analyze(String log) { throw new UnsupportedOperationException("TODO"); }
}
