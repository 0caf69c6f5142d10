-- Phrase book database (phrasebook_<src>_<tgt>.db), as promtservicelib.PhraseBook and
-- PhraseBookSection read it. Column names are fixed: the "RU" columns hold the book's source
-- language and the "EN" columns its target language. Top-level sections have parent_id 0.
-- transcript_RU_LAT is the source phrase's transcription, transcript_EN_CYR the translation's
-- (the one the app shows). The _lowercase columns hold the phrase in lower case with spaces
-- between its words and no punctuation, as PhraseBook.Normalize makes a query.
CREATE TABLE SECTION (_id INTEGER PRIMARY KEY, parent_id INTEGER NOT NULL, section_name_RU TEXT,
    section_description_RU TEXT, section_name_EN TEXT, section_description_EN TEXT);
CREATE TABLE PHRASE (_id INTEGER PRIMARY KEY, RU TEXT, transcript_RU_LAT TEXT, EN TEXT,
    transcript_EN_CYR TEXT, RU_lowercase TEXT, EN_lowercase TEXT, sort INTEGER);
CREATE TABLE SECTION_OF_PHRASE (section_id INTEGER NOT NULL, phrase_id INTEGER NOT NULL);
CREATE TABLE KEYWORD_OF_PHRASE (keyword TEXT NOT NULL, phrase_id INTEGER NOT NULL);
CREATE INDEX KEYWORD_OF_PHRASE_keyword ON KEYWORD_OF_PHRASE (keyword);
