/*
 * Collects boolean flags a caller passes to Store.add. The with-methods chain by returning this,
 * and a flag never set reads as false.
 */
package com.briretia.common.io.store;

import java.util.HashMap;
import java.util.Map;

public class StoreHints {
	
	public enum Hints {
		filtered, 
		fromCache;
	}

	private final Map<Hints,Boolean> hints = new HashMap<Hints,Boolean>();
	
	public StoreHints withFiltered(final boolean filtered) {
		hints.put(Hints.filtered,filtered);
		return this;
	}
	
	public StoreHints withFromCache(final boolean fromCache) {
		hints.put(Hints.fromCache, fromCache);
		return this;
	}
	
	public boolean filtered() {
		// A missing entry yields null, which equals() treats as false.
		return Boolean.TRUE.equals(hints.get(Hints.filtered));
	}

	public boolean fromCache() {
		return Boolean.TRUE.equals(hints.get(Hints.fromCache));
	}
	

}
