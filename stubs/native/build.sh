#!/bin/sh
# Builds the stand-in libjhdf (stubs/native/jhdf.c: the JNI part of hdf-java 2.6.1 that the project
# calls) against the HDF4 C library into target/native/libjhdf.so.
# Needs gcc, a JDK (JAVA_HOME or javac on PATH) and Debian's libhdf4-dev.
# Run from anywhere; the output goes to <project>/target/native/libjhdf.so.
set -e
here=$(cd "$(dirname "$0")" && pwd)
root=$(cd "$here/../.." && pwd)
if [ -z "$JAVA_HOME" ]; then
    JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
hdfinc=${HDF4_INCLUDE:-/usr/include/hdf}
mkdir -p "$root/target/native"
gcc -shared -fPIC -O2 -Wall \
    -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -I"$hdfinc" \
    "$here/jhdf.c" -o "$root/target/native/libjhdf.so" \
    -lmfhdf -ldf
echo "built $root/target/native/libjhdf.so"
