/*
 * Reads a raw resource or a file completely into a String decoded as UTF-8, dropping a leading
 * UTF-8 byte order mark. Both readers go through readStream, which reuses one static StringBuilder
 * that it clears at the start of each call. Also formats string resources with Locale.US.
 */
package uk.co.mironia.calculator;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.IllegalFormatException;
import java.util.Locale;

public class TextFileReader
{
	// UTF-8 BOM
	private final static byte[] bom = new byte[] { (byte)0xEF, (byte)0xBB, (byte)0xBF };

	private static StringBuilder buffer = new StringBuilder();

	public static String readRawResource(Context context, int resId)
	{
		InputStream stream = context.getResources().openRawResource(resId);
		return readStream(stream, bom);
	}

	public static String readFile(File file) throws FileNotFoundException
	{
		return readStream(new FileInputStream(file), bom);
	}

	/**
	 * Always closes the stream in finally. If a read throws, the decode step is skipped and an
	 * empty string is returned; readFile throws FileNotFoundException before reaching here.
	 */
	private static String readStream(InputStream stream, byte[] bom)
	{
		buffer.setLength(0);
		// The blocks are joined as bytes and decoded once, so a character split between two
		// blocks stays whole.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try
		{
			byte[] data = new byte[1024];
			int length;
			boolean first = true;
			// The BOM is looked for only in the first block, and only when that block holds at
			// least three bytes.
			while ((length = stream.read(data)) >= 0)
			{
				int bufferOffset = 0;
				// make sure we only check for the BOM at the very front of the file
				if (bom != null && first && length >= bom.length)
				{
					if (startsWith(data, bom))
					{
						bufferOffset = bom.length;
					}
				}
				bytes.write(data, bufferOffset, length - bufferOffset);
				first = false;
			}
			// This line is skipped when a read throws, so the buffer stays empty.
			buffer.append(bytes.toString("UTF-8"));
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				stream.close();
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		return buffer.toString();
	}

	/**
	 * Compares only candidate.length bytes, so the caller must ensure buffer holds at least that
	 * many.
	 */
	private static boolean startsWith(byte[] buffer, byte[] candidate)
	{
		for (int i=0; i<candidate.length; i++)
		{
			if (buffer[i] != candidate[i])
				return false;
		}
		return true;
	}

	/**
	 * If the resource's specifiers don't fit the arguments (for example, %d given a String), the
	 * IllegalFormatException is caught and the unformatted text is returned.
	 */
	public static String getFormattedString(Context context, int resId, Object... formatArgs)
	{
		String result = context.getString(resId);
		try
		{
			result = String.format(Locale.US, result, formatArgs);
		} catch (IllegalFormatException ignored)
		{
			// keep the unformatted string
		}
		return result;
	}
}
