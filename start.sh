#!/usr/bin/env bash
# Starts the stand-in host with the mod in single player: builds, then runs host.start.Main.
# Each line typed on standard input is a command of the logged-in player; `stop` saves and exits.
# Options: [--world DIR] (default run/world); -Dhost.mods=jei,... in JAVA_OPTS reports optional mods as loaded.
set -euo pipefail
cd "$(dirname "$0")"
JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)}
export JAVA_HOME
mvn -B -q -DskipTests package >&2
exec "$JAVA_HOME/bin/java" ${JAVA_OPTS:-} -Djava.system.class.loader=host.TransformingClassLoader -Xshare:off \
    --sun-misc-unsafe-memory-access=allow -cp "mod/target/classes:$(cat mod/target/classpath.txt)" host.start.Main "$@"
