-- Russian -> English phrase book: the English -> Russian one (run en_ru.sql first) with its
-- source and target columns swapped.
UPDATE SECTION SET section_name_RU = section_name_EN, section_name_EN = section_name_RU,
    section_description_RU = section_description_EN, section_description_EN = section_description_RU;
UPDATE PHRASE SET RU = EN, EN = RU, RU_lowercase = EN_lowercase, EN_lowercase = RU_lowercase,
    transcript_RU_LAT = transcript_EN_CYR, transcript_EN_CYR = transcript_RU_LAT;
