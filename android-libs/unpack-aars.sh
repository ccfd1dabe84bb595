#!/bin/sh
# Unpacks the classes.jar of every AAR in aars/ into classes/ (run from the helper build's target/).
set -e
mkdir -p classes aar-jars
for aar in aars/*.aar; do
  name=$(basename "$aar" .aar)
  mkdir -p "aar-jars/$name"
  (cd "aar-jars/$name" && jar xf "../../$aar" classes.jar)
  if [ -f "aar-jars/$name/classes.jar" ]; then
    (cd classes && jar xf "../aar-jars/$name/classes.jar")
  fi
done
rm -rf classes/META-INF/*.kotlin_module.tmp
