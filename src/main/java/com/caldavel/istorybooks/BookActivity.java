/*
 * Shows a book as a gallery of pages, plays each page's audio track (or karaoke track) with
 * optional synced lyrics and on-page text, and can turn pages by itself in movie mode. Nearly all
 * work runs as messages on mediaHandler: onCreate posts INIT_BOOK, initBook starts a worker thread
 * that builds the BookAdapter and posts START_DOWLOAD, and startDownload leads to
 * DOWNLOAD_COMPLETE, which shows the first-page interstitial if one is ready or posts SHOW_BOOK to
 * attach the adapter. Each page selection pauses the current audio, cancels pending playback and
 * schedules MEDIA_PLAY for the new page. Movie and voice modes are kept in shared preferences, and
 * the lifecycle methods pause and resume playback, the wake lock and audio focus.
 */
package com.caldavel.istorybooks;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.FileInputStream;

/**
 * Implements Runnable so that initBook can run the BookAdapter construction in run() on a separate
 * thread instead of the main thread.
 */
public class BookActivity extends Activity implements Runnable {
    final private static String TAG = "BookActivity";
    /**
     * Milliseconds between a page selection and its MEDIA_PLAY message; the selection listener
     * removes pending MEDIA_PLAY messages, so only a page that stays selected this long starts
     * playing.
     */
    final private static int NORMAL_MEDIA_DELAY = 1500;
    /**
     * In movie mode, a page without audio stays on screen this many milliseconds before NEXT_PAGE
     * turns it.
     */
    final private static int NO_AUDIO_MEDIA_DELAY = 3000;
    final private static String CURRENT_PAGE = "CURRENT_PAGE";
    /**
     * The int constants below are Message.what codes handled by mediaHandler; each has a distinct
     * value so the switch can tell them apart.
     */
    final private static int INIT_BOOK = 6;
    final private static int START_DOWLOAD = 5;
    final private static int DOWNLOAD_COMPLETE = 2;
    final private static int FIRST_PAGE = 3;
    final private static int NEXT_PAGE = 4;
    final private static int MEDIA_PLAY = 1;
    final private static int DOWNLOAD_CANCEL = 7;
    final private static int SHOW_MEDIA_CONTROLLER = 8;
    final private static int SET_TEXT = 9;
    final private static int PAUSE_MEDIA = 10;
    final private static int DOWNLOAD_FAILED = 11;
    final private static int CLOSE_BOOK = 12;
    final private static int SHOW_BOOK = 13;
    final private static int CLOSE_AD = 14;

    final private static String MOVIE_MODE_KEY = "moveMode";
    final private static String VOICE_MODE_KEY = "voiceMode";
    /**
     * Milliseconds to wait before posting DOWNLOAD_FAILED when the book turns out to have no
     * pages.
     */
    final private static int ON_FAIL_DELAY = 2000;
    private BookAdapter adapter;
    private String bookUrl;
    private MediaPlayer mediaPlayer;
    private MediaController mediaController;
    /**
     * Built around mediaPlayer and the text view; while it has lyric parts, SET_TEXT leaves the
     * text view to it.
     */
    private SubtitlePlayer subtitlePlayer;
    private TextView text;
    private Library library;
    private BookGallery bookGallery;
    private boolean portrait;
    /**
     * Created lazily by lockScreen on first use, with the level chosen by getScreenLockMode.
     */
    private PowerManager.WakeLock screenLock;
    private AudioFocusHelper audioFocusHelper;
    /**
     * Shared by both interstitials; built once in onCreate and stays null when AdMob is disabled.
     */
    private AdRequest adRequest = null;
    private InterstitialAd firstPageAd = null;
    private InterstitialAd lastPageAd = null;
    private NavigationHider navigationHider = null;
    private Toast initToast = null;
    private CountDownTimer initTimer = null;
    /**
     * Page index to select when the book is shown; -1 means none, and it only gets another value
     * from saved instance state.
     */
    private int currentPage = -1;
    private boolean movieMode = false;
    private boolean voiceMode = true;
    private boolean karaokeMode = false;
    /**
     * Lets the karaoke hint toast show at most once for this activity instance.
     */
    private boolean showKaraokeModeMessage = true;
    /**
     * True between onResume and onPause; MEDIA_PLAY and SET_TEXT messages that arrive while it is
     * false are dropped, so a delayed play cannot start audio in the background.
     */
    private boolean active = false;
    /**
     * Records whether onPause actually paused running audio, so onResume restarts playback only in
     * that case.
     */
    private boolean mediaPlayerPaused = false;



