package com.briretia.common.config;

/** Defines default values expected by Jobs. These may not remain constant,
 * and should be explicitly given in configs.
 */
public final class DefaultValues {

  /**
   * View names are directory names under collection_root. Config builds the log path from
   * VIEW_OFFLINE.
   */
  public static final String VIEW_LIVE = "live";
  public static final String VIEW_OFFLINE = "offline";
  public static final String VIEW_FOLDER_DATA = "data";
  public static final String VIEW_FOLDER_SECONDARY_DATA = "secondary-data";

  public static final String FOLDER_IDX = "idx";
  public static final String INDEXFILES_PREFIX = "index";
  public static final String FOLDER_BIN = "bin";
  /**
   * Same text as VIEW_FOLDER_DATA. Config uses this constant for <collection_root>/<view>/data.
   */
  public static final String FOLDER_DATA = "data";
  public static final String FOLDER_CONF = "conf";
  public static final String FOLDER_LOG = "log";

  public enum UserIdToLog { ip, ip_hash, nothing }

  public static final String NO_RESTRICTION = "no_restriction";
  public static final String NO_ACCESS = "no_access";

  // TODO: rename me (make it generic halt file name)
  public static final String STOP_FILENAME = "stop_update.txt";

  /**
   * Default values and settings for the Connectors.
   */
  public static final class Connector {
    /** User mapping file to find an ACL's base name */
    public static final String MAPPING_FILENAME_ITEMNAME =
        "item.itemname";
    /** User mapping file to find content's ID */
    public static final String MAPPING_FILENAME_CONTENTID =
        "content.identifier";

    /** Whether or not direct persona search is enabled by default */
    public static final boolean PERSONAS_DIRECT_SEARCH = true;
  }
  public static final class FileCopy {

      public static final String SECURITY_MODEL_NTFS = "ntfs";
      public static final String SECURITY_MODEL_NOVELL = "novell";
  }
}
