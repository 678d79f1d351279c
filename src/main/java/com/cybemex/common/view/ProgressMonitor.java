/*
 * Receives progress as a value out of a maximum, plus status text.
 */
package com.cybemex.common.view;

public interface ProgressMonitor {
	
	void setProgress(int progress, int max);
	void setText(String text);

}
