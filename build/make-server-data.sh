#!/usr/bin/env bash
# Builds what the content server stand-in (stubs/java/com/talsafen/stubs/ContentServer) serves, into
# $1/../server-data (beside the assets folder $1, never inside it): a copy of stubs/server-data, the
# phrase book databases made with sqlite3 from phrasebooks/<a>_<b>.tsv (both ways), and the OCR data
# of Debian's tesseract-ocr-eng, tesseract-ocr-deu and tesseract-ocr-rus packages.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
out=$(cd "$1/.." && pwd)/server-data
rm -rf "$out"
cp -r "$root/stubs/server-data" "$out"

# phrase books: <a>_<b>.tsv gives phrasebooks/<a>_<b>/phrasebook_<a>_<b>.db and the reverse book
for tsv in "$out"/phrasebooks/*_*.tsv; do
    [ -e "$tsv" ] || continue
    pair=$(basename "$tsv" .tsv); a=${pair%_*}; b=${pair#*_}
    grep -v '^#' "$tsv" > "$out/phrasebooks/src.tsv"
    for dir in "${a}_${b}" "${b}_${a}"; do
        mkdir -p "$out/phrasebooks/$dir"
        db=$out/phrasebooks/$dir/phrasebook_$dir.db
        rm -f "$db"
        if [ "$dir" = "${a}_${b}" ]; then cols="sec_src, sec_tgt, src, tgt"; else cols="sec_tgt, sec_src, tgt, src"; fi
        sqlite3 "$db" \
            "CREATE TABLE SRC_IN (c1 TEXT, c2 TEXT, c3 TEXT, c4 TEXT);" \
            ".mode tabs" ".import '$out/phrasebooks/src.tsv' SRC_IN" \
            "CREATE TABLE SRC (sec_src TEXT, sec_tgt TEXT, src TEXT, tgt TEXT);" \
            "INSERT INTO SRC ($cols) SELECT c1, c2, c3, c4 FROM SRC_IN ORDER BY rowid;" \
            "DROP TABLE SRC_IN;" \
            ".read '$out/phrasebooks/phrasebook.sql'"
    done
    rm -f "$out/phrasebooks/src.tsv"
done

# OCR data: Tesseract's language files from Debian (/usr/share/tesseract-ocr/*/tessdata)
for lang in eng deu rus; do
    f=$(ls /usr/share/tesseract-ocr/*/tessdata/$lang.traineddata 2>/dev/null | head -1 || true)
    if [ -n "$f" ]; then
        mkdir -p "$out/ocr/$lang"
        cp "$f" "$out/ocr/$lang/"
    fi
done
