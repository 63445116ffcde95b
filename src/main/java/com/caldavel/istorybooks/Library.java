/*
 * Keeps one shared, process-wide set of books by merging records saved in private
 * SharedPreferences with two XML feeds fetched through Cache. getInstance returns the shared
 * instance, rebuilding it after about a day or when its list is empty, and otherwise rebinding it
 * to the caller's activity. load rebuilds the map from preferences, then parses the library feed
 * and the catalog feed with XMLHandler. Both parses write new or changed books into one editor,
 * which is committed only once the catalog feed has been parsed too. Callers read filtered copies
 * of the ordered list, and they toggle the library flag through update, which saves each change at
 * once.
 */
package com.caldavel.istorybooks;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

// Singleton Implementation
public class Library {

  private static final String TAG = "Library";
  /**
   * One day in milliseconds (1000*60*60*24 = 86,400,000), used both as the instance lifetime and
   * as the maximum cache age passed to cache.get.
   */
  private static long REFRESH_MILLIS = 1000 * 60 * 60 * 24;

  private Activity activity;
  private Cache cache;
  private boolean loadCalled = false;
  private boolean loadComplete = false;
  private long createdAt;
  /**
   * Keyed by content URL, map holds every known book, including saved ones absent from the feeds;
   * list holds only books seen in the catalog feed, in feed order.
   */
  private Map<String, Book> map;
  private List<Book> list;
  private boolean newBooks;
  private boolean libraryChanged;

  private static Library me = null;

  private Library(Activity activity, boolean load) {
    createdAt = System.currentTimeMillis();
    map = new HashMap<String, Book>();
    list = new ArrayList<Book>(); // ordered list of "catalog" books
    newBooks = false;
    // Starts true so the first getLibrary caller sees the library as changed.
    libraryChanged = true;
    Log.i(TAG, "Creating new instance of Library with "+activity);
    this.activity = activity;
    cache = new Cache(activity);
    if (load) {
      load();
    }
  }

  // load right away
  public static synchronized Library getInstance(Activity activity) {
    return getInstance(activity, true);
  }

  public static synchronized Library getInstance(Activity activity, boolean load) {
    // An empty list also counts as expired, so an instance whose load failed is rebuilt and
    // retried on the next call.
    if (me == null || me.expired()) {
      me = new Library(activity, load);
    } else {
      Log.i(TAG, "Using existing instance of Library createdAt:" + new Date(me.createdAt)
          + " with " + me.getBookCount() + " books");
      // A reused instance is rebound to the newest activity, which is used for preference,
      // resource and cache lookups.
      me.activity = activity;
      me.cache.setContext(activity);
      // loadCalled stops a reused instance from loading twice, while an instance made with load
      // false is loaded by the first call that passes true.
      if (load && !me.loadCalled) {
        me.load();
      }
    }
    return me;
  }

  public boolean isLoadComplete() {
    return loadComplete;
  }

  private boolean expired() {
    // The 3000 ms margin ends the instance's life 3 s early: created at t=0, it expires at
    // 86,397,000 ms.
    return System.currentTimeMillis() - createdAt >= REFRESH_MILLIS - 3000
        || getBookCount() == 0;
  }

  public Cache getCache() {
    return cache;
  }

  public boolean isLibraryChanged() {
    return libraryChanged;
  }

  public void load() {
    Log.i(TAG, "reloading Library");
    loadCalled = true;
    InputStream in = null;
    try {
      // load saved books first
      loadBooks();

      SharedPreferences pref = activity.getSharedPreferences(
          Util.getPreferenceName(activity, TAG), Context.MODE_PRIVATE);
      Editor editor = pref.edit();

      in = cache.get(activity.getString(R.string.libraryUrl), "home", REFRESH_MILLIS);
      if (in == null) {
        Log.e(TAG, "FAILED TO GET LIBRARY STREAM");
      } else {
        // With processLibrary true, library-feed books enter only map and preferences, never list.
        Xml.parse(in, Xml.Encoding.UTF_8, new XMLHandler(editor, true));
        in.close();

        // single commit after both documents are parsed
        in = cache.get(activity.getString(R.string.catalogUrl), "home", REFRESH_MILLIS);
        if (in == null) {
          Log.e(TAG, "FAILED TO GET CATALOG STREAM");
        } else {
          Xml.parse(in, Xml.Encoding.UTF_8, new XMLHandler(editor, false));
          // Committing here means that if the catalog stream is missing, edits from the library
          // feed are not saved and loadComplete stays false.
          editor.commit();
          loadComplete = true;
        }
      }
    } catch (Exception e) {
      Log.e(TAG, "FAILED TO INIT", e);
    } finally {
      try {
        if (in != null) in.close();
      } catch (IOException e) {
        // nothing left to release
      }
    }
  }

  /**
   * Each a element starts a Book from its href, title and apple-product-id attributes, a nested
   * img supplies the cover, and the closing a tag merges the book into map.
   */
  private class XMLHandler extends DefaultHandler {
    private boolean processLibrary = false;
    private Book book = null;
    private Editor editor = null;

