/*
 * Immutable pixel width and height, built by getImageSize from the two numbers that identify
 * prints; toString gives, for example, 640x480.
 */
package fr.alnetix.com.sofime.reloc.imagemagick;

import fr.alnetix.com.sofime.reloc.api.image.ISize;

final public class Size implements ISize {

	private final int _w;
	private final int _h;
	
	Size( final int pixelWidth, final int pixelHeight ) {
		_w = pixelWidth;
		_h = pixelHeight;
	}
	
	@Override
	public int getPixelWidth() {
		return _w;
	}

	@Override
	public int getPixelHeight() {
		return _h;
	}

	@Override
	public String toString() {
		return _w + "x" + _h;
	}
	
	
}
