#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes on the output path and links all resources
# with Debian's aapt2 into R.java (for the app and each AAR package) and target/resources.ap_.
set -euo pipefail
target=$1; aapt2=/usr/lib/android-sdk/build-tools/debian/aapt2
mkdir -p "$target/classes" "$target/flat" "$target/generated-sources/r"
cd "$target/aars"
R=(); X=()
for f in *.aar; do
  d=${f%.aar}; mkdir -p "$d"; (cd "$d" && unzip -qo "../$f")
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$target/classes" -x 'META-INF/*' 2>/dev/null
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    [ -f "$target/flat/$d.zip" ] || "$aapt2" compile --dir "$d/res" -o "$target/flat/$d.zip"
    R+=("$target/flat/$d.zip")
    X+=(--extra-packages "$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
cd - >/dev/null
rm -f "$target/flat/app.zip"; "$aapt2" compile --dir src/main/res -o "$target/flat/app.zip"
"$aapt2" link -o "$target/resources.ap_" -I /usr/share/android-framework-res/framework-res.apk \
  -A src/main/assets --manifest src/main/AndroidManifest.xml --java "$target/generated-sources/r" --auto-add-overlay --non-final-ids \
  "${X[@]}" "${R[@]}" -R "$target/flat/app.zip"
