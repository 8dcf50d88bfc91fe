#!/usr/bin/env bash
# Installs what the build needs when it is missing, starts the stand-in backend (stubs/backend.py)
# on 127.0.0.1:443 and runs Maven with the given arguments against it; the backend stops with it.
set -euo pipefail
cd "$(dirname "$0")/.."
need=()
command -v aapt >/dev/null || need+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
for tool in unzip openssl maven; do command -v "${tool/maven/mvn}" >/dev/null || need+=("$tool"); done
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}" >/dev/null
fi
python3 stubs/backend.py setup target/backend
python3 stubs/backend.py serve target/backend 2>target/backend/log &
backend=$!
trap 'kill $backend' EXIT
mvn -B "$@"
