package com.talsafen.promtservicelib;

/**
 * Two values held together, such as a direction (source id, target id) or a translation
 * (text, is word). The fields are public and set once by the constructor.
 */
public class Pair<L, R> {

	public final L left;
	public final R right;

	public Pair(L left, R right) {
		this.left = left;
		this.right = right;
	}
}
