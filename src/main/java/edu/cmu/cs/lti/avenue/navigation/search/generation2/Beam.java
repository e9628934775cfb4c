/*
 * Keeps a bounded top-k set on a min-heap ordered worst first: add pushes each item, then pops the
 * head once the size passes maxSize. Reads never change the heap; getBest, getAll and iterator
 * each copy and sort it best first, so every such call costs a sort.
 */
package edu.cmu.cs.lti.avenue.navigation.search.generation2;

import info.jonclark.lang.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.PriorityQueue;

/**
 * Keeps the maxSize items with the highest scores. Items with equal scores are all kept while
 * there is room; once the beam is full a new item evicts the worst one only if it scores better, so
 * among equal scores the earlier items stay.
 */
public class Beam<T> implements Iterable<T> {

	private final int maxSize;

	/**
	 * Min-heap: the head is the worst item. Ties are broken by insertion order so that, among
	 * equal scores, the earliest item counts as the best.
	 */
	private final PriorityQueue<Entry<T>> heap;
	/**
	 * Gives each entry a unique, rising order that is used only to break ties.
	 */
	private int nAdded = 0;

	private static class Entry<T> {
		final double score;
		final int order;
		final T item;

		Entry(double score, int order, T item) {
			this.score = score;
			this.order = order;
			this.item = item;
		}
	}

	private final Comparator<Entry<T>> worstFirst = new Comparator<Entry<T>>() {
		public int compare(Entry<T> a, Entry<T> b) {
			int c = Double.compare(a.score, b.score);
			// On equal scores the later item compares as worse, so it is the one evicted: scores 5
			// (order 0) and 5 (order 1) in a beam of 1 leave order 0.
			return (c != 0) ? c : Integer.compare(b.order, a.order);
		}
	};

	public Beam(int maxSize) {
		this.maxSize = maxSize;
		// maxSize + 1 fits the brief overflow in add; Math.max keeps the capacity at least 1,
		// because PriorityQueue rejects anything less, which maxSize 0 would otherwise give.
		this.heap = new PriorityQueue<Entry<T>>(Math.max(1, maxSize + 1), worstFirst);
	}

	public void add(double score, T item) {
		heap.add(new Entry<T>(score, nAdded++, item));
		// The item goes in before the check, so an item worse than the current head is itself
		// polled straight out.
		if (heap.size() > maxSize) {
			heap.poll();
		}
	}

	/**
	 * @return negative infinity while the beam is not full, so that any score can still enter
	 */
	public double getWorstScore() {
		if (heap.size() < maxSize) {
			return Double.NEGATIVE_INFINITY;
		}
		return heap.peek().score;
	}

	/**
	 * @return the item with the highest score, or null if the beam is empty
	 */
	public T getBest() {
		ArrayList<Entry<T>> sorted = sortedBestFirst();
		return sorted.isEmpty() ? null : sorted.get(0).item;
	}

	/**
	 * @return the scored items, best first
	 */
	public Iterable<Pair<Double, T>> getAll() {
		ArrayList<Pair<Double, T>> all = new ArrayList<Pair<Double, T>>(heap.size());
		for (Entry<T> e : sortedBestFirst()) {
			all.add(new Pair<Double, T>(e.score, e.item));
		}
		return all;
	}

	public int currentSize() {
		return heap.size();
	}

	public int maxSize() {
		return maxSize;
	}

	/**
	 * Iterates over the items, best first.
	 */
	public Iterator<T> iterator() {
		ArrayList<T> items = new ArrayList<T>(heap.size());
		for (Entry<T> e : sortedBestFirst()) {
			items.add(e.item);
		}
		return items.iterator();
	}

	private ArrayList<Entry<T>> sortedBestFirst() {
		ArrayList<Entry<T>> sorted = new ArrayList<Entry<T>>(heap);
		// Reversing the worst-first comparator sorts best first, with equal scores in insertion
		// order.
		Collections.sort(sorted, Collections.reverseOrder(worstFirst));
		return sorted;
	}
}
