#!/usr/bin/env bash
# Unpacks every AAR that Maven copied into target/aar and their classes into target/classes, then links the app's resources
# with those of the AARs by Debian's aapt into target/app.apk and compiles the AARs' R classes.
# The app's own R is the committed src/main/java/com/example/delivery/R.java; res/values/public.xml pins its ids.
set -e
t=$PWD/target
mkdir -p "$t/classes" "$t/gen"
res=() pkgs=()
for f in "$t"/aar/*.aar; do
  a=${f%.aar}
  mkdir -p "$a" && (cd "$a" && jar xf "$f")
  [ -f "$a/classes.jar" ] && (cd "$t/classes" && jar xf "$a/classes.jar")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$a/AndroidManifest.xml" | head -1)")
  if [ -d "$a/res" ]; then
    # aapt 1 takes no <id name="…"/> shorthand
    find "$a/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
    res+=(-S "$a/res")
  fi
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/app.apk" -m -J "$t/gen" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
find "$t/gen" -name R.java ! -path '*/com/example/delivery/*' -print0 | xargs -0 javac -nowarn -d "$t/classes"
