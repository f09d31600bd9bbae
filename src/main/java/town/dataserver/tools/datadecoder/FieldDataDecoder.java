package town.dataserver.tools.datadecoder;

import java.util.HashMap;

import town.dataserver.blobdecoder.EventElement;

/**
 * A decoder for one field of an event blob. It reads the field that starts at offLenStretch[0],
 * writes the bytes it consumed into offLenStretch[1] and returns the field as text.
 */
public interface FieldDataDecoder {
    /**
     * The caller sets offLenStretch[0] and reads the consumed length from offLenStretch[1]
     * afterwards.
     */
    String decodeData(EventElement event, HashMap fields, String eventName, byte[] blob, int[] offLenStretch, boolean[] highlight, final int[] gups);
}
