#!/usr/bin/env bash
# Maven has no AAR support, and androidx's POMs are written for Gradle. Run this once before mvn:
# it resolves the dependency graph, drops <type>aar</type> and turns exact ranges [x] into x in the
# cached androidx / Coil POMs, fetches every AAR in the graph and writes its classes.jar (merged
# with its libs/*.jar) beside it as <artifactId>-<version>.jar, so the plain jar dependency
# resolves. target/aars.txt lists the AARs for scripts/aapt.sh.
# Usage: scripts/prep-deps.sh [local repository, default ~/.m2/repository]
set -euo pipefail
cd "$(dirname "$0")/.."
repo=${1:-$HOME/.m2/repository}
mkdir -p target

fix_poms() {
  for d in "$repo/androidx" "$repo/io/coil-kt" "$repo/org/robolectric"; do
    [ -d "$d" ] || continue
    find "$d" -name '*.pom' -print0 | xargs -0 -r sed -i \
      -e 's#<type>aar</type>##' -e 's#<version>\[\([^],]*\)\]</version>#<version>\1</version>#'
  done
}

# Collecting the graph fetches the POMs; fixed POMs may name more, so go round until it holds.
for attempt in 1 2 3 4 5 6; do
  fix_poms
  if mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:tree -DoutputFile=target/deps.txt \
      -Dmaven.repo.local="$repo" >target/prep.log 2>&1 && ! grep -q ':aar:' target/deps.txt; then
    break
  fi
  [ "$attempt" = 6 ] && { cat target/prep.log; exit 1; }
done

pom_of() { echo "$repo/${1//.//}/$2/$3/$2-$3.pom"; }
: >target/aars.txt
sed 's/^[-|+\\ ]*//' target/deps.txt | awk -F: 'NF >= 5 { print $1 ":" $2 ":" $(NF-1) }' | sort -u |
while IFS=: read -r g a v; do
  if grep -q '<packaging>aar</packaging>' "$(pom_of "$g" "$a" "$v")" 2>/dev/null; then echo "$g:$a:$v"; fi
done >target/aars.txt

# Fetch the missing AARs in one go.
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>fetch</artifactId><version>1</version><dependencies>'
  while IFS=: read -r g a v; do
    [ -f "$repo/${g//.//}/$a/$v/$a-$v.aar" ] && continue
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done <target/aars.txt
  echo '</dependencies></project>'
} >target/fetch-pom.xml
if grep -q '<dependency>' target/fetch-pom.xml; then
  mvn -B -q -f target/fetch-pom.xml dependency:resolve -Dmaven.repo.local="$repo" >target/prep.log 2>&1 ||
    { cat target/prep.log; exit 1; }
fi

# Each AAR's classes (KMP roots carry none: an empty jar stands for them).
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
while IFS=: read -r g a v; do
  dir="$repo/${g//.//}/$a/$v"
  [ -f "$dir/$a-$v.jar" ] && continue
  rm -rf "$work/x" && mkdir -p "$work/x/classes"
  unzip -qo "$dir/$a-$v.aar" 'classes.jar' 'libs/*.jar' -d "$work/x" 2>/dev/null || true
  for j in "$work/x/classes.jar" "$work/x"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$work/x/classes"
  done
  jar cfM "$work/x/out.jar" -C "$work/x/classes" .
  mv "$work/x/out.jar" "$dir/$a-$v.jar"
done <target/aars.txt
echo "prep-deps: $(wc -l <target/aars.txt) AARs ready"
