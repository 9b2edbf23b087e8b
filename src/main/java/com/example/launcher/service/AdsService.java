package com.example.launcher.service;

/**
 * Рекламный блок. Пока создаётся в MainApp и ничего не показывает.
 */
public class AdsService {
    public AdsService() {
    }
}
