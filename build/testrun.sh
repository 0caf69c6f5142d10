#!/usr/bin/env bash
# Developer check: runs Maven in a private copy (/tmp/test-NAME), so that several people can test
# at once. Usage: build/testrun.sh NAME [goal] [maven args, e.g. -Dtest=SomeTest]. Default goal: test.
set -uo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
name=${1:?name}; shift
w=/tmp/test-$name
mkdir -p "$w"
find "$w" -mindepth 1 -maxdepth 1 ! -name target -exec rm -rf {} +
tar -C "$root" --exclude=./target --exclude=./.git -cf - . | tar -C "$w" -xf - || exit 1
case "${1:-}" in ""|-*) set -- test "$@" ;; esac
cd "$w" && mvn -B -q "$@" 2>&1 | grep -vE '^\[INFO\] (Download|---)' | tail -150
