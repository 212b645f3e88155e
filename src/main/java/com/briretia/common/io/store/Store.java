package com.briretia.common.io.store;

import java.io.IOException;
import java.util.Map;

/** Interface for classes capable of storing records */ 
public interface Store<T extends Record> {

    /** Opens the underlying store */
    public void open() throws IOException;

    /** Closes the store */
    public void close() throws IOException;
    
    /** Adds a record to the store */
    public void add(T record) throws IOException;

    /** Adds a record to the store with extra fields in a map, keeping the data
     * separate from the metadata.
     */
    public void add(T record, Map<String,String> other, StoreHints hints) throws IOException;
    
    /** Fetches a record based on primary key */
    public T get(String primaryKey) throws IOException;

    /** Fetches the metadata of a record based on its primary key */
    public Map<String,String> getMetadata(String primaryKey) throws IOException;

    /** Deletes all the records in the store */
    public void empty() throws IOException;

    /** Checks if the store is empty
     * @return true if the store is empty, false otherwise
     */
    public boolean isEmpty() ;
    
    /** Deletes the record associated with the given primaryKey */
    public void delete(String primaryKey) throws IOException;
    
    /** Flushes the store */
    public void flush() throws IOException;
}
