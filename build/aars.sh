#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar: their classes go
# on the class path (androidx.test's on the test class path only) and aapt makes R for
# the app and for each AAR's package from src/main/res and the AARs' res.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/aar-x
res=(); pkgs=()
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-x/$name
  if [ ! -d "$dir" ]; then mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"; fi
  dest=$T/classes
  case "$name" in androidx.test*) dest=$T/test-classes;; esac
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$dest" -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]; fi
  for j in "$dir"/libs/*.jar; do [ -f "$j" ] && { unzip -qo "$j" -d "$dest" -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]; }; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" ${extra:+--extra-packages "$extra"} \
  -I /usr/share/android-framework-res/framework-res.apk $([ -d src/main/assets ] && echo -A src/main/assets) -F $T/resources.ap_
