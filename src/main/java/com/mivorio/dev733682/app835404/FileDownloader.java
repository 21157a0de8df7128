/*
 * Runs file downloads as a queued IntentService and reports each stage through local broadcasts.
 * Start intents carry the source URI, destination path and options as extras, and onHandleIntent
 * runs them one at a time on the worker thread, holding a Wi-Fi lock while HttpDownloader writes
 * the file. Cancel intents are handled at once in onStartCommand on the main thread. There they
 * set flags that the running download's ProgressListener and onHandleIntent read. Every broadcast
 * carries the extras of the request that caused it, so receivers can match replies to requests.
 */
package com.mivorio.dev733682.app835404;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	/**
	 * Bridges HttpDownloader callbacks to progress broadcasts for one download; a new instance is
	 * made per download, and its mCancelled flag is set from the service's cancel paths.
	 */
	private final class ProgressListener implements HttpDownloader.Listener
	{
		ProgressListener(String fromUri, Intent originalIntent)
		{
			mFromUri = fromUri;
			mOriginalIntent = originalIntent;
		}
		
		@Override
		public final int getProgressBroadcastThreshold() {
			// The threshold is the larger of 5% of the total and 2 MiB: a 100 MB file gives 5 MB,
			// a 10 MB file gives 0.5 MB so 2097152 bytes wins, and before setTotalBytes runs the
			// total is 0 and the floor applies.
			return (int)Math.max(mTotalBytes*0.05,1024*1024*2);
		}
		
		@Override
		public final boolean onProgress(long progressBytes) {
			// Once cancelled, no further progress is broadcast, and the returned flag tells the
			// downloader a cancel was requested.
			if (!mCancelled) {
				sendProgress(mFromUri,progressBytes,mTotalBytes,mOriginalIntent);
			}
			return mCancelled;			
		}
		
		@Override
		public final void setTotalBytes(long totalBytes) {
			mTotalBytes = totalBytes;
		}
		
		private Intent mOriginalIntent;
		private String mFromUri;
		boolean mCancelled;
		private long mTotalBytes;
	}
	
	public FileDownloader() {
		super("FileDownloader");		
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		mBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
				
			// A cancel with no URI extra matches whatever is running; one with a URI matches only
			// the current download's URI, and an empty URI matches nothing.
			if (action != null && action.equals(ACTION_CANCEL)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				
				// Example: a task started with timestamp 2000 ignores a cancel stamped 1500 but
				// honours one stamped 2500 or one carrying no timestamp (0).
				boolean cancel = true;
				
				// If both timestamps are valid and the cancellation predates
				// the running task, then don't cancel the task
				if (timestamp != 0 && mTimestamp != 0 && timestamp < mTimestamp) {
					cancel = false;
				}
					
				if (cancel && (fromUri == null || (fromUri.length() > 0 && fromUri.equals(mFromUri)))) {
					// Both flags are set: the listener's flag reaches the transfer in progress,
					// and the service flag is checked by onHandleIntent after the download
					// returns.
					mCancelled = true;
					
					if (mProgressListener != null)
					{
						mProgressListener.mCancelled = true;					
					}
					
					sendCancelled(mFromUri,intent);
					// Stopping the service runs onDestroy, which sets the same cancel flags again.
					stopSelf();
				}
			}
		}
		
		// Every intent, cancels included, is passed on so IntentService queues it; onHandleIntent
		// skips the cancels.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was acted on in onStartCommand; it is no download.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		// These fields are volatile because onStartCommand reads them on the main thread while
		// this method runs on the worker thread.
		mFromUri = intent.getStringExtra(EXTRA_FROM_URI);
		mTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwriting is the default when the extra is absent.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		
		if (mFromUri == null || toPath == null) {
			sendError(mFromUri,getString(R.string.error_invalid_parameters),intent);
			return;
		}

		File result = downloadFile(mFromUri,toPath,acceptHeader,unacceptableMimeTypes,overwrite,intent);
		
		// Checked after the download returns because a cancel can stop the transfer midway; such a
		// download is reported as cancelled, not as downloaded.
		if (mCancelled) {
			sendCancelled(mFromUri,intent);
			return;
		}
		
		// A null result means downloadFile has already broadcast an error.
		if (result != null) {
			sendDownloaded(mFromUri,result.getAbsolutePath(),intent);
		}
	}
	
	/**
	 * Returns the destination file, or null after broadcasting an I/O error; an
	 * IllegalArgumentException escapes when no filename can be guessed for a directory target.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
		if (fromUri == null || toPath == null) {
			return null;
		}
		
        File toFile = new File(toPath);
		
		// A directory target gets a filename guessed from the URL, so a URL ending in report.pdf
		// saves to report.pdf inside that directory.
		if (toFile.isDirectory()) {
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null) {
				throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));
			}
			
			toFile = new File(toFile,filename);
		}
		
		// With overwrite off, an existing file is returned without any download and is then
		// announced as downloaded.
		if (!overwrite && toFile.exists()) {
			return toFile;
		}
		
		WifiManager manager = (WifiManager)this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock wifiLock = manager.createWifiLock(
				WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

		try {
			if (wifiLock != null) {
				// The lock is not reference counted, so the single release in finally frees it
				// fully; if acquiring fails, the error is logged and the download goes on without
				// the lock.
				wifiLock.setReferenceCounted(false);

				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException ex) {
					ex.printStackTrace();
				}
			}
			
			try {
                String toDisplayPath = toFile.getAbsolutePath();
                
				sendDownloading(fromUri, toDisplayPath, originalIntent);
				// The copied intent gives progress broadcasts the request's extras; the listener
				// is stored in a field so the cancel paths can reach it.
				mProgressListener = new ProgressListener(fromUri, new Intent(originalIntent));
                HttpDownloader.download(fromUri,toFile,acceptHeader,unacceptableMimeTypes,mProgressListener);
			} catch (IOException ex) {
				ex.printStackTrace();
				sendError(fromUri,ex.getMessage(),originalIntent);
				return null;
			}
			
			return toFile;
		} finally {
			// Runs on every exit path, including I/O errors and thrown exceptions.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
	}
	
	/**
	 * Each send method copies the request's extras first and then writes its own, so the URI and
	 * result fields replace any same-named request extras.
	 */
	private void sendError(String fromUri, String errorMessage, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		mBroadcastManager.sendBroadcast(intent);		
	}
	
	private void sendDownloading(String fromUri, String toPath, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH,toPath);
		mBroadcastManager.sendBroadcast(intent);		
	}

	private void sendDownloaded(String fromUri, String toPath, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH,toPath);
		mBroadcastManager.sendBroadcast(intent);		
	}
	
	private void sendProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PROGRESS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		mBroadcastManager.sendBroadcast(intent);
	}
	
	private void sendCancelled(String fromUri, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		mBroadcastManager.sendBroadcast(intent);		
	}

	@Override
	public void onDestroy() {
		// Sets the cancel flags so a download still running on the worker thread learns of the
		// cancel at its next progress callback.
		mCancelled = true;
		if (mProgressListener != null) {
			mProgressListener.mCancelled = true;
		}
		super.onDestroy();
	}

	public final static String EXTRA_FROM_URI = "com.mivorio.dev733682.app835404.extra.FROM_URI";
	public final static String EXTRA_TIMESTAMP = "com.mivorio.dev733682.app835404.extra.TIMESTAMP";
	public final static String EXTRA_PROGRESS_BYTES = "com.mivorio.dev733682.app835404.extra.PROGRESS_BYTES";
	public final static String EXTRA_TOTAL_BYTES = "com.mivorio.dev733682.app835404.extra.TOTAL_BYTES";
	public final static String EXTRA_TO_PATH = "com.mivorio.dev733682.app835404.extra.TO_PATH";
	public final static String EXTRA_ERROR_MESSAGE = "com.mivorio.dev733682.app835404.extra.ERROR_MESSAGE";
	public final static String EXTRA_ACCEPT_HEADER = "com.mivorio.dev733682.app835404.extra.ACCEPT_HEADER";
	public final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev733682.app835404.extra.UNACCEPTABLE_MIME_TYPES";
	public final static String EXTRA_OVERWRITE = "com.mivorio.dev733682.app835404.extra.OVERWRITE";
	public final static String ACTION_CANCEL = "com.mivorio.dev733682.app835404.FileDownloader.action.CANCEL";
	public final static String BROADCAST_CANCELLED = "com.mivorio.dev733682.app835404.FileDownloader.broadcast.CANCELLED";
	public final static String BROADCAST_DOWNLOADING = "com.mivorio.dev733682.app835404.FileDownloader.broadcast.DOWNLOADING";
	public final static String BROADCAST_DOWNLOADED = "com.mivorio.dev733682.app835404.FileDownloader.broadcast.DOWNLOADED";
	public final static String BROADCAST_PROGRESS = "com.mivorio.dev733682.app835404.FileDownloader.broadcast.PROGRESS";
	public final static String BROADCAST_ERROR = "com.mivorio.dev733682.app835404.FileDownloader.broadcast.ERROR";

    /**
     * Written on the main thread by cancels and read on the worker thread by downloads; volatile
     * so each thread sees the other's writes.
     */
    private volatile boolean mCancelled;
	ProgressListener mProgressListener;
	private volatile String mFromUri;
	private volatile long mTimestamp;
	LocalBroadcastManager mBroadcastManager;
}
