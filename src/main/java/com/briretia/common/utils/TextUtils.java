package com.briretia.common.utils;

import java.io.PrintWriter;
import java.util.regex.Pattern;

/**
 * Utility text handling methods.
 *
 */

public final class TextUtils
{

  public static final Pattern MATCH_QM = Pattern.compile("\\?");
  public static final Pattern MATCH_DOT = Pattern.compile("\\.");
  public static final Pattern MATCH_PLUS = Pattern.compile("\\+");
  public static final Pattern MATCH_DOLLAR = Pattern.compile("\\$");

  /**
   * Print the MD5 signature as a hexadecimal ASCII string to the given
   * java.io.PrintWriter.
   * 
   * @param pw
   *          the PrintWriter to which the signature is printed
   * @param signature
   *          the byte array MD5 signature
   */
  public static void printSignature( PrintWriter pw, byte[] signature )
  {
    String s = "";

    for ( int i = 0; i < signature.length; i++ ) {
      byte b = signature[i];
      // Masking with 0xFF maps a negative byte to 0..255. The leading "0" plus the last two
      // characters pads single digits. For example, byte -1 gives "ff" and byte 10 gives "0a".
      s = "0" + Integer.toHexString( 0xFF & b );
      pw.print( s.substring( s.length() - 2 ) );
    }
    pw.flush();
  }

  /**
     * Converts the given MD5 signature into a string that can be stored in
     * a database etc
     * 
     * @param signature
     *          the byte array MD5 signature
     */
  public static String getSignatureString( byte[] signature )
  {
    String s = "";
    String signatureString = "";
    for ( int i = 0; i < signature.length; i++ ) {
      byte b = signature[i];
      s = "0" + Integer.toHexString( 0xFF & b );
      // Same two-digit encoding as printSignature, so a 16-byte MD5 gives a 32-character string.
      signatureString += s.substring( s.length() - 2 );
    }

    return signatureString;
  }

  /**
   * Quotes the given String so that the original string is matched
   * literally in regular expression searches.
   *
   * @param original the String to quote
   * @return the given String quoted as a literal regular expression
   */
  public static String escapeSpecialRegExpChars(String original)
  {
    return Pattern.quote(original);
  }
}
