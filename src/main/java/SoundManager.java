import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music through MIDP's media API: one Player a track, made at start-up. A track that cannot be
 * made or started stays silent and the game goes on.
 */
public final class SoundManager {
	
	private static Player[] players;
	// Which tracks stopAll stopped while they played, for resumeAll.
	private static boolean[] stopped;
	private static boolean enabled = false;
	
	static final void init( int count ) {
		players = new Player[ count ];
		stopped = new boolean[ count ];
	}
	
	// Plays the resource name + ".mid"; a loopCount of -1 loops for ever.
	static final void load( String name, int index, int loopCount ) {
		try {
			Player player = Manager.createPlayer( CyrillicFontUtil.openResourceStream( name + ".mid" ), "audio/midi" );
			player.realize();
			player.prefetch();
			player.setLoopCount( loopCount );
			players[ index ] = player;
		} catch ( Exception e ) {
		}
	}
	
	// Starts the track from its beginning, while sound is on.
	static final void play( int index ) {
		if ( !enabled || players[ index ] == null )
			return;
		try {
			players[ index ].stop();
			players[ index ].setMediaTime( 0 );
			players[ index ].start();
		} catch ( Exception e ) {
		}
	}
	
	static final void stopAll() {
		for ( int i = 0; i != players.length; ++i ) {
			stopped[ i ] = players[ i ] != null && players[ i ].getState() == Player.STARTED;
			if ( stopped[ i ] )
				try {
					players[ i ].stop();
				} catch ( Exception e ) {
				}
		}
	}
	
	static final void resumeAll() {
		for ( int i = 0; i != players.length; ++i )
			if ( stopped[ i ] )
				try {
					players[ i ].start();
				} catch ( Exception e ) {
				}
	}
	
	static final void setEnabled( boolean on ) {
		enabled = on;
	}
	
}
