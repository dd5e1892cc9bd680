/*
 * Root binding for a cinema feed: each inline item element becomes an SkRegion, with an optional
 * id attribute, and strict=false skips unknown content.
 */
package com.evrara.tab.feeds.dom4j;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class SkCinemaList {

  @ElementList(entry = "item", inline = true)
  private List<SkRegion> regions;
  
  @Attribute(required=false)
  private String id;
 
  public List<SkRegion> getRegions() {
    return regions;
  }
  
  public String getId() {
	return id;
  }
}
