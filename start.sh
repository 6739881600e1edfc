#!/usr/bin/env bash
# Builds what is missing or older than its sources, then starts the Bukkit stand-in server with
# both plugins in a folder of its own (default: ./server). Lines typed on standard input are run
# by the server's console (see README).
set -e
root="$(cd "$(dirname "$0")" && pwd)"
dir="$(mkdir -p "${1:-server}" && cd "${1:-server}" && pwd)"
cd "$root"
jars="stubs/target/stubs.jar 001_powerperms/target/PowerPerms.jar 002_wildcards/target/PowerPermsWildcards.jar"
for jar in $jars; do
  if [ ! -f "$jar" ] || [ -n "$(find pom.xml */pom.xml */src/main -newer "$jar" -print -quit)" ]; then
    mvn -q -B -Dstyle.color=never package -DskipTests >&2
    break
  fi
done
mkdir -p "$dir/plugins"
cp 001_powerperms/target/PowerPerms.jar 002_wildcards/target/PowerPermsWildcards.jar "$dir/plugins/"
cd "$dir"
exec java -cp "$root/stubs/target/stubs.jar:$root/stubs/target/lib/*" org.bukkit.craftbukkit.Main
