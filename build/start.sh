#!/bin/bash
# The start: the gateway stand-in in the background (its log in target/gateway.log), then the phone (JUnitCore
# running phone.PhoneMain inside Robolectric), which reads the commands from standard input to its end.
# Settings given as -Dname=value are passed to both (e.g. -Debee.gateway.port=48000).
set -e
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/start-classpath.txt -Dmdep.includeScope=test \
  "$@" < /dev/null > /dev/null
cp="target/test-classes:target/classes:$(cat target/start-classpath.txt)"
java "$@" -cp "$cp" gateway.GatewayStandIn < /dev/null > target/gateway.log 2>&1 &
standin=$!
trap 'kill $standin 2> /dev/null' EXIT
sleep 1
java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED "$@" -cp "$cp" \
  org.junit.runner.JUnitCore phone.PhoneMain
