/*
 * Holds four distinct integer codes, one to four, for the vector, image, terrain and annotation
 * Google Map layers.
 */
package com.sellavel.tccgra.app.gis;

public interface GoogleMapLayerTypes {
	//Google Map
	final static int VECTOR_GOOGLE_MAP = 1;
	final static int IMAGE_GOOGLE_MAP = 2;
	final static int TERRAIN_GOOGLE_MAP = 3;
	final static int ANNOTATION_GOOGLE_MAP = 4;
}
