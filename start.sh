#!/usr/bin/env bash
# Starts Apache Felix with the Gogo shell, on a fresh cache, with the log bundle, the stubs bundle
# and the real bundles it runs beside. Builds first when the bundle is missing or older than its
# sources. FileInstall watches config/ (one <pid>.cfg file a PID) while it runs.
set -euo pipefail
cd "$(dirname "$0")"
jar=target/com.zalnoren.mbs.services.slf4j.jar
if [ ! -f "$jar" ] || [ -n "$(find pom.xml src stubs/pom.xml stubs/src -newer "$jar" -print -quit)" ]; then
  mvn -q -f stubs/pom.xml install
  mvn -q package
fi
here=$PWD
urls() { for f in "$@"; do printf 'file:%s ' "$here/$f"; done; }
cat > target/run/config.properties <<PROPS
org.osgi.framework.storage=$here/target/run/cache
org.osgi.framework.storage.clean=onFirstInit
org.osgi.framework.startlevel.beginning=2
felix.auto.start.1=$(urls target/run/bundle/*.jar target/run/shell/*.jar)
felix.auto.start.2=$(urls "$jar")
felix.fileinstall.dir=$here/config
felix.fileinstall.poll=1000
felix.fileinstall.noInitialDelay=true
PROPS
exec java -Dfelix.config.properties="file:$here/target/run/config.properties" -jar target/run/org.apache.felix.main-7.0.5.jar
