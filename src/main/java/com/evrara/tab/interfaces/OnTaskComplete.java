/*
 * No-argument callback that GetTicketsTask invokes at the end of its post-execute step.
 */
package com.evrara.tab.interfaces;

public interface OnTaskComplete {

	public void onTaskCompleted();

}
