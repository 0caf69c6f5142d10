-- One direction of the offline dictionary (dir_<src>_<tgt>.bin): WORD ids of the source language's
-- and the target language's files, and the DICTIONARY id of the label (1: none).
CREATE TABLE TRANSLATION (src INTEGER NOT NULL, tgt INTEGER NOT NULL, dict INTEGER NOT NULL);
CREATE INDEX TRANSLATION_src ON TRANSLATION (src);
