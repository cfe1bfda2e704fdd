#!/usr/bin/env bash
# Run by Maven (pom.xml, generate-sources): unpacks the AARs that it copied to target/aar, puts
# their classes on the class path, mends their res/ for Debian's aapt (v1, API 29 framework) and
# runs aapt over the app's and their resources to make R and the resources apk for Robolectric.
set -euo pipefail
t=target x=target/aar-x
rm -rf $x && mkdir -p $x/ids/res/values $t/classes $t/test-classes/com/android/tools $t/generated-sources/aapt
res=() pkgs=()
for aar in $t/aar/*.aar; do
    n=$(basename "$aar" .aar) d=$x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d $d -x 'res/*-v3[1-6]/*'
    out=$t/classes
    [[ $n == monitor-* || $n == espresso-* ]] && out=$t/test-classes
    for j in $d/classes.jar $d/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d $out -x 'META-INF/*'
    done
    [ -d $d/res ] || continue
    # aapt v1 takes neither <id name=".."/> nor a format on an android: attribute.
    find $d/res -path '*/values*' -name '*.xml' -exec sed -E -i \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr[^>]*) format="[^"]*"([^>]*name="android:)#\1\2#g' \
        -e 's#(<attr[^>]*name="android:[^"]*"[^>]*) format="[^"]*"#\1#g' {} +
    [ -f $d/R.txt ] && awk '$1 == "int" && $2 == "id" { print $3 }' $d/R.txt >> $x/ids.txt
    res+=(-S $d/res)
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -n 1)")
done
# aapt v1 can't take @id/x before @+id/x: every id of the AARs is declared first.
{ echo '<resources>'; sort -u $x/ids.txt | sed 's#.*#<item type="id" name="&"/>#'; echo '</resources>'; } \
    > $x/ids/res/values/ids.xml
aapt package -f -m --auto-add-overlay -J $t/generated-sources/aapt -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" -S $x/ids/res -I /usr/share/android-framework-res/framework-res.apk \
    -F $t/painelled.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
printf 'android_merged_manifest=src/main/AndroidManifest.xml\nandroid_resource_apk=target/painelled.apk\n' \
    > $t/test-classes/com/android/tools/test_config.properties
