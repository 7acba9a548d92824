/*
 * Photo stored as original and thumb variants, each queried by ImageFormat for name, size, type,
 * bytes and EXIF data, plus the EXIF orientation codes.
 */
package fr.alnetix.com.sofime.reloc.api.image;

import fr.alnetix.com.sofime.reloc.api.data.IArchivable;
import fr.alnetix.viewshell.api.fs.IMediaType;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 
 * Photo represented by 2 formats: original and thumb
 * 
 */
public interface IPhoto extends IArchivable {

	/**
	 * Codes 1 to 8 follow the EXIF Orientation tag values; 0 stands for Undefined.
	 */
	enum Orientation {
		Undefined    (0),
		TopLeft      (1),
		TopRight     (2),
		BottomRight  (3),
		BottomLeft   (4),
		LeftTop      (5),
		RightTop     (6),
		RightBottom  (7),
		LeftBottom   (8),
		;
		
		private int exifOrientation;
		
		private Orientation(int exifOrientation) {
			this.exifOrientation = exifOrientation;
		}
		
		public int getExifOrientation() {
			return exifOrientation;
		}
		
		/**
		 * Linear scan over the nine constants; any code outside 0 to 8, such as 9, gives null.
		 */
		public static Orientation of(int exifOrientation) {
			for(Orientation it: values()) {
				if(it.exifOrientation == exifOrientation) return it;
			}
			return null;
		}
		
		/**
		 * Falls back only when no constant matches: of(9, TopLeft) gives TopLeft, but of(0,
		 * TopLeft) gives Undefined because 0 is mapped.
		 */
		public static Orientation of(int exifOrientation, Orientation defaultOrientation) {
			Orientation o = of(exifOrientation);
			return o != null ? o : defaultOrientation;
		}
	}
	
	String getVariantName(IImageProcessor.ImageFormat format);
	
	int getVariantWidth(IImageProcessor.ImageFormat format);
	
	int getVariantHeight(IImageProcessor.ImageFormat format);
	
	long getVariantSize(IImageProcessor.ImageFormat format);
	
	boolean hasImage(IImageProcessor.ImageFormat format);
	
	IMediaType getVariantType(IImageProcessor.ImageFormat format);
	
	void writeImageTo(OutputStream out, IImageProcessor.ImageFormat format) throws IOException;
	
	IExifInfo getExifInfo(IImageProcessor.ImageFormat format);
	
}
