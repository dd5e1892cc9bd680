/*
 * Maps one genre item; both id and name are optional elements and stay null when absent.
 */
package com.evrara.tab.feeds.dom4j;

import org.simpleframework.xml.Element;

public class SkGenre {

  @Element(required=false)
  private String id;
  
  @Element(required=false)
  private String name;

  public String getId() {
    return id;
  }
  
  public String getName() {
    return name;
  }
}
