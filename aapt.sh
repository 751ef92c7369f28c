# Android resource step, run by Maven (exec-maven-plugin, generate-sources) right after
# dependency:copy-dependencies has put every AAR into target/aar.
# Needs Debian packages: aapt android-framework-res unzip.
#  - unpacks each AAR; its classes.jar goes into target/classes (Maven puts no AAR on a class path)
#  - links src/main/res and every AAR's res against framework-res (API 29) into
#    target/resources.apk, the resource package Robolectric loads (test_config.properties)
#  - writes R.java for this package and for every AAR's package, compiled into target/classes
set -eu
cd "$(dirname "$0")"
command -v aapt >/dev/null || { echo "aapt.sh: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
T=$PWD/target
rm -rf "$T/aar-x" "$T/generated-sources/aapt"
mkdir -p "$T/aar-x" "$T/classes" "$T/generated-sources/aapt"
res="" pkgs=""
for aar in "$T"/aar/*.aar; do
  d="$T/aar-x/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
  if [ -d "$d/res" ]; then
    # aapt2 syntax <id name="x"/> is <item type="id" name="x"/> for aapt1
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)" */>#<item type="id" name="\1"/>#g' {} +
    res="$res -S $d/res"
  fi
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -S src/main/res $res \
  --extra-packages "${pkgs#:}" -J "$T/generated-sources/aapt" -F "$T/resources.apk"
javac -nowarn -d "$T/classes" $(find "$T/generated-sources/aapt" -name R.java)
