#!/usr/bin/env bash
# Android resources for a plain-Maven build (no Android SDK, no Gradle).
# Called by maven-antrun-plugin in phase generate-sources:
#   bash build/android-res.sh <project basedir> <build directory> <framework-res.apk>
# Needs (Debian): aapt (it ships /usr/bin/aapt and /usr/bin/aapt2), android-framework-res, unzip.
# aapt2 does the work: aapt v1 aborts ("First type is not attr!") unless type id 0x01 is attr, and the
# hand-written R.java has anim at 0x01. aapt2 --stable-ids pins every id, type ids included.
#
# In:  <build>/aar-files/main/*.aar  AARs of scope compile/runtime (maven-dependency-plugin copy-dependencies)
#      <build>/aar-files/test/*.aar  test-only AARs (e.g. androidx.test:monitor, brought by Robolectric)
#      src/main/AndroidManifest.xml, src/main/res, src/main/assets (optional)
#      src/main/java/<app package>/R.java: the hand-written R; its ids are the truth
# Out: <build>/aar/{main,test}/<aar>/  the unpacked AARs
#      <build>/classes                  classes.jar + libs/*.jar of every main AAR, unzipped (compile + test class path)
#      <build>/test-classes             the same for the test-only AARs
#      <build>/android/stable-ids.txt   the ids of R.java in aapt2's --stable-ids form (generated)
#      <build>/android/resources.ap_    resource APK: resources.arsc, compiled XML, raw files, manifest
#      <build>/generated-sources/aapt   R.java of every library package (the app's own R is NOT kept there)
#      <build>/test-classes/com/android/tools/test_config.properties   where Robolectric finds the APK
set -euo pipefail

base=$(cd "$1" && pwd)
out=$2
framework=$3
app_pkg=com.norvatia.game

