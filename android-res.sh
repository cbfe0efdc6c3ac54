#!/usr/bin/env bash
# Unpacks the support library's AARs (classes into target/classes) and runs Debian's aapt over the
# app's resources and theirs: R.java for each package, and target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/target"
mkdir -p classes generated-sources/r
for aar in aar/*.aar; do
  dir=${aar%.aar}
  mkdir -p "$dir"
  (cd "$dir" && jar xf "../$(basename "$aar")")
  if [ -f "$dir/classes.jar" ]; then (cd classes && jar xf "../$dir/classes.jar"); fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res \
  -S aar/com.android.support.appcompat-v7/res -S aar/com.android.support.support-compat/res \
  -S aar/com.android.support.coordinatorlayout/res \
  --extra-packages android.support.v7.appcompat:android.support.coordinatorlayout:android.support.compat \
  -J generated-sources/r -F resources.ap_