    public XMLHandler(Editor editor, boolean processLibrary) {
      this.editor = editor;
      this.processLibrary = processLibrary;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
        throws SAXException {
      if ("a".equals(localName)) {
        book = new Book();
        book.setContentUrl(attributes.getValue("href"));
        book.setTitle(attributes.getValue("title"));
        book.setPremium(attributes.getValue("apple-product-id"));
        // Setting book to null makes the nested img and the end tag ignore this premium book.
        if (book.isPremium() && !activity.getResources().getBoolean(R.bool.showPremium)) {
          Log.i(TAG, "Ignoing premium book");
          book = null;
        }
      } else if ("img".equals(localName) && book != null) {
        book.setCoverImageUrl(attributes.getValue("src"));
        // Integer.parseInt throws NumberFormatException on a missing or non-numeric width or
        // height, which aborts the parse and ends up in load's catch.
        book.setCoverImageWidth(Integer.parseInt(attributes.getValue("width")));
        book.setCoverImageHeight(Integer.parseInt(attributes.getValue("height")));
      }
      super.startElement(uri, localName, qName, attributes);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {

      if ("a".equals(localName) && book != null) {
        if (processLibrary) {
          Log.i(TAG, "adding to library: " + book);
          // A stored record keeps its identity: it is updated from the feed and rewritten only
          // when equals reports a difference, so unchanged books cause no write.
          Book fromStorage = map.get(book.getContentUrl());
          if (fromStorage != null) {
            if (!fromStorage.equals(book)) {
              fromStorage.update(book);
              editor.putString(fromStorage.getContentUrl(), Book.toString(fromStorage));
            }
            book = fromStorage;

          } else {
            book.setLibrary(true);
            map.put(book.getContentUrl(), book);
            editor.putString(book.getContentUrl(), Book.toString(book));
          }
        } else {
          Log.i(TAG, "adding to catalog: " + book);
          Book fromStorage = map.get(book.getContentUrl());
          if (fromStorage != null) {
            if (!fromStorage.equals(book)) {
              fromStorage.update(book);
              editor.putString(fromStorage.getContentUrl(), Book.toString(fromStorage));
            }
            book = fromStorage;

          } else {
            map.put(book.getContentUrl(), book);
            editor.putString(book.getContentUrl(), Book.toString(book));
            // newBooks is set only for catalog books that had no saved record.
            newBooks = true;
          }
          // The stored instance, when one exists, is the one placed in list, so map and list share
          // objects.
          list.add(book);
        }
        book = null;
      }
      super.endElement(uri, localName, qName);
    }
  }

  private void loadBooks() {
    map.clear();
    list.clear();
    SharedPreferences pref = activity.getSharedPreferences(
        Util.getPreferenceName(activity, TAG), Context.MODE_PRIVATE);
    Map<String, ?> savedMap = pref.getAll();
    Iterator<String> i = savedMap.keySet().iterator();
    while (i.hasNext()) {
      String key = i.next();
      // Values are expected to be strings produced by Book.toString, and entries that fromString
      // turns into null are skipped.
      Book book = Book.fromString((String) savedMap.get(key));
      Log.i(TAG, "loading saved " + book);
      if (book != null) {
        map.put(key, book);// Library map
      }
    }
  }

  public List<Book> getCatalog() {
    // Returns a fresh list of catalog books not flagged as library, so callers' edits to it do not
    // touch list.
    List<Book> books = new ArrayList<Book>();
    for (Book book : list) {
      if (!book.isLibrary()) {
        books.add(book);
      }
    }
    return books;
  }

  public List<Book> getLibrary() {
    List<Book> books = new ArrayList<Book>();
    for (Book book : list) {
      if (book.isLibrary()) {
        books.add(book);
      }
    }
    // Reading the library clears this flag, and update sets it again.
    libraryChanged = false;
    return books;
  }

  public int getBookCount() {
    // Counts only catalog-feed books, which is what expired() tests for zero.
    return list.size();
  }

  public boolean hasNewBooks() {
    return newBooks;
  }

  public void addBookToLibary(String bookUrl) {
    update(bookUrl, true);
  }

  public void removeBookFromLibrary(String bookUrl) {
    update(bookUrl, false);
  }

  public int getPremiumBooksInLibraryCount() {
    int n = 0;
    for (Book book : list) {
      if (book.isLibrary() && book.isPremium()) {
        n++;
      }
    }
    Log.i(TAG, "getPremiumBooksInLibraryCount() returning " + n);
    return n;
  }

  public void removePremiumBooksFromLibrary() {
    // removeBookFromLibrary changes only flags and preferences, not list, so this loop does not
    // hit a ConcurrentModificationException.
    for (Book book : list) {
      if (book.isLibrary() && book.isPremium()) {
        Log.i(TAG, "removing premium book " + book);
        removeBookFromLibrary(book.getContentUrl());
      }
    }
  }

  private void update(String bookUrl, boolean isLibrary) {
    // bookUrl must already be a key in map, from preferences or a feed, or book is null here.
    Book book = map.get(bookUrl);
    book.setLibrary(isLibrary);
    SharedPreferences pref = activity.getSharedPreferences(
        Util.getPreferenceName(activity, TAG), Context.MODE_PRIVATE);
    Editor editor = pref.edit();
    editor.putString(book.getContentUrl(), Book.toString(book));
    // Each toggle is committed on its own, unlike load's single batched commit.
    editor.commit();
    libraryChanged = true;
  }

  public boolean isLibrary(String contentUrl) {
    // URLs absent from map give false.
    Book book = map.get(contentUrl);
    return book != null && book.isLibrary();
  }

}
