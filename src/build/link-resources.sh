#!/usr/bin/env bash
# Links the SDK's resources (src/main/res) with the resources of the AARs it uses (appcompat themes, core
# attributes, ...) into target/resources.ap_ and writes R.java for com.obsalio and for each library package.
# Called by the pom (generate-sources). Needs Debian's aapt package (aapt2). $1 = target dir, $2 = platform jar.
set -euo pipefail
target=$1; platform=$2; base=$(cd "$(dirname "$0")/../.." && pwd)
work=$target/res-link; rm -rf "$work"; mkdir -p "$work/flat"
overlays=(); packages=()
for aar in "$target"/aar/*/*.aar; do
  dir=$(dirname "$aar")
  unzip -q -o "$aar" 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
  [ -d "$dir/res" ] || continue
  name=$(basename "$dir")
  aapt2 compile --dir "$dir/res" -o "$work/flat/$name.zip"
  overlays+=(-R "$work/flat/$name.zip")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
aapt2 compile --dir "$base/src/main/res" -o "$work/flat/obsalio.zip"
mkdir -p "$target/generated-sources/r"
aapt2 link -o "$target/resources.ap_" --manifest "$base/src/main/AndroidManifest.xml" -I "$platform" \
  --auto-add-overlay --non-final-ids --java "$target/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" "${overlays[@]}" -R "$work/flat/obsalio.zip"
