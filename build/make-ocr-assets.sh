#!/usr/bin/env bash
# Built-in OCR data (R.array.ocr_internal): Debian's eng.traineddata (package tesseract-ocr-eng)
# goes to <assets>/tessdata/, where OcrInstallerService installs it from.
set -euo pipefail
src=/usr/share/tesseract-ocr/5/tessdata/eng.traineddata
[ -f "$src" ] || { echo "make-ocr-assets: $src missing (apt-get install tesseract-ocr-eng)" >&2; exit 1; }
mkdir -p "$1/tessdata"
cp "$src" "$1/tessdata/"
