/*
 * Loads and saves the whole server list as one JSON array in a single file. loadAll returns an
 * empty list when the file is missing, blank or JSON null; saveAll overwrites the entire file with
 * the given list.
 */
package com.example.launcher.service;

import com.example.launcher.model.ServerEntry;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Persists the server list to a single JSON file. {@code running}/{@code pending}
 * aren't kept across app restarts, so they're reset on every {@link #loadAll()}.
 */
public class ServerService {

    /**
     * Because of type erasure, Gson needs this TypeToken to build ServerEntry elements rather than
     * generic maps.
     */
    private static final Type SERVER_LIST_TYPE = new TypeToken<List<ServerEntry>>(){}.getType();

    private final Path serversFile;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    public ServerService(Path serversFile) {
        this.serversFile = serversFile;
    }

    public List<ServerEntry> loadAll() throws IOException {
        if (!Files.exists(serversFile)) {
            // getParent is null for a single-name relative path, and then there is no directory to
            // create.
            if (serversFile.getParent() != null) {
                Files.createDirectories(serversFile.getParent());
            }
            return new ArrayList<>();
        }
        String json = Files.readString(serversFile);
        if (json.isBlank()) return new ArrayList<>();
        List<ServerEntry> servers = gson.fromJson(json, SERVER_LIST_TYPE);
        // Gson returns null when the file contains the JSON literal null.
        if (servers == null) return new ArrayList<>();
        for (ServerEntry server : servers) {
            server.setRunning(false);
            server.setPending(null);
        }
        return servers;
    }

    public void saveAll(List<ServerEntry> servers) throws IOException {
        if (serversFile.getParent() != null) {
            Files.createDirectories(serversFile.getParent());
        }
        // The full list is rewritten each time, including the running and pending values, which
        // loadAll then resets.
        Files.writeString(serversFile, gson.toJson(servers, SERVER_LIST_TYPE));
    }
}
