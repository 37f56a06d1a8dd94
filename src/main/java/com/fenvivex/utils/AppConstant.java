/*
 * Holds shared static settings: a grid column count and padding, an album name, and the accepted
 * image extensions.
 */
package com.fenvivex.utils;

import java.util.Arrays;
import java.util.List;

public class AppConstant {
	
	public static final int NUM_OF_COLUMNS = 3;
	
	public static final int GRID_PADDING = 8;
	
	public static final String PHOTO_ALBUM = ""; // photo album name
	
	public static final List<String> FILE_EXTN = Arrays.asList("jpg", "jpeg", "png");
}
