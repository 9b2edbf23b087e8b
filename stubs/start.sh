#!/usr/bin/env bash
# Compiles the stand-ins with the JDK alone into stubs/target/, packs the jars the web stand-in
# serves, makes the keystore once and starts the web stand-in on 127.0.0.1:443 in the background.
# Does nothing when the web stand-in is already up.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
out="$here/target"
up() { (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; }
if up; then echo "stand-ins already up"; exit 0; fi
mkdir -p "$out"

# Keystore with every host name of stubs/hosts and 127.0.0.1.
if [ ! -f "$out/standin.p12" ]; then
  san=$(grep -v '^#' "$here/hosts" | tr -s ' \t' '\n' | grep -v '^127\.' | sort -u | sed 's/^/dns:/' | paste -sd, -)
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
    -ext "SAN=$san,ip:127.0.0.1" -keystore "$out/standin.p12" -storetype PKCS12 \
    -storepass standin -keypass standin >/dev/null
fi

# Jars the web stand-in serves: stubs/jars/<name>/ → target/jars/<name>.jar (Main-Class from main-class).
rm -rf "$out/jars" && mkdir -p "$out/jars"
for dir in "$here"/jars/*/; do
  [ -d "$dir" ] || continue
  name=$(basename "$dir")
  cls="$out/jarclasses/$name"; rm -rf "$cls"; mkdir -p "$cls"
  find "$dir" -name '*.java' > "$out/sources.txt"
  [ -s "$out/sources.txt" ] && javac -nowarn -d "$cls" @"$out/sources.txt"
  (cd "$dir" && find . -type f ! -name '*.java' ! -name main-class -exec cp --parents {} "$cls" \;)
  if [ -f "$dir/main-class" ]; then
    jar --create --file "$out/jars/$name.jar" --main-class "$(cat "$dir/main-class")" -C "$cls" .
  else
    jar --create --file "$out/jars/$name.jar" -C "$cls" .
  fi
done

rm -rf "$out/web" && javac -nowarn -d "$out/web" "$here"/web/*.java
nohup java -cp "$out/web" WebStandIn "$here" > "$out/web.log" 2>&1 &
for _ in $(seq 1 100); do up && { echo "stand-ins up"; exit 0; }; sleep 0.2; done
echo "web stand-in did not start:"; cat "$out/web.log"; exit 1
