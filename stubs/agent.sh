#!/usr/bin/env bash
# Stands in for the agent install script the launcher's command runs on a VPS
# (`... agent.sh | bash -s -- --key=KEY`): compiles the agent stand-in (stubs/agent/) into
# stubs/target/agent when its sources changed, makes the agent's own keystore once and starts the
# agent on 127.0.0.1:9090 in the background (pid in stubs/target/agent.pid); returns when it answers.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
out="$here/target"
key=""
for arg in "$@"; do case "$arg" in --key=*) key=${arg#--key=} ;; esac; done
[ -n "$key" ] || { echo "usage: agent.sh --key=KEY" >&2; exit 2; }
up() { (exec 3<>/dev/tcp/127.0.0.1/9090) 2>/dev/null; }
if up; then echo "port 9090 is already taken" >&2; exit 1; fi
mkdir -p "$out"

if [ ! -f "$out/agent.p12" ]; then
  keytool -genkeypair -alias agent -keyalg RSA -keysize 2048 -validity 3650 -dname CN=agent \
    -ext "SAN=dns:localhost,ip:127.0.0.1" -keystore "$out/agent.p12" -storetype PKCS12 \
    -storepass agentpass -keypass agentpass >/dev/null 2>&1
fi
cls="$out/agent/AgentStandIn.class"
if [ ! -f "$cls" ] || [ -n "$(find "$here/agent" -name '*.java' -newer "$cls")" ]; then
  rm -rf "$out/agent" && javac -nowarn -d "$out/agent" "$here"/agent/*.java
fi

# Same hosts file and trust store as the launcher, so plugin files come from the web stand-in.
nohup java -Djdk.net.hosts.file="$here/hosts" -Djavax.net.ssl.trustStore="$out/standin.p12" \
  -Djavax.net.ssl.trustStorePassword=standin -Djavax.net.ssl.trustStoreType=PKCS12 \
  -cp "$out/agent" AgentStandIn "$here" "$key" > "$out/agent.log" 2>&1 &
pid=$!
echo "$pid" > "$out/agent.pid"
for _ in $(seq 1 200); do
  up && { echo "agent up (pid $pid)"; exit 0; }
  kill -0 "$pid" 2>/dev/null || break
  sleep 0.1
done
echo "agent stand-in did not start:" >&2; cat "$out/agent.log" >&2; exit 1
