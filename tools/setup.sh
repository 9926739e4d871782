#!/usr/bin/env bash
# Installs what the build needs when missing (Debian's aapt and API 29 framework-res), then puts the
# AAR class jars into the local Maven repository (tools/aar-prep.sh). Idempotent; run from anywhere.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] || ! command -v unzip >/dev/null; then
  SUDO=; [ "$(id -u)" = 0 ] || SUDO=sudo
  $SUDO apt-get update -q && $SUDO apt-get install -y -q aapt android-framework-res unzip
fi
bash tools/aar-prep.sh
