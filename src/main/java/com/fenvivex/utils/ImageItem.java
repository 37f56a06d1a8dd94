/*
 * An immutable pair of a drawable resource id and its caption, read by FullScreenImageAdapter for
 * each page.
 */
package com.fenvivex.utils;

/**
 * One intro slide: its image and caption.
 */
public class ImageItem {
	private int image;
	private String title;

	public ImageItem(int image, String title) {
		this.image = image;
		this.title = title;
	}

	public int getImage() {
		return image;
	}

	public String getTitle() {
		return title;
	}
}
