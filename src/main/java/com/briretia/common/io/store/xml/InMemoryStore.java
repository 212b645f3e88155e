package com.briretia.common.io.store.xml;

import com.briretia.common.io.store.Store;
import com.briretia.common.io.store.StoreHints;
import com.briretia.common.io.store.XmlRecord;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * An trivial, in-heap storage implementation. This is simply a wrapper around a
 * HashMap.
 * 
 */
public class InMemoryStore implements Store<XmlRecord> {
    
    /** Store data */
    private HashMap<String, XmlRecord> recordTable = new HashMap<String, XmlRecord>();
    
    /**
     * <p>This method is not supported by the underlying store.</p>
    {@inheritDoc}
     */
    @Override
    public void add(XmlRecord r, Map<String, String> metadata, StoreHints hints) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * <p>This method is not supported by the underlying store.</p>
    {@inheritDoc}
     */
    @Override
    public Map<String, String> getMetadata(String key) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
    {@inheritDoc}
    */
    @Override
    public void add(XmlRecord r) throws IOException {
        // A later record with the same key replaces the earlier one. A null record throws
        // NullPointerException.
        recordTable.put(r.getPrimaryKey(), r);
    }
    
    /**
    {@inheritDoc}
    */
    @Override
    public XmlRecord get(String key) throws IOException {
        // Returns null when the key is absent.
        return recordTable.get(key);
    }
    
    /**
    {@inheritDoc}
    */
    @Override
    public boolean isEmpty() {
        return recordTable.isEmpty();
    }
    
    /**
    {@inheritDoc}
    <p>Operation does not perform any action on the underlying store.</p>
    */
    @Override
    public void flush() {
        // Nothing is persisted; the records live only as long as this object.
        return;
    }
    
    /**
    {@inheritDoc}
    */
    @Override
    public void empty() {
        recordTable.clear();
    }
    
    /**
    {@inheritDoc}
    */
    @Override
    public void delete(String key) throws IOException {
        recordTable.remove(key);
    }
    
    /**
    {@inheritDoc}
    */
    @Override
    public String toString() {
        // Prints every stored record, so output grows with the store.
        return "size=" + recordTable.size() + ", contents="
                + recordTable.toString();
    }

    /** Does nothing. */
    @Override
    public void open() throws IOException {
    }

    /**
    {@inheritDoc}
    */    
    @Override
    public void close() throws IOException {
        // Does nothing
    }

}