    /**
     * Created as a field while the activity is being constructed, so it is bound to the main
     * looper and every case below runs on the UI thread; any exception in a case is logged and
     * dropped rather than crashing the activity.
     */
    private Handler mediaHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			try{
                switch(msg.what){
                    // msg.obj carries the Page to play. With karaoke mode on and a karaoke track
                    // present, that track replaces the normal audio.
                    case MEDIA_PLAY:
                        if(active){
                            Page page = (Page)msg.obj;
                            String audioUrl = page.getAudioUrl();

                            if(page.getKaraokeUrl() != null){
                                if(karaokeMode){
                                    audioUrl = page.getKaraokeUrl();
                                    Toast.makeText(BookActivity.this, R.string.bookKaraokeModeOnMessage, Toast.LENGTH_SHORT).show();

                                }else if(showKaraokeModeMessage){
                                    Toast.makeText(BookActivity.this, R.string.bookOpenKaraokeMessage, Toast.LENGTH_SHORT).show();
                                    showKaraokeModeMessage = false;
                                }
                            }

                            // Audio is loaded from the adapter's cache through a file descriptor
                            // and prepared synchronously; the player is reset first because it may
                            // still hold the previous page's source.
                            if(audioUrl != null && audioUrl.length() > 0){
                                mediaPlayer.reset();
                                FileInputStream audio = adapter.getCache().get(audioUrl);
                                mediaPlayer.setDataSource(audio.getFD());
                                audio.close();
                                mediaPlayer.prepare();

                                // With a lyrics file, the subtitle player is prepared with the
                                // page's offset and the controller is wired so that its pause,
                                // seek and start calls also drive the lyrics.
                                if(page.getLyricsUrl() != null){
                                    subtitlePlayer.prepare(adapter.getCache().getFile(page.getLyricsUrl(), "book", BookAdapter.REFRESH_MILLIS), page.getLyricsOffset());
                                    mediaController.setMediaPlayer(new MediaController.MediaPlayerControl(){

                                        @Override
                                        public boolean canPause() {
                                            return true;
                                        }

                                        @Override
                                        public boolean canSeekBackward(){
                                            return true;
                                        }

                                        @Override
                                        public boolean canSeekForward(){
                                            return true;
                                        }

                                        @Override
                                        public int getBufferPercentage(){
                                            // Always reports 0, as there is no buffering progress
                                            // to show for this source.
                                            return 0;
                                        }

                                        @Override
                                        public int getCurrentPosition(){
                                            return mediaPlayer.getCurrentPosition();
                                        }

                                        @Override
                                        public int getDuration(){
                                            return mediaPlayer.getDuration();
                                        }

                                        @Override
                                        public boolean isPlaying(){
                                            return mediaPlayer.isPlaying();
                                        }

                                        @Override
                                        public int getAudioSessionId(){
                                            return mediaPlayer.getAudioSessionId();
                                        }

                                        @Override
                                        public void pause(){
                                            mediaPlayer.pause();
                                            subtitlePlayer.cancel();
                                        }

                                        @Override
                                        public void seekTo(int milisesonds){
                                            mediaPlayer.seekTo(milisesonds);
                                            // Lyrics restart only if audio is still playing, so
                                            // seeking while paused does not run the text ahead of
                                            // the sound.
                                            if(mediaPlayer.isPlaying()) subtitlePlayer.start();
                                        }

                                        @Override
                                        public void start(){
                                            // Voice mode is applied before starting, so audio
                                            // focus is asked for again and the volume matches the
                                            // current mode.
                                            setVoiceMode(voiceMode, false);
                                            mediaPlayer.start();
                                            subtitlePlayer.start();
                                        }

                                        public void onControllerHide(){
                                            Log.i(TAG, "onControllerHide()...doing nothing");
                                        }

                                    });

                                    mediaController.setAnchorView(bookGallery);
                                    mediaController.setEnabled(true);
                                    Message msg2 = new Message();
                                    msg2.what = SHOW_MEDIA_CONTROLLER;
                                    // The controller is shown 500 ms later through
                                    // SHOW_MEDIA_CONTROLLER rather than straight away.
                                    mediaHandler.sendMessageDelayed(msg2, 500);

                                }else{
                                    // Pages without lyrics clear any old subtitle parts and hide
                                    // the controller.
                                    subtitlePlayer.clear();
                                    mediaController.setEnabled(false);
                                    mediaController.hide();
                                }

                                mediaPlayer.start();
                                if (subtitlePlayer.hasParts()) {
                                    subtitlePlayer.start();
                                }

                                // With voice mode off this sets the volume to 0 but leaves
                                // playback running, so onCompletion still fires at the end of the
                                // track and movie mode keeps its timing.
                                setVoiceMode(voiceMode, false);
                                // Holds the wake lock while audio plays; the completion listener
                                // releases it unless movie mode goes on to another page.
                                lockScreen(true);

                            } else if(movieMode){
                                mediaHandler.sendEmptyMessageDelayed(NEXT_PAGE, NO_AUDIO_MEDIA_DELAY );
                            }
                        }
                        break;
                    // If the first-page ad is ready it is shown and its onAdClosed later posts
                    // SHOW_BOOK; otherwise the book is shown now, and an ad that loads later is
                    // only shown while the gallery still has no adapter.
                    case DOWNLOAD_COMPLETE:{
                        if(firstPageAd != null && firstPageAd.isLoaded()){
                            showFirstPageAd();
                        }else{
                            mediaHandler.sendEmptyMessage(SHOW_BOOK);
                        }
                    }
                        break;
                    case FIRST_PAGE:{
                        //show message asking to register this book

                        Log.i(TAG, "FIRST_PAGE: isLibrary("+bookUrl+") is "+library.isLibrary(bookUrl));

                        // The add-to-library hint appears only for books outside the library, and
                        // not when the intent carries a true "promo" extra.
                        if(!library.isLibrary(bookUrl) && !getIntent().getExtras().getBoolean("promo", false)){
                            Toast toast = Toast.makeText(BookActivity.this, R.string.addBookMessage, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                        break;
                    case NEXT_PAGE:
                        showNextPage();
                        break;
                    case DOWNLOAD_CANCEL:
                    case CLOSE_BOOK:
                        finish();
                        break;
                    case SHOW_MEDIA_CONTROLLER:
                        mediaController.show();
                        break;
                    case SET_TEXT:
                        // Uses the gallery's current selection, not msg.obj. Text is hidden on the
                        // first and last pages: with 10 pages, positions 0 and 9 are invisible and
                        // 1 to 8 visible.
                        if(active && ! subtitlePlayer.hasParts()) {
                            int position = bookGallery.getSelectedItemPosition();
                            Page page = (Page)adapter.getItem(position);
                            text.setText(page.getText());
                            text.setVisibility(position == 0 || position + 1 == adapter.getCount() ? View.INVISIBLE : View.VISIBLE);
                        }
                        break;
                    case PAUSE_MEDIA:
                        pauseMedia();
                        break;
                    case DOWNLOAD_FAILED:
                        Toast.makeText(BookActivity.this, R.string.bookFailMessage, Toast.LENGTH_LONG).show();
                        finish();
                        break;
                    // Setting the adapter makes the gallery select a page, which fires
                    // onItemSelected and schedules playback; setCurrentPage then moves to a
                    // restored page if there is one.
                    case SHOW_BOOK:{
                        Log.i(TAG, "setting adapter of the book gallery");
                        bookGallery.setAdapter(adapter);
                        setCurrentPage();

                    }
                        break;
                    case START_DOWLOAD:
                        startDownload();
                        break;
                    case INIT_BOOK:
                        initBook();
                        break;
                }
			}catch(Exception e){
				Log.e(TAG, "FAILED TO HANDLE MESSAGE", e);
            }
            
		}
    };
    
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The navigation hider exists only when the useNavigationHider resource is true; later
        // uses check for null.
        if(this.getResources().getBoolean(R.bool.useNavigationHider)) navigationHider = new NavigationHider(this);

        // When restoring saved state the first-page ad is skipped completely, because ad setup is
        // in the else branch.
        if(savedInstanceState != null && savedInstanceState.containsKey(CURRENT_PAGE)){
            currentPage = savedInstanceState.getInt(CURRENT_PAGE);
            Log.i(TAG, "restoring currentPage: "+currentPage);

        }else if(getResources().getBoolean(R.bool.enableAdMob)) {
            AdRequest.Builder requestBuilder = new AdRequest.Builder();
            // Both ad requests are tagged for child-directed treatment.
            requestBuilder = requestBuilder.tagForChildDirectedTreatment(true);

            adRequest = requestBuilder.build();

            firstPageAd = new InterstitialAd(this);
            firstPageAd.setAdUnitId(getResources().getString(R.string.firstPageAdUnitId));
            firstPageAd.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.e(TAG, "firstPageAd failed to load");
                    // A failed ad load still shows the book, so the reader is not left waiting.
                    mediaHandler.sendEmptyMessage(SHOW_BOOK);
                }

                @Override
                public void onAdLoaded() {
                    Log.i(TAG, "firstPageAd loaded");
                    // Shows the ad only if the book is not on screen yet; once SHOW_BOOK has set
                    // the adapter, a late ad is ignored.
                    if(bookGallery.getAdapter() == null) firstPageAd.show();
                }
                @Override
                public void onAdClosed() {
                    Log.i(TAG, "firstPageAd closed");
                    mediaHandler.sendEmptyMessage(SHOW_BOOK);
                }

                });
            firstPageAd.loadAd(adRequest);
        }

        // The last-page ad is set up here but only loaded by showNextPage at the end of the book;
        // it shows itself as soon as it loads.
        if(this.getResources().getBoolean(R.bool.enableAdMob)) {
            // adRequest is still null when state was restored, because the first-page branch did
            // not run.
            if(adRequest == null){
                AdRequest.Builder requestBuilder = new AdRequest.Builder();
                requestBuilder = requestBuilder.tagForChildDirectedTreatment(true);

                adRequest = requestBuilder.build();
            }

            lastPageAd = new InterstitialAd(this);

            lastPageAd.setAdUnitId(getResources().getString(R.string.lastPageAdUnitId));
            lastPageAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Log.i(TAG, "lastPageAd loaded");
                    lastPageAd.show();
                }


            });
        }

        library = Library.getInstance(this);
    	
    	// The launching intent must carry extras holding the book's contentUrl; it is the key for
    	// library checks and the adapter.
    	bookUrl = this.getIntent().getExtras().getString("contentUrl");

    	String action = getIntent().getAction();
    	// && binds before ||, so portrait is true when the action ends with "_PORTRAIT" or the
    	// device is in portrait now; for example, an "..._PORTRAIT" action on a landscape device
    	// still picks the portrait layout.
    	portrait = action != null && action.endsWith("_PORTRAIT") || getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        Log.i(TAG, "action is "+action+", portrait is " + portrait+", isLibrary("+bookUrl+") is "+library.isLibrary(bookUrl));

        setContentView(portrait ? R.layout.book_portrait : R.layout.book);

        text = (TextView)findViewById(R.id.text);
        
        mediaPlayer = new MediaPlayer();

        mediaController = new MediaController(this);

        // mediaPlayer must exist first because the subtitle player is built around it.
        subtitlePlayer = new SubtitlePlayer(mediaPlayer, text);

        // Audio focus handling needs API level 8 (FROYO) or higher; on older systems the helper is
        // null and setVoiceMode sets the volume without asking for focus.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.FROYO){
        	Log.i(TAG, "AudioFocus.SUPPORT AVAILABLE");
        	audioFocusHelper = new AudioFocusHelper(this, new AudioFocusListener(){
				
				@Override
				public void onLoss() {
					Log.i(TAG, "AudioFocus.onLoss()");
					// A permanent loss of focus while voice audio plays closes the book through
					// CLOSE_BOOK.
					if(voiceMode && mediaPlayer != null && mediaPlayer.isPlaying()){
						Message msg = new Message();
						msg.what = CLOSE_BOOK;
						mediaHandler.sendMessage(msg);
					}
				}
				
				@Override
				public void onLossTransientCanDuck() {
					Log.i(TAG, "AudioFocus.onLossTransientCanDuck()");
					if(voiceMode && mediaPlayer != null && mediaPlayer.isPlaying()){
						// Ducks to 10% volume; full volume comes back when onGain calls
						// setVoiceMode.
						mediaPlayer.setVolume(0.1f, 0.1f);
					}
				}
				
				@Override
				public void onLossTransient() {
					Log.i(TAG, "AudioFocus.onLossTransient()");
					if(voiceMode){
						pauseMedia();
					}
				}
				
				@Override
				public void onGain() {
					Log.i(TAG, "AudioFocus.onGain()");
                    if(voiceMode){
                        // -1 resumes from the current position instead of seeking.
                        playMedia(-1);
                        setVoiceMode(voiceMode, false);
                    }
				}
			});
        }else{
        	Log.i(TAG, "AudioFocus.NO SUPPORT");
        	audioFocusHelper = null;
        }
        
        bookGallery = (BookGallery)findViewById(R.id.book);
        
    	// On every page change: cancel running lyrics, show the first-page hint at position 0,
    	// pause the current audio, drop pending MEDIA_PLAY and NEXT_PAGE, and schedule this page's
    	// audio after NORMAL_MEDIA_DELAY. Swiping quickly from page 2 to 5 therefore plays only
    	// page 5.
    	bookGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.i(TAG, "onItemSelected("+position+")");

                Page page = (Page)adapter.getItem(position);

                if(subtitlePlayer != null && subtitlePlayer.hasParts()){
                    subtitlePlayer.cancel();
                }
                if(position == 0){
                    Message msg = new Message();
                    msg.what = FIRST_PAGE;
                    msg.obj = page;
                    mediaHandler.sendMessage(msg);
                }
                Message msg = new Message();
                msg.what = PAUSE_MEDIA;
                msg.obj = page;
                mediaHandler.sendMessage(msg);

                // Removing queued messages happens at once, while the pause above is itself
                // queued, so an older delayed play cannot fire after this selection.
                mediaHandler.removeMessages(MEDIA_PLAY);
                mediaHandler.removeMessages(NEXT_PAGE);
                Message msg2 = new Message();
                msg2.what = MEDIA_PLAY;
                msg2.obj = page;
                mediaHandler.sendMessageDelayed(msg2, NORMAL_MEDIA_DELAY);

                if(text != null){
                    Message msg3 = new Message();
                    msg3.what = SET_TEXT;
                    msg3.obj = page;
                    mediaHandler.sendMessage(msg3);
                }
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				//do nothing
			}});

        if(mediaPlayer != null){
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

                @Override
                public void onCompletion(MediaPlayer player) {
                    // The wake lock is kept only while movie mode will turn to another page; on
                    // the last page, or outside movie mode, it is released.
                    if(!movieMode || !hasNextPage()) lockScreen(false);

                    if(movieMode){
                        // Movie mode turns the page 100 ms after the track ends.
                        mediaHandler.sendEmptyMessageDelayed(NEXT_PAGE, 100);
                    }else if(BookActivity.this.getResources().getBoolean(R.bool.enableAdMob) && bookGallery.getSelectedItemPosition() == bookGallery.getCount() - 1){
                        //on the last page this leads to loading the lastPageAd
                        mediaHandler.sendEmptyMessageDelayed(NEXT_PAGE, 100);
                    }
                }});
        }

        // Audio disabled forces voice and movie modes off; otherwise movie mode starts from the TV
        // or normal default, and stored preferences below take priority over these defaults.
        if(!getResources().getBoolean(R.bool.enableAudio)){
            Log.i(TAG, "Audio is disabled!!!");
            voiceMode = false;
            movieMode = false;

        }else if(getPackageManager().hasSystemFeature("com.google.android.tv")) {
            //handle auto play for tv
            movieMode = getResources().getBoolean(R.bool.defaultMovieMode_tv);

        }else{
            movieMode = getResources().getBoolean(R.bool.defaultMovieMode);
        }

        SharedPreferences pref = BookActivity.this.getSharedPreferences(Util.getPreferenceName(this, TAG), MODE_PRIVATE);
        // save is false, so restored values are not written back and turning on movie mode here
        // does not advance a page.
        setMovieMode(pref.getBoolean(MOVIE_MODE_KEY, movieMode), false);
        setVoiceMode(pref.getBoolean(VOICE_MODE_KEY, voiceMode), false);
        /* Move rest of initializing logic out of onCreate */
        Message msg = new Message();
        msg.what = INIT_BOOK;
        // The rest of startup runs as the INIT_BOOK message, after onCreate has returned.
        mediaHandler.sendMessage(msg);

        Background.set(this, (ImageView) findViewById(R.id.bookbk), true);
  }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Clearing after super discards what the framework stored, such as view state, so only
        // CURRENT_PAGE is restored.
        outState.clear();

        Gallery gallery = (Gallery)findViewById(R.id.book);
        if(gallery != null){
            // With no selection the gallery returns -1, which setCurrentPage treats as "no saved
            // page".
            currentPage = gallery.getSelectedItemPosition();
            Log.i(TAG, "saving currentPage: "+currentPage);
            outState.putInt(CURRENT_PAGE, currentPage);
        }
    }

    private void showFirstPageAd(){
        // Checks isLoaded again, so nothing is shown if the ad is not ready.
        if(firstPageAd.isLoaded()){
            firstPageAd.show();
        }
    }

    private void showLastPageAd(){
    }

    private void initBook() {
        this.initToast = Toast.makeText(this, getString(R.string.pleaseWaitMessage), Toast.LENGTH_SHORT);
        this.initToast.show();

        // Shows the please-wait toast again about every second for up to 30 seconds, until
        // startDownload sets initToast to null.
        this.initTimer = new CountDownTimer(30000, 1000) {

            public void onTick(long millisUntilFinished) {
                Log.i(TAG, "onTick->initToast is " + String.valueOf(initToast));
                if (initToast != null)  initToast.show();
            }

            public void onFinish() {
                Log.i(TAG, "onFinish->initToast is " + String.valueOf(initToast));
            }
        }.start();

        (new Thread(this)).start();
    }

    /**
     * Runs on the worker thread. Only a missing resource is caught; in that case START_DOWLOAD is
     * never posted and the book is never shown.
     */
    public void run() {
        try{
            this.adapter = new BookAdapter(this, bookUrl, library.isLibrary(bookUrl), portrait);
            Message msg = new Message();
            msg.what = START_DOWLOAD;
            mediaHandler.sendMessage(msg);
        }catch(Resources.NotFoundException e){
            Log.e(TAG, "FAILED TO START DOWNLOAD", e);
        }
    }


    private void startDownload(){

        // Once initToast is null, onTick no longer re-shows the please-wait toast.
        if(initTimer != null) synchronized(initTimer){
            initToast = null;
        }

        if(adapter.getDownloadCount() != 0){
            // With preDownloadPages set to 3, the adapter is given a count of 6; the adapter
            // reports completion, cancellation or failure to mediaHandler with the three codes
            // passed here.
            adapter.startDownload(mediaHandler, DOWNLOAD_COMPLETE, DOWNLOAD_CANCEL, DOWNLOAD_FAILED, this.getResources().getInteger(R.integer.preDownloadPages) * 2); //page and audio for pre downloads

        }else{
            Log.i(TAG, "nothing to download. setting adapter of the library gallery");

            // With nothing to download, an empty book fails after ON_FAIL_DELAY (toast and finish)
            // and a non-empty one goes straight to DOWNLOAD_COMPLETE.
            if(adapter.getCount() == 0){
                Log.e(TAG, "Book's page count is zero. Closing activity");
                Message msg = new Message();
                msg.what = DOWNLOAD_FAILED;
                mediaHandler.sendMessageDelayed(msg, ON_FAIL_DELAY);

            }else{
                mediaHandler.sendEmptyMessage(DOWNLOAD_COMPLETE);
            }

        }
    }

    private void setCurrentPage(){
        // Only a page restored from saved state moves the selection; otherwise the gallery keeps
        // the page the adapter selected.
        if(currentPage != -1){
            Log.i(TAG, "setting selection to currentPage: "+currentPage);
            bookGallery.setSelection(currentPage);
        }

        if(navigationHider != null) navigationHider.delayedHide();
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.book, menu);
	    return true;
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem movie = menu.findItem(R.id.bookOptionsMovie);
        if(movie != null){
            movie.setIcon(movieMode ? R.drawable.moviechecked : R.drawable.movie);
            movie.setTitle(movieMode ? R.string.booksOptionsMovieModeChecked : R.string.booksOptionsMovieMode);
            movie.setChecked(movieMode);
            movie.setVisible(getResources().getBoolean(R.bool.enableAudio));
        }

        MenuItem voice = menu.findItem(R.id.bookOptionsVoice);
        if(voice != null){
            voice.setIcon(voiceMode ? R.drawable.voicechecked : R.drawable.voice);
            voice.setTitle(voiceMode ? R.string.booksOptionsVoiceChecked : R.string.booksOptionsVoice);
            voice.setChecked(voiceMode);
            voice.setVisible(getResources().getBoolean(R.bool.enableAudio));
        }

        MenuItem addRemove = menu.findItem(R.id.bookOptionsAddRemove);
        if(addRemove != null){
            addRemove.setVisible(getResources().getBoolean(R.bool.showCatalog));
            addRemove.setTitle(library.isLibrary(bookUrl) ? R.string.booksOptionsRemove : R.string.booksOptionsAdd);
        }

        MenuItem karaoke = menu.findItem(R.id.bookOptionsKaraoke);
        if(karaoke != null){
            karaoke.setIcon(karaokeMode ? R.drawable.voicechecked : R.drawable.voice);
            int position = bookGallery.getSelectedItemPosition();
            // The karaoke item shows only when the selected page has a karaoke track; an
            // out-of-range position, such as -1 with nothing selected, hides it.
            if(position >= 0 && position < adapter.getCount()){
                Page page = (Page)adapter.getItem(position);
                karaoke.setVisible(page.getKaraokeUrl() != null);
                karaoke.setChecked(karaokeMode);
            }else{
                karaoke.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Checked state is toggled here by hand; the branches below read the new value.
        if(item.isCheckable()) item.setChecked(!item.isChecked());

        Log.i(TAG, "menu item[" + item.getTitle() + "]->checked:" + item.isChecked());

    	if(item.getItemId() == R.id.bookOptionsMovie){
            item.setIcon(item.isChecked() ? R.drawable.moviechecked : R.drawable.movie);
            // save is true, so the choice is stored and, if nothing is playing, movie mode
            // advances at once.
            setMovieMode(item.isChecked(), true);

        }else if(item.getItemId() == R.id.bookOptionsVoice){
            item.setIcon(item.isChecked() ? R.drawable.voicechecked : R.drawable.voice);	
            setVoiceMode(item.isChecked(), true);

        }else if(item.getItemId() == R.id.bookOptionsAddRemove){
            if(library.isLibrary(bookUrl)){
                library.removeBookFromLibrary(bookUrl);
            }else{
                library.addBookToLibary(bookUrl);
            }

            // The toast reads the library again after the change, so it reports the book's new
            // state.
            Toast.makeText(this, library.isLibrary(bookUrl) ? R.string.bookAddedMessage : R.string.bookRemovedMessage, Toast.LENGTH_SHORT).show();
            item.setChecked(false);
            return false;

        }else if(item.getItemId() == R.id.bookOptionsKaraoke){
            setKaraokeMode(item.isChecked());
        }

        return true;
    }
    
    /**
     * Does nothing when the configured mode is -1. Acquire and release each run only when the lock
     * is in the opposite state, so a held lock is never acquired twice; errors are logged and
     * ignored.
     */
    private void lockScreen(boolean lock){
    	try{
	    	int lockMode = getScreenLockMode();
	    	
	    	if(lockMode != -1){
	    		if(screenLock == null) {
	    			screenLock = ((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(lockMode, TAG);
	    		}
	    		
	    		if(screenLock != null){
	    			if(lock){
	    				if(!screenLock.isHeld()){
			    			Log.i(TAG, "acquiring screen lock");
	    					screenLock.acquire();
	    				}
	    				
	    			}else if(screenLock.isHeld()){
		    			Log.i(TAG, "releasing screen lock");
	    				screenLock.release();
	    			}
	    		}
	    	}
    	}catch(Exception e){
    		Log.e(TAG, "FAILED TO LOCK SCREEN", e);
    	}
    }
    
    /**
     * Maps the screenLockMode string resource: BRIGHT and DIM keep the screen on at that level,
     * OFF keeps only the CPU awake, and any other value gives -1, which turns screen locking off.
     */
    private int getScreenLockMode(){
        int mode = -1;

        if("BRIGHT".equals(getResources().getString(R.string.screenLockMode))){
            mode = PowerManager.SCREEN_BRIGHT_WAKE_LOCK;
            Log.i(TAG, "screenLockMode: BRIGHT("+mode+")");

        }else if("DIM".equals(getResources().getString(R.string.screenLockMode))){
            mode = PowerManager.SCREEN_DIM_WAKE_LOCK;
            Log.i(TAG, "screenLockMode: DIM("+mode+")");

        }else if("OFF".equals(getResources().getString(R.string.screenLockMode))){
            mode = PowerManager.PARTIAL_WAKE_LOCK;
            Log.i(TAG, "screenLockMode: OFF("+mode+")");
        }

        return mode;
    }
    
    /**
     * Turning voice on restores full volume only when audio focus is granted, or when there is no
     * focus helper; turning it off mutes the player but leaves playback running.
     */
    private void setVoiceMode(boolean voiceMode, boolean save){
        Log.i(TAG, "setting voiceMode to "+voiceMode);
        this.voiceMode = voiceMode;
        if(mediaPlayer != null){
        	if(voiceMode){
	        	if(audioFocusHelper == null || audioFocusHelper.requestFocus()) mediaPlayer.setVolume(1,1);
        	}else{
	            mediaPlayer.setVolume(0,0);
            }
        }
        if(save) saveOption(VOICE_MODE_KEY, voiceMode);
    }
    
	/**
	 * Only a user change (save true) while nothing plays turns the page right away; start-up calls
	 * just set the flag.
	 */
	private void setMovieMode(boolean movieMode, boolean save){
		Log.i(TAG, "setting movieMode to "+movieMode);
		this.movieMode = movieMode;
		if(save && movieMode && mediaPlayer != null && !mediaPlayer.isPlaying()){
            showNextPage();
		}
		if(save) saveOption(MOVIE_MODE_KEY, movieMode);
	}  

    private void setKaraokeMode(boolean value){
        // Acts only on a real change, then replays the current page at once with no delay, so the
        // other track starts immediately.
        if(karaokeMode != value){
            karaokeMode = value;
            Page page = (Page)adapter.getItem(bookGallery.getSelectedItemPosition());
            Message msg = new Message();
            msg.what = MEDIA_PLAY;
            msg.obj = page;
            mediaHandler.sendMessage(msg);
            if(!karaokeMode) Toast.makeText(this, R.string.bookKaraokeModeOffMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * For example, position 8 of 10 pages gives true and position 9 gives false; with no gallery
     * it is false.
     */
    private boolean hasNextPage(){
        if(bookGallery != null){
            int position = bookGallery.getSelectedItemPosition();
            return position + 1 < bookGallery.getCount();
        }

        return false;
    }
    
    private void showPrevPage() {
        if(bookGallery != null) {
            int position = bookGallery.getSelectedItemPosition();
            // Sends a DPAD key to the gallery, so the page change goes through the gallery's own
            // handling and its selection listener.
            if (position > 0) bookGallery.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(0,0));
        }
    }

    private void showNextPage() {
        if(bookGallery != null){
            int position = bookGallery.getSelectedItemPosition();
            // Before the last page it moves right; on the last page it loads the last-page ad
            // instead, which shows itself once loaded.
            if (position + 1 < bookGallery.getCount()) {
                bookGallery.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(0, 0));

            } else if (lastPageAd != null) {
                Log.i(TAG, "loading lastPageAd");
                lastPageAd.loadAd(adRequest);
            }
        }
    }

    private void showMediaController(){
        // The controller is shown only for pages with lyric parts, matching MEDIA_PLAY, which
        // enables it only then.
        if(mediaController != null && subtitlePlayer != null && subtitlePlayer.hasParts()){
            Log.i(TAG, "onTouchEvent: showing media controller");
            mediaController.show();
        }
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		showMediaController();
		// Returns false so the touch is never treated as consumed here.
		return false;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		
		// Stays true for every media key handled below; other keys take the superclass result.
		boolean processed = true;
			
		switch(keyCode){
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			if(mediaPlayer != null && mediaPlayer.isPlaying()){
				// Play/pause forwards to PAUSE or PLAY depending on whether audio is currently
				// playing.
				return onKeyUp(KeyEvent.KEYCODE_MEDIA_PAUSE, event);
			}else{
				return onKeyUp(KeyEvent.KEYCODE_MEDIA_PLAY, event);
			}
            
		case KeyEvent.KEYCODE_MEDIA_STOP:
            finish();
            showMediaController();
			break;

		case KeyEvent.KEYCODE_MEDIA_REWIND:
            if(bookGallery != null) {
                int position = bookGallery.getSelectedItemPosition();
                // Jumps back four pages, stopping at 0: position 6 goes to 2, position 3 goes to
                // 0.
                if (position > 4) {
                    bookGallery.setSelection(position - 4, true);
                } else {
                    bookGallery.setSelection(0, true);
                }
            }
			break;
		case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            if(bookGallery != null) {
                int position = bookGallery.getSelectedItemPosition();
                // Jumps forward four pages, stopping at the last: with 10 pages, position 3 goes
                // to 7 and position 7 goes to 9.
                if (position + 4 < bookGallery.getCount()) {
                    bookGallery.setSelection(position + 4, true);
                } else {
                    bookGallery.setSelection(bookGallery.getCount() - 1, true);
                }
            }
			break;
		case KeyEvent.KEYCODE_MEDIA_PLAY:
			// If movie mode is off, PLAY switches it on and saves it, which advances when idle;
			// otherwise it resumes the current track.
			if(!movieMode)setMovieMode(true, true);
			else{
				setVoiceMode(voiceMode, false);
				playMedia(-1);
                showMediaController();
			}
			break;
		case KeyEvent.KEYCODE_MEDIA_PAUSE:
			pauseMedia();
			showMediaController();
			break;
		case  KeyEvent.KEYCODE_MEDIA_NEXT:
			showNextPage();
			break;
		case  KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			showPrevPage();
			break;
		default:
			processed = super.onKeyUp(keyCode, event);
			break;
		}
		
		return processed;
	}

    /**
     * position is a seek point in milliseconds, and -1 resumes where playback stopped. The paused
     * flag is cleared first; returns true only when playback was actually started.
     */
    protected boolean playMedia(int position){
        mediaPlayerPaused = false;

        if(mediaPlayer != null && !mediaPlayer.isPlaying()){
            if(position >= 0) mediaPlayer.seekTo(position);
            Log.i(TAG, "calling mediaPlayer.start()");
            mediaPlayer.start();

            if (subtitlePlayer.hasParts()) {
                subtitlePlayer.start();
            }

            return true;
        }

        return false;
    }

    /**
     * Returns true only when something was playing and got paused; onPause stores this result in
     * mediaPlayerPaused.
     */
    protected boolean pauseMedia(){
        if(mediaPlayer != null && mediaPlayer.isPlaying()){
            Log.i(TAG, "calling mediaPlayer.pause()");
            mediaPlayer.pause();
            subtitlePlayer.cancel();
            return true;
        }

        return false;
    }

	
	private void saveOption(String key, boolean value){

        // Uses the same preference file onCreate reads, and commit writes it synchronously.
        SharedPreferences settings = getSharedPreferences(Util.getPreferenceName(this, TAG), MODE_PRIVATE);
        
        SharedPreferences.Editor editor = settings.edit();
        
        editor.putBoolean(key, value);
        
        editor.commit();
    }

    @Override
    protected void onResume(){
        this.active = true;
        // Resumes only audio that onPause itself paused.
        if(mediaPlayerPaused) playMedia(-1);
        if(navigationHider != null) navigationHider.delayedHide();
        super.onResume();
    }

    @Override
    protected void onPause(){
        // Pauses and records the result first, then gives up focus and the wake lock, then marks
        // the activity inactive so queued MEDIA_PLAY and SET_TEXT messages are ignored.
        mediaPlayerPaused = pauseMedia();
        if(audioFocusHelper != null) audioFocusHelper.abandonFocus();
        lockScreen(false);
        this.active = false;
        super.onPause();
    }
    
    @Override
    protected void onDestroy(){
        // Cancelling the timer stops further please-wait ticks after the activity is gone.
        if(this.initTimer != null) this.initTimer.cancel();
        if(this.mediaPlayer != null){
            Log.i(TAG, "releasing mediaPlayer");
            this.mediaPlayer.release();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onStop(){
    	// Downloads stop whenever the activity is no longer visible; adapter can still be null if
    	// the worker thread has not finished.
    	if(adapter != null) adapter.stopDownload();
    	super.onStop();
    }
    
}
