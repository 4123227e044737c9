import javax.microedition.lcdui.Image;

/**
 * A sheet of a sprite table (.obj): its image, null while no one holds it, and its frames by
 * index.
 */
public final class FontSheet {
	
	Image image;
	Frame[] frames;
	
	FontSheet( Image image, Frame[] frames, String fileName, String sheetName ) {
		this.image = image;
		this.frames = frames;
	}
	
}
