#!/usr/bin/env bash
# Android build step that Maven can't do itself: unpacks the AARs that Maven fetched (classes onto the
# class path, resources beside the app's), then links every resource with Debian's aapt into R classes
# for the app and each library package, and a resource APK that Robolectric reads.
# Usage (run by Maven at generate-sources): build/android-res.sh <target dir> <app package>
set -euo pipefail
target=$1 package=$2
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$framework" ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi

unpack() { # <aar dir> <classes dir>: prints "package res-dir" for an AAR with resources
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$target/aar/$(basename "$aar" .aar)
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
      rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
      done
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      echo "$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1) $dir/res"
    fi
  done
}

mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
unpack "$target/aars-test" "$target/test-classes" >/dev/null
packages=() resources=()
while read -r pkg res; do packages+=("$pkg"); resources+=(-S "$res"); done < <(unpack "$target/aars" "$target/classes")

aapt package -f -m --auto-add-overlay --no-version-vectors -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${resources[@]}" -I "$framework" -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" --extra-packages "$(IFS=:; echo "${packages[*]}")" > "$target/aapt.log" 2>&1 ||
  { cat "$target/aapt.log" >&2; exit 1; }
grep -v "nothing matches overlay" "$target/aapt.log" || true

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$package
PROPS
