/*
 * Root binding for the time feed: each inline item element becomes an SkTime, with an optional id
 * attribute, and strict=false skips unknown content.
 */
package com.evrara.tab.feeds.dom4j;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class SkTimeList {
  
  @Attribute(required=false)
  private String id;
  
  @ElementList(entry = "item", inline = true)
  private List<SkTime> times;
 
  public String getId() {
    return id;
  }
  
  public List<SkTime> getTimes() {
    return times;
  }
}
