/*
 * Holds the immutable result types that AgentClient builds from the agent's JSON replies, one
 * nested class per reply shape. Each type has only public final fields set in its constructor. The
 * client does all parsing and defaulting, so fields hold what the reply contained, with absent
 * strings left null and absent numbers or flags at 0 or false. InstallStatus and
 * PluginInstallStatus expose isFinished, which the client's await loops use to stop polling. The
 * two list wrappers copy the list they are given.
 */
package com.example.launcher.agent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Value types for the remote agent's HTTP API responses, kept as plain immutable POJOs.
 */
public final class AgentModels {

    /**
     * Private constructor: the class only groups the nested types and is never instantiated.
     */
    private AgentModels() {
    }

    /** GET /ping. */
    public static final class PingResult {
        public final String agent;
        public final String time;

        public PingResult(String agent, String time) {
            this.agent = agent;
            this.time = time;
        }

        @Override
        public String toString() {
            return "PingResult{agent='" + agent + "', time='" + time + "'}";
        }
    }

    /** Returned when POST /server/install is accepted, before any progress is reported. */
    public static final class InstallStartedResult {
        public final String message;
        public final String pollUrl;

        public InstallStartedResult(String message, String pollUrl) {
            this.message = message;
            this.pollUrl = pollUrl;
        }
    }

    /** GET /server/install/status -- polled until status is done or error. */
    public static final class InstallStatus {
        /**
         * IDLE also stands for a missing or unrecognised wire status, since the client maps those
         * here.
         */
        public enum Status { IDLE, INSTALLING, DONE, ERROR }

        public final Status status;
        public final String stage;
        public final int pct;
        public final String error;

        public InstallStatus(Status status, String stage, int pct, String error) {
            this.status = status;
            this.stage = stage;
            this.pct = pct;
            this.error = error;
        }

        /**
         * DONE and ERROR both end polling; the await loop then tells them apart and throws on
         * ERROR.
         */
        public boolean isFinished() {
            return status == Status.DONE || status == Status.ERROR;
        }

        @Override
        public String toString() {
            return "InstallStatus{status=" + status + ", stage='" + stage + "', pct=" + pct + ", error='" + error + "'}";
        }
    }

    /** GET /server/plugins/install/status -- like InstallStatus, for plugin downloads. */
    public static final class PluginInstallStatus {
        /**
         * Same idea as InstallStatus.Status, with two in-progress states, DOWNLOADING and
         * VERIFYING, in place of INSTALLING.
         */
        public enum Status { IDLE, DOWNLOADING, VERIFYING, DONE, ERROR }

        public final Status status;
        public final int pct;
        public final String fileName;
        public final String error;

        public PluginInstallStatus(Status status, int pct, String fileName, String error) {
            this.status = status;
            this.pct = pct;
            this.fileName = fileName;
            this.error = error;
        }

        /**
         * Both terminal states count as finished; DOWNLOADING and VERIFYING keep the await loop
         * polling.
         */
        public boolean isFinished() {
            return status == Status.DONE || status == Status.ERROR;
        }

        @Override
        public String toString() {
            return "PluginInstallStatus{status=" + status + ", pct=" + pct + ", fileName='" + fileName + "', error='" + error + "'}";
        }
    }

    /**
     * POST /server/start; started is false both when the agent says so and when the field is
     * missing.
     */
    public static final class StartResult {
        public final boolean started;

        public StartResult(boolean started) {
            this.started = started;
        }
    }

    /** POST /server/stop. */
    public static final class StopResult {
        /**
         * Absent flags read false and an absent reason stays null.
         */
        public final boolean stopped;
        public final boolean forced;
        public final String reason;

        public StopResult(boolean stopped, boolean forced, String reason) {
            this.stopped = stopped;
            this.forced = forced;
            this.reason = reason;
        }
    }

    /** GET /server/status. */
    public static final class ServerStatus {
        /**
         * running is false when the field is missing; loader and version are null then.
         */
        public final boolean running;
        public final String loader;
        public final String version;

        public ServerStatus(boolean running, String loader, String version) {
            this.running = running;
            this.loader = loader;
            this.version = version;
        }
    }

    /** One console line as returned by GET /server/console -- [time, level, line]. */
    public static final class ConsoleLine {
        /**
         * UNKNOWN covers a null or unrecognised wire level, so parsing never fails on a new level
         * name.
         */
        public enum Level { INFO, SERVER, ERROR, CMD, UNKNOWN }

        public final String time;
        public final Level level;
        public final String text;

        public ConsoleLine(String time, Level level, String text) {
            this.time = time;
            this.level = level;
            this.text = text;
        }

        /**
         * Package-private for AgentClient. Matching is exact and case-sensitive, so "INFO" maps to
         * UNKNOWN while "info" maps to INFO.
         */
        static Level parseLevel(String wireValue) {
            if (wireValue == null) return Level.UNKNOWN;
            switch (wireValue) {
                case "info": return Level.INFO;
                case "server": return Level.SERVER;
                case "error": return Level.ERROR;
                case "cmd": return Level.CMD;
                default: return Level.UNKNOWN;
            }
        }

        @Override
        public String toString() {
            // Produces text like "[12:00:01] (INFO) Done".
            return "[" + time + "] (" + level + ") " + text;
        }
    }

    public static final class ConsoleSnapshot {
        public final List<ConsoleLine> lines;

        public ConsoleSnapshot(List<ConsoleLine> lines) {
            // A null list becomes an empty one; otherwise the copy is wrapped unmodifiable, so
            // later changes to the caller's list do not show here.
            this.lines = lines == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(lines));
        }
    }

    /** One row of GET /versions. */
    public static final class VersionEntry {
        public final String id;
        public final String type;

        public VersionEntry(String id, String type) {
            this.id = id;
            this.type = type;
        }

        /**
         * Only the exact string "snapshot" counts; a null or differently cased type gives false.
         */
        public boolean isSnapshot() {
            return "snapshot".equals(type);
        }

        @Override
        public String toString() {
            // An entry with id "abc" and type "snapshot" prints "abc (snapshot)"; any other type
            // prints just "abc".
            return id + (isSnapshot() ? " (snapshot)" : "");
        }
    }

    public static final class VersionsResult {
        public final List<VersionEntry> versions;

        public VersionsResult(List<VersionEntry> versions) {
            // Same null-to-empty and copy rule as ConsoleSnapshot.
            this.versions = versions == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(versions));
        }
    }
}
