/*
 * Image-processing contract with its shared constants. ImageFormat names the stored variants of an
 * image and ThumbFormat fixes thumbnail sizes. The methods render a thumbnail as an IConversion
 * and read pixel size and EXIF data from a file path.
 */
package fr.alnetix.com.sofime.reloc.api.image;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An image processor used to render thumbnails and read image metadata.
 *
 */
public interface IImageProcessor {
	
	/**
	 * Lower-case extensions; the list is unmodifiable, so add or remove throws
	 * UnsupportedOperationException.
	 */
	List<String> IMAGE_EXTENSIONS = Collections.unmodifiableList(Arrays.asList(
		"gif", "jpeg", "jpg", "png", "psd", "svg"));
	
	enum ImageFormat {
		original ("O"),
		thumb    ("T"),
		;
		
		private final String variantCode;
		
		private ImageFormat(String variantCode) {
			this.variantCode = variantCode;
		}
		
		public String variantCode() {
			return variantCode;
		}
		
		/**
		 * Case-sensitive match on the constant name: "thumb" gives thumb, while "Thumb" or null
		 * gives null.
		 */
		public static ImageFormat ofName(String name) {
			if(name != null) for(ImageFormat it: values()) {
				if(it.name().equals(name)) return it;
			}
			return null;
		}
		
		/**
		 * Matches the one-letter variant code instead, so "T" gives thumb and "thumb" gives null.
		 */
		public static ImageFormat ofCode(String name) {
			if(name != null) for(ImageFormat it: values()) {
				if(it.variantCode.equals(name)) return it;
			}
			return null;
		}
	}
	
	enum ThumbFormat {
		
		/**
		 * Photo format.
		 * <br/>Ratio: 4:3
		 */
		photo        (400, 300),
		
		/**
		 * Squared format.
		 * <br/>Ratio: 1:1
		 */
		square       (300, 300),
		
		/**
		 * A4 portrait format.
		 * <br/>Ratio: 1/√2
		 */
		a4portrait   (420, 594),
		
		/**
		 * A4 landscape format.
		 * <br/>Ratio: √2
		 */
		a4landscape  (594, 420),
		;
		
		private final int _deviceWidth;
		private final int _deviceHeight;
		
		private final String _size;
		
		/**
		 * Arguments are device (2x) pixels and getWidth/getHeight halve them, so photo is 200x150
		 * while toSize() gives "400x300". Every value is even, so the integer halving is exact.
		 */
		private ThumbFormat(int width2x, int height2x) {
			_deviceWidth  = width2x;
			_deviceHeight = height2x;
			_size = width2x + "x" + height2x;
		}
		
		public int getWidth() {
			return _deviceWidth / 2;
		}
		
		public int getDeviceWidth() {
			return _deviceWidth;
		}
		
		public int getHeight() {
			return _deviceHeight / 2;
		}
		
		public int getDeviceHeight() {
			return _deviceHeight;
		}
		
		public String toSize() {
			return _size;
		}
	}
	
	boolean isThumbType(String type);
	
	IConversion thumb(ThumbFormat format, String fileName, InputStream input) throws IOException;
	
	ISize getImageSize(Path path) throws IOException;
	
	IExifInfo getImageExifInfo(Path path) throws IOException, IllegalArgumentException;

}
