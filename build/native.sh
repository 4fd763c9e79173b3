#!/usr/bin/env bash
# Builds the audio engine's JNI library, target/native/libbrilarix.so, from src/main/jni with the
# sound-device stand-in from stubs/. Run in generate-sources from the project root.
set -euo pipefail
jdk=${JAVA_HOME:-}
[ -f "$jdk/include/jni.h" ] || jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p target/native
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -Isrc/main/jni \
	src/main/jni/brilarix.c stubs/sound_device.c -o target/native/libbrilarix.so -lpthread
