#!/usr/bin/env bash
# One command from a clean checkout: installs the Debian packages the resource step needs (aapt,
# android-framework-res, and unzip for speed) if they are missing, then builds and runs all tests:
# the debug variant's, then the release variant's (tests named *ReleaseTest).
set -euo pipefail
cd "$(dirname "$0")/.."
need=()
command -v aapt >/dev/null || need+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
command -v unzip >/dev/null || need+=(unzip)
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}"
fi
mvn -B -ntp test "$@"
mvn -B -ntp clean test -DbuildType=release "$@"
