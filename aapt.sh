#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) right after maven-dependency-plugin has copied
# the AARs to target/aar/{compile,runtime,test}. Maven puts no AAR on a class path, and an AAR's
# classes.jar has no R classes, so this script:
#   1. unpacks each AAR, and its classes.jar into target/classes (test-scope AARs: target/test-classes);
#   2. links 002_sdk/src/main/res plus every AAR's res/ with aapt (v1, Debian) into target/resources.ap_ and
#      writes R.java for com.jalverex.sdk and for each AAR package into target/generated-sources/r;
#   3. writes com/android/tools/test_config.properties, which tells Robolectric where the manifest
#      and the resource apk are.
# Needs: apt-get install aapt android-framework-res unzip
set -euo pipefail
cd "$(dirname "$0")"
T=target
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && command -v unzip >/dev/null && [ -f "$FW" ] ||
  { echo "aapt.sh: run apt-get install aapt android-framework-res unzip" >&2; exit 1; }
rm -rf "$T/aar-x" "$T/generated-sources/r" "$T/lstar"
mkdir -p "$T/aar-x" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools" "$T/lstar/res/values"

res=() pkgs=()
for scope in compile runtime test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in "$T"/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    d=$T/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
    [ $scope = test ] && continue
    if [ -d "$d/res" ]; then
      # aapt v1 does not know aapt2's <id name="x"/> shorthand.
      find "$d/res" -path '*/values*/*.xml' -exec sed -i 's|<id name=\("[^"]*"\) */>|<item type="id" name=\1/>|g' {} +
      res+=(-S "$d/res")
    fi
    # A library with resources gets its own R class, as AGP makes at app build time.
    [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
done

# Debian's framework-res.apk is API 29; androidx.core >= 1.6 declares android:lStar (API 31).
# A one-attribute 'android' package with lStar's real id (from android.R.attr) supplies it.
cat > "$T/lstar/AndroidManifest.xml" <<'EOF'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
EOF
cat > "$T/lstar/res/values/public.xml" <<'EOF'
<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>
EOF
aapt package -f -x -M "$T/lstar/AndroidManifest.xml" -S "$T/lstar/res" -F "$T/lstar/lstar.apk"

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay ${extra:+--extra-packages "$extra"} \
  -M 002_sdk/src/main/AndroidManifest.xml -S 002_sdk/src/main/res "${res[@]}" \
  -I "$FW" -I "$T/lstar/lstar.apk" -J "$T/generated-sources/r" -F "$T/resources.ap_" 2>&1 |
  { grep -v '^ResourceType W' || true; }   # lstar.apk's entry-count warnings are expected

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/002_sdk/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
EOF
