#!/bin/bash
# Run by Maven (exec-maven-plugin, phase generate-sources).
# $1: file listing the compile/runtime AARs, $2: file listing the test-only AARs
# (both written by dependency:build-classpath, paths separated by ':').
# Each AAR is unpacked under target/aar/; its classes.jar goes into target/classes
# (target/test-classes for test-only AARs), and the res/ of each AAR that has
# resources is compiled with src/main/res by aapt, which writes R.java for the app
# and for each such AAR's package (all with the same ids) and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
res=() packages=() n=0

unpack() { # $1: list file, $2: where the classes go
  local aars=() aar dir
  IFS=: read -r -a aars < "$1" || true
  for aar in "${aars[@]}"; do
    n=$((n + 1))
    dir="$T/aar/$n-$(basename "$aar" .aar)"  # numbered: two AARs are named runtime-1.1.1.aar
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then  # exit 11: nothing but META-INF (support-v4)
      unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$2" || [ $? -eq 11 ]
    fi
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
      res+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
}
unpack "$1" "$T/classes"
unpack "$2" "$T/test-classes"

assets=()
if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
extra=$(IFS=:; echo "${packages[*]}")
echo "aapt: -S src/main/res ${res[*]} --extra-packages $extra"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK_RES" \
  -S src/main/res "${res[@]}" "${assets[@]}" --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
