#!/usr/bin/env bash
# Developer check: compiles the whole tree in a private copy (/tmp/check-NAME), so that several
# people can check at once. Usage: build/check.sh NAME [path-filter]. Prints aapt's and javac's errors
# (only those whose file matches path-filter, when given).
set -uo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
name=${1:?name}; filter=${2:-}
w=/tmp/check-$name
mkdir -p "$w/target"
find "$w" -mindepth 1 -maxdepth 1 ! -name target -exec rm -rf {} +
tar -C "$root" --exclude=./target --exclude=./.git -cf - . | tar -C "$w" -xf - || exit 1
mkdir -p "$w/target/aars" && cp -r "$root/target/aars/." "$w/target/aars/" 2>/dev/null
cd "$w"
bash build/prepare.sh > "$w/prepare.log" 2>&1 || { echo "== prepare/aapt failed:"; grep -v '^$' "$w/prepare.log" | head -40; }
aa=$(cd "$root" && mvn -q dependency:build-classpath -Dmdep.outputFile=/dev/stdout -Dmdep.includeScope=compile 2>/dev/null | tr ':' '\n' | grep '\.jar$' | grep -v -e robolectric/robolectric -e junit | paste -sd:)
rm -rf "$w/out"; mkdir -p "$w/out"
find src/main/java stubs/java target/generated-sources/r -name '*.java' 2>/dev/null > "$w/sources.txt"
javac -nowarn -Xmaxerrs 100000 -encoding UTF-8 -source 8 -target 8 -cp "$aa:$w/target/classes" -d "$w/out" @"$w/sources.txt" > "$w/javac.log" 2>&1
echo "== javac: $(grep -c ': error:' "$w/javac.log") errors in all"
if [ -n "$filter" ]; then
    awk -v f="$filter" '/: error:/ {show = index($0, f) > 0} show' "$w/javac.log"
else
    cat "$w/javac.log"
fi | head -400
