package com.briretia.common.io;

import java.io.Serializable;

/* This class is used to store all the relevant information
   about a document stored in the binary format on disk */
public class StoreInfo implements Serializable {

  /**
   * Changing this value makes previously serialized StoreInfo objects fail to deserialize.
   */
  private static final long serialVersionUID = 6674936044136518180L;

  protected int bundle_number = 0;
  protected int offset = -1;
  protected int size = 0;
  protected int content_length = -1;

  /**
   * Values are stored as given without range checks, so the -1 field defaults never survive
   * construction.
   */
  public StoreInfo(int bundle_number, int offset, int size, int content_length) {
    this.bundle_number = bundle_number;
    this.offset = offset;
    this.size = size;
    this.content_length = content_length;
  }

  public int getBundleNumber() {
    return bundle_number;
  }

  public int getOffset() {
    return offset;
  }

  public int getSize() {
    return size;
  }

  public int getContentLength() {
    return content_length;
  }
}
