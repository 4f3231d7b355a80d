#!/usr/bin/env bash
# Builds the three parts, deploys them into Keycloak 19.0.1 under target/, then starts the stubs and
# Keycloak (start-dev) on 127.0.0.1, waits until Keycloak answers and leaves both running.
#   ./start.sh             build, deploy and start
#   ./start.sh --no-build  deploy what is built and start (the integration tests' harness)
#   ./start.sh stop        stop Keycloak and the stubs
set -euo pipefail
cd "$(dirname "$0")"
KC=target/keycloak-19.0.1
KC_PORT=${KC_PORT:-8080}
STUBS_PORT=${STUBS_PORT:-8180}

stop() {
    for pidfile in target/*.pid; do
        [ -f "$pidfile" ] || continue
        group=$(cat "$pidfile")
        kill -- "-$group" 2>/dev/null || true
        while kill -0 -- "-$group" 2>/dev/null; do sleep 0.2; done
        rm -f "$pidfile"
    done
}

case "${1:-}" in
    stop) stop; exit 0 ;;
    --no-build) ;;
    *) mvn -B -q -DskipTests package ;;
esac
stop

# the server's own POM names a parent that the registry lacks; this plugin version unpacks it all the same
[ -d "$KC" ] || mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:2.10:unpack \
    -Dartifact=org.keycloak:keycloak-quarkus-dist:19.0.1:tar.gz -DoutputDirectory=target
rm -f "$KC"/providers/*.jar
cp 001_custom/target/custom-*.jar 001_custom/target/lib/*.jar 002_authentication/target/authentication-*.jar \
    003_x509/target/x509-*.jar stubs/target/stubs-*.jar "$KC/providers/"

export KEYCLOAK_ADMIN=${KEYCLOAK_ADMIN:-admin} KEYCLOAK_ADMIN_PASSWORD=${KEYCLOAK_ADMIN_PASSWORD:-admin}
export VALIDATION_API_URL=http://127.0.0.1:$STUBS_PORT/validation
export THREESCALE_SERVER_URL=http://127.0.0.1:$STUBS_PORT
export THREESCALE_SERVICE_TOKEN=${THREESCALE_SERVICE_TOKEN:-stub-token}
export THREESCALE_APPLICATION_PLAN_ID=${THREESCALE_APPLICATION_PLAN_ID:-1}
export COMPLEX_ADMIN_API_URL=http://127.0.0.1:$STUBS_PORT/complex-admin
export JWKS_URI_PREFIX=${JWKS_URI_PREFIX:-https://keystore.}

setsid java -cp "stubs/target/classes:$(ls 001_custom/target/lib/gson-*.jar)" stubs.StubServers \
    "$STUBS_PORT" stubs/complex-admins.txt > target/stubs.log 2>&1 &
echo $! > target/stubs.pid
setsid "$KC/bin/kc.sh" start-dev --http-host=127.0.0.1 --http-port="$KC_PORT" \
    --spi-x509cert-lookup-provider=haproxy \
    --spi-x509cert-lookup-haproxy-ssl-client-cert=ssl-client-cert \
    > target/keycloak.log 2>&1 &
echo $! > target/keycloak.pid

for _ in $(seq 300); do
    if curl -sf -o /dev/null "http://127.0.0.1:$KC_PORT/realms/master"; then
        echo "Keycloak is up at http://127.0.0.1:$KC_PORT (log: target/keycloak.log), stubs at http://127.0.0.1:$STUBS_PORT"
        exit 0
    fi
    kill -0 "$(cat target/keycloak.pid)" 2>/dev/null || break
    sleep 1
done
echo "Keycloak did not start; see target/keycloak.log" >&2
tail -50 target/keycloak.log >&2
exit 1
