/*
 * Holds lists of option strings, ids of any object type and integer image ids, plus image flags.
 * It is Serializable, so it can be serialized as a whole.
 */
package com.zalvodor.android.findmycar;

import java.io.Serializable;
import java.util.ArrayList;

public class ListData implements Serializable{

	public ArrayList<String> options;
	public ArrayList<Object> ids;
	
	public int loadImagesSpezial = 0;
	
	public ArrayList<Integer> images;// ID für bilder
	
	public boolean withImages = false;
	
	public ListData(){
		options = new ArrayList<String>();
		ids = new ArrayList<Object>();	
		images = new ArrayList<Integer>();
	}
	
}
