/*
 * Callback that receives a new top value when a position changes.
 */
package com.zenrivio.assistant.ui;

interface PositionListener {
	void onPositionChanged(int top);
}
