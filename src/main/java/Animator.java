import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * One animation of an .anm3 file, whose frames last 50 ms each; the static members load, hold,
 * draw and measure the animations of a file by its path.
 *
 * An .anm3 file keeps the conventions of the .obj files, ints read by readLittleEndianInt and
 * strings by readString: int sheetCount, then per sheet: string table (an .obj file), string
 * sheetName; int animationCount, then per animation: string name, int frameCount, then per
 * frame: int partCount, then per part: int sheet, int frame, int dx, int dy; int markerCount,
 * then per marker: string name, int x, int y. A part draws that frame of the sheet with its top
 * left corner dx, dy from the animation's origin, the fighter's feet. Markers are points given
 * the same way, such as LOCATOR and EFFEKT.
 */
public final class Animator {
	
	// Path -> (animation name -> Animator).
	private static Hashtable files = new Hashtable( 4 );
	
	int frameCount;
	// Per frame, four ints a part: sheet, frame, dx, dy.
	private int[][] parts;
	// Per frame, marker name -> int[] { x, y }.
	private Hashtable[] markers;
	// The file's sheets, by the index a part names.
	private String[] tables;
	private String[] sheetNames;
	private FontSheet[] sheets;
	// Where rewind started the animation, on the clock of the times draw and markerCoord get.
	private long start;
	
	// Reads the file, unless it is loaded already. The sheets must be registered by then.
	public static final void load( String path ) {
		if ( files.get( path ) != null )
			return;
		Hashtable animations = new Hashtable( 32 );
		try {
			DataInputStream in = CyrillicFontUtil.openResourceStream( path );
			int sheetCount = CyrillicFontUtil.readLittleEndianInt( in );
			String[] tables = new String[ sheetCount ];
			String[] sheetNames = new String[ sheetCount ];
			FontSheet[] sheets = new FontSheet[ sheetCount ];
			for ( int s = 0; s != sheetCount; ++s ) {
				tables[ s ] = CyrillicFontUtil.readString( in );
				sheetNames[ s ] = CyrillicFontUtil.readString( in );
				sheets[ s ] = CyrillicFontUtil.findSheet( tables[ s ], sheetNames[ s ] );
			}
			for ( int a = CyrillicFontUtil.readLittleEndianInt( in ); a != 0; --a ) {
				String name = CyrillicFontUtil.readString( in );
				Animator anim = new Animator();
				anim.tables = tables;
				anim.sheetNames = sheetNames;
				anim.sheets = sheets;
				anim.frameCount = CyrillicFontUtil.readLittleEndianInt( in );
				anim.parts = new int[ anim.frameCount ][];
				anim.markers = new Hashtable[ anim.frameCount ];
				for ( int f = 0; f != anim.frameCount; ++f ) {
					int[] frameParts = new int[ CyrillicFontUtil.readLittleEndianInt( in ) * 4 ];
					for ( int i = 0; i != frameParts.length; ++i )
						frameParts[ i ] = CyrillicFontUtil.readLittleEndianInt( in );
					anim.parts[ f ] = frameParts;
					anim.markers[ f ] = new Hashtable( 2 );
					for ( int m = CyrillicFontUtil.readLittleEndianInt( in ); m != 0; --m )
						anim.markers[ f ].put( CyrillicFontUtil.readString( in ),
								       new int[] { CyrillicFontUtil.readLittleEndianInt( in ),
										   CyrillicFontUtil.readLittleEndianInt( in ) } );
				}
				animations.put( name, anim );
			}
			in.close();
		} catch ( IOException e ) {
			// Read errors surface as in loadFontData.
			throw new IllegalArgumentException();
		}
		files.put( path, animations );
	}
	
	// Holds, through ResourceCache, the sheets of the frames each animation of the file shows at
	// time; a negative time takes every frame.
	public static final void prepare( String path, long time ) {
		for ( Enumeration e = ( (Hashtable) files.get( path ) ).elements(); e.hasMoreElements(); ) {
			Animator anim = (Animator) e.nextElement();
			for ( int f = 0; f != anim.frameCount; ++f ) {
				if ( time >= 0 && f != anim.frameAt( time, false ) )
					continue;
				for ( int i = 0; i < anim.parts[ f ].length; i += 4 ) {
					int s = anim.parts[ f ][ i ];
					ResourceCache.hold( anim.tables[ s ], anim.sheetNames[ s ] );
				}
			}
		}
	}
	
	// Drops the file and lets the cache release its sheets. A file not loaded is left alone.
	public static final void unload( String path ) {
		Hashtable animations = (Hashtable) files.remove( path );
		if ( animations == null )
			return;
		String[] sheetNames = ( (Animator) animations.elements().nextElement() ).sheetNames;
		for ( int s = 0; s != sheetNames.length; ++s )
			ResourceCache.release( sheetNames[ s ] );
	}
	
	public static final Animator find( String path, String name ) {
		return (Animator) ( (Hashtable) files.get( path ) ).get( name );
	}
	
	public static final void rewind( String path, String name, long time ) {
		find( path, name ).start = time;
	}
	
	/**
	 * Draws the frame shown at time, which counts from delay ms on, with the origin at x, y.
	 * flip mirrors the parts about the origin, and reverse plays the frames backwards.
	 */
	public static final void draw( Graphics g, String path, String name, boolean flip, int x, int y,
				       long time, long delay, boolean loop, boolean reverse )
	{
		Animator anim = find( path, name );
		int frame = anim.frameAt( time - delay, loop );
		if ( reverse )
			frame = anim.frameCount - 1 - frame;
		int[] frameParts = anim.parts[ frame ];
		for ( int i = 0; i != frameParts.length; i += 4 ) {
			FontSheet sheet = anim.sheets[ frameParts[ i ] ];
			int dx = frameParts[ i + 2 ];
			if ( flip )
				dx = -dx - sheet.frames[ frameParts[ i + 1 ] ].width;
			CyrillicFontUtil.drawSprite( g, sheet, frameParts[ i + 1 ], flip, x + dx, y + frameParts[ i + 3 ] );
		}
	}
	
	// The marker's x (xAxis) or y, from the origin, in the frame shown at time.
	public static final int markerCoord( Animator anim, boolean xAxis, long time, String marker, boolean loop ) {
		int[] point = (int[]) anim.markers[ anim.frameAt( time, loop ) ].get( marker );
		return xAxis ? point[ 0 ] : point[ 1 ];
	}
	
	// Wraps past the last frame when loop is set, else stays on it.
	private int frameAt( long time, boolean loop ) {
		int frame = (int) ( ( time - start ) / 50 );
		if ( loop )
			frame %= frameCount;
		return CyrillicFontUtil.clamp( frame, 0, frameCount - 1 );
	}
	
}
