/*
 * Root binding for the genre feed: each inline item element becomes an SkGenre, with an optional
 * id attribute, and strict=false skips unknown content.
 */
package com.evrara.tab.feeds.dom4j;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class SkGenreList {
  
  @ElementList(entry = "item", inline = true)
  private List<SkGenre> genres;

  @Attribute(required=false)
  private String id;
  
  public String getId() {
    return id;
  }
  
  public List<SkGenre> getGenres() {
    return genres;
  }
}
