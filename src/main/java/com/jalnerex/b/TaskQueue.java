/*
 * Wraps an ArrayList with every method synchronized on the queue, so threads can share it.
 */
package com.jalnerex.b;

import java.util.ArrayList;

/**
 * A first-in first-out list of tasks that can also be read and removed by index.
 */
public class TaskQueue<T> {

	/**
	 * Index 0 is the oldest item; add appends at the end.
	 */
	private ArrayList<T> items = new ArrayList<T>();

	public synchronized void add(T item) {
		items.add(item);
	}

	public synchronized int size() {
		return items.size();
	}

	public synchronized T get(int index) {
		return items.get(index);
	}

	public synchronized T remove(int index) {
		return items.remove(index);
	}

	/**
	 * Takes the oldest item, or null when the queue is empty.
	 */
	public synchronized T poll() {
		// The check and the removal run under one lock, so another thread cannot empty the list
		// between them.
		if (items.isEmpty())
			return null;
		return items.remove(0);
	}

}
