package com.talsafen.promtservicelib.phrasebook;

import com.talsafen.content.engine.FileConfigHandler;

/**
 * Reads the config.xml of a phrase book (at PhraseBookInfo.getUrl() + "/config.xml", or in the
 * "<src>-<tgt>" folder of a local archive) with FileConfigHandler, in the form of
 * OfflineDirectionConfigHandler:
 *
 * <pre>
 * &lt;PhraseBook src="en" tgt="ru"&gt;
 *   &lt;File&gt;
 *     &lt;Type&gt;pbtext&lt;/Type&gt;                 pbtext = the database, pbaudio = the audio folder
 *     &lt;Name&gt;phrasebook_en_ru.db&lt;/Name&gt;      name of the file or folder in the unpacked zip
 *     &lt;Size&gt;1048576&lt;/Size&gt;                 unpacked size, bytes
 *     &lt;Zipped&gt;524288&lt;/Zipped&gt;             size of the zip, bytes
 *   &lt;/File&gt;
 *   &lt;File&gt;&lt;Type&gt;pbaudio&lt;/Type&gt;&lt;Name&gt;pbaudio_en_ru&lt;/Name&gt;...&lt;/File&gt;
 * &lt;/PhraseBook&gt;
 * </pre>
 *
 * Each file is downloaded from PhraseBookInfo.getUrl() + "/" + Name + ".zip"; the zip holds Name.
 * For a user's book (userFlag) the files are local, so they get no URL.
 */
public class PhraseBookConfigHandler extends FileConfigHandler<PhraseBookInfo.FileInfo> {
  private final PhraseBookInfo info;
  private final boolean userFlag;

  public PhraseBookConfigHandler(PhraseBookInfo info) {
    this(info, false);
  }

  public PhraseBookConfigHandler(PhraseBookInfo info, boolean userFlag) {
    super();
    this.info = info;
    this.userFlag = userFlag;
  }

  @Override
  protected PhraseBookInfo.FileInfo newFile() {
    return new PhraseBookInfo.FileInfo();
  }

  @Override
  protected void endFile(PhraseBookInfo.FileInfo file) {
    if (!userFlag && file.getFileName() != null) {
      file.setFileUrl(info.getUrl() + "/" + file.getFileName() + ".zip");
    }
  }
}
