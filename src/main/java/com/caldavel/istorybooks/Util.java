/*
 * Static helpers for the app. They read and write private shared preferences by type, open a store
 * page through a chain of fallbacks, check for and launch other installed packages, and send share
 * and mail chooser intents. They also classify the device and pick bitmap decode options from the
 * memory class. Every preference call resolves the file name through getPreferenceName, so a
 * resource flag decides whether files are namespaced by package name. The store helper tests each
 * candidate intent with isIntentAvailable before starting it, and reports false only when none
 * resolves.
 */
package com.caldavel.istorybooks;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.util.List;

public class Util {

  /**
   * Purpose codes for showMarket; they choose which entry of a comma-separated product code list
   * is used.
   */
  public static final int SHOW_MARKET_RATINGS = 1;
  public static final int SHOW_MARKET_UPGRADE = 2;
  /**
   * Possible return values of getDeviceCode.
   */
  public static final int DEVICE_GENERAL = 0;
  public static final int DEVICE_ALCATEL_ONETOUCH = 1;

  private static final String TAG = "Util";

  /* Preferences */

  public static String getPreferenceName(Context context, String propertyName) {
    // With the flag set, property "settings" becomes "<package>.settings"; otherwise the name is
    // used unchanged.
    String result = propertyName;
    if (context.getResources().getBoolean(R.bool.usePackageNamePrefixForPref)) {
      result = context.getPackageName() + "." + propertyName;
    }
    Log.i(TAG, "Using shared preference: " + result);
    return result;
  }

  public static SharedPreferences getPreferences(Context context, String propertyName) {
    String preferenceName = getPreferenceName(context, propertyName);
    // Precondition: context must be an Activity, otherwise the cast throws ClassCastException.
    return ((Activity)context).getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
  }

  public static boolean containsKey(Context context, String preferenceName, String key) {
    return getPreferences(context, preferenceName).contains(key);
  }

  public static String getPreference(Context context, String preferenceName, String key,
      String defValue) {
    return getPreferences(context, preferenceName).getString(key, defValue);
  }

  public static void setPreference(Context context, String preferenceName, String key, String value) {
    Log.i(TAG, "setting preference: " + key + "=" + value);
    SharedPreferences preferences = getPreferences(context, preferenceName);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString(key, value);
    // commit writes to storage synchronously before returning; its success result is ignored, as
    // in the other setters.
    editor.commit();
  }

  public static boolean getPreference(Context context, String preferenceName, String key,
      boolean defValue) {
    return getPreferences(context, preferenceName).getBoolean(key, defValue);
  }

  public static void setPreference(Context context, String preferenceName, String key, boolean value) {
    Log.i(TAG, "setting preference: " + key + "=" + value);
    SharedPreferences preferences = getPreferences(context, preferenceName);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putBoolean(key, value);
    editor.commit();
  }

  public static int getPreference(Context context, String preferenceName, String key,
      int defValue) {
    // getInt throws ClassCastException if the key holds a value of another type; the other typed
    // getters behave the same way.
    return getPreferences(context, preferenceName).getInt(key, defValue);
  }

  public static void setPreference(Context context, String preferenceName, String key, int value) {
    Log.i(TAG, "setting preference: " + key + "=" + value);
    SharedPreferences preferences = getPreferences(context, preferenceName);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putInt(key, value);
    editor.commit();
  }

  public static long getPreference(Context context, String preferenceName, String key,
      long defValue) {
    return getPreferences(context, preferenceName).getLong(key, defValue);
  }

  public static void setPreference(Context context, String preferenceName, String key, long value) {
    Log.i(TAG, "setting preference: " + key + "=" + value);
    SharedPreferences preferences = getPreferences(context, preferenceName);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putLong(key, value);
    editor.commit();
  }

  /* Market */

  public static boolean showMarket(Context context, int purpose) {
    // Uses this app's own package name and the product code list from resources.
    return showMarket(context, purpose, context.getPackageName(),
        context.getResources().getString(R.string.marketIntent_Nook_EAN));
  }

