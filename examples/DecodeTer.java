import town.dataserver.tools.datadecoder.VpdHterData;

/**
 * Does the caller's part for one TER field: builds the blob from hex, decodes the field that
 * starts at OFFSET and prints each entry on its own line, then the consumed length.
 * Run after the build: java -cp target/classes examples/DecodeTer.java OFFSET HEX...
 */
public class DecodeTer {
    public static void main(String[] args) {
        int offset = Integer.parseInt(args[0]);
        StringBuffer hex = new StringBuffer();
        for (int i = 1; i < args.length; i++) {
            // Whitespace is dropped, so the hex may be split across arguments or grouped, as "0000
            // 00E0".
            hex.append(args[i].replaceAll("\\s", ""));
        }
        // An odd trailing hex digit is ignored. A pair that is not hex throws
        // NumberFormatException.
        byte[] blob = new byte[hex.length() / 2];
        for (int i = 0; i < blob.length; i++) {
            blob[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // The decoder writes the number of bytes it consumed into the second slot.
        int[] offLenStretch = {offset, 0};
        String line = new VpdHterData().decodeData(null, null, null, blob, offLenStretch, null, null);
        for (String entry : line.split("\u00a7")) {
            System.out.println(entry);
        }
        System.out.println("consumed: " + offLenStretch[1]);
    }
}
