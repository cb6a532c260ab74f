#!/usr/bin/env bash
# Unzips each AAR in $1/aars: classes.jar and libs/*.jar into $1/classes (this module's jar), res/ into
# $1/aar-res/<name>/res with the edits Debian's aapt 1 needs, and the library's package into
# $1/aar-res/<name>/package.
set -euo pipefail
target=$1
rm -rf "$target/aar-res" "$target/aar-tmp"
mkdir -p "$target/classes" "$target/aar-res"
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  tmp="$target/aar-tmp/$name"
  mkdir -p "$tmp"
  unzip -q -o "$aar" -d "$tmp"
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/MANIFEST.MF' -d "$target/classes"
  done
  out="$target/aar-res/$name"
  mkdir -p "$out"
  [ -d "$tmp/res" ] && [ -n "$(ls -A "$tmp/res")" ] && cp -r "$tmp/res" "$out/res"
  perl -ne 'print "$1\n" if /package="([^"]+)"/' "$tmp/AndroidManifest.xml" | head -n1 > "$out/package"
done
res="$target/aar-res"
# Folders for API 30 and up name attributes that API 29's framework-res lacks.
find "$res" -maxdepth 3 -type d -name '*-v3[0-9]*' -exec rm -rf {} +
xmls=$(find "$res" -name '*.xml')
# <id name="x"/> is newer syntax; <dimen>N%</dimen> is a fraction; layouts may refer to ids declared later.
perl -pi -e 's#<id name=("[^"]+")\s*/>#<item type="id" name=$1/>#g; s#<dimen name=("[^"]+")>([0-9.]+%)</dimen>#<item name=$1 type="fraction">$2</item>#g' $xmls
for f in $(perl -ne 'print "$1\n" while /<item name="([^"]+)" type="fraction">/g' $xmls); do
  perl -pi -e "s#\@dimen/$f\b#\@fraction/$f#g" $xmls
done
find "$res" -path '*/layout*' -name '*.xml' -exec perl -pi -e 's#"\@id/#"\@+id/#g' {} +
# ColorStateListItem's android:lStar is not in API 29 (app/link-resources.sh adds the R field back).
perl -0pi -e 's#<attr name="android:lStar"\s*/>##g' $xmls
# constraintlayout redeclares formats of android: attributes.
perl -pi -e 's#(<attr name="android:[^"]+")\s+format="[^"]*"#$1#g; s#<attr format="[^"]*" (name="android:[^"]+")#<attr $1#g' $xmls
# <macro> (material): inline each macro's value where it is used.
perl -0ne 'while (/<macro name="([^"]+)">([^<]*)<\/macro>/g) { print "$1\t$2\n" }' $xmls > "$target/macros.tsv"
if [ -s "$target/macros.tsv" ]; then
  perl -0pi -e 'BEGIN { local $/ = "\n"; open my $f, "<", shift @ARGV; while (<$f>) { chomp; my ($k, $v) = split /\t/; $m{$k} = $v } }
    s#<macro name="[^"]+">[^<]*</macro>##g; for my $i (1..5) { s#\@macro/([A-Za-z0-9_.]+)#$m{$1}#g }' "$target/macros.tsv" $xmls
fi
rm -rf "$target/aar-tmp"
