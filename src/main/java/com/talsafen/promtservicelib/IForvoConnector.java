/*
 * Looks up a pronunciation for a word on the source or target side.
 */
package com.talsafen.promtservicelib;

public interface IForvoConnector
{
	String getForvo(String word,boolean isSrc);
}
