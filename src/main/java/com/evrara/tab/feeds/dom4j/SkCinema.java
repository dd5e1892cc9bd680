/*
 * Maps one cinema element with the Simple XML framework. strict=false lets unknown child elements
 * through. Every element listed here must be present except nearest_cinemas, and all values stay
 * as the feed's strings, unparsed.
 */
package com.evrara.tab.feeds.dom4j;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One "cine" entry of a region; values are kept as the raw feed strings. The nearest cinemas are
 * optional.
 */
@Root(strict=false)
public class SkCinema {
	@Element(name = "id")
	private String id;
	@Element(name = "uid")
	private String uid;
	@Element(name = "name")
	private String name;
	@Element(name = "type")
	private String type;
	@Element(name = "address")
	private String address;
	@Element(name = "gps_lat")
	private String gpsLat;
	@Element(name = "gps_lon")
	private String gpsLon;
	@Element(name = "barcode_enabled")
	private String barcodeEnabled;
	@Element(name = "super_cool_printer")
	private String superCoolPrinter;
	/**
	 * Optional, so the field stays null when the element is absent.
	 */
	@Element(name = "nearest_cinemas", required =false)
	private SkNearestCinemas nearestCinemas;

	public String getId() {
		return id;
	}

	public String getUid() {
		return uid;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getAddress() {
		return address;
	}

	public String getGpsLat() {
		return gpsLat;
	}

	public String getGpsLon() {
		return gpsLon;
	}

	public String getBarcodeEnabled() {
		return barcodeEnabled;
	}

	public String getSuperCoolPrinter() {
		return superCoolPrinter;
	}

	public boolean hasNearestCinemas() {
		// False both when the element is absent and when it holds no cinemas.
		return nearestCinemas != null && nearestCinemas.hasCinemas();
	}

	/**
	 * Precondition: hasNearestCinemas is true. Without the element the field is null and this
	 * throws NullPointerException.
	 */
	public List<SkNearestCinema> getNearestCinemas() {
		return nearestCinemas.getCinemas();
	}
}
