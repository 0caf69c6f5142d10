#!/usr/bin/env bash
# Developer check: runs Maven in a private copy (/tmp/test-NAME), so that several people can test
# at once. Usage: build/testrun.sh NAME [goal] [maven args, e.g. -Dtest=SomeTest]. Default goal: test.
set -uo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
name=${1:?name}; shift
w=/tmp/test-$name
mkdir -p "$w"
rsync -a --delete --exclude target --exclude .git "$root/" "$w/"
case "${1:-}" in ""|-*) set -- test "$@" ;; esac
cd "$w" && mvn -B -o -q "$@" 2>&1 | grep -vE '^\[INFO\] (Download|---)' | tail -150
