#!/usr/bin/env bash
# Builds the Android side that Maven can't: unpacks the AARs, compiles the app's and the AARs'
# resources with Debian's aapt (v1) into R classes and a resource apk, and tells Robolectric
# where they are. Called by the pom in generate-sources with the build directory.
set -euo pipefail
target=$(cd "$1" && pwd)
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
unpacked=$target/aar-unpacked
mkdir -p "$unpacked" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

# The AARs' classes go to the class path through the output folders.
for aar in "$target"/aar/*.aar "$target"/aar-test/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$unpacked/$name
  out=$target/classes
  case "$aar" in */aar-test/*) out=$target/test-classes ;; esac
  if [ ! -f "$out/.aar-$name" ] && [ -d "$dir" ]; then
    unzip -q -o "$dir/classes.jar" -d "$out" && touch "$out/.aar-$name"
  fi
  [ -d "$dir" ] && continue
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out" && touch "$out/.aar-$name"
  # aapt v1 can't read what aapt2 writes for newer platforms: prepare a copy of the resources.
  if [ -d "$dir/res" ] && [ "$out" = "$target/classes" ]; then
    find "$dir/res" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])' -exec rm -rf {} +
    find "$dir/res" -name '*.xml' -print0 | xargs -0 perl -0pi -e '
      s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
      s/(<attr)([^>]*?) format="[^"]*"([^>]*name="android:)/$1$2$3/g;
      s/(<attr[^>]*name="android:[^"]*"[^>]*?) format="[^"]*"/$1/g;
      s/<dimen name="([^"]+)">([0-9.]+%)<\/dimen>/<item name="$1" type="dimen" format="fraction">$2<\/item>/g;
      s/\s*android:lStar="[^"]*"//g;
      s/<attr name="android:lStar"\s*\/>//g;'
    find "$dir/res" -path '*layout*' -name '*.xml' -print0 | xargs -0 -r sed -i 's/"@id\//"@+id\//g'
    perl -e 'my %m; for my $f (@ARGV) { open my $h, "<", $f; local $/; my $t = <$h>;
        $m{$1} = $2 while $t =~ /<macro name="([^"]+)">([^<]*)<\/macro>/g }
      for my $f (@ARGV) { open my $h, "<", $f; local $/; my $t = <$h>; close $h;
        my $n = ($t =~ s/<macro name="[^"]+">[^<]*<\/macro>//g) + ($t =~ s/\@macro\/([\w.]+)/$m{$1}/g);
        if ($n) { open $h, ">", $f; print $h $t } }' $(find "$dir/res" -name '*.xml')
  fi
done

# Resources: the app's first, then each library's, with R for every package.
args=(); packages=()
for dir in "$unpacked"/*; do
  [ -d "$dir/res" ] || continue
  case "$(basename "$dir")" in monitor-*) continue ;; esac
  args+=(-S "$dir/res")
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")
stamp=$target/resources.stamp
if [ ! -f "$stamp" ] || [ -n "$(find "$base/src/main/res" "$base/src/main/AndroidManifest.xml" -newer "$stamp" 2>/dev/null | head -1)" ]; then
  rm -rf "$target/generated-sources/r"; mkdir -p "$target/generated-sources/r"
  # The framework that aapt links against (API 29) doesn't know the VPN's foreground service type.
  mkdir -p "$target/aapt"
  sed 's/ android:foregroundServiceType="[^"]*"//' "$base/src/main/AndroidManifest.xml" > "$target/aapt/AndroidManifest.xml"
  aapt package -f -m --auto-add-overlay -M "$target/aapt/AndroidManifest.xml" \
    -S "$base/src/main/res" "${args[@]}" -I "$framework" \
    -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"
  # androidx.core reads lStar, which the framework of aapt v1 lacks.
  grep -rl 'ColorStateListItem_lStar' "$target/generated-sources/r" | while read -r r; do
    perl -0pi -e 's/(public static( final)? int ColorStateListItem_lStar\s*=\s*(\d+);)/$1\n        public static$2 int ColorStateListItem_android_lStar=$3;/' "$r"
  done
  touch "$stamp"
fi

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=app.norlanor
EOF
