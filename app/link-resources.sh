#!/usr/bin/env bash
# Links the app's res (first) and each library's res (from libs/) with Debian's aapt 1 into
# $2/resources.ap_, writes the libraries' R classes to $2/generated-sources/r (the app's R is the
# checked-in R.java), and tells Robolectric where the apk and manifest are.
set -euo pipefail
root=$1 target=$2
framework=/usr/share/android-framework-res/framework-res.apk
aars=$root/libs/target/aar-res
gen=$target/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen" "$target/test-classes/com/android/tools"
args=(-S "$root/src/main/res")
packages=()
for dir in "$aars"/*/; do
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  pkg=$(cat "$dir/package")
  [[ -n $pkg && " ${packages[*]} " != *" $pkg "* ]] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M "$root/src/main/AndroidManifest.xml" -I "$framework" \
  "${args[@]}" --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_"
rm "$gen/com/garnelor/deepimage/R.java"
# androidx.core's ColorStateListItem_android_lStar (an API 31 attribute) is read by material's widgets.
find "$gen" -name R.java -exec perl -pi -e \
  's/^(\s*public static int) ColorStateListItem_lStar\s*=\s*(\d+);/$&\n$1 ColorStateListItem_android_lStar = $2;/' {} +
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.garnelor.deepimage
PROPS
