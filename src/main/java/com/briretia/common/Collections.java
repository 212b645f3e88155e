package com.briretia.common;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/** 
 * A collection of functions that pertain to Java structures
 * like Maps, Lists etc.
 */
public class Collections {

	/** The type of the values in a map.
	 * Will make sense toward the end of this code. */
	private static enum ValType { INTEGER, MAP, OTHER }

	/**
	 * Only the first value is inspected, and the whole map is assumed to hold that kind of value.
	 * Returns null for an empty map.
	 */
	private static ValType getMapValType(Map m) throws ClassCastException {

		if (m.size() < 1)
			return null;

		Object firstVal = m.values().toArray()[0];
		ValType ret;

		if (firstVal instanceof Map)
			ret = ValType.MAP;
		else if (firstVal instanceof Integer)
			ret = ValType.INTEGER;
		else
			ret = ValType.OTHER;

		return ret;
	}

	/**
	 * INTEGER orders keys by their mapped Integer values, largest first. Every other type orders
	 * the keys themselves by natural order, so those keys must be Comparable.
	 */
	private static Comparator<Object> getComparator(ValType v, final Map m) throws ClassCastException {
		Comparator<Object> c;


		switch(v) {
			case INTEGER:
				c = new Comparator<Object>() {
					@Override
					public int compare(Object o1, Object o2) {
						Integer i1 = (Integer)m.get(o1);
						Integer i2 = (Integer)m.get(o2);
						return i2.compareTo(i1);
					}
				};
				break;

			default:
				c = new Comparator<Object>() {	
							@Override
							public int compare(Object o1, Object o2) {
								Comparable c1 = (Comparable)o1;
								Comparable c2 = (Comparable)o2;
								return c1.compareTo(c2);
							}
						}; 
				break;
		}
		return c;
	}

	/**
	 * It's worth traversing maps, sub-maps etc to a standard depth and writing them out as comma seperated rows.
	 *
	 * This method assumes the maps are of the form Map<Comparable, Map<Comparable, ... Map<Comparable, Object> > >
	 *
	 * or Map<Comparable, Opaque>, where there's some opaque Object at the end. (An Opaque object is anything with a toString
	 * method defined.)
	 *
	 * Writing out Map.get("a").get("b") to the first line to the file, Map.get("c").get("d") on the second line etc.
	 *
	 * The bottom-level values can be of type integer or of some other type of opaque object to be written out. If they're Integers
	 * they'll be written out in reverse order.
	 *
	 *
	 * @param w The writer to write out to.
	 * @param alreadyKeys A list of keys at which to start.
	 * @param m The maps to write out.
	 * @param maxLines The maximum number of lines to write (used for things like search completions). 
	 *																null for no max.
	 */
	public static void recursivelyWriteOutMap(Writer w, List<String> alreadyKeys, Map m, Integer maxLines) 
		throws IOException, ClassCastException {

			if (alreadyKeys == null) 
				alreadyKeys = new LinkedList<String>();
			// An empty map writes the prefix keys followed by an empty field, e.g. [a, b] gives
			// "a,b,".
			if (m.size() == 0) {
				// Each line builds on its own copy so sibling keys never share or extend the
				// caller's prefix.
				List<String> currentKeys = cloneList(alreadyKeys);
				currentKeys.add("");
				w.write(StringUtils.join(currentKeys, ","));
				w.write("\n");
				return;
			}

			List<Object> keys = new ArrayList<Object>(m.keySet());
			// Determine the type of the map's values
			ValType v = getMapValType(m);
			assert v != null;
			Comparator<Object> c = getComparator(v, m);
			// The sort is stable, so keys with equal Integer values keep the key set's iteration
			// order.
			java.util.Collections.sort(keys, c); // Integer values: descending by value; otherwise by key.

			// Each recursive call keeps its own counter, so maxLines caps lines per leaf map. For
			// example, maxLines 2 over two sub-maps of 3 leaves writes 4 lines.
			int numLines = 0;
			for (Object k : keys) {
				List<String> currentKeys = cloneList(alreadyKeys);
				currentKeys.add(k.toString());
				Object val = m.get(k);

				switch(v) {
					case INTEGER:			
					case OTHER:
						numLines ++;
						// The count is incremented before the check, so with maxLines 2 the third
						// key ends this map's output.
						if (maxLines != null && numLines > maxLines) return;
						// Are at the bottom level of the map/sub-map..
						currentKeys.add(val.toString()); // Add the value at the given key.
						w.write(StringUtils.join(currentKeys, ","));
						w.write("\n");
						break;

					case MAP:
						// We can recurse.
						recursivelyWriteOutMap(w, currentKeys, (Map)val, maxLines);
						break;

					default:
						throw new AssertionError("Unrecognized ValType: " + v);
				}
			}

	}

	private static List<String> cloneList(List<String> l) {
		List<String> clone = new LinkedList<String>();
		clone.addAll(l);
		return clone;
	}
}
