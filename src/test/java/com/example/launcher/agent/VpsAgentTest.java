/*
 * Exercises AgentClient and AgentPoller against an agent that stubs/agent.sh starts with a given
 * key. startAgent runs the script, keeps a handle to the agent process from the pid file it
 * writes, and reads the agent's certificate fingerprint without a key; the clients are then built
 * with the key and that fingerprint pinned. After each test stopAgent ends the agent if it still
 * runs. One test covers connection, key and pinning errors and an install; the other covers
 * install, start, console commands, stop and uninstall while two pollers feed queues that await
 * reads.
 */
package com.example.launcher.agent;

import com.example.launcher.agent.AgentModels.ConsoleLine;
import com.example.launcher.agent.AgentModels.ConsoleSnapshot;
import com.example.launcher.agent.AgentModels.InstallStatus;
import com.example.launcher.agent.AgentModels.ServerStatus;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.*;

/**
 * J10: a VPS server through AgentClient and AgentPoller as MainController calls them, against
 * the agent stand-in started by stubs/agent.sh.
 */
class VpsAgentTest {
    private static final String HOST = "127.0.0.1";
    private static final Duration POLL = Duration.ofMillis(50);
    /**
     * Set by startAgent and read by stopAgent and by the uninstall check.
     */
    private ProcessHandle agent;

    /** Starts the agent as the install command does and returns its fingerprint as onCheckNewVpsConnection reads it. */
    private String startAgent(String key) throws Exception {
        // The script must exit with status 0 while the agent it started keeps running.
        assertEquals(0, new ProcessBuilder("bash", "stubs/agent.sh", "--key=" + key).inheritIO().start().waitFor());
        agent = ProcessHandle.of(Long.parseLong(Files.readString(Path.of("stubs/target/agent.pid")).trim())).orElseThrow();
        // The two-argument client carries no key and is used here only to read the fingerprint.
        return new AgentClient(HOST, 9090).fetchFingerprint();
    }

    @AfterEach
    void stopAgent() {
        // The isAlive check covers the uninstall test, where the agent has already ended.
        if (agent != null && agent.isAlive()) {
            agent.destroy();
            agent.onExit().join();
        }
    }

    /**
     * Takes items in 100 ms waits for up to 10 s, discarding those that do not match; fail throws,
     * so its return value is never used.
     */
    private static <T> T await(BlockingQueue<T> queue, Predicate<T> wanted) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (System.nanoTime() < end) {
            T item = queue.poll(100, TimeUnit.MILLISECONDS);
            if (item != null && wanted.test(item)) return item;
        }
        return fail("no poll result matched");
    }

    private static boolean hasLine(ConsoleSnapshot snapshot, ConsoleLine.Level level, String text) {
        // Besides level and text, the line's time must be in HH:MM:SS form.
        return snapshot.lines.stream().anyMatch(l -> l.level == level && l.text.contains(text)
                && l.time.matches("\\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    void createChecksConnectionAndInstallsWithProgress() throws Exception {
        // Runs before any agent is started, so the connection itself fails.
        AgentException noAgent = assertThrows(AgentException.class, () -> new AgentClient(HOST, 9090).fetchFingerprint());
        assertTrue(noAgent.isTransportFailure());

        String fp = startAgent("create-key");
        AgentClient client = new AgentClient(HOST, 9090, "create-key", fp);
        assertNotNull(client.ping().time);
        // The fingerprint the client saw on connecting equals the one pinned.
        assertEquals(fp, client.getObservedFingerprint());

        AgentException wrongKey = assertThrows(AgentException.class, () -> new AgentClient(HOST, 9090, "other", fp).ping());
        assertTrue(wrongKey.isUnauthorized());
        assertEquals(AgentException.CODE_INVALID_KEY, wrongKey.getErrorCode());
        // A certificate other than the pinned one is refused before any request is sent.
        AgentException pinned = assertThrows(AgentException.class,
                () -> new AgentClient(HOST, 9090, "create-key", "AB".repeat(32)).ping());
        assertTrue(pinned.isTransportFailure() && pinned.getMessage().contains("fingerprint"), pinned.getMessage());
        // The key is not sent to an agent whose fingerprint is not pinned.
        AgentException unpinned = assertThrows(AgentException.class, () -> new AgentClient(HOST, 9090, "create-key", null).ping());
        assertTrue(unpinned.isTransportFailure(), unpinned.getMessage());

        client.startInstall("paper", "1.21.1");
        // awaitInstall polls every 50 ms and returns the final status.
        assertEquals(InstallStatus.Status.DONE, client.awaitInstall(POLL, null).status);
    }

    @Test
    void manageStartCommandStopAndDelete() throws Exception {
        AgentClient client = new AgentClient(HOST, 9090, "manage-key", startAgent("manage-key"));
        client.startInstall("vanilla", "1.20.1");
        client.awaitInstall(POLL, null);

        AgentPoller poller = new AgentPoller(client);
        BlockingQueue<ServerStatus> statuses = new LinkedBlockingQueue<>();
        BlockingQueue<ConsoleSnapshot> consoles = new LinkedBlockingQueue<>();
        // Each result goes into its queue for await to read; the second argument is null here.
        poller.startStatusPolling(POLL, statuses::add, null);
        poller.startConsolePolling(POLL, consoles::add, null);

        assertTrue(client.startServer(1024).started);
        await(statuses, s -> s.running);
        // The no-argument start while the server runs is refused as a conflict.
        assertTrue(assertThrows(AgentException.class, client::startServer).isConflict());

        // Quotes, a backslash and Cyrillic text must come back unchanged in the console line.
        client.sendCommand("say \"привет\" \\o/");
        await(consoles, c -> hasLine(c, ConsoleLine.Level.CMD, "say \"привет\" \\o/"));

        assertTrue(client.stopServer().stopped);
        await(statuses, s -> !s.running);
        // Stopped before uninstall so no poll is left running against an agent that is about to
        // end.
        poller.stop();

        // Delete: the agent answers and then ends.
        client.uninstall();
        // Waits up to 10 s for the agent process to end after answering.
        agent.onExit().get(10, TimeUnit.SECONDS);
    }
}
