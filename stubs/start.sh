#!/usr/bin/env bash
# Starts the stand-ins that the driver's jobs and tests run against; safe to run twice.
#   - The database back end the driver logs in to: Debian's PostgreSQL, as a stand-in, on
#     localhost:5433. Role postgres has password 123 (scram-sha-256); role user is let in by trust
#     over loopback, because the back end's check of IdP tokens and SAML assertions is a sign-in
#     service and is not rebuilt.
#   - SignInStub.java: an Okta-style identity provider, OIDC issuer and external SAML login page
#     on http://localhost:9080, and the Azure AD / Entra sign-in on https port 443 for the name
#     login.microsoftonline.com. A JVM reaches it with the settings
#     -Djdk.net.hosts.file=stubs/run/hosts (that name and localhost to 127.0.0.1) and
#     -Djavax.net.ssl.trustStore=stubs/run/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
#     (its self-signed certificate); this script makes all three files.
# "stubs/start.sh stop" stops what it started.
set -eu
cd "$(dirname "$0")"
RUN="$PWD/run"                  # state kept beside the stubs (ignored by git)
PGDATA="/tmp/quabeto-stub-pg"   # a folder that user postgres can enter
PGPORT=5433
PGBIN=$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1)
IDP_PORT=9080
AZURE_PORT=443
AZURE_HOST=login.microsoftonline.com
STOREPASS=changeit
mkdir -p "$RUN"

# PostgreSQL won't run as root: run its tools as user postgres then.
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }

if [ "${1:-}" = stop ]; then
    [ -f "$RUN/signin.pid" ] && kill "$(cat "$RUN/signin.pid")" 2>/dev/null || true
    rm -f "$RUN/signin.pid"
    [ -f "$PGDATA/postmaster.pid" ] && as_pg "$PGBIN/pg_ctl" -D "$PGDATA" -m fast stop || true
    exit 0
fi

if [ ! -f "$PGDATA/PG_VERSION" ]; then
    mkdir -p "$PGDATA"
    [ "$(id -u)" = 0 ] && chown postgres "$PGDATA"
    pw=$(mktemp)
    echo 123 > "$pw"
    chmod 644 "$pw"
    as_pg "$PGBIN/initdb" -D "$PGDATA" -U postgres --pwfile="$pw" --auth-local=trust \
        --auth-host=scram-sha-256 >/dev/null
    rm -f "$pw"
    cat > "$PGDATA/pg_hba.conf" <<EOF
local all all                trust
host  all user 127.0.0.1/32  trust
host  all user ::1/128       trust
host  all all  127.0.0.1/32  scram-sha-256
host  all all  ::1/128       scram-sha-256
EOF
fi
if ! as_pg "$PGBIN/pg_ctl" -D "$PGDATA" status >/dev/null 2>&1; then
    as_pg "$PGBIN/pg_ctl" -D "$PGDATA" -l "$PGDATA/server.log" -w \
        -o "-p $PGPORT -k $PGDATA -c listen_addresses=localhost" start >/dev/null
fi
as_pg "$PGBIN/psql" -h "$PGDATA" -p "$PGPORT" -U postgres -d postgres -qAt -c \
    "DO \$\$ BEGIN IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'user') THEN CREATE ROLE \"user\" LOGIN; END IF; END \$\$;"
echo "PostgreSQL stand-in on localhost:$PGPORT"

if [ ! -f "$RUN/azure-keystore.p12" ] || [ ! -f "$RUN/truststore.p12" ]; then
    rm -f "$RUN/azure-keystore.p12" "$RUN/truststore.p12"
    keytool -genkeypair -alias "$AZURE_HOST" -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=$AZURE_HOST" -ext "SAN=dns:$AZURE_HOST" -storetype PKCS12 \
        -keystore "$RUN/azure-keystore.p12" -storepass "$STOREPASS" 2>/dev/null
    keytool -exportcert -alias "$AZURE_HOST" -keystore "$RUN/azure-keystore.p12" -storepass "$STOREPASS" |
        keytool -importcert -noprompt -alias "$AZURE_HOST" -storetype PKCS12 \
            -keystore "$RUN/truststore.p12" -storepass "$STOREPASS" >/dev/null 2>&1
fi
echo "127.0.0.1 localhost $AZURE_HOST" > "$RUN/hosts"

listening() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
if ! listening "$IDP_PORT" || ! listening "$AZURE_PORT"; then
    [ -f "$RUN/signin.pid" ] && kill "$(cat "$RUN/signin.pid")" 2>/dev/null && sleep 1
    setsid java SignInStub.java "$IDP_PORT" "$AZURE_PORT" "$RUN/azure-keystore.p12" "$STOREPASS" \
        >"$RUN/signin.log" 2>&1 </dev/null &
    echo $! > "$RUN/signin.pid"
    for _ in $(seq 100); do listening "$AZURE_PORT" && break; sleep 0.2; done
    listening "$AZURE_PORT" || { cat "$RUN/signin.log"; exit 1; }
fi
echo "Sign-in stand-ins on http://localhost:$IDP_PORT and https://$AZURE_HOST:$AZURE_PORT"
