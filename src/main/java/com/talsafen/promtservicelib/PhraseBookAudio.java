/*
 * Plays phrase-book audio by decrypting a stored per-phrase file into a temporary cache file and
 * feeding that file to MediaPlayer. IAudioFileExtractor separates finding the protected source
 * from decrypting it. APKExtractor looks for "pb_<id>.mp3" in a language-pair folder under the
 * phrase-book audio directory and decrypts it through PMTUtils.decryptStream. Player holds one
 * MediaPlayer and one temp file at a time: play first calls stop, which releases the old player
 * and deletes the old file, then extracts, prepares and starts the new one.
 */
package com.talsafen.promtservicelib;

import android.content.Context;
import android.media.MediaPlayer;

import com.talsafen.promtservicelib.phrasebook.PhraseBookHelper;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

public class PhraseBookAudio {

	public static interface IAudioFileExtractor{
	
		/*
		 * Функция возвращает объект файла, содержащего защищенное аудио
		 */
		public File getSource(PhraseBook.Lang lang, int id);
		/**
		 * Writes the playable audio for item into isOut; any failure surfaces as IOException.
		 */
		public void extract(File isOut, PhraseBookItem item) throws IOException;
		
	}
	
	public static class APKExtractor implements IAudioFileExtractor
	{
		private Context context;
		
		public APKExtractor(Context context)
		{			
			this.context = context;
		}
		
		public File getSource(PhraseBook.Lang lang, int id) 
		{
			// The whole folder path is lowercased but the filename is not, so RU_EN with id 42
			// gives ".../pbaudio_ru_en/pb_42.mp3".
			String folderName = String.format("%s/%s_%s_%s", PhraseBookHelper.getAudioDirectory(context), "pbaudio", lang.getSource(), lang.getTarget());
			String filename = "pb_" + id + ".mp3";
			File requiredFile = new File(folderName.toLowerCase(), filename);
			return requiredFile;
		}

		public void extract(File isOut, PhraseBookItem item) throws IOException 
		{
			
			FileInputStream fis = new FileInputStream(getSource(item.getLang(), item.getId()));
			FileOutputStream fos = new FileOutputStream(isOut); 
			byte[] key = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
					0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
					0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
	        };
			byte [] initializationVectorBytes = new byte [] { 0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f };
			try 
			{
				// Cryptographic setup exceptions are rethrown wrapped in IOException, so callers
				// handle one exception type.
				PMTUtils.decryptStream(fis, fos, key, initializationVectorBytes);
				fos.flush();
			} 
			catch (InvalidKeyException e) 
			{
				throw new IOException(e);
			} catch (InvalidAlgorithmParameterException e) {
				
				throw new IOException(e);
			} catch (NoSuchAlgorithmException e) {
				
				throw new IOException(e);
			} catch (NoSuchPaddingException e) {
				
				throw new IOException(e);
			} finally {
				// The nested finally closes fis even if closing fos throws.
				try {
					fos.close();
				} finally {
					fis.close();
				}
			}
		}
		
	}

	/**
	 * Класс для воспроизведения аудиофайла в разговорнике
	 * 
	 */
	public static class Player
	{		
		private Context context;
		private IAudioFileExtractor audioFileExtractor;
		
		/**
		 * Set by play and cleared by stop; a failed extraction can leave fileToPlay set while
		 * soundToPlay is still null.
		 */
		private File fileToPlay;
		private MediaPlayer soundToPlay;
		
		
		public Player(Context context, IAudioFileExtractor audioFileExtractor) 
		{
			
			this.context = context;
			this.audioFileExtractor = audioFileExtractor;
		}
		
		/**
		 * Проигрывание аудиофайла из разговорника
		 * @param item - элемент разговорника, по которому находится нужный аудиофайл
		 * @throws IOException
		 */
		public void play(PhraseBookItem item) throws IOException 
		{	
			// Сначала остановим воспроизведение текущего аудио
			stop();
			
			// The temp file lives in the app cache directory; deleteOnExit is only a fallback,
			// since stop() deletes the file sooner.
			fileToPlay = File.createTempFile("phrase", "mp3", context.getCacheDir());
			fileToPlay.deleteOnExit();
			audioFileExtractor.extract(fileToPlay, item);
			
			soundToPlay = new MediaPlayer();
			soundToPlay.reset();
            // The data source is set from the file descriptor, and the stream is closed as soon as
            // setDataSource returns.
            FileInputStream fis = new FileInputStream(fileToPlay);
            try {
            FileDescriptor fd = fis.getFD();
			soundToPlay.setDataSource(fd);
            } finally {
			fis.close();		
            }
            
			// prepare is synchronous, so play blocks until the file is ready and then starts
			// playback.
			soundToPlay.prepare();
			soundToPlay.start();
		}
		
		public boolean isExists(PhraseBook.Lang lang, int id)
		{
			// Checks only that the encrypted source exists, without decrypting it.
			return audioFileExtractor.getSource(lang, id).exists();
		}		
		
		/**
		 * Остановка воспроизведения аудиофайла    
		 */
		public void stop() 
		{
			if(null != soundToPlay)
			{
				// Releasing and then nulling both fields lets stop be called again, and also on a
				// Player that has never played.
				soundToPlay.release();
				soundToPlay = null;
			}
			if(null != fileToPlay)
			{
				fileToPlay.delete();
				fileToPlay = null;
			}
		}
		
	}

}
