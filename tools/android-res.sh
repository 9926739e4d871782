#!/usr/bin/env bash
# generate-sources: aapt v1 links src/main/res + the res/ of every AAR on the class path against framework-res (API 29).
# R.java for the manifest package, each EXTRA_PACKAGE and each AAR package with a non-empty R.txt; AP_FILE for Robolectric.
# usage: android-res.sh CLASSPATH R_JAVA_DIR AP_FILE WORK_DIR [EXTRA_PACKAGE...]
set -euo pipefail
cp="$1" rdir="$2" apk="$3" work="$4"; shift 4
rm -rf "$rdir" "$work"; mkdir -p "$rdir" "$work/_ids/res/values" "$(dirname "$apk")"; res=(-S src/main/res); pkgs=("$@")
IFS=: read -ra entries <<< "$cp"
for jar in "${entries[@]}"; do
  aar="${jar%.jar}.aar"; [ -f "$aar" ] || continue; d="$work/$(basename "${jar%.jar}")"   # aar-prep's jar sits beside its .aar
  unzip -qo "$aar" 'res/*' R.txt AndroidManifest.xml -d "$d" 2>/dev/null || true   # exit 11: a name is absent
  if [ -d "$d/res" ]; then   # aapt2-only syntax that aapt v1 rejects: <id name=../>, format= on an android: attr in a styleable
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
    res+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)"); fi
done
{ echo '<resources>'; grep -rhoE '@\+id/[A-Za-z0-9_.]+' src/main/res "$work" --include='*.xml' | cut -d/ -f2 | sort -u |
  sed 's#.*#<item type="id" name="&"/>#'; echo '</resources>'; } > "$work/_ids/res/values/ids.xml"   # aapt v1: @id/x needs @+id/x first
res+=(-S "$work/_ids/res"); assets=(); if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
extra=$(printf '%s\n' "${pkgs[@]}" | grep . | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$rdir" --extra-packages "$extra" -F "$apk"
echo "android-res: $(( ${#res[@]} / 2 )) res dirs; R.java for the manifest package and $extra"
