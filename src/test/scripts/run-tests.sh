#!/usr/bin/env bash
# Runs the whole test suite against real servers on 127.0.0.1: a throwaway CA with host and user
# certificates and a local proxy, a GridFTP server with the popen driver (tar allowed), a second
# one without popen, and a MyProxy server holding one credential (../shared/gsi-test-servers.md).
# The servers it started are stopped by their pids, whatever the tests did.
set -u
cd "$(dirname "$0")/../../.."
G=$(mktemp -d)
chmod 755 "$G"
PIDS=()
stop() {
  [ -f "$G/myproxy.pid" ] && PIDS+=("$(cat "$G/myproxy.pid")")
  [ ${#PIDS[@]} -gt 0 ] && kill "${PIDS[@]}" 2>/dev/null
  rm -rf "$G"
}
trap stop EXIT
free_port() { python3 -c 'import socket; s=socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])'; }
await_port() {
  for _ in $(seq 100); do (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null && return 0; sleep 0.1; done
  echo "server on port $1 did not start" >&2; exit 1
}
quiet() { "$@" >>"$G/setup.log" 2>&1 || { cat "$G/setup.log" >&2; exit 1; }; }

mkdir -p "$G/certs" "$G/data"
chmod 755 "$G/data"
quiet openssl req -x509 -newkey rsa:2048 -nodes -keyout "$G/ca.key" -out "$G/ca.pem" -days 30 \
  -subj "/O=Grid/OU=Test/CN=Test CA" \
  -addext "basicConstraints=critical,CA:true" -addext "keyUsage=critical,keyCertSign,cRLSign"
H=$(openssl x509 -in "$G/ca.pem" -noout -hash)
cp "$G/ca.pem" "$G/certs/$H.0"
printf "access_id_CA X509 '/O=Grid/OU=Test/CN=Test CA'\npos_rights globus CA:sign\ncond_subjects globus '\"/O=Grid/*\"'\n" > "$G/certs/$H.signing_policy"
quiet openssl req -newkey rsa:2048 -nodes -keyout "$G/hostkey.pem" -out "$G/host.csr" -subj "/O=Grid/OU=Test/CN=localhost"
printf "subjectAltName=DNS:localhost,IP:127.0.0.1\nkeyUsage=digitalSignature,keyEncipherment\n" > "$G/host.ext"
quiet openssl x509 -req -in "$G/host.csr" -CA "$G/ca.pem" -CAkey "$G/ca.key" -CAcreateserial -out "$G/hostcert.pem" -days 30 -extfile "$G/host.ext"
quiet openssl req -newkey rsa:2048 -nodes -keyout "$G/userkey.pem" -out "$G/user.csr" -subj "/O=Grid/OU=Test/CN=Test User"
printf "keyUsage=digitalSignature,keyEncipherment,dataEncipherment\n" > "$G/user.ext"
quiet openssl x509 -req -in "$G/user.csr" -CA "$G/ca.pem" -CAkey "$G/ca.key" -CAcreateserial -out "$G/usercert.pem" -days 30 -extfile "$G/user.ext"
chmod 600 "$G"/*key.pem
quiet env X509_CERT_DIR="$G/certs" X509_USER_CERT="$G/usercert.pem" X509_USER_KEY="$G/userkey.pem" \
  grid-proxy-init -q -out "$G/proxy.pem"

if [ "$(id -u)" = 0 ]; then ACCOUNT=nobody; else ACCOUNT=$(id -un); fi
echo "\"/O=Grid/OU=Test/CN=Test User\" $ACCOUNT" > "$G/gridmap"
PORT=$(free_port); NOPOPEN_PORT=$(free_port); MPPORT=$(free_port)
gridftp() {
  env X509_CERT_DIR="$G/certs" X509_USER_CERT="$G/hostcert.pem" X509_USER_KEY="$G/hostkey.pem" GRIDMAP="$G/gridmap" \
    globus-gridftp-server -control-interface 127.0.0.1 -data-interface 127.0.0.1 -allow-disabled-login "$@" &
  PIDS+=($!)
}
gridftp -p "$PORT" -l "$G/gridftp.log" -fs-whitelist popen,file -popen-whitelist tar:/bin/tar
gridftp -p "$NOPOPEN_PORT" -l "$G/gridftp-nopopen.log"

printf 'accepted_credentials "*"\nauthorized_retrievers "*"\ndefault_retrievers "*"\n' > "$G/myproxy-server.config"
mkdir -p "$G/myproxy" && chmod 700 "$G/myproxy"
quiet env X509_CERT_DIR="$G/certs" X509_USER_CERT="$G/hostcert.pem" X509_USER_KEY="$G/hostkey.pem" \
  myproxy-server -l 127.0.0.1 -p "$MPPORT" -c "$G/myproxy-server.config" -s "$G/myproxy" -P "$G/myproxy.pid"
await_port "$PORT"; await_port "$NOPOPEN_PORT"; await_port "$MPPORT"
MPUSER=testuser
PASSPHRASE=test-$RANDOM-passphrase
echo "$PASSPHRASE" | quiet env X509_CERT_DIR="$G/certs" X509_USER_CERT="$G/usercert.pem" X509_USER_KEY="$G/userkey.pem" \
  MYPROXY_SERVER=127.0.0.1 MYPROXY_SERVER_PORT="$MPPORT" MYPROXY_SERVER_DN="/O=Grid/OU=Test/CN=localhost" \
  myproxy-init -l "$MPUSER" -S -c 24

xvfb-run -a mvn -B test \
  -DX509_CERT_DIR="$G/certs" -DX509_USER_PROXY="$G/proxy.pem" \
  -Dgsi.port="$PORT" -Dgsi.nopopen.port="$NOPOPEN_PORT" -Dgsi.data="$G/data" \
  -Dmyproxy.port="$MPPORT" -Dmyproxy.user="$MPUSER" -Dmyproxy.passphrase="$PASSPHRASE" "$@"
