#!/bin/sh
# Builds the stand-in for the native audio engine (tessera_audio.c) into OUTDIR/libtessera_audio.so,
# for java.library.path. Needs gcc and a JDK (JAVA_HOME, else the one javac belongs to).
set -e
out=${1:?usage: build.sh OUTDIR}
src=$(dirname "$0")/tessera_audio.c
lib=$out/libtessera_audio.so
[ -n "$JAVA_HOME" ] || JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
[ -f "$lib" ] && [ "$lib" -nt "$src" ] && exit 0
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -o "$lib" "$src" -lm -lpthread
