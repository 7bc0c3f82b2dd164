#!/bin/sh
# Builds the stand-in libEnhancedContrast.so into the folder given (default target/native).
# usage: stubs/native/build.sh [OUTDIR]
out=${1:-target/native}
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$out"
exec gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" \
    -o "$out/libEnhancedContrast.so" "$(dirname "$0")/EnhancedContrast.c"
