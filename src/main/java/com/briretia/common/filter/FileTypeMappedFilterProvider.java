package com.briretia.common.filter;

import com.briretia.common.config.Config;
import com.briretia.common.config.NoOptionsConfig;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Instances of this class delegate to other filters based on the
 * input file extension. It must be configured in the collection
 * configuration. A line containing:
 * &lt;code&gt;filter.file_type_mapped.Install4JFilterProvider=exe,dmg,sh&lt;/code&gt;
 * defines the filter provider class using the part of the key following the
 * name space ("Install4JFilterProvider" in this example) and the list of file
 * extensions it should be used for.
 */
public class FileTypeMappedFilterProvider 
  extends AbstractFilterProvider {
    private Map<String, Class<?>> typeToFilters;
    private Map<Class<?>, IFilterProvider> filterInstances;

    /**
     * Construct an instance of FileTypeMapped filter
     */
    public FileTypeMappedFilterProvider(PrintStream log, String collectionName) {
        super(log, collectionName);

        typeToFilters = new HashMap<String, Class<?>>();
        filterInstances = new HashMap<Class<?>, IFilterProvider>();
        
        try {
            Config config = new NoOptionsConfig(collectionName);
            config.configureLogging();

            // Iterate through .value() keys
            for (String key : config.valueKeys()) {
                if (key.startsWith("filter.file_type_mapped")) {
                    // found a config item; get class and file extensions
                    String className = key.substring("filter.file_type_mapped".length() 
                                                     + ".".length());
                    Class<?> clazz = Class.forName(FilterProviderFactory.ensureFullyQualifiedName(className));
                    String[] exts = config.value(key).split(",");
                    
                    // Update map
                    for (String ext: exts) {
                        typeToFilters.put("." + ext, clazz);
                        log.println("\tUsing " + clazz.getName() + " to filter '" + ext + "'");
                        
                        // Get instance of filter from the factory unless
                        // we already have one
                        if (filterInstances.get(clazz) == null) {
                            filterInstances.put(clazz, 
                                FilterProviderFactory.buildFilter(className, log, collectionName, ""));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * @see com.briretia.common.filter.IFilterProvider#getOutputDocumentTypeForInputDocumentType(java.lang.String)
     */
    public String getOutputDocumentTypeForInputDocumentType(String documentType) {
        IFilterProvider filter = getFilterInstanceForDocumentType(documentType);
        
        if (filter != null) {
            return filter.getOutputDocumentTypeForInputDocumentType(documentType);            
        } else {
            return null;
        }
    }

    /** @see com.briretia.common.filter.IFilterProvider#filterFile(java.io.File, java.io.File, java.lang.String)
     */
    public boolean filterFile(File input, File output, String documentType)
        throws Exception {

        IFilterProvider filter = getFilterInstanceForDocumentType(documentType);
        
        if(filter != null) {
            return filter.filterFile(input, output, documentType);
        } else {
            return false;
        }
    }

    /** @see com.briretia.common.filter.IFilterProvider#filterStream(java.io.InputStream, java.io.OutputStream, java.lang.String)
     */
    public boolean filterStream(InputStream input, OutputStream output, String documentType)
        throws Exception {

        IFilterProvider filter = getFilterInstanceForDocumentType(documentType);
    
        if(filter != null) {
            return filter.filterStream(input, output, documentType);
        } else {
            return false;
        }
    }
    
  public boolean filterFile(File input, File output, String documentType, String url)
    throws Exception {
    IFilterProvider filter = getFilterInstanceForDocumentType(documentType);
    if (filter != null) {
      return filter.filterFile(input, output, documentType, url);
    } else {
      return false;
    }
  }

  public boolean filterStream(InputStream input, OutputStream output,
      String documentType, String url)
    throws Exception {
    IFilterProvider filter = getFilterInstanceForDocumentType(documentType);
    if(filter != null) {
      return filter.filterStream(input, output, documentType, url);
    } else {
      return false;
    }
  }

    /**
     * Return the instance for a given document type
     * @param documentType Document type
     * @return Underlying IFilterProvider instance
     */
    private IFilterProvider getFilterInstanceForDocumentType(String documentType) {
        if (typeToFilters.get(documentType) != null
            && filterInstances.get(typeToFilters.get(documentType)) != null) {
            return filterInstances.get(typeToFilters.get(documentType));
        } else {
            return null;
        }
    }

}
