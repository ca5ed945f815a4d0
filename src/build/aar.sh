#!/usr/bin/env bash
# Build step (generate-sources): puts the classes of the AAR dependencies on the class path and
# compiles the app's resources with the AARs' resources in one aapt run (R classes for all).
# Usage: aar.sh <build directory>
set -euo pipefail
out="$1"
base="$(cd "$(dirname "$0")/../.." && pwd)"
framework=/usr/share/android-framework-res/framework-res.apk
[ -f "$framework" ] || { echo "aar.sh: $framework missing (apt-get install android-framework-res)" >&2; exit 1; }
command -v aapt >/dev/null || { echo "aar.sh: aapt missing (apt-get install aapt)" >&2; exit 1; }

work="$out/aar-x"
rm -rf "$work"; mkdir -p "$work" "$out/classes" "$out/test-classes"
res_args=(); packages=()
for scope_dir in "$out"/aar/*/; do
  scope=$(basename "$scope_dir")
  dest="$out/classes"; [ "$scope" = test ] && dest="$out/test-classes"
  for aar in "$scope_dir"*.aar; do
    [ -f "$aar" ] || continue
    name=$(basename "$aar" .aar)
    x="$work/$name"; mkdir -p "$x"
    (cd "$x" && unzip -qo "$aar")
    for jar in "$x/classes.jar" "$x"/libs/*.jar; do
      [ -f "$jar" ] && (cd "$dest" && unzip -qo "$jar" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/versions/*')
    done
    if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ] && [ "$scope" != test ]; then
      # Debian's aapt 1 takes ids only as <item type="id">, and its framework (API 29) lacks lStar.
      find "$x/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#android:lStar#android_lStar#g' {} +
      if grep -rqs 'android_lStar' "$x/res" && ! grep -rqs 'attr name="android_lStar" format' "$x/res"; then
        mkdir -p "$x/res/values"
        printf '<?xml version="1.0" encoding="utf-8"?>\n<resources><attr name="android_lStar" format="float"/></resources>\n' > "$x/res/values/lstar_attr.xml"
      fi
      res_args+=(-S "$x/res")
    fi
    if [ -s "$x/R.txt" ] && [ "$scope" != test ]; then
      pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
      [ -n "$pkg" ] && packages+=("$pkg")
    fi
  done
done

gen="$out/generated-sources/aapt"
rm -rf "$gen"; mkdir -p "$gen" "$out/aapt"
extra=()
[ ${#packages[@]} -gt 0 ] && extra=(--extra-packages "$(IFS=:; echo "${packages[*]}")")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I "$framework" "${extra[@]}" -J "$gen" -F "$out/aapt/resources.ap_"
