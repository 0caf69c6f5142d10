/*
 * Holds one translation result: final and raw text, word flag, time.
 */
package com.talsafen.promtservicelib;

import java.util.Date;

public class TranslateTextResult {

    public String translation = "";
    public String raw_translation = "";

    public boolean isWord = false;
    public Date translationDate = null;
}
