#!/bin/sh
# Unpacks the classes of each AAR in $1 into the class folder $2, and its res/ into $1/res/<name>.
set -e
mkdir -p "$2" "$1/res"
for a in "$1"/*.aar; do
  n=$(basename "$a" .aar); d="$1/x/$n"; mkdir -p "$d"
  if unzip -Z1 "$a" | grep -q '^res/values/'; then
    rm -rf "$1/res/$n"; mkdir -p "$1/res/$n"; unzip -qo "$a" 'res/*' -d "$1/res/$n"
  fi
  unzip -Z1 "$a" | grep -qx classes.jar || continue
  unzip -qo "$a" classes.jar -d "$d"
  unzip -qo "$d/classes.jar" -x 'META-INF/*' -d "$2" || [ $? = 11 ]
done
