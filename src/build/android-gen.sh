#!/usr/bin/env bash
# Android code generation for the Maven build; exec-maven-plugin runs it in generate-sources.
# Needs Debian's aapt, aidl, android-framework-res and unzip.
#   $1 = ${project.basedir}   $2 = ${project.build.directory}
# In : target/aar/main/*.aar, target/aar/test/*.aar   (maven-dependency-plugin copies them there)
# Out: target/generated-sources/android: R.java files and AIDL Java (build-helper adds it)
#      target/bint.ap_   resource APK (binary manifest, resources.arsc, res/) read by Robolectric
#      AAR classes in target/classes (main AARs) and target/test-classes (test-only AARs)
#      target/test-classes/com/android/tools/test_config.properties  (tells Robolectric the above)
set -euo pipefail
B=$1 T=$2
FW=/usr/share/android-framework-res/framework-res.apk   # API 29; aapt can't read android-all
X=$T/aar/x GEN=$T/generated-sources/android
rm -rf "$X" "$GEN"
mkdir -p "$X" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

# 1. Unpack each AAR to aar/x/<artifactId>, its classes.jar (+ libs/*.jar) to aar/x/<id>/classes.
for f in "$T"/aar/main/*.aar; do
  d=$X/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$d/classes"
  done
done
for f in "$T"/aar/test/*.aar; do   # test-only AARs (androidx.test:monitor, ...): classes only
  [ -f "$f" ] || continue
  unzip -qo "$f" classes.jar -d "$X/test"
  unzip -qo "$X/test/classes.jar" -d "$T/test-classes"
done
rm -rf "$T/aar/main" "$T/aar/test"   # copied afresh by every build: no stale versions

# 2. aapt 1 rejects three aapt2-era idioms in AndroidX AARs; rewrite them, same meaning:
#    <id name="x"/> (lifecycle, savedstate) -> <item type="id" name="x"/>;
#    <attr format=".." name="android:.."/> in a declare-styleable (constraintlayout) -> no format;
#    forward references "@id/x" in layouts (material) -> "@+id/x".
find "$X" -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e 's/<id name=/<item type="id" name=/g' \
  -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
find "$X" -path '*/res/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +

# 3. aapt 1: app resources first (they win), AAR resources as overlays. R.java for gcd.bint and,
#    with the same ids, for each AAR package whose code uses its R class.
S=() P=()
for d in "$X"/*/; do
  d=${d%/}; [ -f "$d/AndroidManifest.xml" ] || continue
  [ -d "$d/res" ] && S+=(-S "$d/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  grep -rqa --include='*.class' "${pkg//.//}/R\\$" "$X" && P+=("$pkg")
done
A=(); [ -d "$B/src/main/assets" ] && A=(-A "$B/src/main/assets")
aapt package -f -m --auto-add-overlay \
  -M "$B/src/main/AndroidManifest.xml" -I "$FW" \
  -S "$B/src/main/res" "${S[@]}" "${A[@]}" \
  --extra-packages "$(IFS=:; echo "${P[*]}")" \
  -J "$GEN" -F "$T/bint.ap_"
for d in "$X"/*/classes; do cp -r "$d/." "$T/classes/"; done

# 4. AIDL -> Java
find "$B/src/main/aidl" -name '*.aidl' -print0 |
  xargs -0 -r aidl --lang=java -I"$B/src/main/aidl" -o "$GEN"

# 5. Robolectric (binary resources mode) reads these keys from the test class path.
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/bint.ap_
android_custom_package=gcd.bint
EOF
