package uk.co.cylavik.calc;

import keys.KeyHandler;

import androidx.annotation.Keep;

import uk.co.cylavik.calc.math.ValueFormat;
import uk.co.cylavik.calc.settings.Settings;
import uk.co.cylavik.calc.store.Store;
import uk.co.cylavik.calc.value.CalcFraction;
import uk.co.cylavik.calc.value.CalcValue;

import engine.Engine;

/**
 * Holds the number being typed as text. The markers in the buffer pick the grammar: 'e' for an
 * exponent, '/' for a fraction, the degrees symbol for an angle, and plain decimal otherwise.
 */
public class CalcEntry implements KeyHandler, ValueFormat.FormatCallback
{
	private final Settings settings;
	private final StringBuilder buffer = new StringBuilder( 20 );
	private boolean active = false;

	public CalcEntry( Settings settings )
	{
		this.settings = settings;
	}

	// count digits -- ignore '/' if flag is false
	private int countDigits( boolean countSlash )
	{
		int maxLen = buffer.length();
		int count = 0;
		for( int i = 0; i < maxLen; i++ )
		{
			char c = buffer.charAt( i );
			// Exponent digits never count toward the limit: "12.5e003" counts 3.
			if( c == 'e' )
			{
				// finished
				break;
			}

			switch( c )
			{
				case '0': case '1': case '2': case '3': case '4':
				case '5': case '6': case '7': case '8': case '9':
				case 'A': case 'B': case 'C': case 'D': case 'E': case 'F':
					count++;
					break;

				case '/':
					if( countSlash )
					{
						count++;
					}
					break;

				default:
					// Other characters, such as the sign, the point and the angle symbols, are
					// skipped.
					continue;
			}
		}

		return count;
	}

	private char digitToChar( int digit )
	{
		char res;

		// Values 10 to 15 map to 'A' to 'F' for radixes above 10, so 11 gives 'B'; 16 and above
		// give char 0.
		if( digit >= 0 && digit < 10 )
		{
			res = (char) ('0' + digit);
		}
		else if( digit >= 16 )
		{
			res = 0;
		}
		else
		{
			res = (char) (( digit - 10 ) + 'A');
		}
		return res;
	}

	private void applyAngleKey( KeyId key )
	{
		int len = buffer.length();

		int signLen = 0;
		if( len != 0 && buffer.charAt( 0 ) == '-' )
		{
			signLen = 1;
		}

		int pntPos = indexOf( '.' );
		int degPos = indexOf( '\u00B0' );
		int minPos = indexOf( '\'' );
		// digits only: exclude the sign, the degrees symbol, a decimal point and a minutes symbol
		int count = (len - signLen) - (pntPos < 0 ? 1 : 2) - (minPos >= 0 ? 1 : 0);

		if( key.value >= 0 && key.value < 10 )
		{
			// ignore a 0 key if a single 0 already follows the degrees or minutes symbol
			if( key.value == 0 && (degPos == len - 2 || minPos == len - 2 ) && buffer.charAt( len-1 ) == '0' )
			{
				return;
			}

			// ignore if a decimal point precedes the minutes symbol or already hit the limit
			if( ( pntPos < 0 || pntPos >= minPos ) && count < settings.getMaxDigits() )
			{
				buffer.append( digitToChar( key.value ) );
			}
		}
		else if( key == KeyId.SGN )
		{
			toggleSign();
		}
		else if( key == KeyId.PNT )
		{
			if( pntPos < 0 && ( degPos == len - 1 || minPos == len - 1 ) )
			{
				// directly after degrees or minutes symbol, have to do something to maintain unambiguous grammar
				if( count >= settings.getMaxDigits() )
				{
					return;
				}
				// A 0 is inserted so the point never directly follows a symbol: "12°" becomes
				// "12°0.".
				buffer.append( '0' );
			}

			if( pntPos < 0 )
			{
				buffer.append( '.' );
			}
		}
		else if( key == KeyId.DMS )
		{
			// allowed if not already a minutes symbol, and not directly after the degrees symbol
			if( minPos < 0 && degPos < len - 1 )
			{
				// a single minutes digit gets a leading 0
				if( degPos == len - 2 )
				{
					// For example, "12°3" becomes "12°03'".
					buffer.insert( len-1, '0' );
				}
				buffer.append( "'" );
			}
		}
	}

	/**
	 * Only called while an 'e' is present. The exponent is always three digits. A new digit drops
	 * the first one and appends, so "1e000" followed by 5 gives "1e005", and then 2 gives "1e052".
	 */
	private void applyExponentKey( KeyId key )
	{
		int ePos = indexOf( 'e' );
		if( key.value >= 0 && key.value < 10 )
		{
			if( buffer.charAt( ePos + 1 ) == '-' )
			{
				buffer.deleteCharAt( ePos + 2 );
			}
			else
			{
				buffer.deleteCharAt( ePos + 1 );
			}
			buffer.append( digitToChar( key.value ) );
		}
		else if( key == KeyId.SGN )
		{
			if( buffer.charAt( ePos + 1 ) == '-' )
			{
				buffer.deleteCharAt( ePos + 1 );
			}
			else
			{
				buffer.insert( ePos + 1, '-' );
			}
		}
	}

