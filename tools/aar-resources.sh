#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar: their classes go on the class path
# (target/classes; androidx.test ones, which Robolectric brings, into target/test-classes),
# and Debian's aapt makes R for the app and each library from src/main/res and the AARs' res.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=(-S src/main/res)
pkgs=()
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$t/aar/$name"
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  dest="$t/classes"
  case "$name" in androidx.test*) dest="$t/test-classes" ;; esac
  # -DD: the classes get the time of this build, so javac (which takes the newer of a class and a source
  # file on its source path) uses them over the first commit's obfuscated copies (butterknife/Unbinder.java).
  [ -f "$dir/classes.jar" ] && unzip -q -o -DD "$dir/classes.jar" -d "$dest"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o -DD "$jar" -d "$dest"; done
  case "$name" in androidx.test*) continue ;; esac
  # androidx's resources repeat the support library's attributes in other formats: only their R is made.
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && [[ "$name" != androidx.* ]]; then
    res+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/resources.ap_"
root=$(pwd)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOP
android_resource_apk=$root/$t/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.jaldarix.ludo
EOP
