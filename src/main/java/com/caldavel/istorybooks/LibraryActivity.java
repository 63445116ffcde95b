/*
 * Shows the book library as a gallery of covers once a password dialog is done, with each loading
 * stage posting the next message code to one main-thread Handler. The stages run in order:
 * password done, then initial content unpacked, then the library loaded on a worker thread, then
 * the cover downloads, then the gallery and ad shown. Tapping a cover builds an intent for that
 * book and passes it, with the book's premium flag, to the billing handler.
 */
package com.caldavel.istorybooks;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.caldavel.istorybooks.ads.AdHandler;
import com.caldavel.istorybooks.billing.AutoBillingHandler;

import java.util.List;

public class LibraryActivity extends Activity implements Runnable {
    final private static String TAG = "LibraryActivity";
    final private static int PASSWORD_DONE = 1;
    final private static int CONTENT_READY = 2;
    final private static int SHOW_LIBRARY = 3;
    final private static int DOWNLOAD_COMPLETE = 4;
    final private static int DOWNLOAD_CANCEL = 5;
    final private static int DOWNLOAD_FAILED = 6;

    private AutoBillingHandler billingHandler;
    private Cache cache;
    private Library library;
    private LibraryAdapter adapter;
    private AdHandler adHandler;
    private Gallery libraryGallery;

    /**
     * Runs on the main thread. Any exception in a stage is logged and dropped, so a failing stage
     * stops the chain without crashing the activity.
     */
    private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			try{
                switch(msg.what){
                    case PASSWORD_DONE:{
                        cache = new Cache(LibraryActivity.this);
                        InitialContentTask task = new InitialContentTask(LibraryActivity.this, (ProgressBar)findViewById(R.id.progress), cache, handler, CONTENT_READY);
                        // A task still PENDING after construction is taken to mean there is
                        // nothing to unpack, so CONTENT_READY is posted here. Otherwise the task
                        // was given the handler and CONTENT_READY to post itself.
                        if(task.getStatus() == AsyncTask.Status.PENDING){
                            Log.i(TAG, "no initial content to unpack");
                            handler.sendEmptyMessage(CONTENT_READY);
                        }
                    }
                        break;
                    case CONTENT_READY:
                        (new Thread(LibraryActivity.this)).start();
                        break;
                    case SHOW_LIBRARY:
                        showLibrary();
                        break;
                    // A failed download shows the gallery exactly as a completed one does.
                    case DOWNLOAD_COMPLETE:
                    case DOWNLOAD_FAILED:
                        Log.i(TAG, "setting adapter of the library gallery");
                        libraryGallery.setAdapter(adapter);
                        // The null check creates and loads the ad handler only once, even when
                        // showLibrary runs again from onResume.
                        if(adHandler == null){
                            adHandler = new AdHandler(LibraryActivity.this, cache, (ImageButton)findViewById(R.id.ad));
                            adHandler.load();
                        }
                        break;
                    case DOWNLOAD_CANCEL:
                        finish();
                        break;
                }
			}catch(Exception e){
				Log.e(TAG, "FAILED TO HANDLE MESSAGE", e);
            }
		}
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.library);
        Background.set(this, (ImageView) findViewById(R.id.librarybk), true);

        libraryGallery = (Gallery)findViewById(R.id.library);
        libraryGallery.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Book book = (Book)adapter.getItem(position);
                // The action is the package name plus .BOOK_PORTRAIT or .BOOK, so a portrait book
                // in package p gives p.BOOK_PORTRAIT.
                Intent intent = new Intent(getPackageName() + (book.isPortrait() ? ".BOOK_PORTRAIT" : ".BOOK"));
                intent.putExtra("contentUrl", book.getContentUrl());
                Log.i(TAG, "opening " + book);
                billingHandler.open(intent, book.isPremium());
            }});

        billingHandler = new AutoBillingHandler();
        billingHandler.create(this);
        billingHandler.start();

        // The dialog is given the handler and PASSWORD_DONE, the message that starts the loading
        // chain.
        new PasswordDialog(this, handler, PASSWORD_DONE).show();
    }

    /**
     * This thread body is started by CONTENT_READY. It sets library before posting SHOW_LIBRARY,
     * so showLibrary never sees it null on that path.
     */
    public void run() {
        library = Library.getInstance(this);
        handler.sendEmptyMessage(SHOW_LIBRARY);
    }

    private void showLibrary(){
        List<Book> books = library.getLibrary();
        // When the showCatalog resource is true, catalog books follow the library books in the
        // same list.
        if(getResources().getBoolean(R.bool.showCatalog)) books.addAll(library.getCatalog());
        adapter = new LibraryAdapter(this, books);

        // With no covers to fetch, DOWNLOAD_COMPLETE is posted directly so that the gallery still
        // gets its adapter.
        if(adapter.getDownloadCount() != 0){
            adapter.startDownload(handler, DOWNLOAD_COMPLETE, DOWNLOAD_CANCEL, DOWNLOAD_FAILED);
        }else{
            Log.i(TAG, "nothing to download");
            handler.sendEmptyMessage(DOWNLOAD_COMPLETE);
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        billingHandler.resume();
        if(adHandler != null) adHandler.setActive(true);
        // library stays null until the worker thread finishes. After that, a changed library is
        // rebuilt with a fresh adapter and possibly new downloads.
        if(library != null && library.isLibraryChanged()) showLibrary();
    }

    @Override
    protected void onPause(){
        // The ad handler exists only after the first download stage, hence the null checks here
        // and in onResume.
        if(adHandler != null) adHandler.setActive(false);
        super.onPause();
    }

    @Override
    protected void onDestroy(){
        billingHandler.destroy();
        super.onDestroy();
    }
}
