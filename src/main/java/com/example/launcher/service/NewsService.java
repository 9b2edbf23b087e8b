/*
 * Supplies the launcher's news feed from a fixed, hard-coded set of entries, with no network or
 * file access: each getNews call builds the same two NewsItem objects in order.
 */
package com.example.launcher.service;

import com.example.launcher.model.NewsItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Сервис для получения новостей.
 */
public class NewsService {

    /**
     * Возвращает список новостей.
     */
    public List<NewsItem> getNews() {
        // A new mutable list is built on every call, so a caller that edits the returned list does
        // not change what later calls return.
        List<NewsItem> list = new ArrayList<>();
        list.add(new NewsItem(
                "Launcher updated",
                "Добавлена поддержка JavaFX UI и базовых сервисов.",
                "2026-06-11",
                ""
        ));
        list.add(new NewsItem(
                "Скоро будет поддержка модов",
                "Следующая версия добавит загрузку модов и ресурс-паков.",
                "2026-06-11",
                ""
        ));
        return list;
    }
}
