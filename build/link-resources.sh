#!/usr/bin/env bash
# Links the app's resources with those of its AAR dependencies through Debian's aapt.
#   r    unpacks each AAR that Maven copied to target/aar, puts their classes into
#        target/aar-classes and writes the R classes
#   apk  packs the stand-in manager plug-in (stubs/manager, compiled with the tests) as assets/plugins/manager.zip and
#        writes the resource apk that Robolectric reads
set -e
cd "$(dirname "$0")/.."
T=target
if [ "$1" = r ]; then
  for aar in $T/aar/*.aar; do mkdir -p "${aar%.aar}" && (cd "${aar%.aar}" && jar xf "../$(basename "$aar")"); done
fi
res=()
pkgs=
for aar in $T/aar/*/; do
  [ -d "$aar/res" ] && res+=(-S "$aar/res")
  [ -s "$aar/R.txt" ] && pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
done
link=(aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}"
      -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}")
if [ "$1" = r ]; then
  mkdir -p $T/aar-classes $T/generated-sources/r
  for jar in $T/aar/*/classes.jar; do (cd $T/aar-classes && jar xf "../../$jar"); done
  "${link[@]}" -J $T/generated-sources/r
else
  rm -rf $T/assets $T/manager
  mkdir -p $T/assets/plugins $T/manager/android
  (cd $T/test-classes && jar cf ../manager/android/plugin.apk com/britenia/sunday)
  cp stubs/manager/app.json $T/manager/
  (cd $T/manager && jar cfM ../assets/plugins/manager.zip app.json android)
  "${link[@]}" -A $T/assets -F $T/resources.ap_
fi
