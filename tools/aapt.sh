#!/bin/bash
# Resource step of the Maven build (exec-maven-plugin, phase generate-sources).
#   $1 = ${project.basedir}  $2 = ${project.build.directory}
#   $3 = aapt -I framework apk (Debian's framework-res.apk)
# Before it, maven-dependency-plugin:copy-dependencies has copied every main-scope .aar into
# target/aars/main/ and every test-only .aar into target/aars/test/.
# It: 1. unzips each aar and rewrites the aapt2-only syntax in its res/ that aapt v1 rejects;
#     2. puts each aar's classes.jar (+ libs/*.jar) into target/classes (main) or target/test-classes (test);
#     3. builds dbApp.db from src/main/sql/dbApp.sql, copies the fonts, and runs Debian's aapt over
#        src/main/res + every library res/ + src/main/assets + the database and fonts ->
#        target/resources.ap_ and R.java for the app package and every library package.
set -euo pipefail
BASE=$1; OUT=$2
FW=${3:-/usr/share/android-framework-res/framework-res.apk}
GEN=$OUT/generated-sources/r
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install -y android-framework-res" >&2; exit 1; }

# aapt v1 rejects some aapt2-only syntax found in newer libraries' res/values*/:
#  <id name="x"/>                                 -> <item type="id" name="x"/>
#  <attr format="float" name="android:alpha"/>    -> <attr name="android:alpha"/>  (in declare-styleable)
#  <dimen name="x">30%</dimen>                    -> <item name="x" type="dimen" format="fraction">30%</item>
# and in layouts etc. forward id references "@id/x" -> "@+id/x" (aapt v1 needs an id declared before use)
sanitize_res() {      # $1 = unpacked aar dir
  local f
  for f in "$1"/res/values*/*.xml; do
    [ -f "$f" ] || continue
    sed -i -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
           -e 's#<attr format="[^"]*" name="android:\([^"]*\)"#<attr name="android:\1"#g' \
           -e 's#<dimen name="\([^"]*\)">\([-0-9.]*%\)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' "$f"
  done
  for f in "$1"/res/*/*.xml; do
    [ -f "$f" ] || continue
    case "$f" in */res/values*) continue;; esac
    if grep -q '"@id/' "$f"; then sed -i 's#"@id/#"@+id/#g' "$f"; fi
  done
}

unpack() {            # $1 = x.aar -> x/
  local d=${1%.aar}
  rm -rf "$d"; unzip -qo "$1" -d "$d"; sanitize_res "$d"
}

extract_classes() {   # $1 = unpacked aar dir, $2 = classes dir
  local j
  for j in "$1"/classes.jar "$1"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qqo "$j" -d "$2"; fi
  done
  rm -rf "$2/META-INF" "$2/module-info.class"
}

mkdir -p "$OUT/classes" "$OUT/test-classes"
for a in "$OUT"/aars/test/*.aar; do
  [ -f "$a" ] || continue
  unpack "$a"; extract_classes "${a%.aar}" "$OUT/test-classes"
done

RES=(); PKGS=()
for a in "$OUT"/aars/main/*.aar; do
  [ -f "$a" ] || continue
  unpack "$a"; d=${a%.aar}
  extract_classes "$d" "$OUT/classes"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES+=(-S "$d/res"); fi
  # a library gets its own R class when its R.txt lists symbols
  if [ -s "$d/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

rm -rf "$GEN"; mkdir -p "$GEN"
EXTRA=$(IFS=:; echo "${PKGS[*]}")
# assets: src/main/assets plus databases/dbApp.db built from the SQL script src/main/sql/dbApp.sql
command -v sqlite3 >/dev/null || { echo "sqlite3 missing: apt-get install -y sqlite3" >&2; exit 1; }
rm -rf "$OUT/assets"; mkdir -p "$OUT/assets/databases"
cp -r "$BASE/src/main/assets/." "$OUT/assets/"
sqlite3 "$OUT/assets/databases/dbApp.db" < "$BASE/src/main/sql/dbApp.sql"
# the WorkSans fonts that the code names are copies of the machine's DejaVu Sans
DEJAVU=/usr/share/fonts/truetype/dejavu
[ -f "$DEJAVU/DejaVuSans.ttf" ] || { echo "$DEJAVU missing: apt-get install -y fonts-dejavu-core" >&2; exit 1; }
mkdir -p "$OUT/assets/fonts"
for f in Regular Medium; do cp "$DEJAVU/DejaVuSans.ttf" "$OUT/assets/fonts/WorkSans-$f.ttf"; done
for f in SemiBold Bold; do cp "$DEJAVU/DejaVuSans-Bold.ttf" "$OUT/assets/fonts/WorkSans-$f.ttf"; done
ASSETS=(-A "$OUT/assets")
# -S order = priority: app res first, then libraries; --auto-add-overlay lets libraries add new names.
# aapt prints "nothing matches overlay file ..., for flavor watch-v20" for play-services: harmless.
rm -f "$OUT/resources.ap_"
if ! aapt package -f -m --auto-add-overlay --no-version-vectors \
      -M "$BASE/src/main/AndroidManifest.xml" \
      -S "$BASE/src/main/res" "${RES[@]}" \
      "${ASSETS[@]}" \
      -I "$FW" \
      --extra-packages "$EXTRA" \
      -J "$GEN" \
      -F "$OUT/resources.ap_" > "$OUT/aapt.log" 2>&1; then
  cat "$OUT/aapt.log" >&2; echo "aapt failed" >&2; exit 1
fi
grep -v 'nothing matches overlay file' "$OUT/aapt.log" || true
echo "aapt: $(find "$GEN" -name R.java | wc -l) R classes, $((${#RES[@]} / 2 + 1)) res dirs -> $OUT/resources.ap_"
