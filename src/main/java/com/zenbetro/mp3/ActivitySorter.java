/*
 * Declares one sort operation that takes an items list and a sorted list.
 */
package com.zenbetro.mp3;

import java.util.List;

public interface ActivitySorter
{
	public void sort(List items, List sorted);
	
}
