#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the classes of the AndroidX AARs on the class path
# (Maven and kotlinc read no .aar), and builds R.java and target/app.ap_ (manifest, resources,
# assets) with Debian's aapt for the app and for every AAR's package.
set -euo pipefail
target=target
aars="$target/aar"
gen="$target/generated-sources/r"
rm -rf "$aars" "$gen"
mkdir -p "$aars" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

# unzip exits 11 on an empty classes.jar (some -ktx AARs)
unpack_classes() { unzip -qo "$1" -d "$2" || [ $? -eq 11 ]; }

compile_cp=$(cat "$target/classpath-compile.txt")
res_args=()
packages=()
for aar in ${compile_cp//:/ }; do
  [[ $aar == *.aar ]] || continue
  dir="$aars/$(basename "$aar" .aar)"
  unzip -qo "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$dir" 2>/dev/null || [ $? -eq 11 ]
  [ -f "$dir/classes.jar" ] && unpack_classes "$dir/classes.jar" "$target/classes"
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  if [ -d "$dir/res" ]; then
    # Debian's aapt (v1) reads neither aapt2's <id/> shorthand nor android:lStar
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's#<id name="\([^"]*\)"[^>]*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
done

# AARs that only the tests use (Robolectric brings androidx.test ones)
for aar in $(tr ':' ' ' < "$target/classpath-test.txt"); do
  [[ $aar == *.aar && :$compile_cp: != *:$aar:* ]] || continue
  dir="$aars/test-$(basename "$aar" .aar)"
  unzip -qo "$aar" classes.jar -d "$dir" || [ $? -eq 11 ]
  [ -f "$dir/classes.jar" ] && unpack_classes "$dir/classes.jar" "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$target/app.ap_"
javac -nowarn -d "$target/classes" $(find "$gen" -name R.java)
echo "android_resource_apk=$(pwd)/$target/app.ap_" > "$target/test-classes/com/android/tools/test_config.properties"
