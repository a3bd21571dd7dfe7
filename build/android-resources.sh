#!/usr/bin/env bash
# Run by Maven in generate-sources (pom.xml). Unpacks the AARs that maven-dependency-plugin copied
# into target/aar, puts their classes on the class path (compile-scope ones in target/classes, the
# others in target/test-classes), and links the app's and the libraries' resources with Debian's
# aapt2 into target/portal.apk, with the ids that the committed R.java gives. It writes the
# libraries' R classes and the Robolectric test config that points at the apk.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-unpacked" "$T/flat" "$T/generated-sources/r"
mkdir -p "$T/aar-unpacked" "$T/flat" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

libraries=()
for aar in "$T"/aar/main/*.aar "$T"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar-unpacked/$name"
  unzip -qo "$aar" -d "$dir"
  classes="$T/classes"
  [[ $aar == "$T/aar/test/"* ]] && classes="$T/test-classes"
  [[ -f $dir/classes.jar ]] && unzip -qo "$dir/classes.jar" -d "$classes"
  if [[ -d $dir/res ]]; then
    aapt2 compile --dir "$dir/res" -o "$T/flat/$name.zip"
    libraries+=("$T/flat/$name.zip")
  fi
done

# The framework stand-in (stubs/android) adds the two API 31 attributes that Debian's lacks.
aapt2 compile --dir stubs/android/res -o "$T/flat/android-stub.zip"
aapt2 link -x -o "$T/android-stub.apk" --manifest stubs/android/AndroidManifest.xml \
  "$T/flat/android-stub.zip"

# Every id that R.java lists is pinned; aapt2 names styles with dots where R.java has underscores.
awk '/static final class/ { type = $5 }
     /public static int/ { name = $4; if (type == "style") gsub("_", ".", name)
                           sub(";", "", $6); print "com.torvonix.portal:" type "/" name " = " $6 }' \
  src/main/java/com/torvonix/portal/R.java > "$T/stable-ids.txt"

aapt2 compile --dir src/main/res -o "$T/flat/app.zip"
assets=()
[[ -d src/main/assets ]] && assets=(-A src/main/assets)
aapt2 link -o "$T/portal.apk" -I "$FRAMEWORK" -I "$T/android-stub.apk" \
  --manifest src/main/AndroidManifest.xml "${assets[@]}" --auto-add-overlay \
  --stable-ids "$T/stable-ids.txt" --java "$T/generated-sources/r" \
  --extra-packages androidx.core:androidx.activity:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup \
  "${libraries[@]}" -R "$T/flat/app.zip"
# The app keeps its committed R.java.
rm "$T/generated-sources/r/com/torvonix/portal/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$T/portal.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
EOF
