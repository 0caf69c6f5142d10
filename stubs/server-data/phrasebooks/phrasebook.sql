-- Builds one phrase book database (the tables PhraseBook, PhraseBookSection and PhraseBookItem read)
-- from the table SRC(sec_src, sec_tgt, src, tgt) that build/make-server-data.sh fills from a .tsv:
-- src is the phrase in the book's source language (column RU), tgt its translation (column EN);
-- the section names likewise: the source language's in section_name_RU, the target's in section_name_EN.
PRAGMA user_version = 4;
CREATE TABLE SECTION (_id INTEGER PRIMARY KEY, parent_id INTEGER, section_name_RU TEXT, section_description_RU TEXT, section_name_EN TEXT, section_description_EN TEXT);
CREATE TABLE PHRASE (_id INTEGER PRIMARY KEY, RU TEXT, transcript_RU_LAT TEXT, EN TEXT, transcript_EN_CYR TEXT, RU_lowercase TEXT, EN_lowercase TEXT, sort INTEGER);
CREATE TABLE SECTION_OF_PHRASE (section_id INTEGER, phrase_id INTEGER);
CREATE TABLE KEYWORD_OF_PHRASE (keyword TEXT, phrase_id INTEGER);
INSERT INTO SECTION (parent_id, section_name_RU, section_description_RU, section_name_EN, section_description_EN)
  SELECT 0, sec_src, '', sec_tgt, '' FROM SRC GROUP BY sec_src ORDER BY MIN(rowid);
INSERT INTO PHRASE (RU, transcript_RU_LAT, EN, transcript_EN_CYR, RU_lowercase, EN_lowercase, sort)
  SELECT src, '', tgt, '', lower(src), lower(tgt), rowid FROM SRC ORDER BY rowid;
INSERT INTO SECTION_OF_PHRASE (section_id, phrase_id)
  SELECT SECTION._id, PHRASE._id FROM PHRASE JOIN SRC ON SRC.rowid = PHRASE.sort JOIN SECTION ON SECTION.section_name_RU = SRC.sec_src;
-- every word of both sides is a keyword of its phrase
WITH RECURSIVE split(phrase_id, word, rest) AS (
    SELECT _id, '', RU_lowercase || ' ' || EN_lowercase || ' ' FROM PHRASE
  UNION ALL
    SELECT phrase_id, substr(rest, 1, instr(rest, ' ') - 1), substr(rest, instr(rest, ' ') + 1) FROM split WHERE rest <> '')
INSERT INTO KEYWORD_OF_PHRASE (keyword, phrase_id)
  SELECT DISTINCT trim(word, '.,!?'), phrase_id FROM split WHERE trim(word, '.,!?') <> '';
DROP TABLE SRC;
VACUUM;
