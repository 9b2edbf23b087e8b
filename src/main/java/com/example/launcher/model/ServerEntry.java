package com.example.launcher.model;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Сервер из списка «Мои серверы»: локальный (local=true) или VPS с агентом.
 * Хранится в servers.json (см. ServerService); running/pending там сбрасываются.
 */
public class ServerEntry {
    /** Порт HTTPS-агента на VPS. */
    private static final int AGENT_PORT = 9090;

    private String id = UUID.randomUUID().toString();
    private String name;
    private String version;
    private String loader;
    private boolean local;
    private String host;
    private int port;
    private Integer ramMb;
    private String agentKey;
    private String agentFingerprint;
    private boolean agentConnected;
    private boolean running;
    /** Текст текущего действия («Запускается...»); null — действий нет. */
    private String pending;
    private boolean tunnelOn;
    private String tunnelAddress;
    private NetworkInfo network;
    private List<String> activatedBrandPlugins = new ArrayList<>();

    public ServerEntry(String name, String version, String loader, boolean local) {
        this.name = name;
        this.version = version;
        this.loader = loader;
        this.local = local;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public String getLoader() { return loader; }
    public void setLoader(String loader) { this.loader = loader; }
    public boolean isLocal() { return local; }
    public String getHost() { return host; }
    public void setHost(String host) { this.host = host; }
    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }
    public Integer getRamMb() { return ramMb; }
    public void setRamMb(Integer ramMb) { this.ramMb = ramMb; }
    public String getAgentKey() { return agentKey; }
    public void setAgentKey(String agentKey) { this.agentKey = agentKey; }
    public String getAgentFingerprint() { return agentFingerprint; }
    public void setAgentFingerprint(String agentFingerprint) { this.agentFingerprint = agentFingerprint; }
    public boolean isAgentConnected() { return agentConnected; }
    public void setAgentConnected(boolean agentConnected) { this.agentConnected = agentConnected; }
    public boolean isRunning() { return running; }
    public void setRunning(boolean running) { this.running = running; }
    public String getPending() { return pending; }
    public void setPending(String pending) { this.pending = pending; }
    public boolean isTunnelOn() { return tunnelOn; }
    public void setTunnelOn(boolean tunnelOn) { this.tunnelOn = tunnelOn; }
    public String getTunnelAddress() { return tunnelAddress; }
    public void setTunnelAddress(String tunnelAddress) { this.tunnelAddress = tunnelAddress; }
    public NetworkInfo getNetwork() { return network; }
    public void setNetwork(NetworkInfo network) { this.network = network; }

    public int getAgentPort() { return AGENT_PORT; }

    /** Id плагинов, активированных ключом; в JSON старых версий поля нет. */
    public List<String> getActivatedBrandPlugins() {
        if (activatedBrandPlugins == null) activatedBrandPlugins = new ArrayList<>();
        return activatedBrandPlugins;
    }

    /** Управлять можно, когда нет текущего действия, а у VPS ещё и подключён агент. */
    public boolean canControl() {
        return pending == null && (local || agentConnected);
    }

    public String buildAgentInstallCommand() {
        return "curl -sSL https://agent-host.example/agent.sh | bash -s -- --key=" + agentKey;
    }

    /** Роль сервера в сети: "hub" или "satellite" с id своего хаба. */
    public static class NetworkInfo {
        private final String role;
        private final String hubId;

        public NetworkInfo(String role, String hubId) {
            this.role = role;
            this.hubId = hubId;
        }

        public boolean isHub() { return "hub".equals(role); }
        public boolean isSatellite() { return "satellite".equals(role); }
        public String getHubId() { return hubId; }
    }
}
