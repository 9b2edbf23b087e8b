package com.example.launcher.model;

/**
 * Новость для ленты (см. NewsService).
 */
public class NewsItem {
    private final String title;
    private final String text;
    private final String date;
    private final String imageUrl;

    public NewsItem(String title, String text, String date, String imageUrl) {
        this.title = title;
        this.text = text;
        this.date = date;
        this.imageUrl = imageUrl;
    }
}