  public static boolean showMarket(Context context, int purpose, String packageName, String ean) {
    boolean result = true;
    // A positive trialBooks count marks a trial build and selects the first entry for ratings.
    boolean showTrial = (context.getResources().getInteger(R.integer.trialBooks) > 0);
    Intent intent = new Intent();

    Log.i(TAG, "showMarket ean: " + ean);
    // A code without a comma is used whole for every purpose. With "A,B", ratings yield A on a
    // trial build and B otherwise, upgrades always yield B, and any other purpose keeps "A,B".
    if (ean.indexOf(',') != -1) {
      switch (purpose) {
      case SHOW_MARKET_RATINGS:
        ean = ean.split(",")[showTrial ? 0 : 1];
        break;
      case SHOW_MARKET_UPGRADE:
        ean = ean.split(",")[1];
        break;
      }
      Log.i(TAG, "showMarket ean: " + ean);
    }
    // First choice: a store app that answers the configured action, given the product code as an
    // extra.
    intent.setAction(context.getResources().getString(R.string.marketIntent_Nook));
    intent.putExtra("product_details_ean", ean);
    if (isIntentAvailable(context, intent, 1)) {
      Log.i(TAG, "opening nook market: " + intent);
      context.startActivity(intent);
    } else {
      // For upgrades the trial suffix is cut, so com.example.book.trial opens com.example.book;
      // other purposes keep the full name.
      if (packageName.endsWith(".trial") && purpose == SHOW_MARKET_UPGRADE) {
        packageName = packageName.substring(0, packageName.indexOf(".trial"));
      }
      String url = "http://www.amazon.com/gp/mas/dl/android?p=" + packageName;
      Log.i(TAG, "showMarket url: " + url);
      intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse(url));
      // The web URL must resolve to at least two activities, while the other candidates need only
      // one.
      if (isIntentAvailable(context, intent, 2)) {
        Log.i(TAG, "opening amazon market: " + intent);
        context.startActivity(intent);
      } else {
        // Last choice: a market scheme URI handled by an installed store app.
        url = "market://details?id=" + packageName;
        Log.i(TAG, "showMarket url: " + url);
        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (isIntentAvailable(context, intent, 1)) {
          Log.i(TAG, "opening android market: " + intent);
          context.startActivity(intent);
        } else {
          Log.e(TAG, "market not available");
          result = false;
        }
      }
    }
    return result;
  }

  public static boolean isIntentAvailable(Context context, Intent intent, int expectedCount) {
    final PackageManager packageManager = context.getPackageManager();
    List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
        PackageManager.MATCH_DEFAULT_ONLY);
    // MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, which are the ones
    // startActivity can pick for an implicit intent.
    return list != null && list.size() >= expectedCount;
  }

  /* Application utilities */

  public static boolean isAppInstalled(Context context, String packageName) {
    boolean result = false;
    try {
      // getPackageInfo throws NameNotFoundException for a package that is not installed; the catch
      // turns that into false.
      PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
      if (info != null) {
        result = true;
      }
    } catch (Exception e) {
      Log.e(TAG, "Failed to check app installation -> " + e);
    }
    return result;
  }

  public static boolean launchApp(Context context, String packageName) {
    boolean result = false;
    // The app never launches itself; false is returned without starting anything.
    if (isAppInstalled(context, packageName) && !isSelf(context, packageName)) {
      try {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        context.startActivity(intent);
        result = true;
      } catch (Exception e) {
        Log.e(TAG, "Failed to launch installation -> " + e);
      }
    }
    return result;
  }

  public static boolean isSelf(Context context, String packageName) {
    return context.getPackageName().equals(packageName);
  }

  /* Email */

  public static void share(Context context, String title, String subject, String message) {
    Intent intent = new Intent(Intent.ACTION_SEND);
    // Plain text lets any sharing app appear in the chooser, which is titled by title.
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    intent.putExtra(Intent.EXTRA_TEXT, message);
    context.startActivity(Intent.createChooser(intent, title));
  }

  public static void sendEmail(Context context, String title, String email, String subject,
      String message) {
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/html");
    // Null arguments are left out of the intent, so the receiving app starts with those fields
    // empty.
    if (email != null) {
      intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
    }
    if (subject != null) {
      intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    }
    if (message != null) {
      intent.putExtra(Intent.EXTRA_TEXT, message);
    }
    context.startActivity(Intent.createChooser(intent, title));
  }

  /* Device code */

  public static int getDeviceCode() {
    int result = DEVICE_GENERAL;
    Log.i(TAG, "android.os.Build.PRODUCT: " + android.os.Build.PRODUCT + "; "
        + "DEVICE: " + android.os.Build.DEVICE + "; " + "MODEL: " + android.os.Build.MODEL
        + "; " + "FINGERPRINT: " + android.os.Build.FINGERPRINT);
    // Only a brand containing TCT together with a model containing 8000 gives the second code;
    // every other device gets DEVICE_GENERAL.
    if (android.os.Build.BRAND.contains("TCT") && android.os.Build.MODEL.contains("8000")) {
      result = DEVICE_ALCATEL_ONETOUCH;
      Log.i(TAG, "Device code: DEVICE_ALCATEL_ONETOUCH");
    } else {
      Log.i(TAG, "Device code: DEVICE_GENERAL");
    }
    return result;
  }

  /* Bitmap */

  @SuppressWarnings("deprecation")
  public static BitmapFactory.Options getBitmapOptions(Context context) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
    // The memory class is the per-app heap limit in megabytes, compared against a configured
    // threshold.
    int memoryClass = manager.getMemoryClass();
    int threshold = context.getResources().getInteger(R.integer.highMemoryThreshold);
    if (memoryClass < threshold) {
      // Sample size 2 decodes at half width and half height, a quarter of the pixels; purgeable
      // lets the system reclaim pixel memory on platforms that support it.
      options.inSampleSize = 2;
      options.inPurgeable = true;
    } else {
      options.inSampleSize = 1;
    }
    Log.i(TAG, "memoryClass: " + memoryClass + "; inSampleSize: " + options.inSampleSize);
    return options;
  }

}
