#!/usr/bin/env bash
# Unzips each AAR's classes into target/classes, then makes R for the app, the widget library and
# the AARs with aapt from src/main/res and the AARs' res/, and the resources apk Robolectric loads.
set -e
cd "$(dirname "$0")/.."
out=target/aar; cls=target/classes; gen=target/generated-sources/r
mkdir -p $out $cls $gen
res=(-S src/main/res); pkgs=com.britedex.widget
for aar in $(tr ':' ' ' < target/aars.txt); do
  dir=$out/$(basename "$aar" .aar)
  if [ ! -d $dir ]; then
    unzip -qo "$aar" -d $dir
    # aapt1 rejects <id name="x"/> in values
    find $dir -path '*/res/values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"[ ]*/>|<item name="\1" type="id"/>|g' {} +
  fi
  for jar in $dir/classes.jar $dir/libs/*.jar; do [ -f $jar ] && unzip -qo $jar -d $cls; done
  [ -d $dir/res ] && res+=(-S $dir/res)
  [ -s $dir/R.txt ] && pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml | head -1)
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" --extra-packages $pkgs -J $gen -F target/resources.ap_
javac -nowarn -encoding UTF-8 -d $cls $(find $gen -name R.java)
