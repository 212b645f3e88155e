package com.briretia.common.config;

// TODO Split this class into multiple classes based on filtration/gathering/... and functionality

/**
 * <p>Config keys as defined in conf/global.cfg and conf/collection.cfg
 * along with some constants.</p>
 *
 * <p>For configuration options without default values, the corresponding
 * fields should not be {@code null} after the configuration object
 * is created.</p>
 */
public final class Keys {

    /** Name of the service */
    public static final String SERVICE_NAME = "service_name";

    /** data root directory */
    public static final String DATA_ROOT = "data_root";

    /** Collection root directory */
    public static final String COLLECTION_ROOT = "collection_root";

    /** Type of the collection (ex: web, custom, ...) -- Required */
    public static final String COLLECTION_TYPE = "collection_type";

    /** Flag to indicate whether profiles are enabled */ 
    public static final String PROFILES_ENABLED = "profiles_enabled";

    /** Chosen query processor class */
    public static final String QUERY_PROCESSOR = "query_processor";

    /** Key for the last updated timestamp property */
    public static final String LAST_UPDATED = "LAST_UPDATED";

    /** Connector servlets access restriction to specified domains */
    public static final String CONNECTOR_SERVLET_ACCESS_RESTRICTION =
        "admin.connector.servlets.access_restriction";

    /** Username to be logged */
    public static final String USERID_TO_LOG = "userid_to_log";


    /**
     * <p>Constants / keys related to the filtering system</p>
     */
    public static final class Filter {

        /** Filter options prefix */
        public static final String PREFIX = "filter";

        /** List of filter classes -- Required */
        public static final String CLASSES = PREFIX + ".classes";

        /** List of regular expressions designed to match specific file types */
        public static final String FILE_TYPE_MAPPED = PREFIX + ".file_type_mapped";

    }

    /**
     * <p>Constants / keys related to the TRIM system</p>
     */
    public static final class Trim {

        /** Trim options prefix */
        public static final String PREFIX = "trim";

        /** If enabled, pushes TRIM links without deletion or stubbification */
        public static final String DEFAULT_LIVE_LINKS = PREFIX + ".default_live_links";

    }

    /**
     * <p>Constants / keys related to the gathering system</p>
     */
    public static final class Connector {

        /** Connector options prefix */
        public static final String PREFIX = "connector";

        // Maybe split this in 2 classes based on functionality
        // We can possibly use classes themselves to group keys based on common prefix
        // Just like FileCopy provider

        /** Name of the mapping file -- Required */
        public static final String MAPPING_FILENAME = "connector.mapping.filename";

        /** Frequency in milliseconds at which the gatherer should check whether it is possible to close idle thread pool threads. */
        public static final String THREADPOOL_CHECK_DELAY = "connector.threadpool.check_delay";

        /**
         * This is a literal key rather than PREFIX + "...". It happens to start with PREFIX's
         * text, but changing PREFIX would not rename it. The same holds for the other literal
         * "connector." keys in this class.
         */
        public static final String MAXIMUM_CONCURRENT_CONNECTIONS = "connector.maximum_concurrent_connections";

        /**
         * Literal key string "connector.personas.direct_search". It does not depend on PREFIX.
         */
        public static final String PERSONAS_DIRECT_SEARCH = "connector.personas.direct_search";

        /** Handler for managing document storage -- Only required if one wants to override provider default */
        public static final String STORE_CLASS = "connector.store.class";

        /** List of external documents to discover -- Optional */
        public static final String DISCOVER = "connector.discover";

        /**
         * Ends with a dot so a suffix can be appended directly. For example, ADDITIONAL_PREFIX_DOT
         * + "max_files_stored" gives "connector.additional.max_files_stored".
         */
        public static final String ADDITIONAL_PREFIX_DOT = PREFIX + ".additional.";

        /**
         * Resolves to "connector.additional.max_files_stored". This is a different key from
         * FileCopy.MAX_FILES_STORED, which is "filecopy.max_files_stored", so the two are read
         * separately.
         */
        public static final String MAX_FILES_STORED = ADDITIONAL_PREFIX_DOT + "max_files_stored";

        /** Connector to use -- Required */
        public static final String CLASSNAME = "connector.classname";

        /** Regular expression for items to exclude -- Optional */
        public static final String REPOSITORY_EXCLUDE_PATTERN = "connector.repository.exclude_pattern";

        /** Regular expression for items to include -- Optional */
        public static final String REPOSITORY_INCLUDE_PATTERN = "connector.repository.include_pattern";

        /**
         * <p>Constants / keys related to connector credentials</p>
         */
        public static final class Credentials {

            /** Connector credentials options prefix */
            public static final String PREFIX = Connector.PREFIX + ".credentials";