	private void applyFractionKey( KeyId key )
	{
		// Holds whether separators count as digits.
		boolean separatorsCounted = settings.isFractionSeparatorCounted();
		int len = buffer.length();

		int signLen = 0;
		if( len != 0 && buffer.charAt( 0 ) == '-' )
		{
			signLen = 1;
		}

		int nuPos = indexOf( '/' );
		int dePos = indexOfFrom( '/', nuPos + 1 );
		// Assumes at least one '/'. For example, "3/4" gives 3 - 1 = 2, or 3 if separators count.
		int count = (len - signLen) - (dePos < 0 ? 1 : 2);

		if( separatorsCounted )
		{
			count += dePos < 0 ? 1 : 2;
		}

		// Digits after the last '/'; each part is capped at 5 digits. For example, "1/23" gives 2.
		int postLen = (dePos < 0 ? (len - nuPos) : (len - dePos)) - 1;

		if( key.value >= 0 && key.value < 10 )
		{
			// no 0 directly after a fraction symbol
			if( key.value == 0 && ( nuPos == len - 1 || dePos == len - 1 ) )
			{
				return;
			}

			if( count < settings.getMaxDigits() && postLen < 5 )
			{
				buffer.append( digitToChar( key.value ) );
			}
		}
		else if( key == KeyId.SGN )
		{
			toggleSign();
		}
		else if( key == KeyId.FRN )
		{
			if( dePos < 0 && nuPos != len - 1 )
			{
				// if fraction symbols count as digits, leave room for the new one
				if( separatorsCounted )
				{
					// Here the count already includes the existing separators, so one more slot is
					// needed for the new one.
					if( count < settings.getMaxDigits() - 1 )
					{
						buffer.append('/');
					}
				}
				else if( count < settings.getMaxDigits() )
				{
					buffer.append('/');
				}
			}
		}
	}

	private void applyDecimalKey( KeyId key )
	{
		int len = buffer.length();

		int signLen = 0;
		if( len != 0 && buffer.charAt( 0 ) == '-' )
		{
			signLen = 1;
		}

		int pntPos = indexOf( '.' );
		int count = buffer.length() - signLen - (pntPos < 0 ? 0 : 1);

		// The radix bounds the digit keys, so A to F are accepted only in hexadecimal.
		if( key.value >= 0 && key.value < settings.getRadix() )
		{
			// if there is no decimal point, drop a leading 0 before appending the new key
			if( pntPos < 0 && signLen < buffer.length() && buffer.charAt( signLen ) == '0' )
			{
				buffer.deleteCharAt( signLen );
				count--;
			}

			if( count < settings.getMaxDigits() )
			{
				buffer.append( digitToChar( key.value ) );
			}
		}
		else if( key == KeyId.PNT )
		{
			if( buffer.length() == 0 )
			{
				// The point never leads: an empty entry becomes "0.".
				buffer.append( "0." );
			}
			else if( pntPos < 0 )
			{
				buffer.append( "." );
			}
		}
		else if( key == KeyId.SGN )
		{
			toggleSign();
		}
		else if( key == KeyId.EXP )
		{
			if( buffer.length() == 0 )
			{
				// An empty mantissa becomes 1, so "e000" always has a number before it.
				buffer.append( "1" );
			}
			buffer.append( "e000" );
		}
		else if( key == KeyId.FRN )
		{
			// leave room for the fraction symbol if it counts as a digit
			int maxFractionDigits = settings.getMaxDigits() - (settings.isFractionSeparatorCounted() ? 1 : 0);
			// The numerator must be non-empty, must have no point and must not start with 0.
			if( pntPos < 0 && count > 0 && count < maxFractionDigits && buffer.charAt( signLen ) != '0' )
			{
				buffer.append( '/' );
			}
		}
		else if( key == KeyId.DMS )
		{
			// Degrees must be a whole number of 1 to 4 digits.
			if( pntPos < 0 && count > 0 && count <= 4 )
			{
				buffer.append( "\u00B0" );
			}
		}
	}

	private int indexOf( char target )
	{
		return indexOfFrom( target, 0 );
	}

	private int indexOfFrom( char target, int from )
	{
		int maxLen = buffer.length();
		for( int i = from; i < maxLen; i++ )
		{
			if( buffer.charAt( i ) == target )
			{
				return i;
			}
		}

		return -1;
	}

	private void toggleSign()
	{
		if( buffer.length() > 0 && buffer.charAt( 0 ) == '-' )
		{
			buffer.deleteCharAt(0);
		}
		else
		{
			buffer.insert( 0, '-' );
		}
	}

	@Override
	public void handleKey( KeyId id )
	{
		// check for most specific entry types first
		if( hasExponent() )
		{
			applyExponentKey( id );
		}
		else if( hasFraction() )
		{
			applyFractionKey( id );
		}
		else if( hasDegrees() )
		{
			applyAngleKey( id );
		}
		else
		{
			applyDecimalKey( id );
		}

		// only set the flag if something has been entered
		if( buffer.length() > 0 )
		{
			active = true;
		}
	}

