#!/bin/sh
# Builds the native bonding library stand-in (wellaria.c) into $1/libwellaria.so with gcc and the
# JDK's JNI headers. JAVA_HOME may be unset (or point at a JRE): then it is taken from javac.
set -e
out="$1"
if [ -z "$JAVA_HOME" ] || [ ! -f "$JAVA_HOME/include/jni.h" ]; then
  JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
  -o "$out/libwellaria.so" "$(dirname "$0")/wellaria.c"
