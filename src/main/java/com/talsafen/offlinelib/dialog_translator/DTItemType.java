/*
 * Marks which of the two dialog sides an entry belongs to, which picks its row container.
 */
package com.talsafen.offlinelib.dialog_translator;

public enum DTItemType 
{
    First,
    Second
}
