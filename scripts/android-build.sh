#!/usr/bin/env bash
# The Android steps of the Maven build (process-sources phase):
#  1. unpacks each AAR's classes (target/lib-classes, copied into target/classes) and keeps its res/,
#  2. runs Debian's aapt over src/main/res and the AARs' res: R.java for the app, for every AAR
#     package, com.caldanor.baotou and com.cynenix.micms, plus the resource APK that Robolectric loads,
#  3. writes Robolectric's test_config.properties,
#  4. compiles the Kotlin sources (kotlinx.android.synthetic through kotlin-android-extensions).
# Arguments: the android-all jar, the exclude list of pom.xml (comma-separated globs under src/main/java).
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
android_jar=$1
excludes=$2
t=$root/target
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$t/aar-res" "$t/generated-sources/r" "$t/lib-classes" "$t/kotlin-classes"
mkdir -p "$t/classes" "$t/aar-res" "$t/generated-sources/r" "$t/lib-classes" "$t/kotlin-classes"
packages=com.caldanor.baotou:com.cynenix.micms
res_args=()
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar-res/$name
  mkdir -p "$dir"
  unzip -q -o "$aar" 'classes.jar' 'AndroidManifest.xml' 'res/*' -d "$dir" 2>/dev/null || true
  if [ -f "$dir/classes.jar" ]; then
    unzip -qq -o "$dir/classes.jar" -x 'META-INF/*' 'module-info.class' -d "$t/lib-classes" 2>/dev/null || true
  fi
  if [ -d "$dir/res" ]; then
    res_args+=(-S "$dir/res")
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    packages="$packages:$pkg"
  fi
done

aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" -A src/main/assets --extra-packages "$packages" \
  -I "$framework" -F "$t/app.ap_"

mkdir -p "$t/classes/com/android/tools"
cat > "$t/classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/app.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=com.caldanor.nmg
EOF

# Sources that the exclude list leaves in.
regex=$(echo "$excludes" | tr ',' '\n' | sed 's/^[[:space:]]*//;s/[[:space:]]*$//' | grep -v '^$' |
  sed 's/[.]/\\./g;s/\*\*/@@/g;s/\*/[^\/]*/g;s/@@/.*/g;s/^/^/;s/$/$/' | paste -sd'|' -)
(cd src/main/java && find . -name '*.java' -o -name '*.kt' | sed 's|^\./||' | { [ -n "$regex" ] && grep -Ev "$regex" || cat; }) \
  | sed 's|^|src/main/java/|' > "$t/app-sources.txt" || true
kt=$(grep -c '\.kt$' "$t/app-sources.txt" || true)
if [ "$kt" -gt 0 ]; then
  k=$t/kotlinc
  # kotlinc sees the libraries and R as classes, apart from the app's earlier output.
  cp=$android_jar:$t/lib-classes:$(tr ":" "\n" < "$t/compile-classpath.txt" | grep -v "\.aar$" | paste -sd:)
  javac -nowarn -encoding UTF-8 -d "$t/lib-classes" -cp "$android_jar" $(find "$t/generated-sources/r" -name '*.java')
  find stubs/android -name '*.java' > "$t/kotlin-extra.txt"
  java -Xmx2g -cp "$k/kotlin-compiler-embeddable-1.7.22.jar:$k/kotlin-stdlib-1.7.22.jar:$k/trove4j-1.0.20200330.jar:$k/kotlin-script-runtime-1.7.22.jar:$k/kotlin-reflect-1.7.22.jar:$k/annotations-13.0.jar:$k/kotlin-daemon-embeddable-1.7.22.jar" \
    org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -Xskip-metadata-version-check -Xnullability-annotations=@android.annotation:ignore -no-stdlib -no-reflect -jvm-target 17 \
    -nowarn -cp "$cp" -Xplugin="$k/kotlin-android-extensions-1.7.22.jar" \
    -P plugin:org.jetbrains.kotlin.android:package=com.caldanor.nmg \
    -P "plugin:org.jetbrains.kotlin.android:variant=main;$root/src/main/res" \
    -d "$t/kotlin-classes" $(cat "$t/app-sources.txt" "$t/kotlin-extra.txt")
fi
cp -r "$t/lib-classes/." "$t/kotlin-classes/." "$t/classes/"
