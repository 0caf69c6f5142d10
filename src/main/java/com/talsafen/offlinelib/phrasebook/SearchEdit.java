/*
 * Adds search behaviour to an existing text field and clear button found inside a supplied view,
 * then reports committed searches and clears to an ISearchHandler. Attach must run before
 * requestFocus or any typing, because it looks up the widgets and registers the listeners. The
 * clear button is hidden while the field is empty and shown otherwise. Pressing Enter or the clear
 * button also hides the soft keyboard.
 */
package com.talsafen.offlinelib.phrasebook;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import com.talsafen.offlinelib.R;

public class SearchEdit {
	
	/**
	 * Used only to obtain the input method service.
	 */
	private Context baseActivity;
	private View view;
	private EditText etPhraseToSearch;
	private ImageButton ibClrText;

	private ISearchHandler onSearchHandler;
	
	public SearchEdit(Context baseActivity) {
		super();
		this.baseActivity = baseActivity;
	}

	/**
	 * Sets the clear button's first visibility from the text already in the field, so restored
	 * text shows the button straight away.
	 */
	public void Attach(View view) {
		etPhraseToSearch = (EditText) view.findViewById(R.id.edPhraseToSearch);
		etPhraseToSearch.addTextChangedListener(onTextChangedHandler);
		etPhraseToSearch.setOnKeyListener(onKeyListener);
		
		ibClrText = (ImageButton) view.findViewById(R.id.ibCleareText);
		ibClrText.setVisibility(etPhraseToSearch.getText().length() == 0 ? View.INVISIBLE : View.VISIBLE);
		ibClrText.setOnClickListener(onClearClick);
		
		this.view = view;
	}
	
	public View getView() {
		return view;
	}

	public void requestFocus() {
		etPhraseToSearch.requestFocus();
	}

	public void setOnSearchHandler(ISearchHandler onSearchHandler) {
		this.onSearchHandler = onSearchHandler;
	}

	/**
	 * Only onTextChanged acts, checking emptiness again after each edit.
	 */
	private TextWatcher onTextChangedHandler = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			ibClrText.setVisibility(etPhraseToSearch.getText().length() == 0 ? View.INVISIBLE : View.VISIBLE);
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
	};

	private View.OnKeyListener onKeyListener = new View.OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// On Enter key-down, the keyboard is hidden first. An empty field then reports OnClear
			// and any other text reports OnSearch; nothing is reported while no handler is set.
			if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
				InputMethodManager imm = (InputMethodManager) baseActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(etPhraseToSearch.getApplicationWindowToken(), 0);
				if (etPhraseToSearch.getText().toString().length() == 0) {
					if (onSearchHandler != null)
						onSearchHandler.OnClear();
				} else
					if (onSearchHandler != null)
						onSearchHandler.OnSearch(etPhraseToSearch.getText().toString());

				return true;
			}

			// Enter key-up is consumed as well, so the field never receives Enter in either
			// direction; all other keys pass through.
			return keyCode == KeyEvent.KEYCODE_ENTER;
		}
	};

	private View.OnClickListener onClearClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			InputMethodManager imm = (InputMethodManager) baseActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etPhraseToSearch.getApplicationWindowToken(), 0);

			// Clearing the text also fires onTextChanged, which hides the button before the next
			// line sets the same state.
			etPhraseToSearch.setText("");
			ibClrText.setVisibility(View.INVISIBLE);
			
			if (onSearchHandler != null)
				onSearchHandler.OnClear();
		}
	};

	/**
	 * OnSearch receives the committed text; OnClear fires for the clear button and for Enter on an
	 * empty field.
	 */
	public interface ISearchHandler {
		public void OnSearch(String phrase);
		public void OnClear();
	}
}
