#!/usr/bin/env bash
# Prepares Android resources/classes for a Maven (no Gradle, no SDK) build.
#  1. unpacks every AAR Maven resolved (lists written by dependency:build-classpath)
#  2. puts each AAR's classes.jar (+ libs/*.jar) into target/classes (main AARs)
#     or target/test-classes (test-only AARs), so they are on the class paths
#  3. rewrites AAR res syntax that AAPT1 does not accept
#  4. builds a tiny "android" package APK that adds attrs newer than API 29 (android:lStar)
#  5. runs Debian's aapt (AAPT1): compiled resource APK + R.java for the app package,
#     the extra app packages and every AAR package that has an R.txt
#  6. writes com/android/tools/test_config.properties for Robolectric
set -euo pipefail

usage() { echo "usage: $0 BASEDIR TARGETDIR APP_PACKAGE EXTRA_APP_PACKAGES(: separated, may be empty)" >&2; exit 2; }
[ $# -ge 3 ] || usage
BASEDIR=$(cd "$1" && pwd); TARGET=$2; APP_PACKAGE=$3; EXTRA_APP_PACKAGES=${4:-}
mkdir -p "$TARGET"; TARGET=$(cd "$TARGET" && pwd)
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
APP_RES=$BASEDIR/src/main/res
APP_ASSETS=$BASEDIR/src/main/assets
WORK=$TARGET/android
AARS=$WORK/aars
GEN=$TARGET/generated-sources/android-r
TESTRES=$TARGET/generated-test-resources/android

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

rm -rf "$AARS" "$GEN" "$TESTRES" "$WORK/extra-attrs"
mkdir -p "$AARS" "$GEN" "$TESTRES/com/android/tools" "$TARGET/classes" "$TARGET/test-classes"

# unzip is much faster than the JDK's jar tool (one JVM start per archive)
if command -v unzip >/dev/null; then extract() { unzip -qq -o "$1" -d "$2" -x 'META-INF/MANIFEST.MF' 2>/dev/null || [ $? -eq 11 ]; }
else extract() { (cd "$2" && jar xf "$1" && rm -f META-INF/MANIFEST.MF); }; fi

split() { [ -s "$1" ] && tr ':' '\n' < "$1" | grep -v '^$' || true; }
mapfile -t MAIN_AARS < <(split "$WORK/aars-main.txt")
mapfile -t ALL_AARS < <(split "$WORK/aars-test.txt")

declare -A IS_MAIN=()
for a in "${MAIN_AARS[@]}"; do IS_MAIN[$a]=1; done

RES_ARGS=(); EXTRA_PKGS=(); LIB_R=()
[ -n "$EXTRA_APP_PACKAGES" ] && EXTRA_PKGS+=(${EXTRA_APP_PACKAGES//:/ })
# dependency:build-classpath lists artifacts nearest-first (dependents before their
# dependencies), which is the overlay priority aapt wants (first -S wins).
for aar in "${ALL_AARS[@]}"; do
  name=$(basename "$aar" .aar)
  dir=$AARS/$name
  mkdir -p "$dir"
  extract "$aar" "$dir"
  if [ -n "${IS_MAIN[$aar]:-}" ]; then dest=$TARGET/classes; else dest=$TARGET/test-classes; fi
  for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$j" ] && extract "$j" "$dest"
  done
  if [ -d "$dir/res" ]; then
    # AAPT1 does not know <id name=".."/> (aapt2 short form) nor a format on android: attrs
    find "$dir/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
    RES_ARGS+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ] && LIB_R+=("$pkg=$dir/R.txt")
  fi
done

# Attributes of the "android" package that are newer than framework-res.apk (API 29) but are
# referenced by AAR resources. Same public ids as in the real platform (android-all 35 has them).
mkdir -p "$WORK/extra-attrs/res/values"
cat > "$WORK/extra-attrs/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$WORK/extra-attrs/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
</resources>
XML
cat > "$WORK/extra-attrs/res/values/public.xml" <<'XML'
<resources>
  <public type="attr" name="lStar" id="0x0101064c"/>
</resources>
XML
"$AAPT" package -f -x -M "$WORK/extra-attrs/AndroidManifest.xml" -S "$WORK/extra-attrs/res" -F "$WORK/extra-attrs.apk"

ASSET_ARGS=(); [ -d "$APP_ASSETS" ] && ASSET_ARGS=(-A "$APP_ASSETS")
EXTRA_LIST=$(printf '%s\n' "${EXTRA_PKGS[@]}" | sort -u | paste -sd: -)
# aapt prints harmless warnings about the second "android" package (entry count / entry index)
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" -S "$APP_RES" "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" \
  -I "$FRAMEWORK_RES" -I "$WORK/extra-attrs.apk" \
  ${EXTRA_LIST:+--extra-packages "$EXTRA_LIST"} \
  -J "$GEN" --output-text-symbols "$WORK" \
  -F "$WORK/resources.ap_" 2> >(grep -v -E 'entry count inconsistent|is beyond type entryCount' >&2)

# R classes of the AAR packages (what AGP does): only the symbols of each library's own R.txt,
# with the final ids of the app's R.txt. Much smaller than a full R per --extra-packages.
gen_lib_r() { # $1 package, $2 library R.txt
  local out=$GEN/${1//.//}/R.java
  mkdir -p "$(dirname "$out")"
  awk -v pkg="$1" '
    FNR == NR { app[$2 " " $3] = $0; next }
    {
      key = $2 " " $3
      if (!(key in app) || (key in seen)) next
      seen[key] = 1
      if (!($2 in types)) { types[$2] = 1; order[++n] = $2 }
      split(app[key], f, " ")
      if (f[1] == "int[]") { v = app[key]; sub(/^[^{]*/, "", v); body[$2] = body[$2] "    public static final int[] " f[3] " = " v ";\n" }
      else body[$2] = body[$2] "    public static final int " f[3] " = " f[4] ";\n"
    }
    END {
      printf "/* generated by android-resources.sh from R.txt */\npackage %s;\n\npublic final class R {\n", pkg
      for (i = 1; i <= n; i++) printf "  public static final class %s {\n%s  }\n", order[i], body[order[i]]
      print "}"
    }' "$WORK/R.txt" "$2" > "$out"
}
LIB_PKGS=()
for entry in "${LIB_R[@]}"; do
  pkg=${entry%%=*}
  case " ${LIB_PKGS[*]} ${EXTRA_PKGS[*]} " in *" $pkg "*) continue ;; esac
  gen_lib_r "$pkg" "${entry#*=}"; LIB_PKGS+=("$pkg")
done

cat > "$TESTRES/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$WORK/resources.ap_
android_merged_manifest=$MANIFEST
android_merged_assets=$APP_ASSETS
android_custom_package=$APP_PACKAGE
PROPS
echo "android-resources: ${#ALL_AARS[@]} AARs; full R for $APP_PACKAGE:$EXTRA_LIST; R.txt-based R for ${#LIB_PKGS[@]} AAR packages"
