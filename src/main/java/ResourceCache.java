import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The sheet images that the level's animations draw with, each acquired once however many
 * animation files and fights ask for it, until clear() lets the level go. gfx.obj is the game's
 * own sprite table: its sheets are held here like the others, but GameScreen.unloadLevel releases
 * them itself (ydari.png, the hit sparks).
 */
public final class ResourceCache {
	
	// Image name -> the sprite table it was acquired from.
	private static Hashtable held = new Hashtable( 8 );
	
	static final void hold( String table, String image ) {
		if ( held.get( image ) == null ) {
			CyrillicFontUtil.acquireSheet( table, image );
			held.put( image, table );
		}
	}
	
	static final void release( String image ) {
		releaseHeld( image );
		held.remove( image );
	}
	
	static final void clear() {
		for ( Enumeration images = held.keys(); images.hasMoreElements(); )
			releaseHeld( (String) images.nextElement() );
		held.clear();
	}
	
	private static void releaseHeld( String image ) {
		String table = (String) held.get( image );
		if ( table != null && !table.equals( "gfx.obj" ) )
			CyrillicFontUtil.releaseSheet( table, image );
	}
	
}
