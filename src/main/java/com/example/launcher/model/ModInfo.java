package com.example.launcher.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Проект из каталога модов (мод, шейдер, ресурспак, датапак или модпак).
 */
public class ModInfo {
    private String projectId;
    private String title;
    private String description;
    private List<String> loaders = new ArrayList<>();
    private String fileName;
    private String versionRangeLabel;

    public ModInfo(String projectId, String title, String description, List<String> loaders,
                   String fileName, String versionRangeLabel) {
        this.projectId = projectId;
        this.title = title;
        this.description = description;
        this.loaders = loaders;
        this.fileName = fileName;
        this.versionRangeLabel = versionRangeLabel;
    }

    public String getProjectId() { return projectId; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public List<String> getLoaders() { return loaders; }
    public String getFileName() { return fileName; }
    public String getVersionRangeLabel() { return versionRangeLabel == null ? "" : versionRangeLabel; }
}
