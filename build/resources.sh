#!/usr/bin/env bash
# Android build step for Maven (generate-sources): puts the classes of the unpacked AARs on the
# class path (target/classes), then runs Debian's aapt over the app's and the libraries'
# resources: it writes the R classes into target/generated-sources/r and packs
# target/resources.apk, which Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/generated-sources/r
res=() packages=()
classes() { unzip -qqo "$1" -d $T/classes -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]; }   # 11: no META-INF to leave out
for archive in $T/aars/*.aar $T/aars/*.apklib; do
    dir=${archive%.*}
    [ "$archive" -nt "$dir" ] && rm -rf "$dir" && unzip -qo "$archive" -d "$dir"
    [ -f "$dir/classes.jar" ] && classes "$dir/classes.jar"
    # an apklib's libs/ holds an old support library: the AARs bring the current one
    [ "${archive##*.}" = aar ] && for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && classes "$jar"; done
    case "$(basename "$dir")" in androidx.*|android.arch.*|*monitor*|*espresso*) continue;; esac
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    # the scanner library's R classes are first-commit files with fixed ids (src/main/java/me/dm7)
    case "$pkg" in ""|me.dm7.*) ;; *) packages+=("$pkg");; esac
done
# of the page indicator library's sources the app needs the circle indicator only
mkdir -p $T/generated-sources/vpi/com/viewpagerindicator
cp $T/aars/com.viewpagerindicator.library/src/com/viewpagerindicator/{CirclePageIndicator,PageIndicator}.java $T/generated-sources/vpi/com/viewpagerindicator/
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I $FRAMEWORK --extra-packages "$extra" \
    -J $T/generated-sources/r -F $T/resources.apk
