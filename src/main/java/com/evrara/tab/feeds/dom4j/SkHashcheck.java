/*
 * Holds the four MD5 hash strings of one hash entry; every element is required, so Simple XML
 * rejects an entry that lacks any of them.
 */
package com.evrara.tab.feeds.dom4j;

import org.simpleframework.xml.Element;

public class SkHashcheck {
	
	/**
	 * Values are kept as raw text and are not checked or compared here.
	 */
	@Element(name="md5CinemaXmlHash", required=true)
	  public String md5CinemaXmlHash;
	
	@Element(name="md5GenreXmlHash", required=true)
	  public String md5GenreXmlHash;
	
	@Element(name="md5TimesXmlHash", required=true)
	  public String md5TimesXmlHash;
	
	@Element(name="md5MovieXmlHash", required=true)
	  public String md5MovieXmlHash;

	  public String getMd5CinemaXmlHash() {
	    return md5CinemaXmlHash;
	  }
	  
	  public String getMd5GenreXmlHash() {
		    return md5GenreXmlHash;
	  }
	  
	  public String getMd5TimesXmlHash() {
		    return md5TimesXmlHash;
	  }
	  
	  public String getMd5MovieXmlHash() {
		    return md5MovieXmlHash;
	  }
	

}
