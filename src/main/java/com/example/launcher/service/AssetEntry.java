/*
 * Holds one asset object queued for download: content hash, source URL, target path.
 */
package com.example.launcher.service;

import java.nio.file.Path;

record AssetEntry(String hash, String url, Path dest) {
}
