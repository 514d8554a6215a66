package uk.co.cylavik.calc.data;

import calcdata.CalcData;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import androidx.annotation.Keep;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import monitor.ObjectMonitor;

import uk.co.mironia.calculator.R;

/**
 * Supplies the built-in data from a raw resource and optional custom data from "data.xml" in the
 * app files folder. Loading, import, export, reset and delete all run on one background thread in
 * the order they were submitted, and callbacks are posted to the main thread.
 */
public class CustomDataProvider
{
	private final Context context;
	private final Handler mainHandler;
	private final ContentResolver contentResolver;
	private final ExecutorService executor;
	private final ObjectMonitor observer = ObjectMonitor.attach( this );
	private CalcData customData;
	private CalcData defaultData;
	private boolean customDataEnabled;
	private boolean initialised = false;
	private int initDelay = 0;

	public interface DataCallback
	{
		void onData( CalcData data );
	}

	public interface ErrorCallback
	{
		void onError( Exception ex );
	}

	private static CustomDataProvider instance;
	/**
	 * The first call creates the instance and queues the initial load without a callback.
	 */
	public static CustomDataProvider getInstance( Context ctx )
	{
		if( instance == null )
		{
			instance = new CustomDataProvider( ctx );
		}
		return instance;
	}

	private CustomDataProvider( Context ctx )
	{
		// The application context is kept so the singleton does not hold on to the caller's
		// context.
		Context appContext = ctx.getApplicationContext();
		context = appContext;

		contentResolver = appContext.getContentResolver();
		mainHandler = new Handler( Looper.getMainLooper() );
		executor = Executors.newSingleThreadExecutor();
		// Custom data is used until disableCustomData turns it off; while off, loadData skips the
		// custom file.
		customDataEnabled = true;

		initialize( null );
	}

	private Writer openWriter( Uri uri ) throws IOException
	{
		Writer res;
		try
		{
			// first try opening the stream in "rwt" mode (read, write, truncate)
			res = new OutputStreamWriter( contentResolver.openOutputStream( uri, "rwt" ), StandardCharsets.UTF_8 );
		}
		catch( IOException ex )
		{
			// intentional catch, then try a parcel file descriptor...
			ParcelFileDescriptor fd = contentResolver.openFileDescriptor( uri, "w" );
			if( fd == null )
			{
				throw new FileNotFoundException( "Could not open file" );
			}

			// the descriptor is closed together with the stream
			FileOutputStream os = new ParcelFileDescriptor.AutoCloseOutputStream( fd );

			// truncate the output stream, if possible
			try
			{
				os.getChannel().truncate( 0L );
			}
			catch( IOException ex2 )
			{
				// intentional catch: best effort
			}

			res = new OutputStreamWriter( os, StandardCharsets.UTF_8 );
		}
		return res;
	}


	private static String readStream( InputStream is ) throws IOException
	{
		try( Reader r = new InputStreamReader( is, StandardCharsets.UTF_8 ) )
		{
			StringBuilder buffer = new StringBuilder();
			char[] temp = new char[ 1024 ];
			int len;

			// read returns -1 at end of stream. The reader closes the underlying stream.
			while( ( len = r.read( temp ) ) > 0 )
			{
				buffer.append( temp, 0, len );
			}

			// strip out UTF-8 "byte order mark" if present
			if( buffer.length() >= 1 && buffer.charAt( 0 ) == '\uFEFF' )
			{
				buffer.delete( 0, 1 );
			}

			return buffer.toString();
		}
	}

	private String readRawResource( Context context, int id ) throws IOException
	{
		InputStream is = context.getResources().openRawResource( id );
		return readStream( is );
	}

	private String readFile( File file ) throws IOException
	{
		InputStream is = new FileInputStream( file );
		return readStream( is );
	}

	private String readDataXml() throws IOException
	{
		try
		{
			// open an external custom data file, if it exists...
			return readFile( context.getFileStreamPath( "data.xml" ) );
		}
		catch( IOException ex )
		{
			// otherwise read default in-built data
			return readRawResource( context, R.raw.data );
		}
	}

	private void notifyError( ErrorCallback errorCallback, Exception ex )
	{
		// A null ex means success; a null callback is ignored.
		if( errorCallback != null )
		{
			mainHandler.post( () -> errorCallback.onError( ex ) );
		}
	}

	private void exportTo( Uri uri ) throws IOException
	{
		try( Writer out = openWriter( uri ) )
		{
			out.write( readDataXml() );
		}
		catch( SecurityException ex )
		{
			// A SecurityException is wrapped so callers only handle IOException.
			throw new IOException( "export failed", ex );
		}
	}

	private void importFrom( Uri uri ) throws IOException
	{
		String xml = readStream( contentResolver.openInputStream( uri ) );
		// customData is set before the copy is written, so it stays in use for this session even
		// if the save fails.
		customData = new CalcData( xml );

		// store the data in the application files folder (best effort: no further attempts if it fails)
		try( Writer out = new OutputStreamWriter( context.openFileOutput( "data.xml", Context.MODE_PRIVATE ), StandardCharsets.UTF_8 ) )
		{
			out.write( xml );
		}
		catch( IOException _ex )
		{
			// intentionally ignored
		}
	}

