package com.talsafen.ocr.content;

import com.talsafen.content.engine.FileConfigHandler;

/**
 * SAX handler for the config.xml of one OCR language, read from &lt;BaseURL&gt;/config.xml:
 *
 * <pre>
 * &lt;ocr&gt;
 *   &lt;File&gt;
 *     &lt;Name&gt;eng.traineddata&lt;/Name&gt;   file name in tessdata; downloaded as &lt;BaseURL&gt;/eng.traineddata.zip
 *     &lt;Size&gt;4113088&lt;/Size&gt;           unpacked size, bytes
 *     &lt;Zipped&gt;2893654&lt;/Zipped&gt;       zipped size, bytes
 *   &lt;/File&gt;
 *   ... one File element per file
 * &lt;/ocr&gt;
 * </pre>
 *
 * Read by FileConfigHandler: the root element's name is not checked, tag names match ignoring case.
 */
public class OcrLanguageDataHandler extends FileConfigHandler<OcrLanguageData.FileInfo> {
	private OcrLanguageData info;

	public OcrLanguageDataHandler(OcrLanguageData info) {
		super();
		this.info = info;
	}

	@Override
	protected OcrLanguageData.FileInfo newFile() {
		return info.new FileInfo();
	}
}
