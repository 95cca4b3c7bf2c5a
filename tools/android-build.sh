#!/usr/bin/env bash
# The Android build steps that Maven has no plugin for, run by exec-maven-plugin in generate-sources:
# unpacks the libraries' AARs onto the class path, links the app's and the libraries' resources
# with Debian's aapt (R classes and the resources apk), writes Robolectric's test_config and makes
# the kotlinx.android.synthetic compiler plugin loadable by kotlin-maven-plugin.
set -euo pipefail
base=$1 target=$2
framework=/usr/share/android-framework-res/framework-res.apk
unpacked=$target/aar-unpacked gen=$target/generated-sources/r stamp=$target/android-build.stamp

if [ -f "$stamp" ] && [ -z "$(find "$base/src/main/res" "$base/src/main/AndroidManifest.xml" "$base/tools" "$base/pom.xml" -newer "$stamp")" ]; then
  exit 0
fi
rm -rf "$unpacked" "$gen"
mkdir -p "$unpacked" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

# The four R classes the sources already hold keep their own numbers.
given="androidx.cardview androidx.lifecycle.ktx androidx.lifecycle.viewmodel.ktx androidx.savedstate.ktx"
material=() others=() packages=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar) dir=$unpacked/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  classes=$target/classes
  case $name in monitor-*) classes=$target/test-classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
  done
  [ "$classes" = "$target/classes" ] || continue
  if [ -d "$dir/res" ]; then
    # aapt 1 reads neither <id/> in values, format= on re-declared android: attrs, nor forward @id/ references.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[^/>]*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
    find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    case $name in material-*) material+=(-S "$dir/res") ;; *) others+=(-S "$dir/res") ;; esac
  fi
  if [ -s "$dir/R.txt" ]; then
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    case " $given " in *" $package "*) ;; *) packages+=("$package") ;; esac
  fi
done

aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${material[@]}" "${others[@]}" -I "$framework" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$gen" -F "$target/resources.ap_"
javac -nowarn -encoding UTF-8 -d "$target/classes" $(find "$gen" -name R.java)

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=dk.taltatix.isynfoto
PROPS

tools=$target/tools
java -cp "$tools/asm-9.6.jar:$tools/asm-commons-9.6.jar" "$base/tools/RemapPlugin.java" \
  "$tools/kotlin-android-extensions-1.7.22.jar" "$tools/kotlin-android-extensions-remapped.jar"
touch "$stamp"
