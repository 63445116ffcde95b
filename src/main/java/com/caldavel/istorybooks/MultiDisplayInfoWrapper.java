package com.caldavel.istorybooks;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import dalvik.system.PathClassLoader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Wrapper class of MultiDisplayInfo.
 * Works around with Reflection if MultiDisplayInfo is available, or 
 * provides mimic interfaces if it is not.
 */
public class MultiDisplayInfoWrapper {

	private final Display mDefaultDisplay;

	private Object mImpl = null;
	private Method mMethodGetInstance = null;
	private Method mMethodGetCount = null;
	private Method mMethodGetWidth = null;
	private Method mMethodGetHeight = null;
	private Method mMethodGetOffsetX = null;
	private Method mMethodGetOffsetY = null;
	private Method mMethodGetOffset = null;
	private Method mMethodGetMetrics = null;

	/**
	 * True only when every method resolved. It picks between reflected calls and the
	 * single-display fallback for the whole life of the object.
	 */
	private final boolean mCallReflection;

	private static MultiDisplayInfoWrapper sMultiDisplayInfo = null;

	/**
	 * private constructor.
	 * 
	 * @param context context of UI
	 */
	private MultiDisplayInfoWrapper(final Context context) {
		// Reflection must be resolved first, since the instance is fetched through the method it
		// looks up.
		mCallReflection = initReflection(context);
		if (mCallReflection) {
			try {
				// This is a static no-argument factory, so null is passed as the receiver.
				mImpl = mMethodGetInstance.invoke(null);
			} catch (IllegalArgumentException e) {
				throw e;
			} catch (IllegalAccessException e) {
				throw new RuntimeException("failed to invoke method.");
			} catch (InvocationTargetException e) {
				throw new RuntimeException("failed to invoke method.");
			}
		}
		final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// The default display is read from the first context only and kept as long as the instance
		// lives.
		mDefaultDisplay = wm.getDefaultDisplay();
	}

	/**
	 * get instance of this class.
	 * 
	 * @param context context of UI
	 * @return instance of this class.
	 */
	public static MultiDisplayInfoWrapper getInstance(final Context context) {
		// The first caller's context builds the single instance; contexts passed later are
		// ignored.
		if (sMultiDisplayInfo == null) {
			sMultiDisplayInfo = new MultiDisplayInfoWrapper(context);
		}
		return sMultiDisplayInfo;
	}

	/**
	 * get default display of this class.
	 * 
	 * @return default display.
	 */
	public Display getDefaultDisplay() {
		return mDefaultDisplay;
	}

	/**
	 * get the number of Display.
	 * 
	 * @return the number of display
	 */
	public int getCount() {
		int result;
		// Without the framework class, exactly one display is reported.
		if (!mCallReflection) {
			result = 1;
		} else {
			try {
				result = (Integer) mMethodGetCount.invoke(mImpl);
			} catch (IllegalArgumentException e) {
				throw e;
			} catch (IllegalAccessException e) {
				throw new RuntimeException("failed to invoke method.");
			} catch (InvocationTargetException e) {
				throw new RuntimeException("failed to invoke method.");
			}
		}
		return result;
	}

	/**
	 * get rotation of display.
	 * 
	 * @return use same result as default display.
	 */
	public int getRotation() {
		// Rotation comes from the default display whatever display is meant.
		return mDefaultDisplay.getRotation();
	}

	/**
	 * get width of display.
	 * 
	 * @param id ID of display
	 * @return the number of display width
	 */
	public int getWidth(final int id) {
		int result;
		if (!mCallReflection) {
			// In fallback mode only id 0 is valid; any other id throws IndexOutOfBoundsException.
			if (id != 0) {
				throw new IndexOutOfBoundsException("Display " + id + " is not exist.");
			}
			result = mDefaultDisplay.getWidth();
		} else {
			try {
				// The id is passed through unchecked, so the range rules are those of the
				// reflected class.
				result = (Integer) mMethodGetWidth.invoke(mImpl, id);
			} catch (IllegalArgumentException e) {
				throw e;
			} catch (IllegalAccessException e) {
				throw new RuntimeException("failed to invoke method.");
			} catch (InvocationTargetException e) {
				throw new RuntimeException("failed to invoke method.");
			}
		}
		return result;
	}

	/**
	 * get height of display.
	 * 
	 * @param id ID of display
	 * @return the number of display height
	 */
	public int getHeight(final int id) {
		int result;
		if (!mCallReflection) {
			if (id != 0) {
				throw new IndexOutOfBoundsException("Display " + id + " is not exist.");
			}
			result = mDefaultDisplay.getHeight();
		} else {
			try {
				result = (Integer) mMethodGetHeight.invoke(mImpl, id);
			} catch (IllegalArgumentException e) {
				throw e;
			} catch (IllegalAccessException e) {
				throw new RuntimeException("failed to invoke method.");
			} catch (InvocationTargetException e) {
				throw new RuntimeException("failed to invoke method.");
			}
		}
		return result;
	}

