# Run by Maven (generate-sources): unpacks the AARs that dependency:copy put in target/aar into target/classes,
# makes R for com.common.gamelib and each AAR's package with Debian's aapt, and tells Robolectric where the
# manifest and the resource package are.
set -e
t=$PWD/target
rm -rf $t/aarres $t/gen
mkdir -p $t/aarres $t/classes $t/gen $t/test-classes/com/android/tools
res= pkgs=
for f in $t/aar/*.aar; do
  d=$t/aarres/$(basename $f .aar)
  unzip -qo $f -d $d
  unzip -qo $d/classes.jar -d $t/classes
  pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
  [ -d $d/res ] && res="$res -S $d/res"
done
# aapt 10 knows resources up to API 29: rewrite the newer forms the AARs use.
rm -rf $t/aarres/*/res/*-v3[0-9]*
macros=$(sed -n 's|.*<macro name="\([^"]*\)">\([^<]*\)</macro>.*|s#@macro/\1\\([<"]\\)#\2\\1#g|p' $t/aarres/*/res/values/values.xml)
find $t/aarres -path '*/res/*' -name '*.xml' | xargs sed -i -e "$macros" -e '/<macro /d' -e '/android:lStar/d' \
  -e 's/<id /<item type="id" /g' -e 's/"@id\//"@+id\//g' -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
  -e 's|<dimen \([^>]*\)>\([^<]*%\)</dimen>|<item type="dimen" format="fraction" \1>\2</item>|'
sed 's/${applicationId}/com.common.gamelib/' src/main/AndroidManifest.xml > $t/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --extra-packages ${pkgs#:} -M $t/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/gen -F $t/resources.ap_
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' $t/AndroidManifest.xml $t/resources.ap_ \
  > $t/test-classes/com/android/tools/test_config.properties
