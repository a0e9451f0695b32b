#!/bin/bash
# Installs what is missing (Debian packages, the backend's npm packages), starts the Parse backend,
# then runs the tests (test) or starts the app in its host on a photo (start PHOTO), and stops the
# backend again.
set -e
cd "$(dirname "$0")/.."
missing=()
for package in aapt android-framework-res unzip postgresql curl; do
    dpkg -s "$package" >/dev/null 2>&1 || missing+=("$package")
done
if [ ${#missing[@]} -gt 0 ]; then
    apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q "${missing[@]}"
fi
bash backend/server.sh start
trap 'bash backend/server.sh stop' EXIT
case "$1" in
test) mvn -B test ;;
start) mvn -B test -Dtest=StartApp -Dphoto="$(realpath "$2")" ;;
*) echo "usage: build/run.sh test | start PHOTO" >&2; exit 2 ;;
esac