	/**
	 * get horizontal offset of display.
	 * 
	 * @param id ID of display
	 * @return value of horizontal offset
	 */
	public int getOffsetX(final int id) {
		// The single fallback display sits at the origin, so the offset stays 0.
		int result = 0;
		if (!mCallReflection) {
			if (id != 0) {
				throw new IndexOutOfBoundsException("Display " + id + " is not exist.");
			}
		} else {
			try {
				result = (Integer) mMethodGetOffsetX.invoke(mImpl, id);
			} catch (IllegalArgumentException e) {
				throw e;
			} catch (IllegalAccessException e) {
				throw new RuntimeException("failed to invoke method.");
			} catch (InvocationTargetException e) {
				throw new RuntimeException("failed to invoke method.");
			}
		}
		return result;
	}

	/**
	 * get vertical offset of display.
	 * 
	 * @param id ID of display
	 * @return value of vertical offset
	 */
	public int getOffsetY(final int id) {
		int result = 0;
		if (!mCallReflection) {
			if (id != 0) {
				throw new IndexOutOfBoundsException("Display " + id + " is not exist.");
			}
		} else {
			try {
				result = (Integer) mMethodGetOffsetY.invoke(mImpl, id);
			} catch (IllegalArgumentException e) {
				throw e;
			} catch (IllegalAccessException e) {
				throw new RuntimeException("failed to invoke method.");
			} catch (InvocationTargetException e) {
				throw new RuntimeException("failed to invoke method.");
			}
		}
		return result;
	}

	/**
	 * get offset of display.
	 * 
	 * @param id ID of display
	 * @return value of offset
	 */
	public Point getOffset(final int id) {
		Point result;
		if (!mCallReflection) {

			if (id != 0) {
				throw new IndexOutOfBoundsException("Display " + id + " is not exist.");
			}
			result = new Point(0, 0);
		} else {
			try {
				result = (Point) mMethodGetOffset.invoke(mImpl, id);
			} catch (IllegalArgumentException e) {
				throw e;
			} catch (IllegalAccessException e) {
				throw new RuntimeException("failed to invoke method.");
			} catch (InvocationTargetException e) {
				throw new RuntimeException("failed to invoke method.");
			}
		}
		return result;
	}

	/**
	 * get metrics of display.
	 * 
	 * @param id ID of display
	 * @param outMetrics argument to receive metrics
	 */
	public void getMetrics(final int id, final DisplayMetrics outMetrics) {
		if (!mCallReflection) {
			if (id != 0) {
				throw new IndexOutOfBoundsException("Display " + id + " is not exist.");
			}
			mDefaultDisplay.getMetrics(outMetrics);
		} else {
			try {
				mMethodGetMetrics.invoke(mImpl, id, outMetrics);
			} catch (IllegalArgumentException e) {
				throw e;
			} catch (IllegalAccessException e) {
				throw new RuntimeException("failed to invoke method.");
			} catch (InvocationTargetException e) {
				throw new RuntimeException("failed to invoke method.");
			}
		}
	}

	/**
	 * initialize if Reflection access to JARfile.
	 * 
	 * @param context context of UI
	 * @return Reflection access to JARfile
	 */
	private boolean initReflection(final Context context) {
		boolean success = true;

		// Classes are loaded from the system framework jar at this path, with the app's class
		// loader as parent. If the jar or class is absent, loading fails and the wrapper falls
		// back to the default display.
		final PathClassLoader loader = new PathClassLoader("/system/framework/com.sony.nfx.largescreen.jar", null,
				context.getClassLoader());
		try {
			final Class<?> clazz = loader.loadClass("com.sony.nfx.largescreen.util.MultiDisplayInfo");
			// A null parameter array looks up the no-argument overload.
			mMethodGetInstance = clazz.getMethod("getInstance", (Class<?>[]) null);
			mMethodGetCount = clazz.getMethod("getCount", (Class<?>[]) null);
			mMethodGetWidth = clazz.getMethod("getWidth", int.class);
			mMethodGetHeight = clazz.getMethod("getHeight", int.class);
			mMethodGetOffsetX = clazz.getMethod("getOffsetX", int.class);
			mMethodGetOffsetY = clazz.getMethod("getOffsetY", int.class);
			mMethodGetOffset = clazz.getMethod("getOffset", int.class);
			mMethodGetMetrics = clazz.getMethod("getMetrics", int.class, DisplayMetrics.class);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			success = false;
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			success = false;
		} catch (SecurityException e) {
			throw e;
		} catch (IllegalArgumentException e) {
			throw e;
		}
		return success;
	}

}
