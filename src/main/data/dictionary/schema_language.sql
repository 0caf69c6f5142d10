-- One language of the offline dictionary (lang_<lang>.bin). Text is stored encrypted the way
-- promtservicelib.Crypter reads it; FORM.hash is OfflineDictionary2.getHash of the form.
CREATE TABLE WORD (_id INTEGER PRIMARY KEY, word BLOB NOT NULL, transcription BLOB, psp INTEGER NOT NULL,
    gender INTEGER NOT NULL, forvo INTEGER NOT NULL);
CREATE TABLE FORM (word_id INTEGER NOT NULL, form BLOB NOT NULL, hash INTEGER NOT NULL);
CREATE INDEX FORM_hash ON FORM (hash);
