/*
 * Single no-argument callback, onPlatformBackground, for implementers to receive.
 */
package com.alsalor.framework.listener;

public interface PlatformBackgroundListener {

	void onPlatformBackground();
	
}
