package com.evrara.tab.feeds.dom4j;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Poster paths in three sizes, relative to the image base URL; every element is optional and may
 * be null.
 */
@Root(strict=false)
public class SkMovieImage {
	/**
	 * Elements not present in the feed stay null, so check each size before building a URL from
	 * it.
	 */
	@Element(name = "small", required =false)
	private String small;
	@Element(name = "medium", required =false)
	private String medium;
	@Element(name = "large", required =false)
	private String large;

	public String getSmall() {
		return small;
	}

	public String getMedium() {
		return medium;
	}

	public String getLarge() {
		return large;
	}
}
