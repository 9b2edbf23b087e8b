/*
 * Starts the JavaFX runtime, using MainApp as the application class and passing the arguments on.
 */
package com.example.launcher;

import javafx.application.Application;

/**
 * Simple launcher for application.
 */
public class AppLauncher {
    public static void main(String[] args) {
        Application.launch(MainApp.class, args);
    }
}
