/*
 * Installs queued phrase books on the service's worker thread. Each queued entry is either
 * downloaded as zip parts into an external cache folder and unpacked there, or read from a folder
 * that was unpacked from the bundled phrasebook.zip asset. Its text database is then copied to the
 * database path, and its audio folder to the audio directory. Progress goes to a status-bar
 * notification, or to UPDATE_ACTION broadcasts when SEND_PROGRESS is set. A stop broadcast flips a
 * shared AtomicBoolean that each copy and download loop polls; after a stop, the files and
 * preference keys recorded for the most recent phrase book are removed.
 */
package com.talsafen.promtservicelib.phrasebook;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.talsafen.promtservicelib.DataLocationManager;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.R;
import com.talsafen.push.PromtPush;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class PhraseBookInstallerService extends IntentService {
	
	/**
	 * Boolean extra on the ACTION_INSTALLED broadcast: true when the run ended without a stop
	 * request, false after a stop or an exception.
	 */
	public static final String EXTRA_INSTALLED  = "EXTRA_INSTALLED";
	/**
	 * When true, books are read from source-target folders in the cache folder instead of being
	 * downloaded.
	 */
	public static final String EXTRA_LOCAL_INSTALL = "EXTRA_LOCAL_INSTALL";
	/**
	 * When true, the cache folder is neither cleared nor created and the asset is not unpacked, so
	 * content already placed there is used.
	 */
	public static final String EXTRA_USER_INSTALL = "EXTRA_USER_INSTALL";
	
	/**
	 * The progress notification uses base+1 while installing, and the final result uses the base
	 * id, so the progress one can be cancelled on its own.
	 */
	private static final int NOTIFY_BASE_ID = 1000;
	private NotificationCompat.Builder notify = null;
	private NotificationManager notificationManager;
	private int notifyId;
	/**
	 * Units done so far: bytes while downloading, entries while copying audio; maxPercent is the
	 * matching total.
	 */
	private long currentPercent;
	private String currentContentText;
	/**
	 * Next percent at which updateProgress publishes; it rises by 10 after each publish.
	 */
	private int currentProgress;
	private long maxPercent;
	/**
	 * Only the first download notification of a run shows a ticker; downloadPhraseBook clears this
	 * flag after using it.
	 */
	private boolean isTicker;
	/**
	 * Bar style: none for the final message, an indeterminate bar, or a 0–100 bar.
	 */
	enum ENotifyProgress
	{
		None,
		Infinite, 
		Finite
	}
	
	public static final String UPDATE_ACTION="com.talsafen.promtservicelib.phrasebook.PhraseBookInstallerService.update";
	public static final String UPDATE_EXTRA="percent";
	/**
	 * When true, progress goes out as UPDATE_ACTION broadcasts, and updateNotification and the
	 * stop toast are skipped.
	 */
	public static boolean SEND_PROGRESS = false;
	
	/**
	 * Holds File entries and SharedPreferences keys (String) written for the current book; they
	 * are removed only if a stop was requested.
	 */
	private List<Object> installedElements;
	private File downloadDirectory;
	/**
	 * Set by the stop receiver and polled by the worker thread, so it is atomic.
	 */
	private AtomicBoolean stopInstalling;
	private SharedPreferences prefs;
	
	public static final String ACTION_INSTALLED  = PhraseBookInstallerService.class.getName()+".ACTION_INSTALLED";
	public static final String ACTION_STOP  = PhraseBookInstallerService.class.getName()+".ACTION_STOP";
	/**
	 * Only sets flags; the worker sees the stop at its next check of stopInstalling.
	 */
	private BroadcastReceiver _stopInstallingReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			stopInstalling.set(true);
			PhraseBookHelper.setIsCorporateVersion(false);
			if(!SEND_PROGRESS) Toast.makeText(context, R.string.alert_stop_install_pb, Toast.LENGTH_SHORT).show();
		}
	};
	
	public PhraseBookInstallerService() {
		this("PhraseBookInstallerService");
	}

	public PhraseBookInstallerService(String name) {
		super(name);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Registered for the whole service lifetime, so a stop can arrive while onHandleIntent is
		// still running.
		registerReceiver(_stopInstallingReceiver, new IntentFilter(ACTION_STOP));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(_stopInstallingReceiver);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		boolean broadcastSent = false;
		try
		{
			// State is rebuilt for every intent, because the same instance handles intents one
			// after another.
			stopInstalling = new AtomicBoolean(false);
			installedElements = new ArrayList<Object>();
			prefs = getSharedPreferences("PromtPhraseBookPref", 0);
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			boolean isLocalInstall = intent.getBooleanExtra(EXTRA_LOCAL_INSTALL, false);
			boolean isUserInstall = intent.getBooleanExtra(EXTRA_USER_INSTALL, false);
			downloadDirectory = new File(PMTUtils.getExternalCacheDir(getApplicationContext()) + "/phrasebook/");
			if(downloadDirectory!=null)
			{
				// A user install keeps what is already cached; other runs start from an empty
				// folder.
				if(!isUserInstall)
				{
					if(downloadDirectory.exists())
						emptyDirectory(downloadDirectory);
					else
						downloadDirectory.mkdirs();
				}
				isTicker=true;
				notify=null;
				notifyId=NOTIFY_BASE_ID+1;
				// Unpacking the asset also parses config.xml for every queued book before the loop
				// starts.
				if(!isUserInstall && isLocalInstall)//extract phrase book
					extractPhraseBook();
				PhraseBookInfo installingPB = null; 
	            // The head is peeked, processed, then polled, so it stays in the queue while it
	            // installs. Example: with [A,B], A is installed and polled, then B.
	            while((installingPB = PhraseBookHelper.getInstallingPhraseBooks().peek())!=null)
	            {
	            	boolean installed = false;
	            	// After a stop, the remaining entries are still drained but marked
	            	// NotInstalled without any work.
	            	if(!stopInstalling.get())
	            	{
	            		installedElements.clear();
		            	if(!isLocalInstall)
		            	{
		            		installed = downloadPhraseBook(installingPB);
		            		if(installed)
		            			installed = installPhraseBook(installingPB);
		            		// Emptied after each book so its zip parts and unpacked files are not
		            		// carried into the next one.
		            		emptyDirectory(downloadDirectory);
		            	}
		            	else//install from local zip
		            	{
		            		// Points to the unpacked folder named source-target, used as the
		            		// source directory rather than as a zip file.
		            		String zipPath = String.format("%s/%s-%s", downloadDirectory.getAbsolutePath(), installingPB.getSource(), installingPB.getTarget());
		            		installed = installPhraseBook(installingPB, zipPath);
		            	}
	            	}
	            	installingPB.setState(installed && !stopInstalling.get()?PhraseBookInfo.PhraseBookState.Installed:PhraseBookInfo.PhraseBookState.NotInstalled);
	            	PhraseBookHelper.getInstallingPhraseBooks().poll(); 
	            }
				// Local content is removed once, after all books, because every book reads from
				// the same unpacked tree.
				if(isLocalInstall)
					emptyDirectory(downloadDirectory);
				downloadDirectory.delete();
				// The progress notification is dropped; the final message gets a new builder under
				// the base id.
				notificationManager.cancel(notifyId);
				notifyId=NOTIFY_BASE_ID;
				notify=null;
				if(!stopInstalling.get())
				{
					updateNotification(ENotifyProgress.None, R.string.pb_succes_install,getString(R.string.phrase_book_title),true, false);
				}
				else
				{
					// Directories are emptied first because File.delete does not remove a
					// non-empty directory; String entries are preference keys.
					for (Object obj : installedElements) 
					{
						if(obj instanceof File)
						{
							File file = (File)obj;
							if(file.isDirectory())
								emptyDirectory(file);
							file.delete();
						}
						else if(obj instanceof String)
						{
							prefs.edit().remove((String)obj).commit();
						}
					}
				}
		
				Intent installedIntent = new Intent(ACTION_INSTALLED);
				installedIntent.putExtra(EXTRA_INSTALLED, !stopInstalling.get());
				sendBroadcast(installedIntent);
				broadcastSent = true;
				PromtPush.registersChannels(getApplicationContext(), PhraseBookHelper.getPbPushChannels(getApplicationContext()));
				stopSelf();
			}
		}
		catch (Exception ex) {
			// Any failure marks the rest of the queue NotInstalled and reports failure, unless the
			// result broadcast already went out.
			ex.printStackTrace();
			PhraseBookInfo failedPB;
			while((failedPB = PhraseBookHelper.getInstallingPhraseBooks().poll())!=null)
				failedPB.setState(PhraseBookInfo.PhraseBookState.NotInstalled);
			if(!broadcastSent)
				sendBroadcast(new Intent(ACTION_INSTALLED).putExtra(EXTRA_INSTALLED, false));
		}
		
	}
	/**
	 * Deletes everything under the folder recursively but keeps the folder itself; callers delete
	 * it separately.
	 */
	private void emptyDirectory(File folder)
	{
		for (File file : folder.listFiles())
			if(file.isDirectory())
			{
				emptyDirectory(file);
				file.delete();
			}
			else
				file.delete();		
	}
	/**
	 * Each extract overload swallows exceptions and returns false.
	 */
	private boolean extractPhraseBook(String zipFileNamePath)
	{
		try
		{
			return extractPhraseBook(new FileInputStream(zipFileNamePath));
		}
		catch (Exception ex) {}
		return false;
	}
	/**
	 * Unzips into the cache folder, then loads each queued book's config.xml from its
	 * source-target subfolder into its PhraseBookInfo.
	 */
	private boolean extractPhraseBook(InputStream zipFileStream)
	{
		try
		{
			PMTUtils.unZip(zipFileStream, downloadDirectory.getAbsolutePath());
			for (PhraseBookInfo pb : PhraseBookHelper.getInstallingPhraseBooks())
			{
				String xmlFileName = String.format("%s/%s-%s/config.xml", downloadDirectory.getAbsolutePath(), pb.getSource(), pb.getTarget());
				PhraseBookHelper.parseConfig(xmlFileName, pb);
			}
			return true;
		}
		catch (Exception ex) {}
		return false;
	}
	private boolean extractPhraseBook()
	{
		try
		{
			return extractPhraseBook(getAssets().open("phrasebook.zip"));
		}
		catch (Exception ex) {}
		return false;
	}
	/**
	 * Downloads every part as <name>.zip, then unpacks all parts into the cache folder. maxPercent
	 * is the book's total zip size, so one percentage spans all parts. Returns false on a stop or
	 * on any exception.
	 */
	private boolean downloadPhraseBook(PhraseBookInfo pb)
	{
		try {
				updateNotification(ENotifyProgress.Infinite, R.string.pb_downloading, pb.getTitle(getResources()), isTicker,true);
				isTicker=false;
				List<File> zipFiles = new ArrayList<File>();
				currentPercent = 0;
				currentProgress = 0;
				maxPercent = pb.getZipFileSize();
				for (PhraseBookInfo.FileInfo file:pb.getFiles()){
					File localFile = new File(downloadDirectory, file.getFileName() + ".zip");
					// Blocks until the file is complete or a stop is requested.
					downloadFile(file.getFileUrl(), localFile);
					zipFiles.add(localFile);
					if(stopInstalling.get()) 
						return false;
				}
				updateNotification(ENotifyProgress.Infinite, R.string.pb_unzipping, pb.getTitle(getResources()), false,true);
				for (File zipFile:zipFiles){
					PMTUtils.unZip(zipFile, downloadDirectory.getAbsolutePath());
					if(stopInstalling.get()) 
						return false;
				}
			return true;
		} 
		catch (Exception e) {}
		return false;
	}

	/**
	 * Retries with no limit: it waits 5 s after an unknown host and 1 s after other failures. On a
	 * stop it just returns, so callers must check the flag.
	 */
	private void downloadFile(String fileUrl, File localFile) throws InterruptedException
	{
		while(!stopInstalling.get())
		{
			try
			{
				tryToDownloadFile(fileUrl, localFile);
				break;
			}
			catch (UnknownHostException e) {
				Thread.sleep(5000);
			}
			catch (Exception e) {
				Thread.sleep(1000);
			} 
		}
	}
	/**
	 * Resumes an existing file with a Range header and appends only on a 206 reply.
	 */
	private void tryToDownloadFile(String fileUrl, File localFile) throws IOException
	{
		HttpURLConnection connection=null;
		BufferedOutputStream out=null;
		try 
		{			
			URL url = new URL(fileUrl);
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setRequestProperty("Connection", "close");
			// resume a partially downloaded file
			if(localFile.exists())
				connection.setRequestProperty("Range", "bytes=" + localFile.length() + "-");
			
			// 100000-byte read buffer; its size is also the output buffer size.
			byte data[] = new byte[100000];
			
			InputStream in = new BufferedInputStream(connection.getInputStream());
			int resp=connection.getResponseCode();
			// Example: a 40000-byte leftover sends Range bytes=40000-. A 206 reply appends after
			// it, while a 200 reply truncates the file and rewrites it from the start.
			out = new BufferedOutputStream(new FileOutputStream(localFile, resp==HttpURLConnection.HTTP_PARTIAL), data.length);

			int count = 0;			

			if(resp==HttpURLConnection.HTTP_OK || resp==HttpURLConnection.HTTP_PARTIAL){
				while ((count=in.read(data, 0, data.length))!=-1) {
						out.write(data, 0, count);
						currentPercent += count;
						updateProgress();
					if(stopInstalling.get())
						return;
				}
				in.close();
			}
			else
			{
				// Other status codes throw, and downloadFile retries them.
				throw new IOException("Invalid HTTP response " + resp);
			}
		}			
		finally {
			// Runs on a stop return or an error as well, so bytes written so far stay on disk for
			// a later Range resume.
			if(connection!=null)
				connection.disconnect();
			if(out!=null)
			{
				out.flush();
				out.close();
			}
		}		
	}
	private boolean installPhraseBook(PhraseBookInfo pb) 
	{
		return installPhraseBook(pb,downloadDirectory.getAbsolutePath());
	}
	/**
	 * Copies each part by type: pbtext into the database file, pbaudio into the audio folder. It
	 * then stores the size under <textFileName><type>size and finally the version under
	 * <textFileName>ver, recording each key for rollback. It returns true even after a stop, so
	 * the caller rechecks the flag.
	 */
	private boolean installPhraseBook(PhraseBookInfo pb, String sourceDir) 
	{
		boolean isFreeVersion = PhraseBookHelper.isFreeVersion();
		// The free version shows an indeterminate bar, others a 0–100 bar.
		updateNotification(isFreeVersion?ENotifyProgress.Infinite:ENotifyProgress.Finite, R.string.pb_installing, pb.getTitle(getResources()), false, true);
		try 
		{
			for (PhraseBookInfo.FileInfo file:pb.getFiles())
			{
				if(file.getFileType().equalsIgnoreCase("pbtext"))
					copyDataBase(pb.getTextFileName(), sourceDir+"/"+file.getFileName());
				else if (file.getFileType().equalsIgnoreCase("pbaudio"))
				{
					File sourceFolder = new File(sourceDir+"/"+file.getFileName());
					File targetFolder = new File(PhraseBookHelper.getAudioDirectory(this)+"/"+pb.getAudioFileName());
					// Resets the publish threshold so the audio copy starts its own percent count.
					currentProgress = 0;
					copyAudioContent(sourceFolder, targetFolder);
				}
				String tmp = pb.getTextFileName() + file.getFileType()  + "size";
				prefs.edit().putFloat(tmp, file.getFileSize()).commit();
				installedElements.add(tmp);
				if(stopInstalling.get()) break;
			}
			String tmp = pb.getTextFileName() + "ver";
			prefs.edit().putString(tmp, pb.getVersion()).commit();
			installedElements.add(tmp);
			return true;
		}
		catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	private File getDatabaseLocation(final String dbName)
	{
		return new File(DataLocationManager.getDataLocationPath(this) + dbName);
	}
	/**
	 * Makes every database path resolve through DataLocationManager for this service.
	 */
	@Override
	public File getDatabasePath(String dbName)
	{
		return DataLocationManager.getDatabasePath(this, dbName);
	}
	/**
	 * Copies with a 1 KB buffer. The target is recorded even when a stop ends the copy early, so
	 * rollback deletes a partial database.
	 */
	private void copyDataBase(String dataBaseName, String localFile) throws IOException {
		InputStream myInput = new FileInputStream(localFile);
		OutputStream myOutput = null;
		try
		{
		File path = getDatabasePath(dataBaseName);
		try
		{
			File parent = new File(path.getParent());
			if(!parent.exists()) parent.mkdirs();
		}
		catch (Exception ex) {}
		myOutput = new FileOutputStream(path);
		byte[] buffer = new byte[1024];
		int length;
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
			if(stopInstalling.get()) 
				break;
		}
		installedElements.add(path);
		myOutput.flush();
		}
		finally
		{
			if(myOutput!=null)
				myOutput.close();
			myInput.close();
		}
	}
	/**
	 * Recurses into directories. A target folder is recorded for rollback only when this call
	 * creates it. Each directory level resets maxPercent and currentPercent to its own entry
	 * count; for example, 20 entries advance 5% each.
	 */
	private void copyAudioContent(File sourceFolder, File targetfolder) throws IOException {
		if(sourceFolder.isDirectory())
		{
			if(!targetfolder.exists())
			{
				targetfolder.mkdirs();
				installedElements.add(targetfolder);
			}
			String[] fileNames = sourceFolder.list();
			maxPercent = fileNames.length;
			currentPercent = 0;
			for (String fName : fileNames) 
			{
				File sourceFile = new File(sourceFolder, fName);
				File targetFile = new File(targetfolder, fName);
				copyAudioContent(sourceFile, targetFile);
				currentPercent++;
				updateProgress();
				if(stopInstalling.get()) 
					break;
			}
		}
		else
		{
			InputStream in = new FileInputStream(sourceFolder);
			OutputStream out = new FileOutputStream(targetfolder);
			try
			{
				byte[] buffer = new byte[1024];
				int length;
				while ((length = in.read(buffer)) > 0) {
					out.write(buffer, 0, length);
					if(stopInstalling.get()) 
						break;
				}
			}
			catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
			finally
			{
				in.close();
				out.flush();
				out.close();
			}
		}
	}
	/**
	 * Publishes only when the new percent reaches currentProgress, then raises the threshold by
	 * 10. Example: maxPercent 1000 and currentPercent 250 give 25. With threshold 20 it publishes
	 * 25 and moves to 30, so 26 is skipped.
	 */
	private void updateProgress() {
	    int newp = (int)((currentPercent*100)/maxPercent);
	    if(currentProgress <= newp)
	    {
	    	currentProgress+=10; 
	    	// Caps at 100, since the counted units can exceed the expected total.
	    	if(newp>100) newp = 100;
		    if(SEND_PROGRESS)
		    	sendBroadcast(new Intent(UPDATE_ACTION).putExtra(UPDATE_EXTRA, newp));
		    else if(notify!=null)
		    {
				notify.setProgress(100, newp, false);
				notify.setContentText(currentContentText + " " + String.valueOf(newp) +"%");
				notificationManager.notify(notifyId, notify.build());
		    }
	    }
	}
	
	/**
	 * Builds the notification only when notify is null and may then start the foreground state
	 * with it; later calls change only the title, text, icon and bar. Exceptions are ignored.
	 */
	private void updateNotification(ENotifyProgress showProcess, int textId, String title, boolean withTicker, boolean startForeground) {
		if(!SEND_PROGRESS)
		try
		{
			// Kept so updateProgress can append the percent to the same text.
			currentContentText = getString(textId);
			if(notify==null)
			{
				// Tapping opens PhraseBookActivity with extraNotify set.
				Intent i = new Intent(this, PhraseBookActivity.class);
				i.putExtra("extraNotify", true);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				notify = new NotificationCompat.Builder(this)
						.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.statusbaricon))
						.setContentIntent(PendingIntent.getActivity(getApplicationContext(),0, i,0));
				if(startForeground)
					startForeground(notifyId, notify.build());				
			}
			notify.setContentTitle(title)
					.setContentText(currentContentText)
					.setTicker(withTicker?currentContentText:null);
			// The final message is dismissible and cancels itself when tapped.
			if(showProcess == ENotifyProgress.None)
			{
				notify.setSmallIcon(R.drawable.statusbaricon);
				notify.setOngoing(false);
				notify.setAutoCancel(true);
			}
			else
			{
				notify.setSmallIcon(android.R.drawable.stat_sys_download);
				notify.setOngoing(true);
				notify.setAutoCancel(false);
				
				if(showProcess == ENotifyProgress.Infinite)
					notify.setProgress(0, 0, true);
				else if(showProcess == ENotifyProgress.Finite)
					notify.setProgress(100, 0, false);
			}
			notificationManager.notify(notifyId, notify.build());
		}
		catch (Exception ex) {}
	}

}
