/*
 * Root binding for a performance feed: the single required item element holds an SkPerformances
 * wrapper, whose inner list getPerformances returns.
 */
package com.evrara.tab.feeds.dom4j;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class SkPerformanceList {
	@Attribute(required=false)
	private String id;
	
	@Element(name="item")
	private SkPerformances performances;
	
	public String getId(){
		return id;
	}
	public List<SkPerformance> getPerformances(){
		return performances.getPerformances();
	}
}
