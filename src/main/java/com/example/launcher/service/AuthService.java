package com.example.launcher.service;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.Consumer;
public class AuthService {
    public AuthService(Path accountFile) { }
    public void setLogger(Consumer<String> logger) { throw new UnsupportedOperationException("TODO"); }
    public Map<String, Object> beginLogin() throws IOException { throw new UnsupportedOperationException("TODO"); }
    public boolean pollForToken() throws IOException { throw new UnsupportedOperationException("TODO"); }
    public boolean tryRestoreSession() { throw new UnsupportedOperationException("TODO"); }
    public String getLastStatus() { throw new UnsupportedOperationException("TODO"); }
    public boolean isLoggedIn() { throw new UnsupportedOperationException("TODO"); }
    public boolean hasLicense() { throw new UnsupportedOperationException("TODO"); }
    public String getUsername() { throw new UnsupportedOperationException("TODO"); }
    public String getUuid() { throw new UnsupportedOperationException("TODO"); }
    public String getAccessToken() { throw new UnsupportedOperationException("TODO"); }
}
