#!/usr/bin/env bash
# Run by maven-antrun-plugin in generate-sources (after dependency:copy-dependencies).
#  - unzips each AAR from target/aar-files/{main,test} into target/aars/{main,test}/<artifact>-<version>/
#  - puts AAR classes.jar (+ libs/*.jar) into target/classes (test-only AARs: target/test-classes)
#  - aapt2: compiles app res + every AAR res, links them against framework-res.apk (API 29) into
#    target/resources.ap_ (read by Robolectric) and R.java for the app + every AAR package.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt2 >/dev/null && [ -f "$FRAMEWORK" ] || {
  echo "aapt-gen: needs Debian packages: apt-get install -y aapt android-framework-res" >&2; exit 1; }
rm -rf "$T/aars" "$T/res-compiled" "$T/generated-sources/r"
mkdir -p "$T/aars" "$T/classes" "$T/test-classes" "$T/res-compiled" "$T/generated-sources/r"
overlays=()
pkgs=()
for scope in main test; do
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  for f in "$T/aar-files/$scope"/*.aar; do
    [ -e "$f" ] || continue
    name=$(basename "$f" .aar); d=$T/aars/$scope/$name
    mkdir -p "$d"; unzip -qo "$f" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$out"; fi
    for j in "$d"/libs/*.jar; do if [ -e "$j" ]; then unzip -qo "$j" -d "$out"; fi; done
    [ "$scope" = main ] || continue
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      aapt2 compile --dir "$d/res" -o "$T/res-compiled/$name.zip"
      overlays+=(-R "$T/res-compiled/$name.zip")
    fi
    if [ -s "$d/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)=$d/R.txt")
    fi
  done
done
aapt2 compile --dir src/main/res -o "$T/res-compiled/app.zip"
# libraries first, the app last: with -R the last definition of a resource wins
aapt2 link -o "$T/resources.ap_" -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml \
  --java "$T/generated-sources/r" --output-text-symbols "$T/R.txt" --auto-add-overlay \
  --extra-packages com.dranebex.ui \
  "${overlays[@]}" -R "$T/res-compiled/app.zip"
# R class of each library package: only the symbols of its own R.txt, with the final ids of the app
# (same result as aapt2 --extra-packages, which would copy the whole app R into each of ~40 packages)
for entry in "${pkgs[@]}"; do
  pkg=${entry%%=*}; rtxt=${entry#*=}; dir=$T/generated-sources/r/${pkg//.//}
  [ -f "$dir/R.java" ] && continue
  mkdir -p "$dir"
  awk -v pkg="$pkg" '
    FNR == NR { want[$2 " " $3] = 1; next }
    ($2 " " $3) in want {
      val = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", val)
      body[$2] = body[$2] "    public static final " $1 " " $3 " = " val ";\n"
    }
    END {
      printf "package %s;\n\npublic final class R {\n", pkg
      for (t in body) printf "  public static final class %s {\n%s  }\n", t, body[t]
      print "}"
    }' "$rtxt" "$T/R.txt" > "$dir/R.java"
done
echo "aapt-gen: linked app + $(( ${#overlays[@]} / 2 )) AAR res dirs; R for app + ${#pkgs[@]} library packages"
