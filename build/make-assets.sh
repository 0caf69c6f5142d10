#!/usr/bin/env bash
# Makes the app's built-in data assets from the text sources in src/main/data, into the assets
# folder given as $1 (run by prepare.sh):
#   langs/            alphabets that the engine stand-in reads (Translator.InstallData copies them)
#   dirs.zip          translation directions, unpacked by OfflineDirectionsController
#   offlineDict2.zip  offline dictionary (config.xml and SQLite .bin files), OfflineDictionaryController
#   phrasebook.zip    phrase books (<src>-<tgt>/config.xml and the SQLite book), PhraseBookInstallerService
# Needs python3, sqlite3 and openssl.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
data=$root/src/main/data
assets=${1:?assets folder}
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT

# zip of the entries of folder $1 (recursively), as $2
zipdir() { (cd "$1" && python3 -m zipfile -c "$2" $(ls -A)); }

mkdir -p "$assets/langs"
cp "$data"/langs/*.abc "$assets/langs/"

zipdir "$data/dirs" "$assets/dirs.zip"

# offline dictionary: one database per language, one per direction and one of labels
mkdir -p "$work/dict"
python3 - "$data/dictionary" "$work/dict" <<'PY'
import os, subprocess, sys
from concurrent.futures import ThreadPoolExecutor
src, out = sys.argv[1], sys.argv[2]
GENDER = {'': 0, 'm': 1, 'f': 2, 'n': 3, 'pl': 4}

def enc(text):
    # as promtservicelib.Crypter: AES-256/CFB8, key of zero bytes, IV 0..15
    return subprocess.run(['openssl', 'enc', '-aes-256-cfb8', '-nosalt', '-K', '00' * 32,
                           '-iv', '000102030405060708090a0b0c0d0e0f'],
                          input=text.encode(), stdout=subprocess.PIPE, check=True).stdout

def blob(text):
    return "X'%s'" % cipher[text].hex() if text else 'NULL'

def text(value):
    return "'%s'" % value.replace("'", "''")

def jhash(s):
    # as OfflineDictionary2.getHash: h = 34 * h + c over the UTF-16 units, a Java int
    h, b = 0, s.encode('utf-16-le')
    for i in range(0, len(b), 2):
        h = (34 * h + int.from_bytes(b[i:i + 2], 'little')) & 0xFFFFFFFF
    return h - (1 << 32) if h >= 1 << 31 else h

def rows(name):
    for line in open(os.path.join(src, name), encoding='utf-8'):
        line = line.strip()
        if line and not line.startswith('#'):
            yield [field.strip() for field in line.split('|')]

words = {}  # language -> {(word, psp): [id, word, transcription, psp, gender, forvo, forms]}
links = {}  # (source, target) -> [(source word id, target word id, label id)]

def word(lang, value, psp):
    table = words.setdefault(lang, {})
    return table.setdefault((value, psp), [len(table) + 1, value, '', psp, 0, 0, []])

for name in sorted(os.listdir(src)):
    if not name.endswith('.txt') or name == 'labels.txt':
        continue
    a, b = name[:-4].split('_')
    for head, forms, transcription, psp, gender, translations in rows(name):
        w = word(a, head, int(psp))
        w[2], w[4], w[5] = transcription, GENDER[gender] or w[4], 1
        for form in [head] + forms.split(','):
            if form and form.lower() not in w[6]:
                w[6].append(form.lower())
        for tr in translations.split(';'):
            tr, _, label = tr.partition('@')
            tr, _, g = tr.partition('/')
            t = word(b, tr.strip(), int(psp))
            t[4] = t[4] or GENDER[g]
            links.setdefault((a, b), []).append((w[0], t[0], int(label or 1)))

def make(db, schema, sql):
    script = open(os.path.join(src, schema), encoding='utf-8').read() + ''.join(sql)
    subprocess.run(['sqlite3', os.path.join(out, db)], input=script.encode(), check=True)

# encrypted in parallel beforehand: one openssl run a text
texts = {t for table in words.values() for w in table.values() for t in [w[1], w[2]] + w[6] if t}
with ThreadPoolExecutor(8) as pool:
    cipher = dict(zip(texts, pool.map(enc, texts)))

for lang, table in words.items():
    sql = []
    for wid, value, transcription, psp, gender, forvo, forms in table.values():
        sql.append('INSERT INTO WORD VALUES (%d, %s, %s, %d, %d, %d);\n'
                   % (wid, blob(value), blob(transcription), psp, gender, forvo))
        sql += ['INSERT INTO FORM VALUES (%d, %s, %d);\n' % (wid, blob(f), jhash(f)) for f in forms]
    make('lang_%s.bin' % lang, 'schema_language.sql', sql)
for (a, b), pairs in links.items():
    make('dir_%s_%s.bin' % (a, b), 'schema_direction.sql',
         ['INSERT INTO TRANSLATION VALUES (%d, %d, %d);\n' % pair for pair in pairs])
make('dicts.bin', 'schema_dictionary.sql',
     ['INSERT INTO DICTIONARY VALUES (%s, %s, %s);\n' % (i, text(en), text(ru)) for i, en, ru in rows('labels.txt')])

# config.xml as OfflineDictionary2Config reads it
entries = []
for name in sorted(os.listdir(out)):
    size = os.path.getsize(os.path.join(out, name))
    part = name[:-4].split('_')
    if part[0] == 'lang':
        kind = '<Type>LANGUAGE</Type><Lang>%s</Lang>' % part[1]
    elif part[0] == 'dir':
        kind = '<Type>DIRECTION</Type><LangSrc>%s</LangSrc><LangTgt>%s</LangTgt>' % (part[1], part[2])
    else:
        kind = '<Type>DICTIONARY</Type>'
    entries.append('  <File><Name>%s</Name><Size>%d</Size><Zipped>%d</Zipped>%s</File>\n' % (name, size, size, kind))
with open(os.path.join(out, 'config.xml'), 'w', encoding='utf-8') as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<OfflineDictionary>\n  <Version>1.0.0</Version>\n'
            '  <Date>2024-01-01</Date>\n%s</OfflineDictionary>\n' % ''.join(entries))
PY
zipdir "$work/dict" "$assets/offlineDict2.zip"

# phrase books: <src>-<tgt>/ with config.xml and phrasebook_<src>_<tgt>.db; ru_en is en_ru swapped
for book in en_ru ru_en; do
    dir=$work/pb/${book/_/-}
    mkdir -p "$dir"
    sql=("$data/phrasebook/schema.sql" "$data/phrasebook/en_ru.sql")
    if [ "$book" = ru_en ]; then sql+=("$data/phrasebook/ru_en.sql"); fi
    cat "${sql[@]}" | sqlite3 "$dir/phrasebook_$book.db"
    size=$(stat -c %s "$dir/phrasebook_$book.db")
    cat > "$dir/config.xml" <<XML
<?xml version="1.0" encoding="utf-8"?>
<PhraseBook>
  <File><Type>pbtext</Type><Name>phrasebook_$book.db</Name><Size>$size</Size><Zipped>$size</Zipped></File>
</PhraseBook>
XML
done
zipdir "$work/pb" "$assets/phrasebook.zip"
