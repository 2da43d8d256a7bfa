#!/bin/bash
# Build step run by pom.xml (generate-sources): unpacks the AARs that maven-dependency-plugin copied,
# puts their classes into target/classes, and runs Debian's aapt over our res/ and theirs to make
# R.java (app and libraries) and the resource package that Robolectric reads.
set -e
aars=$1; gen=$2; target=$3
mkdir -p "$gen" "$target/classes" "$target/test-classes/com/android/tools"
res=(-S src/main/res)
pkgs=()
for aar in "$aars"/*.aar; do
	dir="$aars/unpacked/$(basename "$aar" .aar)"
	rm -rf "$dir"; mkdir -p "$dir"
	unzip -q -o "$aar" -d "$dir"
	for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
		[ -f "$jar" ] && { unzip -q -o "$jar" -x 'META-INF/*' -d "$target/classes" || [ $? = 11 ]; }
	done
	[ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
	if [ -s "$dir/R.txt" ]; then
		pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
	fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
# Debian's aapt predates <queries> and asks a name of every <provider>; the queries make no resources
sed '/<queries>/,/<\/queries>/d' src/main/AndroidManifest.xml > "$target/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -J "$gen" -M "$target/AndroidManifest.xml" "${res[@]}" -A src/main/assets \
	-I /usr/share/android-framework-res/framework-res.apk ${extra:+--extra-packages "$extra"} -F "$target/app.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=org.lanridex.app
PROPS
