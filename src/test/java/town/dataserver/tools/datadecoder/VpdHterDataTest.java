/*
 * Each test turns a hex string into a blob through decode, decodes it from offset 2 with a fresh
 * VpdHterData, and compares the "§"-joined text with the expected entries. Two tests also check
 * the consumed length that the decoder writes back into offLenStretch[1]. CART and CART_TEXT are
 * shared by the mount info and mount failure tests, so a change to that layout has to be made in
 * both strings.
 */
package town.dataserver.tools.datadecoder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * One test a job of ../shared/JOBS.md, each on a blob written in hex that starts with the two bytes
 * the decoder reads before the offset (2) and ends with the two it reads after the last section.
 */
class VpdHterDataTest {
    // volser to fw level, the first 44 bytes of mount info and mount failure alike
    private static final String CART = "564F4C3030312020 534E3132333435363738 1A 2B 04 4D414B45522020202020 3C 180C1F 5352562020 46314132 ";
    /**
     * Expected text for CART: 564F4C303031 reads as VOL001 with its blanks trimmed, 180C1F gives
     * mfg date 241231 as three decimal pairs, and 1A, 2B and 3C print as hex.
     */
    private static final String CART_TEXT = "volser: VOL001§cart SN: SN12345678§cart type: 0x1A§cart format: 0x2B§partitions: 4§cart mfgr: MAKER§"
            + "media ver: 0x3C§mfg date: 241231§servo mfg: SRV§fw level: F1A2§";
    private static final String CONDITIONS_TEXT = "drv threads: 10§media threads: 20§max temp: 45§min temp: 15§max humid: 80§min humid: 20§";

