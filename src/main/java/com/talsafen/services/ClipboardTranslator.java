/*
 * Adapts an IPromtConnector to SvcTranslate. Subclasses only supply the connector, which is
 * created on the first translate call and then reused. The direction and template are set on it
 * before every request.
 */
package com.talsafen.services;

import android.content.Context;

import com.talsafen.promtservicelib.IPromtConnector;
import com.talsafen.promtservicelib.Pair;
import com.talsafen.promtservicelib.PromtServiceException;
import com.talsafen.promtservicelib.Slid;
import com.talsafen.promtservicelib.WordTranlationResultParser;

public abstract class ClipboardTranslator implements InterceptClipboardService.SvcTranslate {

	IPromtConnector _connector = null; 
	
	@Override
	public int getActiveDirId() {
		// Returns 0 until translate has created the connector; after that it rebuilds the id from
		// the connector's active source and target ids.
		if (_connector == null) return 0;
		Pair activeDirection = _connector.getActiveDirection();
		return Slid.MakeDirId(Slid.FromId((Integer) activeDirection.left),
				Slid.FromId((Integer) activeDirection.right));
	}

	public abstract IPromtConnector createConnector(Context appContext) throws PromtServiceException;
	
	@Override
	public ClipboardTranslateResult translate(Context appContext, String dirPrefix, String text,
			String tpl) throws PromtServiceException {
		if (_connector == null) _connector = createConnector(appContext);
		// изменяем направление и шаблон
		_connector.setActiveDirection(Slid.GetSource(dirPrefix).Id(), Slid.GetTarget(dirPrefix).Id(), false);
		_connector.setActiveTpl(tpl);
		
		// The pair holds the translated text and a flag marking a word result. Word results are
		// shortened with getShortTranslations, while raw_translation keeps the unparsed text.
		Pair translation = _connector.translateText(text);
			
		String tr_text = (String) translation.left;
		if ((Boolean) translation.right)
		{
			tr_text= WordTranlationResultParser.getShortTranslations(appContext.getResources(), tr_text);
		}
		ClipboardTranslateResult res = new ClipboardTranslateResult(tr_text, Slid.PrefixFromDirId(getActiveDirId()),
				(Boolean) translation.right, (String) translation.left);
		return res;
	}
	public IPromtConnector getConnector()
	{
		return _connector;
	}
}
