#!/bin/bash
# Unpacks the AARs and the apklib that maven-dependency-plugin copied into target/aars:
# their classes go to target/classes, the apklib's circle indicator to target/generated-sources/apklib,
# Robolectric's androidx.test AAR classes to target/test-classes,
# and every res/ folder goes to aapt, which writes R for the app and for each library package.
set -e
FRAMEWORK_RES="$1"
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/aar $T/generated-sources/r $T/generated-sources/apklib
RES_ARGS=()
PKGS=()
for f in $T/aars/*.aar $T/aars/*.apklib; do
  name=$(basename "$f")
  dir=$T/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$f" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      case "$jar" in */android-support-v4*.jar) continue;; esac  # an old copy of the support library
      [ -f "$jar" ] && { unzip -qo "$jar" -d $T/classes -x 'META-INF/*' || [ $? = 11 ]; }
    done
    # of the apklib's sources the app needs only the circle indicator (the others clash with SDK 35)
    [ -d "$dir/src" ] && mkdir -p $T/generated-sources/apklib/com/viewpagerindicator \
      && cp "$dir"/src/com/viewpagerindicator/{CirclePageIndicator,PageIndicator}.java $T/generated-sources/apklib/com/viewpagerindicator/
  fi
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && RES_ARGS+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && PKGS+=("$pkg")
done
# Robolectric's androidx.test AARs: their classes belong on the test class path
mkdir -p $T/test-classes
for f in $T/test-aars/*.aar; do
  [ -f "$f" ] && unzip -p "$f" classes.jar > $T/test-aar.jar && unzip -qo $T/test-aar.jar -d $T/test-classes
done
rm -f $T/test-aar.jar
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r \
  -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
  --extra-packages "$EXTRA" -I "$FRAMEWORK_RES" -F $T/resources.ap_
