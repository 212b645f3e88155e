package com.briretia.common.io.store;

import org.w3c.dom.Document;

/**
 * Record whose content is a DOM document.
 */
public class XmlRecord implements Record {
    
    /** XML String which should be used to represent a null value in XmlRecord
     * collection.
     */
    public static String nullString = "__NULL__";
    
    
    /**
     * Neither argument is checked, so a null document or key is stored as given.
     */
    public XmlRecord(Document document, String primaryKey) {
        this.xmlDocument = document;
        this.setPrimaryKey(primaryKey);
    }
    
    /**
     * Field initializers run before the constructor body, so these null defaults never overwrite
     * the constructor's values.
     */
    Document xmlDocument = null;
    /** Used to uniquely identify the document in a store. */
    String primaryKey = null;
    
    /**
     * Used to uniquely identify the document in a store.
     */
    @Override
    public String getPrimaryKey() {
        return primaryKey;
    }

    /**
     * Set the primary key for this record.
     * @param primaryKey the key identifying the document
     */
    private void setPrimaryKey(String primaryKey) {
        this.primaryKey = primaryKey;
    }

    
    @Override
    public Document getContent() {
        return xmlDocument;
    }
    
}
