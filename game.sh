#!/usr/bin/env bash
# Starts GC7Man in MicroEmulator, under xvfb-run when there is no display.
# The phone's storage and file system live in ./phone (file roots: phone/.microemulator/filesystem/*/).
set -e
cd "$(dirname "$0")"
[ -f target/GC7Man.jar ] || mvn -q -B package -DskipTests
mvn -q -B dependency:build-classpath -Dmdep.includeScope=provided -Dmdep.outputFile=target/host.classpath
cp=$(cat target/host.classpath)
mkdir -p phone/.microemulator/filesystem/e
run=(java -Duser.home="$PWD/phone" -cp "$cp:target/GC7Man-wma.jar" org.microemu.app.Main
	--impl org.microemu.cldc.file.FileSystem --appclasspath target/GC7Man.jar GC7Man --propertiesjad GC7Man.jad)
if [ -z "$DISPLAY" ]; then
	exec xvfb-run -a -s "-screen 0 1024x768x24" "${run[@]}"
fi
exec "${run[@]}"