	/**
	 * With atEnd the last character is simply cut. Otherwise a lone sign is removed too, and an
	 * empty buffer shows "0".
	 */
	public void backspace( boolean atEnd )
	{
		int len = buffer.length();
		int ePos = indexOf( 'e' );

		// 'e' is never at index 0, because EXP on an empty buffer adds "1" first.
		if( ePos > 0 )
		{
			int expStart = ePos + 1;
			if( buffer.charAt( expStart ) == '-' )
			{
				expStart++;
			}
			if( buffer.substring( expStart ).equals( "000" ) )
			{
				// empty exponent: delete entire "eXXX" term
				buffer.setLength( ePos );
				return;
			}
			// The exponent shifts right with a 0 fill: "1e052" becomes "1e005".
			buffer.deleteCharAt( len - 1 );
			buffer.insert( expStart, '0' );
		}
		else if( len > 0 )
		{
			if( atEnd )
			{
				// delete most recently entered digit
				buffer.setLength( len - 1 );
				return;
			}

			int signLen = 0;
			if(buffer.charAt( 0 ) == '-')
			{
				signLen = 1;
			}

			// if only the sign would remain, delete it as well
			int newLen = len - 1;
			if( newLen == 1 && signLen == 1 )
			{
				newLen -= signLen;
			}
			buffer.setLength( newLen );

			// nothing left, so show a 0
			if( newLen == 0 )
			{
				buffer.append( "0" );
			}
		}
	}

	public void clear()
	{
		// delete all
		buffer.setLength( 0 );
		active = false;
	}

	public void copyFrom( CalcEntry src )
	{
		// allow copy of buffer from one entry obj to another
		buffer.setLength( 0 );
		buffer.append( src.buffer );
		active = src.active;
	}

	@Override
	public boolean format( StringBuilder out, ValueFormat fmt )
	{
		int oLen = out.length();

		out.append( buffer );

		if( ! fmt.leadingZeroExponent )
		{
			// strip leading zeros from the exponent, if required, after any minus sign
			String e = out.indexOf( "e-", oLen ) >= 0 ? "e-" : "e";
			int ePos = out.indexOf( e + "00", oLen );
			if( ePos >= 0 )
			{
				out.replace( ePos, ePos + e.length() + 2, e );
			}
			else
			{
				ePos = out.indexOf( e + "0", oLen );
				if( ePos >= 0 )
				{
					out.replace( ePos, ePos + e.length() + 1, e );
				}
			}
		}

		// late format the output as requested
		fmt.applyDisplayFormat( out );

		return true;
	}

	@Keep
	public String get()
	{
		return buffer.toString();
	}

	public CalcValue toValue(Engine engine )
	{
		CalcValue res = engine.parse( buffer.toString() );

		// is the default fractional style in effect?
		if( res instanceof CalcFraction && ! settings.keepsFractionStyle() )
		{
			res = ( (CalcFraction)res ).asDefaultStyle();
		}

		return res;
	}

	public boolean hasExponent()
	{
		return indexOf( 'e' ) >= 0;
	}

	public boolean hasMinutes()
	{
		return indexOf( '\'' ) >= 0;
	}

	public boolean hasDecimalPoint()
	{
		return indexOf( '.' ) >= 0;
	}

	public boolean isActive()
	{
		return active;
	}

	public boolean hasDegrees()
	{
		return indexOf( '\u00B0' ) >= 0;
	}

	public boolean isEmpty()
	{
		return buffer.length() == 0;
	}

	public boolean hasFraction()
	{
		return indexOf( '/' ) >= 0;
	}


	@Override
	public String toString()
	{
		String res;
		int len = buffer.length();
		if( len > 0 )
		{
			res = buffer.toString();
		}
		else
		{
			// This placeholder is used only here; get() returns "" for an empty entry.
			res = "<empty>";
		}
		return res;
	}

	public boolean exceedsLimit()
	{
		// An empty entry never exceeds the limit.
		if( buffer.length() == 0 )
		{
			return false;
		}

		int limit = settings.getMaxDigits();
		int digits = countDigits( settings.isFractionSeparatorCounted() );

		if( digits > limit )
		{
			return true;
		}

		if( digits == limit )
		{
			int lastPos = buffer.length() - 1;
			// A trailing '/' at the limit leaves no room for a denominator digit.
			if( buffer.charAt( lastPos ) == '/' )
			{
				return true;
			}
		}

		return false;
	}

	public void load(Store store, String name )
	{
		buffer.setLength( 0 );
		buffer.append( store.getString( name, "" ) );
		// if buffer is non-empty, always restore state as active
		active = store.getBoolean( name + ":active", false );
		// A non-empty buffer is always treated as active, whatever flag was stored.
		if( buffer.length() > 0 )
		{
			active = true;
		}
	}

	public void save(Store store, String name )
	{
		// The active flag is stored under the key name + ":active".
		store.putString( name, buffer.toString() );
		store.putBoolean( name + ":active", active );
	}
}
