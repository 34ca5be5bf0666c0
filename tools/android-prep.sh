#!/usr/bin/env bash
# Turns the AARs that maven-dependency-plugin copied into target/aar/{main,all} into
# what a Gradle Android build would have made:
#   1. classes.jar (+ libs/*.jar) of each compile/runtime AAR unpacked into target/classes,
#      of each test-only AAR into target/test-classes (so every class path sees them);
#      META-INF/*.kotlin_module files get a unique name, META-INF/services files are merged.
#   2. aapt (Debian, Android 10) links the app's res/ with every AAR's res/ (against the
#      framework resources of android-all 14) into
#      target/android/resources.ap_ (for Robolectric) and writes R.java for every
#      library package into target/generated-sources/aapt (compiled by javac).
#      If the app ships its own R.java, its ids are pinned with a generated public.xml
#      and no R is generated for the app package.
#   3. target/test-classes/com/android/tools/test_config.properties tells Robolectric
#      where the manifest and the resource APK are.
# Usage: tools/android-prep.sh <basedir> <build dir> <framework resources: android-all-14 jar>
# (aapt 10 cannot read android-all 15's resources.arsc, and Debian's framework-res.apk is
#  API 29, which lacks attributes such as android:lStar that androidx.core uses)
set -euo pipefail
base=$(cd "$1" && pwd)
target=$2
FRAMEWORK=$3
here=$(cd "$(dirname "$0")" && pwd)
"$here/ensure-aapt.sh"
MANIFEST=$base/src/main/AndroidManifest.xml
RES=$base/src/main/res
work=$target/android
gen=$target/generated-sources/aapt
classes=$target/classes
testclasses=$target/test-classes
mkdir -p "$work" "$classes" "$testclasses"

app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
app_r=$base/src/main/java/${app_pkg//.//}/R.java

# ---- 1. unpack AARs (skipped when the set of AARs did not change) -------------------
stamp=$work/aars.stamp
new_stamp=$(cd "$target/aar" && find . -name '*.aar' -printf '%P %s\n' | sort | md5sum)
if [ ! -f "$stamp" ] || [ "$(cat "$stamp")" != "$new_stamp" ]; then
  # nothing has been compiled yet in this build (phase generate-sources): start clean
  rm -rf "$work/exploded" "$classes" "$testclasses"
  mkdir -p "$work/exploded" "$classes" "$testclasses"
  for aar in "$target"/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$work/exploded/$name
    unzip -q -o "$aar" -d "$dir"
    # aapt (v1) does not know aapt2's <id name="x"/> shorthand
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -exec \
        sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    fi
    if [ -f "$target/aar/main/$name.aar" ]; then dest=$classes; else dest=$testclasses; fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] || continue
      unzip -q -o "$jar" -d "$dest" -x 'META-INF/MANIFEST.MF' 'META-INF/*.kotlin_module' \
        'META-INF/services/*' 'module-info.class' 'META-INF/versions/*' >/dev/null 2>&1
      # Kotlin reads every META-INF/*.kotlin_module of a class path root: keep all of them
      for km in $(unzip -Z1 "$jar" 'META-INF/*.kotlin_module' 2>/dev/null || true); do
        mkdir -p "$dest/META-INF"
        unzip -p "$jar" "$km" > "$dest/META-INF/${name}__$(basename "$km")"
      done
      # ServiceLoader files of several AARs may share a name: concatenate them
      for svc in $(unzip -Z1 "$jar" 'META-INF/services/*' 2>/dev/null | grep -v '/$' || true); do
        mkdir -p "$dest/META-INF/services"
        { unzip -p "$jar" "$svc"; echo; } >> "$dest/$svc"
      done
    done
  done
  echo "$new_stamp" > "$stamp"
fi

