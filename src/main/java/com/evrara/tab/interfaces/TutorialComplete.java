/*
 * Declares one callback, onComplete, that takes no arguments and returns nothing, so an
 * implementer receives only the signal itself.
 */
package com.evrara.tab.interfaces;

public interface TutorialComplete {

	public abstract void onComplete();
}
