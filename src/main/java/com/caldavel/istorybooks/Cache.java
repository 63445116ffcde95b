/*
 * Keeps a local file cache of downloaded URLs, either in the app's private files directory or in a
 * package folder on external storage, and downloads entries that are missing or expired. getFile
 * turns a path into a cache file name through getFileName and getFileObject. It returns the cached
 * file when it is present and fresh; otherwise fetch streams the body from getInputStream into the
 * cache and getFile checks again. The externalStorage flag is persisted in preferences and decides
 * both where files live and how they are opened, so the constructor, checkStorage or
 * setExternalStorage must settle it before files are read. A session id taken from a response
 * cookie is stored and sent on later requests, download totals feed getTransferRate, and makeRoom
 * evicts the least recently used files.
 */
package com.caldavel.istorybooks;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Cache {
	
	private static final String TAG = "Cache";
	
	private static final String EXTERNAL_STORAGE_KEY = "externalStorage";
	
	private static final DecimalFormat SIZE_FORMAT = new DecimalFormat("###,###,###,##0.00");
	
	private Context context;

	private String deviceId;

	/**
	 * When true, files live under getExternalStorageDir and are opened by absolute path; when
	 * false, they live in the context's private files directory and are opened by bare name.
	 */
	private boolean externalStorage = false;
	
	/**
	 * Running totals are updated only when a fetch reaches the end of its stream; downloadTime is
	 * in milliseconds.
	 */
	private int downloadFiles = 0;
	
	private int downloadBytes = 0;
	
	private int downloadTime = 0;

	/**
	 * The saved choice is loaded first, and checkStorage falls back to internal storage if the
	 * card is no longer mounted. If considerExternal is set and the card is mounted, the cache
	 * switches to external storage and saves that choice, which clears the internal cache when it
	 * was in use before.
	 */
	public Cache(Context context, boolean considerExternal) {
		this.context = context;
		
		externalStorage = Util.getPreference(context, TAG, EXTERNAL_STORAGE_KEY, false);
		
		checkStorage();
		
		if(considerExternal && canStoreExternal()) {
			// switch to external cache
			setExternalStorage(true, true);
		}
		
	}
	
	public Cache(Context context) {
		// The resource flag decides whether external storage is taken up automatically.
		this(context, context.getResources().getBoolean(R.bool.enableStorageOption));
	}
	
	public void setContext(Context context)  {
		this.context = context;
	}
	
	public Context getContext() {
		return context;
	}
	
	/**
	 * Gives the average bytes per second over all downloads so far; for example, 500000 bytes in
	 * 2000 ms gives 1000.0*500000/2000 = 250000. Returns 0 until a download with nonzero bytes and
	 * time has been recorded.
	 */
	public int getTransferRate() {
		int rate = 0;
		if(downloadFiles != 0 && downloadBytes != 0 && downloadTime != 0) {
			
			// for byte per sec:
			// average_speed = total_bytes / total_seconds
			rate = (int)(1000.0 * downloadBytes/downloadTime);
			
			Log.i(TAG, "Transfer rate after " + downloadFiles + " files: " + rate + " bytes/sec"); 
		}
		return rate;
	}

	public int getDownloadFiles() {
		return downloadFiles;
	}

	public int getDownloadBytes() {
		return downloadBytes;
	}

	public int getDownloadTime() {
		return downloadTime;
	}

	public FileInputStream get(final String path) {
		return get(path, null, 0);
	}
	
	/**
	 * Returns null when getFile cannot supply the file or the file cannot be opened; the caller
	 * must close the returned stream.
	 */
	public FileInputStream get(final String path, final String referer, final long expire) {
		File file = getFile(path, referer, expire);
		
		if(file == null) {
			return null;
		} else {
			FileInputStream in = null;
			try {
				
				if(externalStorage) {
					in = new FileInputStream(file.getAbsoluteFile());
				} else {
					// context will take care of creating a absolute path for us
					in = context.openFileInput(file.getName());
				}
				
			} catch (FileNotFoundException e) {
				//do nothing
			}
			return in;
		}
	}
	
	public File getFile(String path) {
		return getFile(path, null, 0L);
	}
	
	/**
	 * The loop runs at most twice: the first pass returns a fresh cached file or fetches it, and
	 * the second pass returns whatever the fetch wrote. A file is refetched as expired only while
	 * the network is up, so offline a stale file is still returned. expire is in milliseconds and
	 * compared against lastModified.
	 */
	public File getFile(String path, final String referer, long expire) {
		if(path == null) {
			return null;
		}
		
		// Only a path starting with "http:" is treated as a full URL; anything else gets the base
		// URL prepended, so the file name matches the one fetch writes.
		if(!path.startsWith("http:")) {
			path = prepare(path);
		}

		final String fileName = getFileName(path);
		final File file = getFileObject(path);
		
		Log.i(TAG, "url: " + path);
		Log.i(TAG, "fileName: " + fileName);
		Log.i(TAG, "file: " + file);

		for(int i = 0; i < 2; i++) {
			if(file.exists()) {
				if(expire > 0 && hasNetwork() && isExpired(file, expire)) {
					// expired, fetch it again and don't check expiry on the next pass
					Log.i(TAG, "Forcing a reload: " + file.getName() + ", lastModified: " + new Date(file.lastModified()));
					// Clearing expire lets the second pass accept the refetched file without
					// checking its age again.
					expire = 0;
				} else {
					Log.i(TAG, "File found in cache: " + file.getName() + ", lastModified: " + new Date(file.lastModified()));
					
					// reset last modified only on the first pass
					// and never for .xml files
					if(i == 0 && !file.getName().endsWith(".xml")) {
						file.setLastModified(System.currentTimeMillis());
					}
					
					return file;
				}
			} else {
				Log.i(TAG, "File NOT found in cache!!!");
			}
			
			if(!hasNetwork()) {
				Log.e(TAG, "NO NETWORK! NOT ATTEMPTING TO FETCH!!!");
				return null;
			}
	
			// fetch's result is ignored, because the exists check on the next pass decides.
			// Internal storage needs the bare name for openFileOutput, while external storage
			// needs the absolute path.
			fetch(path, (externalStorage ? file.getAbsolutePath() : fileName), referer);
		}
		
		// still not in cache
		return null;
	}
	
	/**
	 * Ignores expiry and uses the path as given, without the base URL, so it must be in the same
	 * form that was fetched.
	 */
	public boolean needDownload(String path) {
		return !getFileObject(path).exists();
	}
	
	/**
	 * For example, with expire 3600000 ms, a file last touched two hours ago counts as expired.
	 */
	public boolean isExpired(File file, long expire) {
		return (System.currentTimeMillis() - file.lastModified()) > expire;
	}
	
	/**
	 * Loaded from preferences on first use and kept in the field; it stays null until a server
	 * response has set it.
	 */
	public String getDeviceId() {
		
		if(deviceId == null) {
			SharedPreferences pref = context.getSharedPreferences(Util.getPreferenceName(context, TAG), Context.MODE_PRIVATE);
			
			deviceId = pref.getString("DEVICE_ID", null);
		}
		
		Log.i(TAG, "Using DEVICE_ID: " + (deviceId != null ? "set" : "none"));
		
		return deviceId;
	}
	
	/**
	 * Takes the cookie value up to the first semicolon, and the pattern needs more text after that
	 * semicolon, so "JSESSIONID=abc; Path=/" yields abc. A null or unmatched header leaves the
	 * stored id unchanged.
	 */
	private void setDeviceId(String cookie) {
		if(cookie == null) {
			Log.e(TAG, "Cookie is null");
		} else {
			Pattern p = Pattern.compile("JSESSIONID=([^;]+);.+");
			Matcher m = p.matcher(cookie);
			if(!m.find()) {
				Log.e(TAG, "INVALID COOKIE");
			} else {
				deviceId = m.group(1);
				
				Log.i(TAG , "Setting DEVICE_ID");
				
				SharedPreferences pref = context.getSharedPreferences(Util.getPreferenceName(context, TAG), Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("DEVICE_ID", deviceId);
				editor.commit();
			}
		}
	}
	
	/**
	 * The result depends on the current externalStorage flag, so the same path maps to a different
	 * file after the storage changes.
	 */
	public File getFileObject(String path) {
		if(externalStorage) {
			return new File(getExternalStorageDir(), getFileName(path));
		} else {
			return context.getFileStreamPath(getFileName(path));
		}
	}
	
	public boolean isFileExist(String path) {
		File file = getFileObject(path);
		if(file != null) {
			return file.exists();
		} else {
			return false;
		}
	}
	
	private String getFileName(String url) {
		// filter out query params
		int i = url.lastIndexOf('?');
		if(i != -1) {
			url = url.substring(0, i);
		}
		
		i = url.lastIndexOf('.');
		if(i == -1) {
			return url.replaceAll("[^a-zA-Z0-9]+","-");
		} else {
			return url.substring(0, i).replaceAll("[^a-zA-Z0-9]+","-") + url.substring(i);
		}
		
	}
	
	private String prepare(String path) {
		return context.getString(R.string.baseUrl) + path;
	}
	
	/**
	 * On external storage, an existing file is first renamed to a temp backup in the same
	 * directory; the backup is deleted on success and renamed back on failure. Returns false on
	 * any failure, and partial output is deleted through getFileObject(path), which maps to the
	 * same file as fileName.
	 */
	private boolean fetch(final String path, final String fileName, final String referer) {
	    File originalFile = null;
	    File backupFile = null;
		InputStream in = null;
		FileOutputStream f = null;
		boolean error = true;
	    
		Log.i(TAG, "starting to fetch to " + fileName);
		
		try {
			in = getInputStream(path, referer);
			try {
			    if(externalStorage) {
				    originalFile = new File(fileName);
					if(originalFile.exists()) {
					    backupFile = File.createTempFile("ISB", ".bak", new File(originalFile.getParent()));
					    Log.i(TAG, "backup: " + backupFile);
						originalFile.renameTo(backupFile);
					}
			    }
			    
			    int count = 0;
			    
			    if(externalStorage) {
			    	f = new FileOutputStream(fileName);
			    } else {
			    	f = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			    }
			    
				long start = System.currentTimeMillis();
			    
				try {
					while(true) {
						byte[] buf = new byte[4096];
						int i = in.read(buf);
						if(i < 0) {
							downloadFiles++;
							downloadBytes += count;
							downloadTime += (int)(System.currentTimeMillis() - start);
		
							Log.i(TAG, "downloaded " + count + " bytes");
							
							// successfully done
							error = false;
							break;
						}
		
						f.write(buf, 0, i);
						count += i;				
					}
				} catch(Exception e0) {
					Log.e(TAG, "ERROR AFTER FILE STARTED DOWNLOAD");
				} finally {
					f.close();
					
					// delete file if there were errors
					if(error) {
						Log.e(TAG, "DELETING FILE " + fileName);
						getFileObject(path).delete();
						
				        // recover back the backup if there was one
						if(backupFile != null && originalFile != null) {
							Log.i(TAG, "restoring from " + backupFile);
							backupFile.renameTo(originalFile);
						}
				    	
					} else if(backupFile != null) {
						backupFile.delete();
					}
				}
			    
			} finally {
				in.close();
			}
		} catch(Exception e1) {
			Log.e(TAG, "FAILED TO FETCH URL", e1);
			
			return false;
		}
		
		// if there were errors
		if(error) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Sends the stored session id as a cookie and, when a referer is given, sends the referer with
	 * "/" and the id appended. The app's version name goes in a custom header. Opening the stream
	 * performs the request and throws if the connection fails. Set-Cookie is read only when no id
	 * was known yet.
	 */
	public InputStream getInputStream(String url, String referer) throws Exception {
		if(url == null) {
			return null;
		}

		if(!url.startsWith("http:")) {
			url = prepare(url);
		}
		
		String deviceId = getDeviceId();
		
		URL u = new URL(url);
		HttpURLConnection con = (HttpURLConnection) u.openConnection();
		
		if(deviceId != null) {
			String v = "JSESSIONID=" + deviceId;
			Log.i(TAG, "Cookie: JSESSIONID set");
			con.setRequestProperty("Cookie", v);
		}
		
		if(referer != null) {
			String v = referer;
			if(deviceId != null) {
				v += "/" + deviceId;
			}
			Log.i(TAG, "Referer: " + referer);
			con.setRequestProperty("Referer", v);
		}
		
		try {
			// get the version
			Context context = getContext();
			PackageManager manager = context.getPackageManager();
			String appVersion = manager.getPackageInfo(context.getPackageName(), 0).versionName;
			
			Log.i(TAG, "IWEB-CLIENT-VERSION: " + appVersion);
			
			con.setRequestProperty("IWEB-CLIENT-VERSION", appVersion);
			
		} catch(Exception e) {
			Log.e(TAG, "Failed to set IWEB-CLIENT-VERSION", e);
		}
		
		// getting a stream will trigger connection and output headers based on the settings above
		InputStream in = con.getInputStream();
		
		// read and save the device id
		if(deviceId == null) {
			setDeviceId(con.getHeaderField("Set-Cookie"));
		}
		
		return in;
	}
	
	/**
	 * Any exception is logged and treated as having no network.
	 */
	public boolean hasNetwork() {
		try {

			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			
			NetworkInfo ni =  cm.getActiveNetworkInfo();			
			if(ni == null) {		
				Log.e(TAG, "NO NETWORK");
				
				return false;
			}
			
			Log.i(TAG, ni.toString());
			
			return ni.isAvailable();

		} catch(Exception e) {
			Log.e(TAG, "FAILED TO CHECK CONNECTIVITY", e);
		}
		
		return false;
	}
	
	public boolean canStoreExternal() {

    	String state = Environment.getExternalStorageState();
    	
    	Log.i(TAG, "ext storage state: " + state);
    	
    	return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	public boolean isExternalStorageSet() {
		return Util.containsKey(context, TAG, EXTERNAL_STORAGE_KEY);
	}
	
	public boolean isExternalStorage() {
		return externalStorage;
	}
	
	public void setExternalStorage(boolean sdcard) {
		setExternalStorage(sdcard, true);
	}

	/**
	 * A real change with persist set clears the old storage before the flag flips; clear reads
	 * externalStorage to choose its directory, so this order matters. With persist false, only
	 * this instance changes: nothing is cleared or saved.
	 */
	public void setExternalStorage(boolean sdcard, boolean persist) {
		if(externalStorage != sdcard && persist) {
			clear();
		}
		
		externalStorage = sdcard;
		
		if(persist) {
			Util.setPreference(context, TAG, EXTERNAL_STORAGE_KEY, externalStorage);
		}
	}
	
	/**
	 * Checks and adjusts cache storage options.
	 */	
	public boolean checkStorage() {
		if(!externalStorage) {
			// we aren't using external storage anyway
			return externalStorage;
		}

		// This switch persists the new choice, so clear runs against the external directory first.
		if(!canStoreExternal()) {
			// switch to internal cache
			setExternalStorage(false);
			
		}

        return externalStorage;
	}
	
    /**
     * Creates the directory if needed and makes sure a .nomedia marker exists, on every call.
     */
    private File getExternalStorageDir()
    {
        File path = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + context.getPackageName() + "/files/");
        path.mkdirs();
        
        // keep the media scanner out of the cache dir
        setNoMedia(path);
        
        return path;
    }
    
    private void setNoMedia(File file) {
        try {
        	File f = new File(file, ".nomedia");
        	if(!f.exists()) {
        		f.createNewFile();
        	}
        } catch(Exception e) {
			Log.e(TAG, "FAILED TO CHECK .nomedia", e);
        }
	}

	/**
	 * Deletes writable entries at the top level of the current storage directory only. The count
	 * records delete attempts.
	 */
	private void clear() {
        try {
        	Toast.makeText(context, R.string.storageCleanupMessage, Toast.LENGTH_SHORT).show();
        	
        	// Useful when changing cache type
        	
	        File dir;
    		if(externalStorage) {
	        	dir = getExternalStorageDir();
	        } else {
	            // use the default app path
	        	dir = context.getFilesDir();
	        }
        	
	        Log.i(TAG, "deleting contents of dir: " + dir.getAbsolutePath());

	        String[] files = dir.list();
        	
	        int count = 0;
	        if(files != null && files.length > 0) {
	        	
	        	for(int i = 0; i < files.length; i++) {
	        		File f = new File(dir, files[i]);
	        		
	        		if(!f.canWrite()) {
	        			continue;
	        		}
	
	       			f.delete();
	       			count++;
	        	}
	        }
	        
	        Log.i(TAG, "Deleted " + count + " files");
	        
        } catch(Exception e) {
        	Log.e(TAG, "FAILED TO CLEAR CACHE", e);
        }
    }

    /**
     * The budget is a resource percentage of (free + used) bytes, minus one average book size. For
     * example, 800 MB free, 200 MB used, 10 percent and a 50 MB book give 100 − 50 = 50 MB, and
     * 200 > 50 triggers eviction. Files sorted newest first are kept while they fit, so a smaller
     * older file can survive after a larger one is deleted. Nothing is done when there are fewer
     * than two files.
     */
    public void makeRoom() {
        try {
	        File dir;
    		if(externalStorage) {
	        	dir = getExternalStorageDir();
	        } else {
	            // use the default app path
	        	dir = context.getFilesDir();
	        }

    		Log.i(TAG, "making room in dir: " + dir.getAbsolutePath());

    		File[] listFiles = dir.listFiles();
	        if(listFiles == null || listFiles.length < 2) {
	        	// don't bother
	        	return;
	        }
	        
	        final ArrayList<File> files = new ArrayList<File>(listFiles.length);	        
        	long used = 0;
    		for(File f: listFiles) {
    			files.add(f);
        		used += f.length();
    		}
    		
    		// get allowed number of bytes
    		StatFs stat = new StatFs(dir.getAbsolutePath());
    		// The long casts keep the product of block count and block size from overflowing an
    		// int.
    		long available = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
    		long maxBytes = (long)((available + used) * context.getResources().getInteger(externalStorage ? R.integer.maxExternalStoragePercent : R.integer.maxInternalStoragePercent) / 100.0);
    		// subtract average book size
    		maxBytes -= context.getResources().getInteger(R.integer.avgBookSize) * 1024 * 1024;
        	
    		Log.i(TAG, files.size() + " files using " + formatSize(used) + " of " + formatSize(maxBytes));

    		if(used > maxBytes) {
	        	// make room
	    		
	    		Log.i(TAG, "sorting files");
				
				// sort a list 
	        	Collections.sort(files , new Comparator<File>(){
					public int compare(File file1, File file2) {
						// reverse order (newest first)
						long diff = file2.lastModified() - file1.lastModified();
						// Returning the sign, instead of casting the long difference to int, keeps
						// large time gaps ordered correctly.
						return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
					}
	        	});
				
	    		Log.i(TAG, "deleting old files");
	    		
	        	int count = 0;
	        	used = 0;
	        	for(File f: files) {
	        		Log.i(TAG, "lastModified: " + new Date(f.lastModified()) + ", size: " + formatSize(f.length()) + ", used: " + formatSize(used));
	        		
	        		if(f.length() + used > maxBytes) {
	        			if(f.canWrite()) {
	        				Log.i(TAG, "deleting " + f.getAbsolutePath());
		       				f.delete();
		       				count++;
	        			}
	        		} else {
	        			used = used + f.length();
	        		}
	        	}

	        	Log.i(TAG, "Deleted " + count + " files");
    		}
	        
        } catch(Exception e) {
        	Log.e(TAG, "FAILED TO MAKE ROOM", e);
        }
    }
    
	/**
	 * For example, 1572864 bytes gives 1.5 and is shown as "1.50mb".
	 */
	private String formatSize(long n) {
		double megaBytes = (double)n/(1024*1024);
		String megabytesStr = SIZE_FORMAT.format(megaBytes);
		megabytesStr += "mb";
		return megabytesStr;
	}
}
