package com.evrara.tab.feeds.dom4j;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One "cine" entry of a cinema's nearest cinemas, with its distance as the raw feed string.
 */
@Root(strict=false)
public class SkNearestCinema {
	/**
	 * These elements are required, so a cine entry missing any one of them fails to parse.
	 */
	@Element(name = "id")
	private String id;
	@Element(name = "name")
	private String name;
	@Element(name = "type")
	private String type;
	/**
	 * Kept as the feed's text; parse it where a number is needed.
	 */
	@Element(name = "distance")
	private String distance;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getDistance() {
		return distance;
	}
}
