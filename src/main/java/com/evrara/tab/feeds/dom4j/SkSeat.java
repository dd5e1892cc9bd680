package com.evrara.tab.feeds.dom4j;

import org.simpleframework.xml.Root;

/**
 * One "Seat" of a seating plan; none of its values is read.
 */
@Root(strict=false)
public class SkSeat {
}
