package com.briretia.common.utils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Dummy cache, which does nothing.
 */
public class DummyObjectCache extends ObjectCache {

	/**
	 * default UID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * does nothing
	 */
	@Override
	public void close() {
	}

	/**
	 * returns false
	 */
	@Override
	public boolean contains(Object object) {
		// put stores nothing, so no key is ever present.
		return false;
	}

	/**
	 * returns an empty Set
	 */
	@Override
	public Set<Object> entrySet() {
		// A new set is returned on each call, so changes by one caller do not show in another.
		return new HashSet<Object>();
	}

	/**
	 * returns null
	 */
	@Override
	public Object get(Object key) {
		return null;
	}

	/**
	 * returns false
	 */
	@Override
	public boolean isEmpty() {
		return false;
	}

	/*
	 * does nothing
	 */
	@Override
	public void put(Object key, Object value) {
	}

	/**
	 * returns null
	 */
	@Override
	public Object remove(Object key) {
		return null;
	}

	/**
	 * returns true
	 */
	@Override
	public boolean restore(String filename) {
		// Reports success, so callers that restore go on as if the cache were restored.
		return true;
	}

	/**
	 * returns true
	 */
	@Override
	public boolean restore() {
		return true;
	}

	/*
	 * does nothing
	 */
	@Override
	public void setUp(String cacheName, int initialCapacity,
			int maxCacheSize, String diskFilename, boolean storeValues) {
	}

	/**
	 * never has any contents (0)
	 */
	@Override
	public int size() {
		return 0;
	}

	/**
	 * displays cache's name 
	 */
	@Override
	public String toString() {
		return "DummyObjectCache";
	}

	/**
	 * returns an empty set
	 */
	@Override
	public Collection<Object> values() {
		return new HashSet<Object>();
	}

}
