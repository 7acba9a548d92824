/*
 * Width and height of an image, in pixels.
 */
package fr.alnetix.com.sofime.reloc.api.image;

public interface ISize {

	int getPixelWidth();

	int getPixelHeight();
}
