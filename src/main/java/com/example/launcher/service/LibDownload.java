/*
 * Pairs a library's download URL with the file path it is saved to.
 */
package com.example.launcher.service;

import java.nio.file.Path;

record LibDownload(String url, Path dest) {}
