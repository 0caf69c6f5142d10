/*
 * Single-method callback asking the implementer to refresh its title.
 */
package com.talsafen.offlinelib.phrasebook;

public interface IPBUpdateTitle 
{
    void UpdateTitle(); 
}
