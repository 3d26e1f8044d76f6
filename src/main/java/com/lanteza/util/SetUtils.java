package com.lanteza.util;

import java.util.HashSet;
import java.util.Set;

/**
 * Set algebra helpers.
 */
public class SetUtils
{
	/**
	 * A new set of the elements found in both sets.
	 */
	public static <E> Set<E> intersection(Set<E> a, Set<E> b)
	{
		// Works on a copy of a, so neither argument changes. A null argument throws.
		Set<E> ret = new HashSet<E>(a);
		ret.retainAll(b);
		return ret;
	}
}
