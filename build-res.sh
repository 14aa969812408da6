#!/usr/bin/env bash
# Unzips each support-library AAR's classes into the class folder and compiles the app's
# resources with theirs through Debian's aapt: R.java for the app and for each AAR package
# that has resources, and the resource package that Robolectric reads.
# Arguments: AAR folder, class folder, generated-sources folder, framework-res.apk.
set -euo pipefail
aars=$1 classes=$2 gen=$3 framework=$4
cd "$(dirname "$0")"
mkdir -p "$classes" "$gen" target/aar-res
res_args=() packages=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=target/aar-res/$name
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I "$framework" --extra-packages "$extra" -J "$gen" -F target/resources.ap_
