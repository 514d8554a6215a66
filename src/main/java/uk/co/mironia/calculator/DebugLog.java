/*
 * Static wrappers around android.util.Log that write every message under the one "RealCalc" tag,
 * but only while the shared static flag enabled is true. Each of the four levels has two
 * overloads: one takes a format string with arguments, and the other also takes an exception so
 * its stack trace is logged. Nothing is logged until some caller sets enabled.
 */
package uk.co.mironia.calculator;

import android.util.Log;

import java.util.Locale;

public class DebugLog
{
	public static final String tag = "RealCalc";
	/**
	 * Starts false and is public and non-final so it can be switched at runtime; each method tests
	 * it first, so disabled calls never format.
	 */
	public static boolean enabled = false;

	private DebugLog()
	{
	}

	public static void debug(String msg, Object... args)
	{
		if (enabled)
		{
			// With no arguments the message is passed on untouched, so a literal '%' in it is not
			// read as a format specifier; with arguments, Locale.US keeps a value like 1.5 from
			// printing as "1,5" on comma-decimal devices.
			if (args.length == 0)
			{
				Log.d(tag, msg);
			}
			else
				Log.d(tag, String.format(Locale.US, msg, args));
		}
	}

	public static void info(String msg, Object... args)
	{
		if (enabled)
		{
			if (args.length == 0)
			{
				Log.i(tag, msg);
			}
			else
				Log.i(tag, String.format(Locale.US, msg, args));
		}
	}

	public static void warn(String msg, Object... args)
	{
		if (enabled)
		{
			if (args.length == 0)
			{
				Log.w(tag, msg);
			}
			else
				Log.w(tag, String.format(Locale.US, msg, args));
		}
	}

	public static void error(String msg, Object... args)
	{
		if (enabled)
		{
			if (args.length == 0)
			{
				Log.e(tag, msg);
			}
			else
				Log.e(tag, String.format(Locale.US, msg, args));
		}
	}



	/**
	 * Same as the plain overloads, but the exception goes to Log as its throwable argument so its
	 * stack trace is written too.
	 */
	public static void debug(Exception ex, String msg, Object... args)
	{
		if (enabled)
		{
			if (args.length == 0)
			{
				Log.d(tag, msg, ex);
			}
			else
				Log.d(tag, String.format(Locale.US, msg, args), ex);
		}
	}

	public static void info(Exception ex, String msg, Object... args)
	{
		if (enabled)
		{
			if (args.length == 0)
			{
				Log.i(tag, msg, ex);
			}
			else
				Log.i(tag, String.format(Locale.US, msg, args), ex);
		}
	}

	public static void warn(Exception ex, String msg, Object... args)
	{
		if (enabled)
		{
			if (args.length == 0)
			{
				Log.w(tag, msg, ex);
			}
			else
				Log.w(tag, String.format(Locale.US, msg, args), ex);
		}
	}

	public static void error(Exception ex, String msg, Object... args)
	{
		if (enabled)
		{
			if (args.length == 0)
			{
				Log.e(tag, msg, ex);
			}
			else
				Log.e(tag, String.format(Locale.US, msg, args), ex);
		}
	}
}
