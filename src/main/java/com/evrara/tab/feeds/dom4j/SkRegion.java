/*
 * Maps one region item: an optional id and name, plus a required cinemas element whose SkCinemas
 * wrapper getCinemas unwraps into the list.
 */
package com.evrara.tab.feeds.dom4j;

import java.util.List;

import org.simpleframework.xml.Element;

public class SkRegion {

  @Element(required=false)
  private String id;
  
  @Element(required=false)
  private String name;

  @Element(name="cinemas")
  private SkCinemas cinemas;

  public String getId() {
    return id;
  }
  
  public String getName() {
    return name;
  }
  
  public List<SkCinema> getCinemas() {
    return cinemas.getCinemas();
  }
}
