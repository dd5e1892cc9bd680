/*
 * Maps a movie's trailers element to eight optional strings: high and low variants at 480 and 320,
 * each with a matching size value. Missing elements stay null, and the getters drop the
 * underscores from the field names.
 */
package com.evrara.tab.feeds.dom4j;

import org.simpleframework.xml.Element;

public class SkMovieTrailer {

	@Element(name = "hi_480", required =false)
	private String hi_480;
	@Element(name = "lo_480", required =false)
	private String lo_480;
	@Element(name = "hi_320", required =false)
	private String hi_320;
	@Element(name = "lo_320", required =false)
	private String lo_320;
	/**
	 * Sizes are kept as text, not numbers.
	 */
	@Element(name = "hi_480_size", required =false)
	private String hi_480_size;
	@Element(name = "lo_480_size", required =false)
	private String lo_480_size;
	@Element(name = "hi_320_size", required =false)
	private String hi_320_size;
	@Element(name = "lo_320_size", required =false)
	private String lo_320_size;
	
	
	public String getHi480() {
		return hi_480;
	}
	public String getLo480() {
		return lo_480;
	}
	public String getHi320() {
		return hi_320;
	}
	public String getLo320() {
		return lo_320;
	}
	
	public String getHi480Size() {
		return hi_480_size;
	}
	public String getLo480Size() {
		return lo_480_size;
	}
	public String getHi320Size() {
		return hi_320_size;
	}
	public String getLo320Size() {
		return lo_320_size;
	}

}
