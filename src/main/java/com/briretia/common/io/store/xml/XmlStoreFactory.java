package com.briretia.common.io.store.xml;

import com.briretia.common.config.Config;
import com.briretia.common.io.store.Store;
import com.briretia.common.io.store.XmlRecord;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.ArrayUtils;

/**
 * Utility class to get an instance of {@link Store} for XML storage. This will read the collection
 * configuration to find the correct class to use depending on the settings.
 */
public class XmlStoreFactory {

    private Config collectionConfig;
    
    /** Supported classes by the factory */
    private String[] supportedClassNames = {
        DatabaseBundleStore.class.getCanonicalName(),
        FlatFileStore.class.getCanonicalName(),
        InMemoryStore.class.getCanonicalName(),
        FolderDeletionWithPadreStore.class.getCanonicalName(),
    };
    
    public XmlStoreFactory(Config collectionConfig) {
        this.collectionConfig = collectionConfig;
    }
    
    /**
     * Get an instance of a {@link Store} for the collection. Views must exist, the folder will be set to the root folder 
     * of the view requested.
     * @param forView View to get XML storage for
     * @return an instance of a store with root directory set to the view folder
     * @throws IOException If there is a problem creating/accessing the folder 
     */
    public Store<XmlRecord> newStore(String forView) throws IOException {
        return buildStore(collectionConfig.getViewRoot(forView), findStoreClass());
    }

    /**
     * Get an instance of a {@link Store} for the collection. The folder will be the collection data folder.
     * @return an instance of a store with root directory set to the collection data folder
     * @throws IOException If there is a problem creating/accessing the folder
     */
    public Store<XmlRecord> newStore() throws IOException {
        return buildStore(collectionConfig.getDataRoot(), findStoreClass());
    }
    
    /**
     * The bundle storage flag wins over connector.store.class. With neither set, FlatFileStore is
     * used.
     */
    private Class<?> findStoreClass() {
        if (collectionConfig.valueAsBoolean("db.bundle_storage_enabled")) {
            return DatabaseBundleStore.class;
        } else if (collectionConfig.value("connector.store.class") != null) {
            // Only names in supportedClassNames are loaded by reflection. The setting must match
            // a canonical class name exactly. Any other value throws
            // UnsupportedOperationException, so arbitrary classes are never instantiated.
            if (ArrayUtils.contains(supportedClassNames, collectionConfig.value("connector.store.class"))) {
                try {
                    return Class.forName(collectionConfig.value("connector.store.class"));
                } catch (ClassNotFoundException cnfe) {
                    throw new UnsupportedOperationException("Unable to initialize class " + collectionConfig.value("connector.store.class") + ":" + cnfe.getMessage());
                }
            } else {
                throw new UnsupportedOperationException("This factory doesn't handle " + collectionConfig.value("connector.store.class"));
            }   
        } else {
            return FlatFileStore.class;
        }
    }
    
    /**
     * Every class that findStoreClass can return needs its own branch here. Adding a store means
     * extending both supportedClassNames and this chain.
     */
    private Store<XmlRecord> buildStore(File storeRoot, Class<?> storeClass) throws IOException {
        if (storeClass.equals(DatabaseBundleStore.class)) {
            return new DatabaseBundleStore(storeRoot);
        } else if (storeClass.equals(FlatFileStore.class)) {
            return new FlatFileStore(storeRoot);
        } else if (storeClass.equals(FolderDeletionWithPadreStore.class)) {
            // This is the only store that also receives the collection configuration.
            return new FolderDeletionWithPadreStore(storeRoot, collectionConfig);
        } else if (storeClass.equals(InMemoryStore.class)) {
            // InMemoryStore ignores storeRoot, so the view or data root is resolved but not used.
            return new InMemoryStore();
        } else {
            throw new UnsupportedOperationException("This factory doesn't handle " + collectionConfig.value("connector.store.class"));
        }
    }

}
