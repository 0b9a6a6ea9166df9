#!/bin/sh
# Makes the R classes (the app's packages and each library whose code reads its R) and target/resources.ap_.
# $1: the aar folder (each library's res/ unpacked under $1/res/<name>), $2: the R source folder, $3: the .ap_ file.
set -e
mkdir -p "$2"
libs=""; pkgs="com.zenrivio.admediation:com.zenrivio.res:com.quavevex.suite.movistarar"
for r in "$1"/res/com.android.support.*/res "$1"/res/com.google.android.gms.*/res; do
  [ -d "$r" ] || continue
  n=$(basename "$(dirname "$r")")
  p=$(unzip -p "$1/$n.aar" AndroidManifest.xml | tr '\n' ' ' | sed -n 's/.*package="\([^"]*\)".*/\1/p')
  libs="$libs -S $r"; [ -n "$p" ] && pkgs="$pkgs:$p"
done
assets=""; [ -d src/main/assets ] && assets="-A src/main/assets"
aapt package -f -m --auto-add-overlay -J "$2" --custom-package com.zenrivio.resources --extra-packages "$pkgs" \
  -M src/main/AndroidManifest.xml -S src/main/res $libs $assets \
  -I /usr/share/android-framework-res/framework-res.apk -F "$3"