    /**
     * Only plain blanks are removed, and an odd number of hex digits leaves the last digit unread
     * because the length is halved.
     */
    private static String decode(int[] offLenStretch, String hex) {
        hex = hex.replace(" ", "");
        byte[] blob = new byte[hex.length() / 2];
        for (int i = 0; i < blob.length; i++) {
            blob[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new VpdHterData().decodeData(null, null, null, blob, offLenStretch, null, null);
    }

    @Test
    void framingReadsTheFlaggedHeaderAndOnlyTheDeclaredSections() {
        int[] offLenStretch = {2, 0};
        // With flag 00E0 the header carries priority, stime and etime, and 00000E10 is 3600
        // seconds, so etime prints 01:00:00. The section length 0007 covers only the 8010 section,
        // so 8011 is never printed.
        assertEquals("priority: 05§stime: 1970-01-01 00:00:00§etime: 1970-01-01 01:00:00§TER field 8010 -- TER_Field_Servo§",
                decode(offLenStretch, "0000 00E0 05 00000000 00000E10 0007 8010 0300 0001 00 8011 0300 0001 00 0000"));
        assertEquals(18, offLenStretch[1]);
    }

    @Test
    void framingSkipsA8114BlockAndCountsIt() {
        int[] offLenStretch = {2, 0};
        // With flag 0000 no header entries appear, and the 8114 block adds no line to the text but
        // is expected to count toward the consumed 32.
        assertEquals("TER field 8010 -- TER_Field_Servo§TER field 8011 -- TER_Field_LocErrors§",
                decode(offLenStretch, "0000 0000 0016 8010 0300 0001 00 8114 0300 0002 ABCD 8011 0300 0001 00 0000"));
        assertEquals(32, offLenStretch[1]);
    }

    @Test
    void framingMovesOnByTheHeaderSizeAndStopsAtAZeroLength() {
        // The first 8010 has 0400 in its second word and one extra byte after its header, which
        // the decoder must step over. The second 8010's flag 80 gives stop writes, and 8012 with
        // length 0000 ends decoding, so the trailing 8011 never shows.
        assertEquals("TER field 8010 -- TER_Field_Servo§TER field 8010 -- TER_Field_Servo§stop writes: 2§",
                decode(new int[] {2, 0}, "0000 0000 001E 8010 0400 0001 00 00 8010 0300 0003 80 0002 8012 0300 0000 8011 0300 0001 00 0000"));
    }

    @Test
    void measurementSplitsNibblesAndPadsTheRawDump() {
        // Byte 21 splits into direction 2 (high nibble) and type 1 (low nibble). The 17 raw bytes
        // put sixteen on the first dump line and the last on its own line after ten blanks.
        assertEquals("TER field 8001 -- TER_Field_SNRa§direction:  2§type:  1§chan: 5§row: 7§"
                + "raw data: 00 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F§          10§",
                decode(new int[] {2, 0}, "0000 0000 001A 8001 0300 0014 21 05 07 000102030405060708090A0B0C0D0E0F 10 0000"));
    }

    @Test
    void mountInfoWithOptionalTailsAndDriveMountInfo() {
        String mount = CART + "00000064 0000000A 00000014 2D 0F 50 14";
        String mountText = CART_TEXT + "motion meters: 100§" + CONDITIONS_TEXT;
        // 820D repeats the 60-byte mount info and adds six bytes: flag C0, then 07 and 000003E8,
        // which give hidden mounts 7 and high tension motion meters 1000.
        assertEquals("TER field 800D -- TER_Field_MountInfo§" + mountText
                + "TER field 820D -- TER_Field_MountInfo_V2§" + mountText + "hidden mounts: 7§high tension motion meters: 1000§"
                + "TER field 830D -- TER_Field_MountInfo_V2§Drive SN: DRIVE0000001§Drive type: 0x05§fw level:D3E4§cart format :0x2B§"
                + "partitions: 2§motion meters: 200§drv threads: 17§media threads: 34§max temp: 40§min temp: 16§max humid: 60§min humid: 30§"
                + "high tension motion meters: 9§",
                decode(new int[] {2, 0}, "0000 0000 00B8 800D 0300 003C " + mount + " 820D 0300 0042 " + mount + " C0 07 000003E8"
                + " 830D 0300 0028 445249564530303030303031 05 44334534 2B 02 000000C8 00000011 00000022 28 10 3C 1E 40 00000009 0000"));
    }

    @Test
    void countersShowTheEntriesTheirFlagByteChooses() {
        // Each field's flag byte (A4, 58, E0) picks the counters that follow. In 8011, 0102 reads
        // as last perm wrap 258, and ABCD prints as lower-case hex.
        assertEquals("TER field 800E -- TER_Field_Write§datasets: 16§megabytes: 1024§perm servo errors: 3§SPE: 4§"
                + "TER field 800F -- TER_Field_Read§datasets: 32§perm data errors: 5§temp data errors: 6§temp servo errors: 7§"
                + "TER field 8010 -- TER_Field_Servo§stop writes: 1§rewrite count: 2§servo resets: 3§"
                + "TER field 8011 -- TER_Field_LocErrors§last perm wrap: 258§last perm region: 3§last perm FSC: abcd§"
                + "last hidden FSC: 1234§count last hidden FSC: 5§relative lpos: 6§"
                + "TER field 8012 -- TER_Field_QKCheck§clean flag: 0x7F§cart error  flag: 0xbeef§Tape Alert Flags:  0102030405060708§",
                decode(new int[] {2, 0}, "0000 0000 005C 800E 0300 000D 00000010 A4 00000400 0003 0004"
                + " 800F 0300 000F 00000020 58 0005 00000006 00000007 8010 0300 0009 E0 0001 00000002 0003"
                + " 8011 0300 000D E0 0102 03 ABCD 1234 05 00000006 8012 0300 000C E0 7F BEEF 0102030405060708 0000"));
    }

    @Test
    void summariesFollowTheirChainedFlagBytes() {
        assertEquals("TER field 8014 -- TER_Field_MediaSum§Cart Gen:  5§servo mfg:SRV§datasets write: 1§megabytes write: 2§"
                + "data write perms: 3§servo write perms: 4§data write temps: 5§servo write temps: 6§write SPEs: 7§"
                + "datasets read: 8§read SPEs: 9§stop writes: 11§write skips: 12§servo resets: 13§motion meters: 14§"
                + "TER field 8015 -- TER_Field_CleanSum§mounts between cleans: 1§mounts since last clean: 2§"
                + "meters proc between cleans: 3§meters proc since last perf clean: 4§mounts between perf clean: 12§"
                + "megabytes proc since last perf clean: 5§"
                + "megabytes proc between perf cleans: 6§num usage cleans: 7§num perf cleans: 8§num FSC cleans: 9§num cleans: 10§"
                + "clean reason: 0B§",
                decode(new int[] {2, 0}, "0000 0000 0089 8014 0300 0059 05 5352562020 FF 0000000000000001 0000000000000002"
                + " 00000003 00000004 0000000000000005 0000000000000006 00000007 83 0000000000000008 00000009"
                + " F0 0000000B 000000000000000C 0000000D 000000000000000E"
                + " 8015 0300 0024 E7 0001 0002 00000003 00000004 0000000C C1 00000005 00000006 F8 0007 0008 0009 000A 0B 0000"));
    }

    @Test
    void mountFailureCountersAndTapeAlertDump() {
        // Mount failure reuses CART but has no motion meters before the conditions, and it ends
        // with the two-byte failure fsc.
        String failure = CART + "0000000A 00000014 2D 0F 50 14 ABCD";
        String failureText = CART_TEXT + CONDITIONS_TEXT + "failure fsc: ABCD§";
        // After the D4 flag, 8016 has four one-byte failure counts, while 8216 carries C0, clean
        // flag 01 and an eight-byte tape alert dump.
        assertEquals("TER field 8016 -- TER_Field_MountFailure§" + failureText
                + "mount failure count: 1§unmount failure count: 2§unthread failure count: 3§pick failure count: 4§"
                + "TER field 8216 -- TER_Field_MountFailure§" + failureText + "clean flag: 0x01§tape alert field: 01 02 03 04 05 06 07 08§",
                decode(new int[] {2, 0}, "0000 0000 008F 8016 0300 003F " + failure + " D4 01 02 03 04"
                + " 8216 0300 0044 " + failure + " C0 01 0102030405060708 0000"));
    }

    @Test
    void unknownTypeIsDumpedWithItsHeader() {
        // An unknown type is dumped as hex, its six header bytes ahead of its three data bytes.
        assertEquals("TER field 8099 -- TER_unknown§80 99 03 00 00 03 01 02 03§",
                decode(new int[] {2, 0}, "0000 0000 0009 8099 0300 0003 010203 0000"));
    }
}
