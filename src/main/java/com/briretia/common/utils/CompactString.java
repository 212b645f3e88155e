package com.briretia.common.utils;

import java.io.Serializable;

//-----------------------------------------------------------------------------
// CompactString.java - A compact string representation for use instead of
// JAVA String instances
//
// A CompactString object is just like a JAVA String but it has a different
// internal storage representation: a byte[] array instead of the char[] array
// used by the JAVA String class.
//
// Methods are provided to convert from a JAVA String to a CompactString and 
// back again if necessary.
//-----------------------------------------------------------------------------

public final class CompactString implements Serializable
{    
    // Data members
    private byte[] value       = null;
    /**
     * 0 means not yet computed, so a string whose hash really is 0 recomputes it on every call.
     */
    private int    hash_code   = 0;

    // Serialization id for this class
    private static final long serialVersionUID = -607525441893396335l;
    
    //-------------------------------------------------------------------------
    // CompactString constructors
    //-------------------------------------------------------------------------
  
    public CompactString(byte[] input)
    {
        // Just set up a new array of bytes to hold the number of bytes in
        // the new input array
        value = new byte[input.length];
        
        // Copy the input bytes into the new array
        System.arraycopy(input,0,value,0,value.length);            
    }

    /**
     * Non-ASCII characters become '?' under US-ASCII, so strings that differ only in such
     * characters are equal. On an exception such as null input, value stays null and later method
     * calls throw NullPointerException.
     */
    public CompactString(String input)
    {
   	try
    	{
	    // Try and get a byte array for a basic US ASCII string
            value = input.getBytes("US-ASCII");
	}
    	catch (Exception e) 
	{            
	}
    }
      
    @Override
    public boolean equals(Object object)
    {
    	if (this == object)
	{
	    return true;
	}
	else
	{
            if (object != null) 
	    {
                if (object.getClass() == this.getClass())
                {
                    // Down cast the input object
                    CompactString other = (CompactString) object;              
              
                    // Compares lengths first, then bytes from last to first, returning false at
                    // the first mismatch.
                    int n = value.length;

                    if (n == other.length()) 
                    {
                    	// Check each byte while we still have bytes
      			while (n-- != 0)
                    	{
                            if (value[n] != other.value[n]) return false;
      			}

                      	return true;
                    }
                    else
                    {
                      	return false;
                    }
              	}
              	else
                    return false;
            }
            else
	    {
      	        return false;
      	    }
    	}
    }
    
    public byte[] getBytes()
    {
    	// Returns the internal array, not a copy. Changing it changes equality, and a hash_code
    	// already cached is not updated.
    	return value;
    }

    //-------------------------------------------------------------------------
    // The hashcode is computed like that of a String object:
    // 
    //   s[0]*31^(n-1) + s[1]*31^(n-2) + ... + s[n-1]
    // using int arithmetic, where s[i] is the i-th byte of the string, n is 
    // the length of the string, and ^ indicates exponentiation. 
    //-------------------------------------------------------------------------

    @Override
    public int hashCode()
    {
        int hash = hash_code;

        if (hash == 0)
        {
            // Bytes are signed, so values above 127 add negatively and the result differs from
            // String.hashCode for such text. Example: the bytes of "ab" give 97*31+98 = 3105.
            int string_length = value.length;
      
            for (int i = 0; i < string_length; i++) 
            {
                // We compute the hash code like a JAVA String
                hash = 31*hash + value[i];
            }
      
            hash_code = hash;
        }
    
        return hash;  
    }

    public int length()
    {
        return value.length;
    }

    @Override
    public String toString()
    {
        // Decodes with the platform default charset.
        return new String(value);
    }
}