	private CalcData readCustomData() throws IOException
	{
		FileInputStream is;
		try
		{
			is = context.openFileInput( "data.xml" );
		}
		catch( FileNotFoundException ex )
		{
			// file does not exist means that we don't have any custom data to read
			return null;
		}

		return new CalcData( is );
	}

	private CalcData readDefaultData() throws IOException
	{
		// read necessary file data
		try
		{
			InputStream is = context.getResources().openRawResource( R.raw.data );
			return new CalcData( is );
		}
		catch( Resources.NotFoundException ex )
		{
			throw new IOException( "default data.xml resource not found" );
		}
	}

	private void loadData()
	{
		try
		{
			int delay = initDelay;
			if( delay > 0 )
			{
				try
				{
					Thread.sleep( delay );
				}
				catch( InterruptedException ignored )
				{

				}
			}
			
			// The default data is read first; an IOException here skips the custom read.
			defaultData = readDefaultData();
			if( customDataEnabled )
			{
				customData = readCustomData();
			}
		}
		catch( IOException ex )
		{
			// none: retain present state
		}
	}

	@Keep
	public void disableCustomData()
	{
		customDataEnabled = false;
		customData = null;
	}

	@Keep
	public CalcData getCustomData()
	{
		return customData;
	}

	/**
	 * Return the data object to use.
	 *
	 * @return Appropriate data object
	 */
	@Keep
	public CalcData getData()
	{
		CalcData res;

		if( customDataEnabled && customData != null )
		{
			res = customData;
		}
		else
		{
			// May be null before the first load finishes or after reset().
			res = defaultData;
		}

		return res;
	}

	@Keep
	public CalcData getDefaultData()
	{
		return defaultData;
	}

	public void exportData( Uri uri, int flags, ErrorCallback errorCallback )
	{
		// persist permissions, if possible
		try
		{
			// Only the read and write grant bits are kept from the flags; a SecurityException
			// means the grant cannot be persisted.
			contentResolver.takePersistableUriPermission( uri, flags & ( Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION ) );
		}
		catch( SecurityException ignored )
		{
			// intentional catch: best effort
		}

		executor.execute( () -> {
			try
			{
				exportTo( uri );
				notifyError( errorCallback, null );
			}
			catch( IOException ex )
			{
				notifyError( errorCallback, ex );
			}
		} );
	}

	public boolean hasCustomData()
	{
		return customData != null;
	}

	public void importData( Uri uri, int flags, ErrorCallback errorCallback )
	{
		// persist permissions, if possible
		try
		{
			contentResolver.takePersistableUriPermission( uri, flags & ( Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION ) );
		}
		catch( SecurityException ignored )
		{
			// intentional catch: best effort
		}

		executor.execute( () -> {
			try
			{
				importFrom( uri );
				notifyError( errorCallback, null );
			}
			catch( IOException ex )
			{
				notifyError( errorCallback, ex );
			}
		} );
	}

	@Keep
	public void reset()
	{
		// reset all resources and then wait for the background task to complete
		CountDownLatch lock = new CountDownLatch( 1 );
		// Runs after any queued tasks. It clears the initialised flag so the next initialize()
		// loads again, and the caller blocks until it has run.
		executor.execute( () -> {
			initialised = false;
			defaultData = null;
			customData = null;
			lock.countDown();
		} );
		try
		{
			lock.await();
		}
		catch( InterruptedException ignored )
		{

		}
	}

	public void initialize( DataCallback dataCallback )
	{
		executor.execute( () -> {
			// Loads only once until reset().
			if( ! initialised )
			{
				loadData();
				initialised = true;
			}
			if( dataCallback != null )
			{
				// The data is fetched on the main thread when the post runs.
				mainHandler.post( () -> {
					CalcData data = getData();
					dataCallback.onData( data );
				} );
			}
		} );
	}

	@Keep
	public void setInitDelay( int ms )
	{
		initDelay = ms;
	}

	@Keep
	public void waitForBackgroundTasks( long timeoutMs )
	{
		// use simple wait/notify object to wait for task
		AtomicBoolean done = new AtomicBoolean();
		// This marker task runs only after every earlier task has finished.
		executor.execute( () -> {
			synchronized( done )
			{
				done.set( true );
				done.notifyAll();
			}
		} );

		// if we are not finished yet, then wait for a while
		synchronized( done )
		{
			// The check is made under the lock, so a notify that comes before the wait is not
			// missed. A timeout of 0 waits without limit.
			if( ! done.get() )
			{
				try
				{
					done.wait( timeoutMs );
				}
				catch( InterruptedException ignored )
				{
					// okay: we may have waited long enough
				}

				if( ! done.get() )
				{
					throw new IllegalStateException( "Timeout while waiting for background tasks to complete" );
				}
			}
		}
	}

	public void deleteCustomData( ErrorCallback errorCallback )
	{
		// delete data.xml in the app's private files directory
		executor.execute( () -> {
			// The result of delete is ignored, and the callback always reports success.
			context.getFileStreamPath( "data.xml" ).delete();
			customData = null;
			notifyError( errorCallback, null );
		} );
	}
}
