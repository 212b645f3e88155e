/*
 * Builds a raw-bytes store rooted at either a view's root or the data root. It picks the class
 * named by filecopy.store_class, and falls back to FlatFileStore when that setting is absent.
 */
package com.briretia.common.io.store.bytes;

import com.briretia.common.config.Config;
import com.briretia.common.io.store.RawBytesRecord;
import com.briretia.common.io.store.Store;

import java.io.IOException;

public class RawBytesStoreFactory {

    private Config config;
    
    public RawBytesStoreFactory(Config config) {
        this.config = config;
    }
    
    public Store<RawBytesRecord> newStoreForView(String forView) 
    throws IOException, ClassNotFoundException {
        
        Store<RawBytesRecord> builtStore = null;
        if (config.hasValue("filecopy.store_class")) {
            // An unknown class name throws ClassNotFoundException. A loadable class that is
            // neither store type leaves builtStore null, so the caller gets null back.
            Class<?> storeClass = Class.forName(config.value("filecopy.store_class"));

            if (storeClass.equals(FlatFileStore.class)) {
                builtStore = new FlatFileStore(config.getViewRoot(forView));
            } else if (storeClass.equals(WarcFileStore.class)) {
                // The view name is passed as the mode, so only a view named offline (any case)
                // opens the WARC file for writing.
                builtStore = new WarcFileStore(config, config.getViewRoot(forView), forView);
            }
        } else {
            builtStore = new FlatFileStore(config.getViewRoot(forView));
        }
        
        return builtStore;
    }

    public Store<RawBytesRecord> newStoreForDataRoot() 
    throws IOException, ClassNotFoundException {
        
        Store<RawBytesRecord> builtStore = null;
        if (config.hasValue("filecopy.store_class")) {
            Class<?> storeClass = Class.forName(config.value("filecopy.store_class"));


            if (storeClass.equals(FlatFileStore.class)) {
                builtStore = new FlatFileStore(config.getDataRoot());
            } else if (storeClass.equals(WarcFileStore.class)) {
                // This method always passes offline as the mode, which WarcFileStore treats as the
                // writing mode.
                builtStore = new WarcFileStore(config, config.getDataRoot(), "offline");
            }
        } else {
            builtStore = new FlatFileStore(config.getDataRoot());
        }
        
        return builtStore;
    }
}
