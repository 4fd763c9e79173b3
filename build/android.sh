#!/usr/bin/env bash
# Android steps Maven lacks, run in generate-sources from the project root: unpacks the AARs that
# copy-dependencies left in target/aars (classes into target/classes), builds R for the app and
# every AAR package and the resource package with Debian's aapt, and writes the test config that
# Robolectric's binary resource mode reads.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/aar $T/generated-sources/r $T/test-classes/com/android/tools
res=() packages=()
for aar in $T/aars/*.aar; do
	dir=$T/aar/$(basename "$aar" .aar)
	if [ ! -d "$dir" ]; then
		mkdir -p "$dir"
		unzip -qo "$aar" -d "$dir"
		[ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $T/classes
	fi
	[ -d "$dir/res" ] && res+=(-S "$dir/res")
	packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
	-I $FRAMEWORK -J $T/generated-sources/r -F $T/app.ap_ --extra-packages "$extra"
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=com.brilarix.lite
EOF
