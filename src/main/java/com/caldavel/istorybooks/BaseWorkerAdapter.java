/*
 * Base list adapter that downloads its registered URLs into a Cache on a worker thread while a
 * progress dialog is shown, then reports the outcome to a caller's Handler. Subclasses register
 * URLs with addUrl. startDownload resets the state flags, builds the dialog and launches run on a
 * new thread. run fetches each URL in order, advances the dialog, and may close it early once
 * dismissAfter files are done, while the remaining downloads continue. The dismissed flag keeps
 * dismissProgressDialog from sending a second message.
 */
package com.caldavel.istorybooks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.BaseAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseWorkerAdapter extends BaseAdapter implements Runnable {

	private static final String TAG = "BaseWorkerAdapter";


	private Context context;
	private Cache cache;
	private List<String> urls = new ArrayList<String>();
	private Handler handler;
	private ProgressDialog progressDialog;
	private String message;
	private int signal,cancelSignal,failSignal;
	/**
	 * 0 keeps the dialog open until the loop ends. Otherwise the dialog closes, and the signal
	 * goes out, after this many URLs.
	 */
	private int dismissAfter = 0;

	private boolean downloading=false;
	private boolean dismissed=false;
	private boolean cancelled=false;
	private boolean failed = false;


	public BaseWorkerAdapter(Context context, String message) {
		this.context = context;
		this.cache = new Cache(context);
		this.message = message;
	}

	public Context getContext() {
		return this.context;
	}

	public Cache getCache() {
		return this.cache;
	}


	public void addUrl(String url) {
		if (url != null) urls.add(url);
	}

	/**
	 * Counts only the URLs the cache still needs to fetch, so the result can be lower than the
	 * size of the URL list.
	 */
	public int getDownloadCount() {
		int count = 0;
		for (String s : urls) {
			if (getCache().needDownload(s)) count++;
		}
		Log.i(TAG, "download count: " + count);
		return count;
	}

	public boolean isDownloading() {
		return downloading;
	}
	public synchronized void setDownloading(boolean downloading) {
		this.downloading = downloading;
	}
	public boolean isDismissed() {
		return dismissed;
	}
	public synchronized void setDismissed(boolean dismissed) {
		this.dismissed = dismissed;
	}
	public boolean isCancelled() {
		return cancelled;
	}
	public synchronized void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
	public boolean isFailed() {
		return failed;
	}
	public void setFailed(boolean failed) {
		this.failed = failed;
	}

	public synchronized void startDownload(Handler handler, final int signal, final int cancelSignal, final int failSignal) {
		startDownload(handler, signal, cancelSignal, failSignal, 0);
	}


	public synchronized void startDownload(Handler handler, final int signal, final int cancelSignal, final int failSignal, int dismissAfter) {
		Log.i(TAG, "starting to download. dismissAfter: " + dismissAfter);
		setDownloading(true);
		setCancelled(false);
		setDismissed(false);
		setFailed(false);
		this.handler = handler;
		this.signal = signal;
		this.cancelSignal = cancelSignal;
		this.failSignal = failSignal;
		this.dismissAfter = dismissAfter;
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle(context.getString(R.string.app_name));
		progressDialog.setMessage(message);
		// The dialog maximum is the list size at this moment, so every URL must be added before
		// the download starts.
		progressDialog.setMax(urls.size());
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Marking the dialog dismissed stops dismissProgressDialog from sending a
						// completion message after this cancel signal.
						setDownloading(false);
						setCancelled(true);
						setDismissed(true);
						Message message = new Message();
						message.what = BaseWorkerAdapter.this.cancelSignal;
						BaseWorkerAdapter.this.handler.sendMessage(message);
					}
				});
		// don't show popup if there aren't any downloads, or if the dismiss constraint is not hit
		if ((dismissAfter == 0) || (getDownloadCount() > dismissAfter)) progressDialog.show();
		// Example: with dismissAfter 3, the dialog shows only when more than 3 files still need
		// fetching. The worker thread starts either way.
		new Thread(this).start();
	}

	/**
	 * This only sets the flag. run stops after the current file, and dismissProgressDialog then
	 * sends the normal or failure signal rather than cancelSignal, unless the dialog was already
	 * dismissed.
	 */
	public synchronized void stopDownload() {
		setCancelled(true);
	}

	@Override
	public void run() {
		int i = 0;
		int downloadCount = getDownloadCount();
		int avgContentBytes = context.getResources().getInteger(R.integer.avgContentBytes);
		int slowNetworkThreshold = context.getResources().getInteger(R.integer.slowNetworkThreshold);
		// to make more room for current book, remove old cached files;
		// note: if the download count is greater than the max, then the oldest files will be deleted,
		// and then re-downloaded as needed
		getCache().makeRoom();
		for (String url : urls) {
			File f = null;
			// download (if needed)
			try {
				f = getCache().getFile(url);
			} catch (Exception e) {
				Log.e(TAG, "FAILED TO DOWNLOAD " + url, e);
			}
			// stop on a failed download
			if (f == null || !f.exists()) {
				setFailed(true);
				break;
			}

			// estimate time remaining
			int transferRate = getCache().getTransferRate();
			if (transferRate > 0) {
				// Example: with avgContentBytes 50000 and 10 files to fetch at 10000 bytes/second,
				// the total is 50 seconds. When i is 2, the remaining estimate is 50000*7/10000 =
				// 35 seconds. Integer division truncates.
				int timeEstimate = avgContentBytes * downloadCount / transferRate;
				int timeRemaining = avgContentBytes * (downloadCount - i - 1) / transferRate;
				Log.i(TAG, "timeEstimate is " + timeEstimate + " seconds at " + transferRate + " bytes/second; time remaining: " + timeRemaining);
				// Only an early-dismiss setting below the URL count is raised. For example,
				// dismissAfter 3 with 20 URLs becomes 20, so the dialog stays up until the loop
				// ends.
				if ((dismissAfter > 0) && (dismissAfter < urls.size())) {
					// if the download rate is too slow, show the progress
					// to the end user until the entire thing is downloaded; this prevents
					// the user from having a bad experience.
					// note: this is pretty conservative...
					if (transferRate < slowNetworkThreshold) {
						Log.e(TAG, "Download rate is too slow. Downloading all content before starting to read.");
						dismissAfter=urls.size();
					}
				}
			}



			i++;
			progressDialog.setProgress(i);
			// With dismissAfter 3, the dialog closes after the fourth URL. Later calls in the loop
			// send nothing because of the dismissed flag.
			if ((dismissAfter > 0) && (i > dismissAfter)) dismissProgressDialog();	
			if (isCancelled()) {
				break;
			}
		}

		Log.i(TAG, "Background download complete; files: " + getCache().getDownloadFiles() + "; bytes: " + getCache().getDownloadBytes() + "; time(seconds): " + (getCache().getDownloadTime()/1000));
		dismissProgressDialog();
	}

	private void dismissProgressDialog() {
		// The downloading flag is cleared on every call, even on an early dismissal while files
		// are still being fetched.
		this.setDownloading(false);
		if (!isDismissed()) {
			progressDialog.dismiss();
			Message m = new Message();
			m.what = (isFailed()? failSignal : signal);
			handler.sendMessage(m);
			setDismissed(true);
		}
	}

}
