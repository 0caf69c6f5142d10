-- Labels of the offline dictionary (dicts.bin), by language of the app.
CREATE TABLE DICTIONARY (_id INTEGER PRIMARY KEY, en TEXT NOT NULL, ru TEXT NOT NULL);
