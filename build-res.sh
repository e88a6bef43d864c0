#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar and links every resource with aapt (v1).
# Each AAR's classes go to target/classes (so compile and tests see them), its res is rewritten
# where aapt v1 can't read it and linked after src/main/res. The library R classes are generated
# into target/generated-sources/r; the app's own R stays the hand-written src/main/java one, whose
# ids res/values/public.xml pins. Robolectric finds the linked apk through test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
base=$PWD
out=target/aar-unpacked
gen=target/generated-sources/r
rm -rf "$out" "$gen" target/assets
mkdir -p "$out" "$gen" target/classes target/assets target/test-classes/com/android/tools

res_first=(); res_rest=(); packages=()
for aar in target/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$out/$name
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qq -o "$dir/classes.jar" -d target/classes -x 'META-INF/*' 2>/dev/null || true
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # API 31+ folders name framework resources that API 29's framework-res lacks.
    find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[1-9]\|[4-9][0-9]\)\(-.*\)?$' -exec rm -rf {} +
    find "$dir/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e '
      s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
      s/(<attr\s+name="android:[^"]*")\s+format="[^"]*"/$1/g;
      s/<attr\s+format="[^"]*"\s+(name="android:[^"]*")/<attr $1/g;
      s/<dimen name="([^"]+)">([0-9.]+%)<\/dimen>/<item type="dimen" format="fraction" name="$1">$2<\/item>/g;
    ' {} +
    # Layouts that use @id/x before any @+id/x: declare each such id in values.
    mkdir -p "$dir/res/values"
    ids=$(grep -rhoE '@\+id/[A-Za-z0-9_]+' "$dir/res"/layout* 2>/dev/null | sed 's/@+id\///' | sort -u || true)
    if [ -n "$ids" ]; then
      { echo '<resources>'; for i in $ids; do echo "  <item type=\"id\" name=\"$i\"/>"; done; echo '</resources>'; } > "$dir/res/values/zz_layout_ids.xml"
    fi
    case "$name" in material-*|appcompat-1*) res_first+=(-S "$dir/res") ;; *) res_rest+=(-S "$dir/res") ;; esac
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(grep -oE 'package="[^"]+"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_first[@]}" "${res_rest[@]}" \
  -A target/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$gen" -F target/resources.ap_

# The app's R is the hand-written one in src/main/java.
rm -f "$gen/com/example/alessamusicplayer/R.java"

cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$base/target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/target/assets
android_custom_package=com.example.alessamusicplayer
EOF