# ---- 2. resources ----------------------------------------------------------------------
# the app's res, plus a public.xml that pins the ids of a hand-written R.java
rm -rf "$work/res-app"
mkdir -p "$work/res-app"
[ -d "$RES" ] && cp -r "$RES"/. "$work/res-app/"
if [ -f "$app_r" ] && [ -d "$RES" ]; then
  mkdir -p "$work/res-app/values"
  awk '
    /static final class [a-z_]+/ { for (i = 1; i <= NF; i++) if ($i == "class") type = $(i + 1) }
    /public static (final )?int [A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+;/ {
      line = $0; sub(/.*int /, "", line); split(line, kv, /[ =;]+/)
      if (type == "style") gsub(/_/, ".", kv[1])   # R field Theme_App is style Theme.App
      printf "    <public type=\"%s\" name=\"%s\" id=\"%s\" />\n", type, kv[1], kv[2]
    }
    BEGIN { print "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>" }
    END { print "</resources>" }' "$app_r" > "$work/public-all.xml"
  # pin only what res/ defines: R.java may list more than the app ships
  { for f in "$RES"/*/*; do d=${f%/*}; d=${d##*/}; n=${f##*/}; echo "${d%%-*} ${n%%.*}"; done
    cat "$RES"/values*/*.xml | sed -n 's/.*<\([a-z]*\) name="\([^"]*\)".*/\1 \2/p' | sed 's/\./_/g'
  } | sort -u > "$work/defined.txt"
  awk 'NR == FNR { have[$1 " " $2] = 1; next }
    /<public / { match($0, /type="[^"]*"/); t = substr($0, RSTART + 6, RLENGTH - 7)
      match($0, /name="[^"]*"/); n = substr($0, RSTART + 6, RLENGTH - 7); k = n; gsub(/\./, "_", k)
      if (!have[t " " k]) next }
    { print }' "$work/defined.txt" "$work/public-all.xml" > "$work/res-app/values/zz_public_from_R.xml"
fi

# the manifest Robolectric reads; ui-test-manifest's ComponentActivity is added when present
cp "$MANIFEST" "$work/AndroidManifest.xml"
if ls "$target"/aar/all/*ui-test-manifest*.aar >/dev/null 2>&1 && ! grep -q 'androidx.activity.ComponentActivity' "$MANIFEST"; then
  sed -i 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' "$work/AndroidManifest.xml"
fi

res_args=(-S "$work/res-app")
pkgs=()
for dir in "$work"/exploded/*/; do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ] && [ -n "$pkg" ] && [ "$pkg" != "$app_pkg" ]; then pkgs+=("$pkg"); fi
done
mapfile -t pkgs < <(printf '%s\n' "${pkgs[@]}" | grep . | sort -u)
if [ -f "$app_r" ] && [ ${#pkgs[@]} -eq 0 ]; then
  r_args=(--custom-package "$app_pkg.unused_r")   # keep aapt away from the app's own R
  extra=()
elif [ -f "$app_r" ]; then
  r_args=(--custom-package "${pkgs[0]}")
  extra=("${pkgs[@]:1}")
else
  r_args=()
  extra=("${pkgs[@]}")
fi
rm -rf "$gen"
mkdir -p "$gen"
extra_list=$(IFS=:; echo "${extra[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$work/AndroidManifest.xml" -I "$FRAMEWORK" "${res_args[@]}" \
  "${r_args[@]}" ${extra_list:+--extra-packages "$extra_list"} \
  -J "$gen" -F "$work/resources.ap_" > "$work/aapt.log" 2>&1 || { cat "$work/aapt.log" >&2; exit 1; }

# ---- 3. Robolectric's build-system properties -----------------------------------------
mkdir -p "$testclasses/com/android/tools"
cat > "$testclasses/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$work/AndroidManifest.xml
android_resource_apk=$work/resources.ap_
android_custom_package=$app_pkg
EOF
echo "[android-prep] $(ls "$target"/aar/all/*.aar | wc -l) AARs, R for ${#pkgs[@]} library packages, $work/resources.ap_"
