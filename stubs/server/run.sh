#!/usr/bin/env bash
# Starts the pharmacy web service stand-in (stubs/server) in the foreground on 127.0.0.1.
# usage: stubs/server/run.sh PORT [SEED_FILE]     (the app's strings point at port 8917)
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
port="${1:?usage: run.sh PORT [SEED_FILE]}"
seed="${2:-$here/seed.json}"
version=15-robolectric-14663667-2
jar="$HOME/.m2/repository/org/robolectric/android-all/$version/android-all-$version.jar"
if [ ! -f "$jar" ]; then
  mvn -q dependency:get -Dartifact="org.robolectric:android-all:$version"
fi
out="$here/../../target/stub-server"
mkdir -p "$out"
javac -nowarn -d "$out" -cp "$jar" "$here"/stubserver/*.java
exec java -cp "$out:$jar" stubserver.PharmacyServer "$port" "$seed"
