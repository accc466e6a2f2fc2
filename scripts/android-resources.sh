#!/usr/bin/env bash
# Does what Android's build would do with the AARs, for plain Maven (see pom.xml):
# puts each AAR's classes on the class path, compiles the app's and the AARs' resources with
# aapt into the resource package Robolectric reads, and writes R for the app and each library.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aars" "$T/generated-sources/r" "$T/r-txt"
mkdir -p "$T/aars" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/r-txt"

res_args=(-S src/main/res)
libs=()
unpack() { # $1: AAR file, $2: class folder
  local aar=$1 dir="$T/aars/$(basename "$1" .aar)"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2" -x 'META-INF/*' 2>/dev/null || true
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*' 2>/dev/null || true; done
  if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
  libs+=("$dir")
}
main=$(tr ':' '\n' < "$T/aars-main.txt" | grep . || true)
for aar in $main; do unpack "$aar" "$T/classes"; done
for aar in $(tr ':' '\n' < "$T/aars-test.txt" | grep . || true); do
  grep -qxF "$aar" <<< "$main" || unpack "$aar" "$T/test-classes"
done

aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I "$FRAMEWORK" "${res_args[@]}" -J "$T/generated-sources/r" \
  --output-text-symbols "$T/r-txt" -F "$T/resources.ap_"

# One R per library package, with the names of its R.txt and the values the app's R.txt gives.
for dir in "${libs[@]}"; do
  [ -s "$dir/R.txt" ] || continue
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)
  [ "$pkg" = com.belrato.filapp ] && continue
  cat "$dir/R.txt" >> "$T/r-txt/$pkg.txt"
done
for names in "$T"/r-txt/*.*.txt; do
  pkg=$(basename "$names" .txt)
  out="$T/generated-sources/r/${pkg//.//}/R.java"
  mkdir -p "$(dirname "$out")"
  sort -u "$names" | awk -v pkg="$pkg" '
    FNR == NR { key = $2 " " $3; type[key] = $1; $1 = $2 = $3 = ""; value[key] = substr($0, 4); next }
    { key = $2 " " $3; if (!(key in value) || seen[key]++) next
      body[$2] = body[$2] "    public static " type[key] " " $3 " = " value[key] ";\n" }
    END { print "package " pkg ";\n\npublic final class R {"
          for (c in body) print "  public static final class " c " {\n" body[c] "  }"
          print "}" }' "$T/r-txt/R.txt" - > "$out"
done

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.belrato.filapp
PROPS
