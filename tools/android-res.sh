#!/usr/bin/env bash
# Runs in generate-sources (exec-maven-plugin), after maven-dependency-plugin:copy-dependencies put every AAR
# into target/aars/main (compile/runtime scope) and target/aars/test (test scope).
#  1. unzips each AAR beside itself, patches its res/ for aapt1
#  2. unzips its classes.jar (+ libs/*.jar) into target/classes (test AARs: target/test-classes)
#  3. aapt: R.java for the app package and every AAR package -> target/generated-sources/r
#           resource apk (binary resources) for Robolectric   -> target/android/resources.ap_
# Needs: apt-get install aapt android-framework-res (plus unzip, perl: in Debian's base image).
set -euo pipefail
BASE=$1          # ${project.basedir}
TARGET=$2        # ${project.build.directory}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
MANIFEST=$BASE/src/main/AndroidManifest.xml
RES=$BASE/src/main/res
ASSETS=$BASE/src/main/assets
GEN=$TARGET/generated-sources/r
OUT=$TARGET/android

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

rm -rf "$GEN" "$OUT"
mkdir -p "$GEN" "$OUT/assets" "$TARGET/classes" "$TARGET/test-classes"

res_args=()
pkgs=()
for scope in main test; do
  dest=$TARGET/classes; [ "$scope" = test ] && dest=$TARGET/test-classes
  [ -d "$TARGET/aars/$scope" ] || continue
  # sorted: androidx.* comes before com.android.support.*, so androidx wins duplicate classes (unzip -n)
  for aar in $(ls "$TARGET/aars/$scope"/*.aar 2>/dev/null | sort); do
    d=${aar%.aar}
    rm -rf "$d"; unzip -qo "$aar" -d "$d"
    name=$(basename "$d")

    # --- classes (exit 11 = nothing matched, e.g. umbrella AARs whose classes.jar is empty) ---
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] || continue
      # -q doesn't quiet the "excluded filename not matched" cautions on stderr: drop them
      unzip -qn "$j" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' -d "$dest" \
        2> >(grep -v '^caution: excluded filename not matched' >&2) || [ $? -eq 11 ]
    done

    # --- resources ---
    if [ -d "$d/res" ]; then
      # AAR values are written for aapt2; make them digestible for aapt1:
      #  <id name="x"/>                                -> <item type="id" name="x"/>
      #  <attr format="..." name="android:x"/> (styleable) -> drop the format (the framework defines it)
      find "$d/res" -path '*/values*' -name '*.xml' -exec perl -pi -e '
        s#<id\s+name="([^"]*)"\s*/>#<item type="id" name="$1"/>#g;
        s#<attr\s+format="[^"]*"\s+name="(android:[^"]*)"#<attr name="$1"#g;
        s#<attr\s+name="(android:[^"]*)"\s+format="[^"]*"#<attr name="$1"#g;
      ' {} +
      #  forward references (@id/x before @+id/x in the same file) fail in aapt1: make every @id/ a @+id/
      find "$d/res" -name '*.xml' ! -path '*/values*' -exec perl -pi -e 's#"\@id/#"\@+id/#g' {} +
    fi
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
    if [ -d "$d/assets" ]; then cp -r "$d/assets/." "$OUT/assets/"; fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
    if [ -n "$pkg" ] && [ -s "$d/R.txt" ]; then pkgs+=("$pkg"); fi
  done
done
[ -d "$ASSETS" ] && cp -r "$ASSETS/." "$OUT/assets/"

# rpl.android.cscs.common, .fragments and rpl.android.smartcard.cscs use their own package's R
pkgs+=(rpl.android.cscs.common rpl.android.cscs.fragments rpl.android.smartcard.cscs)
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
cp "$MANIFEST" "$OUT/AndroidManifest.xml"

"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" -I "$FRAMEWORK" \
  -S "$RES" "${res_args[@]}" \
  -A "$OUT/assets" \
  -J "$GEN" --extra-packages "$extra" \
  -F "$OUT/resources.ap_"
