#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the AARs' classes on Maven's class paths, builds the resource
# apk and the R classes of com.example and every library package with Debian's aapt, and writes
# Robolectric's test_config.properties. Argument: the project's base directory.
set -euo pipefail
cd "$1"
target=$PWD/target
work=$target/aar
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$work" "$target/r-gen"
mkdir -p "$work" "$target/r-gen" "$target/classes" "$target/test-classes/com/android/tools"

# unpack AAR DEST: the AAR's classes.jar and libs/*.jar go to DEST (unzip exits 11 when no name matches).
unpack() {
  local dir=$work/$(basename "$1" .aar)
  mkdir -p "$dir"
  unzip -qo "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qo "$jar" -d "$2" -x META-INF/MANIFEST.MF 'META-INF/versions/*' module-info.class || [ $? -eq 11 ]
  done
}

compile_aars=$(tr ':' '\n' < "$target/aars-compile.txt")
res_args=()
packages=()
for aar in $compile_aars; do
  unpack "$aar" "$target/classes"
  dir=$work/$(basename "$aar" .aar)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 knows neither aapt2's <id name="x"/> shorthand nor android:lStar (API 31).
    find "$dir/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
for aar in $(tr ':' '\n' < "$target/aars-test.txt"); do
  grep -qxF "$aar" <<< "$compile_aars" || unpack "$aar" "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$framework" -J "$target/r-gen" -F "$target/resources.ap_" --extra-packages "$extra"
javac --release 17 -nowarn -d "$target/classes" $(find "$target/r-gen" -name R.java)

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.example
EOF
