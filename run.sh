#!/bin/bash
# Builds Tessera (tests skipped) with the native stand-in from stubs/ and starts it.
# JVM options go in TESSERA_OPTS (e.g. -Dtessera.console=http://127.0.0.1:8780 -Dtessera.home=DIR);
# arguments (such as an invite link) go to the program.
set -e
cd "$(dirname "$0")"
mvn -q -B package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java -Djava.library.path=target/native -Dskiko.renderApi=SOFTWARE $TESSERA_OPTS \
    -cp "target/classes:$(cat target/classpath.txt)" com.brariria.app.MainKt "$@"
