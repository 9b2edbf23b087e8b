package com.example.launcher.service;

import java.nio.file.Path;

/**
 * Holds one missing asset object found during repair: hash, URL, target path.
 */
record MissingAssetEntry(String hash, String url, Path dest) {
}
