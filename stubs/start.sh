#!/usr/bin/env bash
# Starts the stand-ins that the driver's jobs and tests run against; safe to run twice.
#   - The database back end the driver logs in to: Debian's PostgreSQL, as a stand-in, on
#     localhost:5433. Role postgres has password 123 (scram-sha-256); role user is let in by trust
#     over loopback, because the back end's check of IdP tokens and SAML assertions is a sign-in
#     service and is not rebuilt.
#   - SignInStub.java: an Okta-style identity provider, OIDC issuer and external SAML login page
#     on http://localhost:9080.
# "stubs/start.sh stop" stops what it started.
set -eu
cd "$(dirname "$0")"
RUN="$PWD/run"                  # state kept beside the stubs (ignored by git)
PGDATA="/tmp/quabeto-stub-pg"   # a folder that user postgres can enter
PGPORT=5433
PGBIN=$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1)
IDP_PORT=9080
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

listening() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
if ! listening "$IDP_PORT"; then
    setsid java SignInStub.java "$IDP_PORT" >"$RUN/signin.log" 2>&1 </dev/null &
    echo $! > "$RUN/signin.pid"
    for _ in $(seq 100); do listening "$IDP_PORT" && break; sleep 0.2; done
    listening "$IDP_PORT" || { cat "$RUN/signin.log"; exit 1; }
fi
echo "Sign-in stand-in on http://localhost:$IDP_PORT"
