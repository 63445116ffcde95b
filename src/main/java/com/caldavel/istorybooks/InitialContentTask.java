/*
 * Unpacks a bundled content.zip asset into the cache so the app has content before any download.
 * The constructor decides through hasContent whether to run: it runs only when the catalog is not
 * yet cached and the archive is present, then shows a toast and the progress bar and starts
 * executing at once. The background work reads the archive twice, first counting entries to set
 * the progress maximum, then writing each entry to the file the cache maps its name to. On failure
 * or cancellation the cached catalog is removed, so the next check unpacks again; successSignal is
 * posted to the handler either way.
 */
package com.caldavel.istorybooks;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class InitialContentTask extends AsyncTask<Void, Integer, Integer>  {

	private static final String TAG = "InitialContentTask";
	
	private static final String ARCHIVE_NAME = "content.zip";
	
	private Context context;
	private Cache cache;
	private Handler handler;
	private ProgressBar progressBar;
	private int successSignal;
	
	/**
	 * Because the constructor calls execute and shows a Toast, it must be called on the UI thread.
	 */
	public InitialContentTask(Context context, ProgressBar progressBar, Cache cache, Handler handler, int successSignal) {
		
		Log.i(TAG, "creating task...");
		
		this.context = context;
		this.progressBar = progressBar;
		this.cache = cache;
		this.handler = handler;
		this.successSignal = successSignal;
		
		// start task only if there is an archive to unpack
		if(hasContent()) {
			Toast.makeText(context, R.string.intialContentMessage, Toast.LENGTH_LONG).show();
			
			if(progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
			}
			
			execute();
		}
	}
	
	public boolean hasCatalogFile() {
		return getCatalogFile().exists();
	}
	
	/**
	 * The full URL is used so that the name matches the one a normal fetch of the catalog would
	 * produce.
	 */
	private File getCatalogFile() {
		String url = context.getString(R.string.baseUrl) + context.getString(R.string.catalogUrl);
		
		// check if in cache
		return cache.getFileObject(url);
	}
	
	public boolean hasContent() {
		
    	File catalogFile = getCatalogFile();
		Log.i(TAG, "checking: " + catalogFile);
    	
		if(catalogFile != null && catalogFile.exists()) {
			// catalog already in cache, skip extraction
			Log.i(TAG, "hasContent: false, because catalog is in cache");
			return false;
		}
		
		AssetManager assetManager = context.getAssets();
		
		String[] children = null;
		try {
			children = assetManager.list("");
			if(children != null && children.length > 0) {
				for(int i = 0; i<children.length; i++) {
					if(ARCHIVE_NAME.equals(children[i])) {
						
						Log.i(TAG, "hasContent: true");
						
						return true;
					}
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "Failed to get list!", e);
		}
		
		Log.i(TAG, "hasContent: false");
		return false;
	}
	
	/**
	 * Going through getFile means a missing catalog is first fetched when the network is up, and
	 * then deleted.
	 */
	private void deleteCatalog() {
		try {
			// getFile will handle full url as well as relative
			File catalogFile = cache.getFile(context.getString(R.string.catalogUrl));
			if(catalogFile != null && catalogFile.exists()) {
				Log.i(TAG, "deleting catalog " + catalogFile);
				catalogFile.delete();
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed to delete catalog!", e);
		}		
	}
	
	@Override
	protected Integer doInBackground(Void... params) {
			
		try {
			AssetManager am = context.getAssets();
			ZipInputStream in;
			
			// count the entries
			Log.i(TAG, "Reading file count");
			in = new ZipInputStream(am.open(ARCHIVE_NAME));
			try {
				
				// Counts every entry, including directory entries, so the maximum is approximate.
				int approximateSize = 0;
				
				while(true) {
					ZipEntry ze = in.getNextEntry();
					if(ze == null) {
						break;
					}

					approximateSize++;
				}
				
				if(progressBar != null) {
					progressBar.setMax(approximateSize);
				}
				
			} finally {
				in.close();
			}
			
			Log.i(TAG, "Uncompressing...");
			
			in = new ZipInputStream(am.open(ARCHIVE_NAME));
			try {
				
				int count = 0;
				
				while(true) {
					ZipEntry ze = in.getNextEntry();
					if(ze == null) {
						break;
					}
					
					if(isCancelled()) {
						Log.i(TAG, "Task is cancelled! Breaking from loop.");
						break;
					}
					
					// path
					String path = ze.getName();
					
					// get the cache file for the entry
					File file = cache.getFileObject(path);
					
					Log.i(TAG, "writing "+ path + " to " + file);
					
					FileOutputStream fout = new FileOutputStream(file);
					try {
						// 1K byte buffer
			            byte[] buffer = new byte[1024];
			            int len;
			            // read returns -1 at the end of the current entry, not at the end of the
			            // archive.
			            while ((len = in.read(buffer)) != -1) {
			                fout.write(buffer, 0, len);
			            }
					} finally {
						fout.close();
					}
					
					count++;
					
					if(progressBar != null) {
						progressBar.setProgress(count);
					}
				}
				
			} finally {
				in.close();
			}
			
		} catch(Exception e) {
			deleteCatalog();
			
			Log.e(TAG, "Failed to process archive", e);
		}

		return successSignal;
	}
	
	@Override
	protected void onProgressUpdate(Integer... progress) {
	}
	
	/**
	 * Runs instead of onPostExecute, so the handler gets no message after a cancel.
	 */
	@Override
	protected void onCancelled() {

		// delete catalog if cancelled
		File catalogFile = getCatalogFile();
		if(catalogFile != null && catalogFile.exists()) {
			Log.i(TAG, "Task cancelled, deleting " + catalogFile);
			catalogFile.delete();
		}
	}
	
	/**
	 * Runs on the UI thread once extraction finishes, including after a caught failure, because
	 * doInBackground always returns successSignal.
	 */
	@Override
	protected void onPostExecute(Integer result) {
		
		if(progressBar != null) {
			progressBar.setVisibility(View.INVISIBLE);
		}
		
		handler.sendEmptyMessage(result);
	}
}
