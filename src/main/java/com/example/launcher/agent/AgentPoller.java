package com.example.launcher.agent;

import com.example.launcher.agent.AgentModels.ConsoleSnapshot;
import com.example.launcher.agent.AgentModels.ServerStatus;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Periodically polls the remote agent's console and status endpoints.
 *
 * <p>Every poll's result (and any exception) is delivered via a caller-supplied callback, invoked
 * off the JavaFX Application Thread -- callers are expected to wrap those callbacks in
 * {@code Platform.runLater(...)} themselves if they touch UI state.</p>
 *
 * <p>A single shared single-thread scheduler services both endpoints' polling tasks -- callers
 * start and stop each independently, but there's only ever at most one console task and one
 * status task registered at a time per poller instance.</p>
 */
public class AgentPoller implements AutoCloseable {

    private final AgentClient client;
    private final ScheduledExecutorService scheduler;
    private ScheduledFuture<?> consoleTask;
    private ScheduledFuture<?> statusTask;

    public AgentPoller(AgentClient client) {
        this.client = client;
        this.scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "blauncher-agent-poller");
            thread.setDaemon(true);
            return thread;
        });
    }

    /** Starts (or restarts, if already running) polling getConsole() at fixed {@code interval}. */
    public void startConsolePolling(Duration interval, Consumer<ConsoleSnapshot> onSnapshot, Consumer<AgentException> onError) {
        stopConsolePolling();
        consoleTask = scheduler.scheduleWithFixedDelay(
                () -> {
                    try {
                        onSnapshot.accept(client.getConsole());
                    } catch (AgentException e) {
                        if (onError != null) onError.accept(e);
                    } catch (RuntimeException e) {
                        if (onError != null) {
                            onError.accept(new AgentException("Unexpected polling error: " + e.getMessage(), e));
                        }
                    }
                },
                0,
                interval.toMillis(),
                TimeUnit.MILLISECONDS);
    }

    public void stopConsolePolling() {
        if (consoleTask != null) {
            consoleTask.cancel(false);
            consoleTask = null;
        }
    }

    /** Starts (or restarts, if already running) polling getStatus() at fixed {@code interval}. */
    public void startStatusPolling(Duration interval, Consumer<ServerStatus> onStatus, Consumer<AgentException> onError) {
        stopStatusPolling();
        statusTask = scheduler.scheduleWithFixedDelay(
                () -> {
                    try {
                        onStatus.accept(client.getStatus());
                    } catch (AgentException e) {
                        if (onError != null) onError.accept(e);
                    } catch (RuntimeException e) {
                        if (onError != null) {
                            onError.accept(new AgentException("Unexpected polling error: " + e.getMessage(), e));
                        }
                    }
                },
                0,
                interval.toMillis(),
                TimeUnit.MILLISECONDS);
    }

    public void stopStatusPolling() {
        if (statusTask != null) {
            statusTask.cancel(false);
            statusTask = null;
        }
    }

    public void stop() {
        stopConsolePolling();
        stopStatusPolling();
        scheduler.shutdownNow();
    }

    @Override
    public void close() {
        stop();
    }
}
