#!/usr/bin/env bash
# Run by Maven in generate-sources: fetches Capacitor from npm, unpacks the AARs that
# target/aar holds (their classes beside ours), and has aapt make R and the resource apk.
set -euo pipefail
cd "$(dirname "$0")"
npm ci --ignore-scripts --no-audit --no-fund --silent
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar-unpacked target/assets
mkdir -p target/aar-unpacked target/classes target/test-classes target/generated-sources/r target/assets
res=(-S "$capacitor/res")
packages=com.getcapacitor.android
for aar in target/aar/*/*.aar; do
  scope=$(basename "$(dirname "$aar")")
  dir=target/aar-unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  classes=target/classes
  [ "$scope" = test ] && classes=target/test-classes
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
  [ "$scope" = test ] && continue
  if [ -d "$dir/res" ]; then
    # Debian's aapt rejects the short <id name=...> form in values.
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
  fi
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
done
cp -r "$capacitor/assets/." src/main/assets/. target/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A target/assets \
  -J target/generated-sources/r -F target/resources.ap_ --extra-packages "$packages"
