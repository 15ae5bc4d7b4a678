#!/usr/bin/env bash
# Run by maven-antrun-plugin in generate-sources (after dependency:copy-dependencies put the
# AAR files in target/aar-files/{main,test}). It
#  1. unpacks every AAR into target/aars/{main,test}/<groupId>.<artifactId>/
#  2. puts each AAR's classes.jar and libs/*.jar classes into target/classes (main) or
#     target/test-classes (test), which are on javac's/kotlinc's/surefire's class paths
#  3. runs Debian's aapt once over src/main/res + every AAR's res/ to write R.java for the app
#     package, com.pelbefen and every library package, and a resources apk for Robolectric
#  4. writes com/android/tools/test_config.properties into target/test-classes
set -euo pipefail
BASE="$(cd "$(dirname "$0")/.." && pwd)"
T="$BASE/target"
APP_PKG=com.pelbefen.expenses
# R classes with the same ids; IDsAuthentication reads com.pelbefen.authenticationids.R unqualified
EXTRA_APP_PKGS=com.pelbefen:com.pelbefen.authenticationids
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}

extract() { # zip dest
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"
  else (cd "$2" && jar xf "$1"); fi
}

# 1 + 2
for scope in main test; do
  classes="$T/classes"; [ "$scope" = test ] && classes="$T/test-classes"
  mkdir -p "$classes"
  for aar in "$T"/aar-files/$scope/*.aar; do
    [ -e "$aar" ] || continue
    name="$(basename "$aar" .aar)"
    dir="$T/aars/$scope/$name"
    stamp="$dir/.unpacked"
    if [ ! -e "$stamp" ] || [ "$aar" -nt "$stamp" ]; then
      rm -rf "$dir"
      extract "$aar" "$dir"
      for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$j" ] || continue
        extract "$j" "$classes"
      done
      touch "$stamp"
    fi
  done
  rm -rf "$classes/META-INF/MANIFEST.MF"
done

# 3
R_OUT="$T/generated-sources/r"        # app R classes: read by kotlinc (sourceDirs), compiled by javac
RLIB_OUT="$T/generated-sources/r-lib" # library R classes: javac only
rm -rf "$R_OUT" "$RLIB_OUT"; mkdir -p "$R_OUT" "$RLIB_OUT"
args=(-S "$BASE/src/main/res")            # app resources first: they win
pkgs=()
for dir in "$T"/aars/main/*/; do
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then args+=(-S "$dir/res"); fi
  # a library whose R.txt is not empty has code that may read <its package>.R
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
libpkgs="$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)"
assets=()
[ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")

"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK_RES" \
  -J "$RLIB_OUT" \
  --custom-package "$APP_PKG" \
  --extra-packages "$EXTRA_APP_PKGS:$libpkgs" \
  -F "$T/resources.ap_" \
  "${args[@]}" "${assets[@]}"
# aapt also writes a Manifest class for each package; the app keeps its own expenses/Manifest.java
find "$RLIB_OUT" -name Manifest.java -delete
for p in "$APP_PKG" ${EXTRA_APP_PKGS//:/ }; do
  d="${p//.//}"; mkdir -p "$R_OUT/$d"; mv "$RLIB_OUT/$d/R.java" "$R_OUT/$d/R.java"
done

# 4
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
EOF
