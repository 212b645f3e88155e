package com.briretia.common.filter;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public interface IJavaFilter {

  /**
   * <p>
   * Main filter method. Pulls content from the input file, filters it,
   * then writes the resulting content to the specified output file.
   * </p>
   * @param input input file.
   * @param output output file.
   * @return true if filter succeeded, false otherwise.
   * @throws Exception in the event of a filtering failure.
   */
  public boolean filterFile(File input, File output) throws Exception;

  /**
   * <p>
   * Main filter method. Pulls content from the input stream, filters it,
   * then writes the resulting content to the output stream.
   * </p>
   * @param input source of content to be filtered.
   * @param output destination of filtered content.
   * @return true if filter succeeded, false otherwise.
   * @throws Exception in the event of a filtering failure.
   */
  public boolean filterStream(InputStream input, OutputStream output) throws Exception;

  /**
   * <p>
   * Main filter method. Pulls content from the input stream, filters it,
   * then writes the resulting content to the output stream.
   * </p>
   * @param input source of content to be filtered.
   * @param output destination of filtered content.
   * @param optionalModifiedDate optional modification time of the input.
   * @param optionalExtraMetadata optional extra metadata for the input.
   * @return true if filter succeeded, false otherwise.
   * @throws Exception in the event of a filtering failure.
   */
  public boolean filterStream(InputStream input, OutputStream output,
      long optionalModifiedDate, String optionalExtraMetadata) throws Exception;
}
