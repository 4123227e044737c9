/**
 * One sprite-sheet frame: its rectangle in the sheet image. offsetX is shifted by
 * GameScreen.drawHud while it narrows a bar and restored after.
 */
public final class Frame {
	
	int x;
	int y;
	int width;
	int height;
	int offsetX;
	
	Frame( int x, int y, int width, int height ) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
	
	Frame( Frame f ) {
		this( f.x, f.y, f.width, f.height );
		offsetX = f.offsetX;
	}
	
}
