/*
 * A static toolkit for a MIDP game. It loads bitmap font sheet layouts from resource files and
 * reference-counts their images, and it maps cp1251 bytes and Unicode characters to glyph frame
 * indices. It measures, wraps and draws text through a clipping blitter, and it also parses
 * bracketed UTF-16 text sections, produces random numbers and reads or writes ints in RMS records.
 * The text methods read the shared currentFont and baselines, so currentFont must be assigned and
 * initBaselines run before measuring or drawing. Record access has a fixed order: loadRecord,
 * readRecordInt calls, closeRecordReader; or beginRecordWrite, writeRecordInt calls, saveRecord.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class CyrillicFontUtil {
	
	// Global paint area, applied by drawImageClipped while clipEnabled is set.
	static int clipX;
	static int clipY;
	static int clipWidth;
	static int clipHeight;
	/**
	 * While false, drawImageClipped only intersects with the per-call clip rectangle it is given.
	 */
	static boolean clipEnabled = false;
	
	/**
	 * Draws one frame of the sheet's image at x,y, limited to a 128x128 area at the origin; the
	 * frame's x and y locate the glyph inside the shared sheet image.
	 */
	public static final void drawSprite( Graphics g, FontSheet sheet, int index, boolean flipBits,
				     int x, int y )
	{
		Frame f = sheet.frames[ index ];
		drawImageClipped( g, sheet.image, flipBits, x, y,
				      f.x, f.y, f.width, f.height,
				      0, 0, 128, 128 );
	}
	
	/**
	 * Shrinks the destination rectangle to the per-call clip, then to the global clip when
	 * clipEnabled is set, and draws only if something remains. For example, dstX -3, srcW 10 and
	 * clipX 0 give right 7, so the visible width becomes 7 at dstX 0.
	 */
	private static final void drawImageClipped( Graphics g, Image image, boolean flipBits, int dstX, int dstY,
						    int srcX, int srcY, int srcW, int srcH,
						    int clipX, int clipY, int clipW, int clipH )
	{
		// The image is positioned from the untrimmed origin so the glyph does not shift; trimming
		// only narrows the Graphics clip window.
		int origDstY = dstY;
		int origDstX = dstX;
		if ( dstX < clipX ) {
			int right = dstX + srcW;
			if ( right <= clipX )
				return;
			srcW = right - clipX;
			dstX = clipX;
		}
		if ( dstY < clipY ) {
			int bottom = dstY + srcH;
			if ( bottom <= clipY )
				return;
			srcH = bottom - clipY;
			dstY = clipY;
		}
		// Trims the bottom and right edges to the clip rectangle's far sides.
		if ( dstY + srcH >= clipY + clipH )
			srcH = ( clipY + clipH ) - dstY; 
		if ( dstX + srcW >= clipX + clipW )
			srcW = ( clipX + clipW ) - dstX; 
		if ( dstX >= clipX + clipW )
			return;
		if ( dstY >= clipY + clipH )
				 return;
		if ( dstX < clipX ) {
			srcW -= clipX - dstX;
			dstX = clipX;
		}
		if ( dstX + srcW > clipX + clipW )
			srcW -= ( dstX + srcW ) - ( clipX + clipW );
		// A width of zero or less after trimming means no pixel is visible.
		if ( srcW <= 0 ) return;
		if ( dstY < clipY ) {
			srcH -= clipY - dstY;
			dstY = clipY;
		}
		if ( dstY + srcH > clipY + clipH )
			srcH -= ( dstY + srcH ) - ( clipY + clipH );
		if ( srcH <= 0 ) return;
		// Intersects further with the static paint area, which is separate from the per-call
		// parameters of the same names.
		if ( clipEnabled ) {
			if ( dstX < CyrillicFontUtil.clipX ) {
				srcW -= CyrillicFontUtil.clipX - dstX;
				dstX = CyrillicFontUtil.clipX;
			}
			if ( dstY < CyrillicFontUtil.clipY ) {
				srcH -= CyrillicFontUtil.clipY - dstY;
				dstY = CyrillicFontUtil.clipY;
			}
			if ( dstX + srcW > CyrillicFontUtil.clipX + CyrillicFontUtil.clipWidth )
				srcW = ( CyrillicFontUtil.clipX + CyrillicFontUtil.clipWidth ) - dstX;
			if ( dstY + srcH > CyrillicFontUtil.clipY + CyrillicFontUtil.clipHeight )
				srcH = ( CyrillicFontUtil.clipY + CyrillicFontUtil.clipHeight ) - dstY;
		}
		if ( srcW <= 0 || srcH <= 0 ) return;
		{
			// The whole sheet is drawn, offset so that the source rectangle lands at the original
			// destination, and the clip lets only the frame's pixels through.
			g.setClip( dstX, dstY, srcW, srcH );
			g.drawImage( image, origDstX - srcX,
				     origDstY - srcY,
				     Graphics.TOP | Graphics.LEFT );
			// Leaves the Graphics clip set to the per-call rectangle, not to whatever clip g had
			// before the call.
			g.setClip( clipX, clipY, clipW, clipH );
		}
	}
	
	public static final DataInputStream openResourceStream( String name ) {
		try {
			// Adds a leading slash so the name resolves from the classpath root. An empty name
			// throws in charAt, which the catch turns into null.
			if ( name.charAt( 0 ) != '/' )
				name = '/' + name;
			Class klass = Class.forName( "java.lang.Object" );
			InputStream s = klass.getResourceAsStream( name );
			if ( s == null )
				return null;
			return new DataInputStream( s );
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * DataInputStream reads big-endian, so the four bytes are swapped: bytes 01 00 00 00 read as
	 * 0x01000000 and return 1.
	 */
	public static final int readLittleEndianInt( DataInputStream in ) 
				throws IOException 
	{
		int i = in.readInt();
		return	( ( i & 0xFF ) << 24 ) |
				( ( ( i >> 8 ) & 0xFF ) << 16 ) |
				( ( ( i >> 16 ) & 0xFF ) << 8 ) |
				( ( ( i >> 24 ) & 0xFF ) );
	}
	
	/**
	 * Swaps the two bytes. Bytes FF 00 read as 0xFF00 and return 255; the cast back to short makes
	 * values from 0x8000 up negative.
	 */
	public static final short readLittleEndianShort( DataInputStream in ) 
				throws IOException 
	{
		short i = in.readShort();
		return (short) ( ( ( i & 0xFF ) << 8 ) | ( ( ( i >> 8 ) & 0xFF ) ) );
	}
	
	/**
	 * Maps a font data file name to a Hashtable from sheet name to FontSheet.
	 */
	private static Hashtable sheetsByName = new Hashtable( 20 );
	
	/**
	 * Reference counts keyed by sheet name alone, so two files holding a sheet of the same name
	 * share one count.
	 */
	private static Hashtable refCounts = new Hashtable( 20 );

	
	/*******************************************************************/
	
	public static final void releaseSheet( String sheetName, String imageName ) {
		Hashtable sheets = (Hashtable) sheetsByName.get( sheetName );
		if ( sheets == null )
			return;
		FontSheet sprite = (FontSheet) sheets.get( imageName );
		if ( sprite == null )
			return;
    	Integer refCountObj = (Integer) refCounts.get( imageName );
    	// The last release drops the image reference and stores a count of 0, which lets the next
    	// acquireSheet load the image again.
    	if ( refCountObj == null || refCountObj.intValue() == 1 ) {
			sprite.image = null;
			refCounts.put( imageName, new Integer( 0 ) );
			return;
    	}
    	refCounts.put( imageName, new Integer( refCountObj.intValue() - 1 ) );
	}

	/**
	 * The first argument is the data file key and the second the sheet name, which also serves as
	 * the image resource path. The image is loaded only when the count is absent or 0, so two
	 * acquires load it once and leave the count at 2.
	 */
	static final void acquireSheet( String sheetName, String imageName ) {
		FontSheet sprite = findSheet( sheetName, imageName );
		if ( sprite == null )
			return;
    	Integer refCountObj = (Integer) refCounts.get( imageName );
    	if ( refCountObj == null || refCountObj.intValue() == 0 ) {
    		refCountObj = new Integer( 0 );
			sprite.image = loadImage( imageName );
    	}
    	refCounts.put( imageName, new Integer( refCountObj.intValue() + 1 ) );
	}

	/**
	 * Resource layout: a string, a little-endian sheet count, then for each sheet a name string, a
	 * frame count, and per frame five little-endian ints (index, x, y, width, height).
	 */
	public static final void loadFontData( String fileName ) {
		DataInputStream in = null;
		try {
			in = openResourceStream( fileName );
			// Consumes the leading string so that the sheet count is read from the right offset.
			String imageName = readString( in );
			/* Read sprite info file */
			int sheetCount = readLittleEndianInt( in );
			Vector framesArray = new Vector( 500 );
			Vector indicesArray = new Vector( 500 );
			int maxIndex = -1;
			for ( int s = 0; s != sheetCount; ++s ) {
				String sheetName = readString( in );
				int frameCount = readLittleEndianInt( in );
				for ( int i = 0; i != frameCount; ++i ) {
					int index = readLittleEndianInt( in );
					int x = readLittleEndianInt( in );
					int y = readLittleEndianInt( in );
					int w = readLittleEndianInt( in );
					int h = readLittleEndianInt( in );
					if ( index > maxIndex )
						maxIndex = index;
					framesArray.addElement( new Frame( x, y, w, h ) );
					indicesArray.addElement( new Integer( index ) );
				}
				// The frame table is sized by the highest index seen, so missing indices stay
				// null; a duplicate index keeps the later frame. maxIndex is reset for the next
				// sheet.
				Frame[] spriteFrames = new Frame[ maxIndex + 1 ];
				maxIndex = -1;
				for ( int i = 0; i < framesArray.size(); ++i) {
					Frame f = (Frame) framesArray.elementAt( i );
					spriteFrames[ ((Integer) indicesArray.elementAt( i )).intValue() ] = f;
				}
				// Clears both vectors so that each sheet's table holds only its own frames.
				framesArray.removeAllElements();
				framesArray.ensureCapacity( 500 );
				indicesArray.removeAllElements();
				indicesArray.ensureCapacity( 500 );
				
				
				// Keyed by the data file name; a sheet already registered under that file keeps
				// its earlier frames.
				registerSheet( fileName, sheetName, spriteFrames );
			}
		} catch ( IOException e ) {
			throw new IllegalArgumentException();
		} finally {
			if ( in != null )
				try {
					in.close();
				} catch ( IOException e ) {
				}
		}
	}
	
	public static final Image loadImage( String fileName ) {
		Image image = null;
		if ( fileName.charAt( 0 ) != '/' )
			fileName = '/' + fileName;
		// Retries until an image with nonzero size is created, collecting garbage and waiting 200
		// ms between attempts, so a resource that never loads blocks the caller.
		while ( image == null ) {
			if ( image == null )
				try {
					image = Image.createImage( fileName );
				} catch ( Exception e ) {
					image = null;
				}
			if ( image == null
						|| image.getWidth() == 0 || image.getHeight() == 0 )
			{
				image = null;
				System.gc();
				try {
					Thread.sleep( 200 );
				} catch ( Exception e1 ) {
				}
			}
		}
		return image;
	}
	
	/**
	 * Sheet whose frames and image the text measuring, wrapping and drawing methods use.
	 */
	static FontSheet currentFont = null;
	
	/**
	 * Row height for each of the two fonts, taken from the fallback glyph's height minus 2 in
	 * initBaselines.
	 */
	static byte[] baselines;

	

	private static long randomSeed;
	/**
	 * Maps Integer section ids to the char arrays filled by parseTextSections.
	 */
	private static Hashtable textResources;
	
	/**
	 * Reads a little-endian length, then that many single bytes, each decoded through byteToChar.
	 */
	public static final String readString( DataInputStream in ) throws IOException {
		int length = readLittleEndianInt( in );
		char[] chars = new char[ length ];
		for ( int i = 0; i != length; ++i )
			chars[ i ] = byteToChar( in.read() );
		return new String( chars );
	}
	
	/**
	 * Adds a sheet only when the file and name pair is new, with no image and a count of 0;
	 * acquireSheet loads the image later.
	 */
	public static final void registerSheet( String fileName, String name, Frame[] frames ) {
		Hashtable sheets = (Hashtable) sheetsByName.get( fileName );
		if ( sheets == null ) {
			sheets = new Hashtable( 20 );
			sheetsByName.put( fileName, sheets );
		}
		FontSheet sprite = findSheet( fileName, name );
		if ( sprite == null ) {
			sprite = new FontSheet( null, frames, fileName, name );
			refCounts.put( name, new Integer( 0 ) );
			sheets.put( name, sprite );
		}
	}

	/**
	 * Decodes a cp1251 byte to the character the fonts can draw. Bytes outside the cases below
	 * keep their numeric value.
	 */
	public static final char byteToChar( int c ) {
		switch ( c ) {
			case 0x0B8 : // cp1251 lowercase yo, drawn as the plain letter
				c = 0x0435;
				break;
			case 0x0B9 :
				c = 0x2116;
				break;
			case 0x0A8 :
				c = 0x0415;
				break;
			default :
				// Maps the cp1251 letter block onto U+0410 to U+044F; for example, 0xC0 becomes
				// U+0410.
				if ( c >= 0x0C0 && c <= 0x0FF )
					c += 0x0410 - 0x0C0;
				break;
		}
		return (char) c;
	}
	
	/**
	 * Returns null when either the file or the sheet name is unregistered.
	 */
	public static final FontSheet findSheet( String fileName, String name ) {
		FontSheet sprite = null;
		Hashtable sheets = (Hashtable) sheetsByName.get( fileName );
		if ( sheets != null )
			sprite = (FontSheet) sheets.get( name );
		return sprite;
	}
	
	/**
	 * Turns a signed byte into 0 to 255; for example, -1 becomes 255.
	 */
	public static final int unsignedByte( byte b ) {
		int res = b;
		if ( b < 0 )
			res += 256;
		return res;
	}
	
	/**
	 * The max test comes first, so when min exceeds max the result is max.
	 */
	public static final int clamp( int val, int min, int max ) {
		if ( val > max )
			val = max;
		else if ( val < min )
			val = min;
		return val;
	}
	
	/**
	 * Greedy line wrapping by pixel width using currentFont. Null text gives null, and empty text
	 * gives a one-element array holding it.
	 */
	static final String[] wrapText( String text, int font, int width ) {
		if ( text == null )
			return null;
		String[] result = new String[ 1 ];
		result[ 0 ] = text;
		Vector lines = new Vector();
		int lineCount = 0;
		char[] textChars = text.toCharArray();
		
		int start = 0, end = 0, maxWidth = 0, size = 0, wordStart = 0;
		
		while ( start < textChars.length ) {
			wordStart = start;
			end = start;
			int w = 0, wTemp = 0, wordEnd = -1;
			int splitter = -1;
			// Each pass scans characters until the width is exceeded, remembering the last space,
			// the last of . - \ /, or stopping at a line break.
			while ( w <= width ) {
				wTemp = w;
				// The extra 1 is the gap drawTextClipped leaves after every glyph.
				w += 1 + charAdvance( font, textChars[ end ] );
				if ( textChars[ end ] == ' ' ) {
					wordEnd = end;
				} else if ( ".-\\/".indexOf( textChars[ end ] ) >= 0 ) {
					splitter = end;
				} else if ( textChars[ end ] == '\n' ) {
					wordEnd = end;
					break;
				}
				++end;
				if ( end >= textChars.length ) {
					wordEnd = end;
					wTemp = w;
					break;
				}
			}
			// A line ends before the last space, else just after the last splitter, else at the
			// scan point. With width 20 and every advance 6, "ab cd ef" wraps to "ab", "cd", "ef".
			size = ( wordEnd >= 0 ? wordEnd : splitter >= 0 ? splitter + 1 : end ) - wordStart;
			lines.addElement( ( size == 0 ) ? "" : new String( textChars, wordStart, size ) );
			maxWidth = Math.max( maxWidth, wTemp );
			start = wordStart + size;
			++lineCount;
			// Skip the space or line break the line ended at.
			if ( wordEnd >= 0 )
				++start;
		}
		if ( lineCount > 0 ) {
			result = new String[ lineCount ];
			for ( int i = 0; i < lineCount; ++i )
				result[ i ] = (String) lines.elementAt( i );
		}
		return result;
	}
	
	/**
	 * Unknown characters take the width of the font's fallback glyph.
	 */
	private static int charAdvance( int font, char c ) {
		int i = glyphIndex( c, font );
		if ( i < 0 )
			i = glyphIndex( fallbackChar( font ), font );
		return currentFont.frames[ i ].width;
	}
	
	/**
	 * Both fonts use '4', glyph 44 in font 0 and glyph 187 in font 1.
	 */
	static final char fallbackChar( int font ) {
		return '4';
	}
	

	/**
	 * Needs currentFont, since both heights come from its frames.
	 */
	static final void initBaselines() {
		baselines = new byte[ 2 ];
		for ( byte i = 0; i < 2; ++i ) {
			Frame f = currentFont.frames[ glyphIndex( fallbackChar( i ), i ) ];
			baselines[ i ] = (byte) ( f.height - 2 );
		}
	}

	/**
	 * Maps a character to a frame index in currentFont, or -1 if the font has no glyph for it. Yo
	 * is folded to the plain letter first.
	 */
	static final int glyphIndex( char c, int font ) {
		int index = -1;
		if ( c == '\u0451' )
			c = '\u0435';
		else if ( c == '\u0401' )
			c = '\u0415';
		switch ( font ) {
			// Capitals map to 0 to 31, digits to 40 to 49 and lowercase to 140 to 171, so U+0411
			// gives 1 and U+0432 gives 142; other symbols have fixed slots.
			case 0: // CYRILLIC
				if ( c >= '\u0410' && c <= '\u042f' )
					index = 0 + c - '\u0410';
				else
				if ( c >= '0' && c <= '9' )
					index = 40 + c - '0';
				else
				if ( c >= '\u0430' && c <= '\u044f' )
					index = 140 + c - '\u0430';
				else
				if ( c == '\u2116' )
					index = 74;
				else
				if ( c == '#' )
					index = 59;
				else
				if ( c == '$' )
					index = 50;
				else
				if ( c == '<' )
					index = 66;
				else
				if ( c == '>' )
					index = 77;
				else
				if ( c == '|' )
					index = 67;
				else
				if ( c == '_' )
					index = 68;
				else
				if ( c == '\u00a2' )
					index = 79;
				else
				if ( c == '\u00a3' )
					index = 80;
				else
				if ( c == '@' )
					index = 71;
				else
				if ( c == '\u00a4' )
					index = 82;
				else
				if ( c == '\u00a9' )
					index = 83;
				else
				if ( c == ';' )
					index = 54;
				else
				if ( c == ':' )
					index = 53;
				else
				if ( c == ',' )
					index = 52;
				else
				if ( c == '.' )
					index = 51;
				else
				if ( c == '+' )
					index = 55;
				else
				if ( c == '-' )
					index = 56;
				else
				if ( c == '\u2013' )
					index = 56;
				else
				if ( c == '!' )
					index = 57;
				else
				if ( c == '?' )
					index = 58;
				else
				if ( c == '*' )
					index = 60;
				else
				if ( c == '%' )
					index = 62;
				else
				if ( c == '/' )
					index = 61;
				else
				if ( c == '^' )
					index = 55; // Большое +
				else
				if ( c == '&' )
					index = 64;
				else
				if ( c == '(' )
					index = 65;
				else
				if ( c == ')' )
					index = 76;
				else
				if ( c == '`' || c == '\'' || c == 0x0384 || c == '\u00b4' || c == 0x0301 || c == 0x0300 ) // ударение
					index = 99;
				else
				if ( c == '0' )
					index = 40;
				else
				if ( c == '1' )
					index = 41;
				else
				if ( c == '2' )
					index = 42;
				else
				if ( c == '3' )
					index = 43;
				else
				if ( c == '4' )
					index = 44;
				else
				if ( c == '5' )
					index = 45;
				else
				if ( c == '6' )
					index = 46;
				else
				if ( c == '7' )
					index = 47;
				else
				if ( c == '8' )
					index = 48;
				else
				if ( c == '9' )
					index = 49;
				break;
			// This font covers only the digits, 183 to 192, and the colon, 193.
			case 1: // NUMBERS
				if ( c == '0' )
					index = 183;
				else
				if ( c == '1' )
					index = 184;
				else
				if ( c == '2' )
					index = 185;
				else
				if ( c == '3' )
					index = 186;
				else
				if ( c == '4' )
					index = 187;
				else
				if ( c == '5' )
					index = 188;
				else
				if ( c == '6' )
					index = 189;
				else
				if ( c == '7' )
					index = 190;
				else
				if ( c == '8' )
					index = 191;
				else
				if ( c == '9' )
					index = 192;
				else
				if ( c == ':' )
					index = 193;
				break;
		}
		return index;
	}

	
	/**
	 * Sums each glyph's width plus a 1 pixel gap, the trailing gap included: two glyphs 5 wide
	 * measure 12.
	 */
	static final int measureText( String text, int font ) {
		int width = 0;
		for ( int i = 0; i < text.length(); ++i ) {
			width += charAdvance( font, text.charAt( i ) );
			++width;
		}
		return width;
	}
	
	/**
	 * Limits drawing to a 128x128 area at the origin.
	 */
	static final void drawText( Graphics g, int x, int y, String str, int font ) {
		drawTextClipped( g, x, y, str, font, 0, 0, 128, 128 );
	}
	
	static final void drawTextClipped( Graphics g, int dstX, int dstY, String str, 
									   int font, int clipX, int clipY, int clipWidth, int clipHeight )
	{
		if ( str == null )
			return;
		final Frame[] frames = currentFont.frames;
		final Image fontImage = currentFont.image;
		// The glyph is centred vertically in this height: with h 10 and a glyph 6 high it is drawn
		// 2 pixels below dstY.
		int h = baselines[ font ];
		Frame f = null;
		int advance = 0;
		int x = dstX;
		char c = ' ';
		advance = frames[ glyphIndex( fallbackChar( font ), font ) ].width;
		int index = 0;
		for ( int i = 0; i != str.length(); ++i ) {
			c = str.charAt( i );
			{
				index = glyphIndex( c, font );
				if ( index < 0 ) {
					// Unknown or missing glyphs advance by the fallback width and the 1 px gap, as
					// measureText counts them.
					x += advance + 1;
					continue;
				}
				f = frames[ index ];
				// An index with no frame in the table advances by the fallback width alone.
				if ( f == null ) {
					x += advance;
					continue;
				}
				drawImageClipped( g, fontImage, false,
								  x, dstY + ( h - f.height ) / 2,
								  frames[ index ].x, frames[ index ].y,
								  frames[ index ].width, frames[ index ].height,
								  clipX, clipY, clipWidth, clipHeight );
				x += 1;
				x += f.width;
			}
		}
	}
	
	
	
	/**
	 * 
	 * @param start starting value
	 * @param end target value
	 * @param duration duration in milliseconds
	 * @param elapsed amount of time passed in milliseconds
	 * @return the value after the elapsed time, never past end
	 */
	static final int moveTowards( int start, int end, long duration, long elapsed ) {
		// Moves linearly, with speed kept in fixed point scaled by 10000. From 0 to 100 over 1000
		// ms, with 250 ms elapsed: speed 1000, value 25, returning 25. A duration of 0 throws
		// ArithmeticException.
		int value = 0;
		int delta = Math.abs( start - end );
		int speed = (int) ( delta * 10000 / duration );
		value = (int) ( speed * ( elapsed ) / 10000 );
		if ( value > delta )
			return end;
		if ( start < end )
			return start + value;
		else
			return start - value;
	}

	/**
	 * Replaces any loaded sections with those in the resource, and returns how many were stored.
	 * Any failure, such as a missing resource, is swallowed and leaves the count at 0.
	 */
	static final int loadTextResource( String path ) {
		clearTextResources();
		textResources = new Hashtable();
		InputStream stream = null;
		char[] chars = null;
		int sectionCount = 0;
		try {
			// The path is used as given, with no leading slash added.
			stream = Class.forName( "java.lang.Object" ).getResourceAsStream( path );
			chars = readUtf16Chars( stream );
			sectionCount = parseTextSections( chars );
			stream.close();
		} catch ( Exception e ) {
		}
		return sectionCount;
	}
	
	private static char[] readUtf16Chars( InputStream stream ) throws IOException {
		StringBuffer sb = new StringBuffer();
		int c = 0;
		// Skip the UTF-16 byte order mark, then read little-endian chars.
		stream.read();
		stream.read();
		// Each char is the low byte, then the high byte shifted left by 8.
		while ( ( c = stream.read() ) != -1 )
			sb.append( (char) ( c | stream.read() << 8 ) );
		return sb.toString().toCharArray();
	}
	
	/**
	 * A section starts at "[id]" and holds the text after the bracket, with carriage returns
	 * dropped; "[[" stands for a literal '['. "[1]ab[2]c" stores 1 as "ab" and 2 as "c".
	 */
	private static int parseTextSections( char[] chars ) {
		int sectionCount = 0;
		Integer sectionId = null;
		StringBuffer sb = new StringBuffer();
		try {
			for ( int i = 0; i < chars.length; ++i ) {
				// Before starting the new section, stores the one in progress with a single
				// trailing newline removed.
				if ( chars[ i ] == '[' && chars[ i + 1 ] != '[' ) {
					if ( sectionId != null ) {
						if ( sb.charAt( sb.length() - 1 ) == '\n' )
							sb.deleteCharAt( sb.length() - 1 );
						textResources.put( sectionId, sb.toString().toCharArray() );
						sectionId = null;
						sb = new StringBuffer();
						++sectionCount;
					}
					for ( int j = i + 1; j < chars.length; ++j ) {
						if ( chars[ j ] != ']' )
							continue;
						// A non-numeric id throws, and the catch ends parsing with the count so
						// far.
						sectionId = Integer.valueOf( new String( chars, i + 1, j - i - 1 ) );
						i = j + 1;
						break;
					}
				} else if ( chars[ i ] == '[' && chars[ i + 1 ] == '[' ) {
					++i;
				}
				if ( chars[ i ] != '\r' )
					sb.append( chars[ i ] );
			}
			// Stores the last section, which has no closing header.
			textResources.put( sectionId, sb.toString().toCharArray() );
			++sectionCount;
		} catch ( Exception e ) {
		}
		return sectionCount;
	}

	static final void clearTextResources() {
		textResources = null;
	}

	static final String getTextResource( int sectionId, boolean remove ) {
		char[] chars = takeTextChars( sectionId, remove );
		if ( chars == null )
			return null;
		return new String( chars );
	}
	
	/**
	 * Returns the stored array itself, and when remove is set deletes the entry, so a later call
	 * for that id gets null.
	 */
	static final char[] takeTextChars( int sectionId, boolean remove ) {
		Integer sectionIdInteger = new Integer( sectionId );
		char[] chars = (char[]) textResources.get( sectionIdInteger );
		if ( remove )
			textResources.remove( sectionIdInteger );
		return chars;
	}
	
	static final int nextRandom( int range ) {
		if ( range <= 0 )
			return 0;
		// A linear congruential step that also mixes in the current time on each call.
		randomSeed = ( randomSeed + System.currentTimeMillis() ) * 214013L + 2531011L;
		// The remainder lies strictly between -range and range, so its absolute value is in 0 to
		// range-1.
		return Math.abs( (int) ( ( randomSeed >> 16 ) % range ) );
	}
	
	static DataInputStream recordReader;
	static DataOutputStream recordWriter;
	static ByteArrayOutputStream recordBuffer;
	
	/**
	 * Opens an existing store without creating one; a missing store or record, or an empty record,
	 * returns false. The store is closed either way, and the bytes stay in recordReader.
	 */
	public static final boolean loadRecord( String storeName, int recordIndex ) {
		boolean success = true;
		try {
			RecordStore recordStore = null;
			try {
				recordStore = RecordStore.openRecordStore( storeName, false );
				byte[] data = recordStore.getRecord( recordIndex );
				if ( data != null ) {
					recordReader = new DataInputStream( new ByteArrayInputStream( data ) );
				} else {
					success = false;
				}
			} finally {
				if ( recordStore != null )
					recordStore.closeRecordStore();
			}
		} catch ( RecordStoreException e ) {
			success = false;
		}
		return success;
	}
	
	public static final int readRecordInt() throws IOException {
		return recordReader.readInt();
	}
	
	/**
	 * Starts a fresh buffer that writeRecordInt fills and saveRecord writes.
	 */
	public static final void beginRecordWrite() {
		recordBuffer = new ByteArrayOutputStream();
		recordWriter = new DataOutputStream( recordBuffer );
	}
	
	public static final int saveRecord( String storeName, int recordIndex ) {
		int result = 0;
		try {
			RecordStore recordStore = null;
			try {
				recordStore = RecordStore.openRecordStore( storeName, true );
				byte[] data = recordBuffer.toByteArray();
				// An index below 1 appends a new record and returns its id.
				if ( recordIndex < 1 ) {
					result = recordStore.addRecord( data, 0, data.length );
				} else {
					// Pad the store so that the requested record id exists.
					while ( recordStore.getNumRecords() < recordIndex ) {
						byte[] emptyRecord = new byte[] { 1 };
						recordStore.addRecord( emptyRecord, 0, 1 );
					}
					// With an empty store and index 3, three 1-byte records are added first, then
					// record 3 is overwritten.
					recordStore.setRecord( recordIndex, data, 0, data.length );
					result = recordIndex;
				}
			} finally {
				if ( recordStore != null )
					recordStore.closeRecordStore();
			}
		} catch ( RecordStoreException e ) {
			result = -1;
		}
		return result;
	}
	
	public static final void closeRecordReader() {
		if ( recordReader  != null ) {
			try {
				recordReader.close();
			} catch ( IOException e ) {
			}
			recordReader = null;
		}
	}
	
	public static final void writeRecordInt( int value ) throws IOException {
		recordWriter.writeInt( value );
	}
	
	/**
	 * Big-endian signed read: the high byte sign-extends, so bytes FF 01 give -255.
	 */
	static final int readShortAt( byte[] data, int pos ) {
		return ( data[ pos ] << 8 ) | ( data[ pos + 1 ] & 0xff );
	}
	
}
