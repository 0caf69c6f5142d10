/*
 * Callback that receives the EditTextEx control and its current text when the IME back event is
 * reported.
 */
package com.talsafen.offlinelib;

public interface EditTextImeBackListener {
	public abstract void onImeBack(EditTextEx ctrl, String text);
}