manifest=$base/src/main/AndroidManifest.xml
app_res=$base/src/main/res
app_assets=$base/src/main/assets
hand_r=$base/src/main/java/${app_pkg//.//}/R.java
extras_src=$base/build/android-extras
android_dir=$out/android
gen=$out/generated-sources/aapt
stamp=$android_dir/.stamp

for tool in aapt aapt2 unzip; do
  command -v "$tool" >/dev/null || { echo "android-res.sh: '$tool' not found: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$framework" ] || { echo "android-res.sh: $framework not found: apt-get install android-framework-res" >&2; exit 1; }

# Up to date? (a second build without clean). The AAR files are copied afresh by every build (see pom.xml),
# so they are compared by name and size, the rest by time.
aar_sig=$(cd "$out/aar-files" && find . -type f -printf '%p %s\n' | sort | md5sum | cut -d' ' -f1)
if [ -f "$stamp" ] && [ "$(cat "$stamp")" = "$aar_sig" ] \
   && [ -f "$out/test-classes/com/android/tools/test_config.properties" ] \
   && [ -z "$(find "$manifest" "$app_res" "$hand_r" "$extras_src" "$0" -newer "$stamp" 2>/dev/null | head -n 1)" ] \
   && { [ ! -d "$app_assets" ] || [ -z "$(find "$app_assets" -newer "$stamp" | head -n 1)" ]; }; then
  echo "android-res.sh: resources up to date"
  exit 0
fi
rm -f "$stamp"

mkdir -p "$android_dir" "$out/classes" "$out/test-classes/com/android/tools"

# 1. Unpack the AARs; put their classes on the class paths (unzipped into target/classes or target/test-classes).
for scope in main test; do
  rm -rf "$out/aar/$scope"
  mkdir -p "$out/aar/$scope"
  [ "$scope" = main ] && classes=$out/classes || classes=$out/test-classes
  for aar in "$out/aar-files/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$out/aar/$scope/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
  done
done

# 2. Library resource dirs and the library packages that need an R class.
extra_pkgs=()
lib_res=()
for dir in "$out/aar/main"/*/; do
  dir=${dir%/}
  has_res=no
  if [ -d "$dir/res" ] && [ -n "$(find "$dir/res" -type f | head -n 1)" ]; then
    has_res=yes
    lib_res+=("$dir/res")
  fi
  if [ "$has_res" = yes ] || [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && extra_pkgs+=("$pkg")
  fi
done

# 3. Stable ids from the hand-written R.java. R field names use '_' where style names have '.', so style
#    names are looked up in the resource files.
hand_ids=$android_dir/hand-r.txt
awk '
  /static final class [A-Za-z_]+/ { for (i = 1; i <= NF; i++) if ($i == "class") { t = $(i + 1); sub(/\{.*/, "", t) } }
  /static final int [A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+/ {
    l = $0; sub(/.*static final int /, "", l); split(l, a, / *= */); v = a[2]; sub(/;.*/, "", v)
    print t, a[1], tolower(v)
  }' "$hand_r" | sort > "$hand_ids"
style_map=$android_dir/style-names.txt
{ grep -rhoE '<style[^>]*[[:space:]]name="[^"]+"' --include='*.xml' "$app_res" "${lib_res[@]}" || true; } \
  | sed -E 's/.*[[:space:]]name="([^"]+)".*/\1/' | awk '{ k = $0; gsub(/\./, "_", k); print k, $0 }' | sort -u > "$style_map"
awk -v map="$style_map" -v pkg="$app_pkg" '
  BEGIN { while ((getline line < map) > 0) { split(line, m, " "); style[m[1]] = m[2] } }
  { name = $2; if ($1 == "style" && ($2 in style)) name = style[$2]
    printf "%s:%s/%s = %s\n", pkg, $1, name, $3 }' "$hand_ids" > "$android_dir/stable-ids.txt"

# 4. Framework attributes newer than Debian's framework-res (API 29), as a second -I. aapt2 refuses package id
#    0x01, so this one tiny APK is made with aapt (v1) -x.
aapt package -f -x -M "$extras_src/AndroidManifest.xml" -S "$extras_src/res" -F "$android_dir/android-extras.apk"

# 5. aapt2 compile (one archive per res dir) + link. Every res dir is an overlay (-R); the last one wins, so
#    the libraries come first and the app last.
flat=$android_dir/flat
rm -rf "$flat" "$gen" "$android_dir/resources.ap_"
mkdir -p "$flat" "$gen"
overlays=()
i=0
for r in "${lib_res[@]}"; do
  i=$((i + 1))
  aapt2 compile --dir "$r" -o "$flat/lib$i.flata"
  overlays+=(-R "$flat/lib$i.flata")
done
aapt2 compile --dir "$app_res" -o "$flat/app.flata"
overlays+=(-R "$flat/app.flata")
asset_args=()
[ -d "$app_assets" ] && asset_args=(-A "$app_assets")
extra=$(IFS=:; echo "${extra_pkgs[*]}")
set -x
aapt2 link -o "$android_dir/resources.ap_" \
  --manifest "$manifest" \
  -I "$framework" -I "$android_dir/android-extras.apk" \
  --auto-add-overlay "${overlays[@]}" "${asset_args[@]}" \
  --stable-ids "$android_dir/stable-ids.txt" \
  --java "$gen" --extra-packages "$extra"
{ set +x; } 2>/dev/null

# 6. The app's own R: check aapt2 gave every hand-written id, then keep aapt2's version out of the sources.
app_r=$gen/${app_pkg//.//}/R.java
awk '
  /static final class [A-Za-z_]+/ { for (i = 1; i <= NF; i++) if ($i == "class") { t = $(i + 1); sub(/\{.*/, "", t) } }
  /static final int [A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+/ {
    l = $0; sub(/.*static final int /, "", l); split(l, a, / *= */); v = a[2]; sub(/;.*/, "", v)
    print t, a[1], tolower(v)
  }' "$app_r" | sort > "$android_dir/aapt-r.txt"
# R.java names many resources of the larger program that this project does not hold: only those that
# exist must carry R.java's id.
mismatch=$(join -j1 <(awk '{print $1":"$2, $3}' "$hand_ids" | sort) <(awk '{print $1":"$2, $3}' "$android_dir/aapt-r.txt" | sort) | awk '$2 != $3')
if [ -n "$mismatch" ]; then
  echo "android-res.sh: these resources did not get their R.java id (type:name R.java-id aapt2-id):" >&2
  echo "$mismatch" >&2
  exit 1
fi
mv "$app_r" "$android_dir/aapt-app-R.java"

# 7. Robolectric's build-system API (read by org.robolectric.internal.DefaultManifestFactory).
cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$manifest
android_resource_apk=$android_dir/resources.ap_
android_custom_package=$app_pkg
EOF

echo "$aar_sig" > "$stamp"
echo "android-res.sh: $(ls "$out/aar/main" | wc -l) main AARs, $(ls "$out/aar/test" | wc -l) test AARs, ${#lib_res[@]} with resources, R for ${#extra_pkgs[@]} library packages, $(wc -l < "$hand_ids") pinned ids"
