package com.briretia.common.config;

/** Defines default file names used by jobs. Many of these may not
 * remain constant, and should be explicitly given in configs.
 */
public final class Files {

  
  public static final String DEFAULT_GLOBAL_FILENAME = "global.cfg.default";
  public static final String LOCAL_GLOBAL_FILENAME = "global.cfg";
  public static final String COLLECTION_FILENAME = "collection.cfg";
  public static final String DEFAULT_COLLECTION_CONFIG_FILENAME = "collection.cfg.default";
  /**
   * Same name as COLLECTION_FILENAME. Config reads this one from conf itself and the collection
   * file from conf/<collection>.
   */
  public static final String SHARED_COLLECTION_CONFIG_FILENAME = "collection.cfg";
  public static final String FACETED_NAVIGATION_CONFIG_FILENAME = "faceted_navigation.cfg";
  public static final String REPORTING_BLACKLIST_CONFIG_FILENAME = "reporting-blacklist.cfg";

  /**
   * Config.getLastUpdated switches on these, so a new constant needs a matching case there.
   */
  public enum Types {
   DEFAULT_GLOBAL,
   LOCAL_GLOBAL,
   COLLECTION
  };
  
}
