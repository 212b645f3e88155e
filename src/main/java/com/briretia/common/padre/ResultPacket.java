/*
 * Holds the XML element names for results and the result packet.
 */
package com.briretia.common.padre;

public class ResultPacket {

    public static final class Schema {
        public static final String RESULTS = "results";
        public static final String RESULT_PACKET = "PADRE_result_packet";
    }
}
