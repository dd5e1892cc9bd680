/*
 * Holds the app-specific C2D_MESSAGE permission name as a code constant.
 */
package com.evrara.tab;

public final class Manifest {
	public final static class permission {
	    public final static String C2D_MESSAGE = "com.evrara.tab.permission.C2D_MESSAGE"; 
	}
	 
}
