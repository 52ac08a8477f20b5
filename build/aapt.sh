#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the unpacked AARs' classes on the class path,
# makes in.agora.R and every library's R with Debian's aapt, packs the resources and assets,
# and writes Robolectric's test_config.properties.
set -euo pipefail
T=target
mkdir -p $T/aar $T/classes $T/aar-test-classes $T/generated-sources/r $T/test-classes/com/android/tools
res=(); pkgs=()
for f in $T/aar-files/*.aar; do
  d=$T/aar/$(basename "$f" .aar)/
  [ -d "$d" ] || unzip -qo "$f" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
  out=$T/classes
  case "$(basename "$d")" in androidx.test.*) out=$T/aar-test-classes;; esac
  for j in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $out -x 'META-INF/*' || true
  done
  [ "$out" = $T/classes ] || continue
  [ -d "$d"res ] && res+=(-S "$d"res)
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$extra"
base=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$base/$T/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=in.agora
PROPS