            /**
             * Resolves to "connector.credentials.Domain". The capitalised suffix is part of the
             * key string, so any lookup must use this exact text.
             */
            public static final String DOMAIN = PREFIX + ".Domain";

            /**
             * Resolves to "connector.credentials.UserName", with the same capitalisation rule as
             * DOMAIN.
             */
            public static final String USERNAME = PREFIX + ".UserName";

            /**
             * Resolves to "connector.credentials.Password", with the same capitalisation rule as
             * DOMAIN.
             */
            public static final String PASSWORD = PREFIX + ".Password";

        }

    }


    /**
     * <p>Constants / keys related to the filecopy system</p>
     */
    public static final class FileCopy {

        /** FileCopy options prefix */
        public static final String PREFIX = "filecopy";

        /** Regular expression for files to include */
        public static final String INCLUDE_PATTERN = "filecopy.include_pattern";
        /** Regular expression for files to exclude */
        public static final String EXCLUDE_PATTERN = "filecopy.exclude_pattern";

        /** Indicates which filetypes should we fetch from response to include/exclude checks and metadata retrieval */
        public static final String FILETYPES = "filecopy.filetypes";

        /** Number of copied files to store for each collection update */
        public static final String MAX_FILES_STORED = "filecopy.max_files_stored";

        /** Domain used to access files from a distant filecopy repository */
        public static final String DOMAIN = "filecopy.domain";
        /** Username used to access files from a distant filecopy repository */
        public static final String USERNAME = "filecopy.user";
        /** Password for the {@link #USERNAME} user */
        public static final String PASSWORD = "filecopy.passwd";

        /** Filecopy source root directory */
        public static final String SOURCE = "filecopy.source"; // TODO This may need a rename
        /** List of filecopy sources to copy from */
        public static final String SOURCE_LIST = "filecopy.source_list";

        /** Delay between file fetches */
        public static final String REQUEST_DELAY = "filecopy.request_delay";

        /** We take copies of files to allow collection to be updated but not viewed without making whole copies of the collection */
        public static final String CACHE = PREFIX + ".cache";

        /** Storage class supporting old/new security */
        public static final String SECURITY_MODEL = "filecopy.security_model";

        /** Allows to specify which store class to use for storing or retrieving data */
        public static final String STORE_CLASS = "filecopy.store_class";

        /** Whether filecopy is filtering data while copying */
        public static final String INLINE_FILTERING = "filecopy.inline_filtering";

        /** Specifies the compression type (zip, gzip, ...) of the content */
        public static final String COMPRESSION_TYPE = "filecopy.compression_type";


        /**
         * <p>Constants / keys related to the filecopy Novell provider</p>
         */
        public static final class NovellProvider {
            /** Novell options prefix */
            public static final String PREFIX = FileCopy.PREFIX + ".novell";

            /** Novell server name or IP */
            public static final String SERVER = PREFIX + ".server";

            /**
             * Resolves to "filecopy.novell.mount_point". It is built from NovellProvider.PREFIX,
             * which itself is built from FileCopy.PREFIX.
             */
            public static final String MOUNT_POINT = PREFIX + ".mount_point";

        }

    }


    /**
     * <p>Constants / keys related to the analytics system</p>
     */
    public static final class Analytics {

        /** Analytics options prefix */
        public static final String PREFIX = "analytics";

    }


    /**
     * <p>Constants / keys related to the database connector</p>
     */
    public static final class Database {

        /** Database options prefix */
        public static final String PREFIX = "db";

        /** Whether to store documents as a compressed bundle */
        public static final String BUNDLE_STORAGE_ENABLED = PREFIX + ".bundle_storage_enabled";

        /** SQL query to execute on incremental crawls */
        public static final String INCREMENTAL_SQL_QUERY = "db.incremental_sql_query";

        /**
         * Resolves to "db.single_item_sql". Unlike INCREMENTAL_SQL_QUERY, this key has no "_query"
         * suffix, so the name of the constant and the key text differ.
         */
        public static final String SINGLE_ITEM_SQL_QUERY = PREFIX + ".single_item_sql";

        /**
         * Resolves to "db.instant_gather_ids".
         */
        public static final String INSTANT_GATHER_IDS = PREFIX + ".instant_gather_ids";


        /**
         * These are placeholder tokens, not configuration keys. Each begins with "$" and stands
         * for a value inside the SQL text held by the query keys above.
         */
        public static final class SqlTokens {
            /** SQL query token to match the last key of the previous gather -- Must be already set as property value prior to the extraction of incremental items */
            public static final String LAST_MAX_KEY = "$last_max_key";

            /** SQL query token to match the last gather time -- Must be already set as property value prior to the extraction of incremental items */
            public static final String LAST_UPDATE_TIME = "$last_update_time";

            /** (Retriever) SQL query token for the unique key of the item to retrieve */
            public static final String ITEM_ID = "$item_key";
        }

    }


}
