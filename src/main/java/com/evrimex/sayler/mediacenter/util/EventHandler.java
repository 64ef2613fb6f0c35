/*
 * Handler that can be paused. While paused it stacks copies of incoming messages; resume() sends
 * them back to the front of the queue. Otherwise it passes each message to handleEvent(), which
 * subclasses override.
 */
package com.evrimex.sayler.mediacenter.util;

import android.os.Handler;
import android.os.Message;

import java.util.Stack;

public class EventHandler extends Handler {

	Stack<Message> stack = new Stack<Message>();
	boolean isPaused = false;

	public synchronized void pause() {
		isPaused = true;
	}

	public synchronized void resume() {
		isPaused = false;
		// Popping the stack and inserting each message at the front restores arrival order: after
		// m1, m2 and m3 are pushed, m3 goes in first, then m2 ahead of it, then m1 ahead of both.
		while (!stack.empty()) {
			sendMessageAtFrontOfQueue(stack.pop());
		}
	}

	@Override
	public void handleMessage(Message msg) {
		if (isPaused) {
			// A copy is stored because the looper recycles the original message once handleMessage
			// returns.
			stack.push(Message.obtain(msg));
		}
		else {
			handleEvent(msg);
		}
	}

	public void handleEvent(Message msg) {
	}

}
