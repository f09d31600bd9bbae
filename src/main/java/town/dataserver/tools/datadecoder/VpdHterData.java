/*
 * Decodes one binary record from a byte array into readable text, one "label: value" item after
 * another, each ended by the "§" sign. decodeData reads a two-byte header whose flag byte selects
 * an optional priority and optional time stamps. It then reads a size word that bounds a run of
 * tagged sections. Each section carries a two-byte code, a header-length byte and a data length,
 * and the code picks either a fixed layout or a flag-driven list of optional values. fieldName
 * supplies the label for each section's title. The caller passes the start offset in
 * offLenStretch[0] and gets the number of bytes consumed back in offLenStretch[1].
 */
package town.dataserver.tools.datadecoder;

import java.util.HashMap;

import town.dataserver.blobdecoder.EventElement;
import town.dataserver.tools.DataFormat;

/**
 * Holds no fields, so one instance can serve any number of calls; all position tracking lives in
 * locals of decodeData and in the offLenStretch array supplied by the caller.
 */
public class VpdHterData implements FieldDataDecoder {
    /**
     * Works in three stages: the two-byte record header and its optional items, the size word,
     * then the section loop. The loop runs until the bytes counted by the size word are used up or
     * a section reports a non-positive length. offLenStretch[0] must hold the offset of the record
     * header and is only read. offLenStretch[1] is overwritten with the consumed length. Section
     * titles and values are appended to one buffer in the order they appear in the data.
     */
    @Override
    public String decodeData(EventElement event, HashMap fields, String eventName, byte[] blob, int[] offLenStretch, boolean[] highlight, final int[] gups) {
        // Ends every appended item, section titles and hex dumps included, so the result is a
        // single string of items separated by this sign.
        final String delim = "§";
        // offset first points at the record header and then at the first byte after it; length
        // counts the bytes of optional header items read so far.
        int offset, length;
        // bitmask is shared by all section cases for their flag bytes and is reassigned before
        // each use, so no flag value carries from one section into the next.
        int bitmask, headerFlags;
        StringBuffer sb = new StringBuffer();

        // Start of the record header as given by the caller.
        offset = offLenStretch[0];
        DataFormat.getValueAsShortMoto(blob, offset - 2);

        // The second header byte is a flag set: bit 0x80 adds a one-byte priority, 0x40 a
        // four-byte start time and 0x20 a four-byte end time, always in that order. Masking with
        // 0xff keeps the value in 0..255.
        headerFlags = blob[offset + 1] & 0x000000ff;

        length = 0;
        // Step over both header bytes so the optional items begin right after them.
        offset += 2;

        // Priority is a single byte printed as hex and adds 1 to length.
        if ((headerFlags & 0x80) != 0) {
            sb.append("priority: " + DataFormat.getHEXCHAR(blob[offset]) + delim);
            length++;
        }
        // Each time value is read at offset + length, so it lands after whichever earlier items
        // are present: with flags 0xC0 the start time is at offset+1..offset+4, with 0x40 alone at
        // offset..offset+3.
        if ((headerFlags & 0x40) != 0) {
            sb.append("stime: " + DataFormat.getValueAsTimeSince1970(blob, offset + length, 0L) + delim);
            length += 4;
        }
        // With flags 0xE0 the end time sits at offset+5..offset+8 and length ends at 9.
        if ((headerFlags & 0x20) != 0) {
            sb.append("etime: " + DataFormat.getValueAsTimeSince1970(blob, offset + length, 0L) + delim);
            length += 4;
        }



        // The size word comes right after the optional items; it counts the section bytes that
        // follow it, not its own two bytes.
        int fieldStart = offset + length;
        // A size word of 0 makes sectionEnd equal sectionStart, so the loop never runs and only
        // the header items are returned.
        int fieldTotalSize = DataFormat.getValueAsShortMoto(blob, fieldStart);
        int fieldLength = 2;
        // Consumed length = section bytes + optional header items + the two-byte size word; for
        // example, flags 0x40 and a size word of 100 give 100 + 4 + 2 = 106. The two record header
        // bytes are not part of this sum.
        offLenStretch[1] = fieldTotalSize + length + fieldLength;
        fieldStart += fieldLength;
        // lengthLeft only fixes sectionEnd here; later it is reused for the length of a skipped
        // 0x8114 block, which does not move the end bound.
        int lengthLeft = fieldTotalSize;
        int skipHeaderSize = 0;
        // sectionStart walks forward section by section, while sectionEnd stays fixed for the
        // whole loop.
        int sectionStart = fieldStart;
        int sectionEnd = sectionStart + lengthLeft;
        // Each pass decodes one section: a two-byte code at +0, a header-length byte at +2, a
        // two-byte data length at +4, then the data at sectionStart + headerSize.
        while (sectionStart < sectionEnd) {
            int sectionHdr = DataFormat.getValueAsShortMoto(blob, sectionStart);
            // offset of the section data from the section start
            int headerSize = blob[sectionStart + 2] + 3;
            // With a header-length byte of 3 the data starts 6 bytes after the section start, just
            // past this length at +4..+5; the length counts data bytes only.
            int sectionLength = DataFormat.getValueAsShortMoto(blob, sectionStart + 4);
            // A non-positive length ends the walk early; any sections after it are not decoded and
            // the consumed length stays as already set.
            if (sectionLength <= 0) {
                break;
            }

            // Every section, known or not, first gets a title item with its code as four hex
            // digits and the label from fieldName.
            sb.append(String.format("TER field %04X -- %s" + delim, sectionHdr, this.fieldName(sectionHdr)));

            // Each case indexes from sectionStart + headerSize, the first data byte. Cases with
            // flag bytes keep a running cursor so each present item follows the previous one. The
            // if blocks must therefore stay in descending bit order to match the data, and each
            // cursor step must equal the width just read.
            switch (sectionHdr) {
                case 0x8001: // TER_Field_SNRa
                case 0x8002: // TER_Field_Amplitude
                case 0x8003: // TER_Field_Resolution
                case 0x8004: // TER_Field_MRR
                case 0x8005: // TER_Field_WriteProblemMask
                case 0x8006: // TER_Field_ReadProblemMask
                case 0x8007: // TER_Field_ServoProblemMask
                case 0x8008: // TER_Field_WriteVoltage
                case 0x8009: // TER_Field_Alpha
                case 0x800A: // TER_Field_FlipMasks
                case 0x800B: // TER_Field_Substrate
                case 0x800C: // TER_Field_InvalidPES
                {
                    // The first data byte packs two values: the high nibble is the direction and
                    // the low nibble the type, so 0x52 prints direction 5 and type 2; %2X pads
                    // each to two characters.
                    sb.append("direction: " + String.format("%2X" + delim, ((blob[sectionStart + headerSize] >> 4) & 0x0f)));
                    sb.append("type: " + String.format("%2X" + delim, (blob[sectionStart + headerSize] & 0x0f)));
                    // Channel and row are single unsigned bytes at data offsets 1 and 2.
                    sb.append("chan: " + (DataFormat.getUCHAR(blob, sectionStart + headerSize + 1)) + delim);
                    sb.append("row: " + (DataFormat.getUCHAR(blob, sectionStart + headerSize + 2)) + delim);
                    // The rest of the data, its length less those 3 bytes, is dumped as hex; each
                    // delimiter inside the dump is followed by ten spaces so the text after it
                    // starts indented.
                    sb.append("raw data: " + (DataFormat.getHexDump(blob, sectionStart + headerSize + 3, sectionLength - 3).replaceAll(delim, delim + "          ")) + delim);
                }
                break;
                case 0x800D: // TER_Field_MountInfo
                case 0x820D: // TER_Field_MountInfo_V2
                {
                    // Mount info has a fixed layout at data offsets 0..59: fixed-width strings of
                    // 8, 10, 10, 5 and 4 characters, single bytes shown as hex or unsigned values,
                    // and four-byte counters at 44, 48 and 52.
                    sb.append("volser: " + (DataFormat.getFixedString(blob, sectionStart + headerSize, 8)) + delim);
                    sb.append("cart SN: " + (DataFormat.getFixedString(blob, sectionStart + headerSize + 8, 10)) + delim);
                    sb.append("cart type: 0x" + (DataFormat.getHEXCHAR(blob[sectionStart + headerSize + 18])) + delim);
                    sb.append("cart format: 0x" + (DataFormat.getHEXCHAR(blob[sectionStart + headerSize + 19])) + delim);
                    sb.append("partitions: " + (DataFormat.getUCHAR(blob, sectionStart + headerSize + 20)) + delim);
                    sb.append("cart mfgr: " + (DataFormat.getFixedString(blob, sectionStart + headerSize + 21, 10)) + delim);
                    sb.append("media ver: 0x" + (DataFormat.getHEXCHAR(blob[sectionStart + headerSize + 31])) + delim);
                    // The date is three separate bytes printed as two-digit decimals and joined,
                    // so bytes 21, 3 and 9 print 210309.
                    sb.append("mfg date: " + (String.format("%02d%02d%02d" + delim, blob[sectionStart + headerSize + 32], blob[sectionStart + headerSize + 33], blob[sectionStart + headerSize + 34])));
                    sb.append("servo mfg: " + (DataFormat.getFixedString(blob, sectionStart + headerSize + 35, 5)) + delim);
                    sb.append("fw level: " + (DataFormat.getFixedString(blob, sectionStart + headerSize + 40, 4)) + delim);
                    sb.append("motion meters: " + (DataFormat.getValueAsIntMoto(blob, sectionStart + headerSize + 44)) + delim);
                    sb.append("drv threads: " + (DataFormat.getValueAsIntMoto(blob, sectionStart + headerSize + 48)) + delim);
                    sb.append("media threads: " + (DataFormat.getValueAsIntMoto(blob, sectionStart + headerSize + 52)) + delim);
                    // The four climate values are unsigned bytes at 56..59.
                    sb.append("max temp: " + (DataFormat.getUCHAR(blob, sectionStart + headerSize + 56)) + delim);
                    sb.append("min temp: " + (DataFormat.getUCHAR(blob, sectionStart + headerSize + 57)) + delim);
                    sb.append("max humid: " + (DataFormat.getUCHAR(blob, sectionStart + headerSize + 58)) + delim);
                    sb.append("min humid: " + (DataFormat.getUCHAR(blob, sectionStart + headerSize + 59)) + delim);

                    // Only data longer than 61 bytes is decoded past offset 59: a flag byte at 60,
                    // then items from 61. With flags 0xC0, hidden mounts is the byte at 61 and the
                    // high-tension counter is the four bytes at 62..65.
                    if (sectionLength > 61) {
                        bitmask = 0x000000ff & blob[sectionStart + headerSize + 60];
                        int inner_field_size = 61;    // size of data after fields therefore offset
                        if ((bitmask & 0x80) != 0) {
                            sb.append("hidden mounts: " + (DataFormat.getUCHAR(blob, sectionStart + headerSize + inner_field_size)) + delim);
                            inner_field_size += 1;
                        }
                        if ((bitmask & 0x40) != 0) {
                            sb.append("high tension motion meters: " + (DataFormat.getValueAsIntMoto(blob, sectionStart + headerSize + inner_field_size)) + delim);
                            inner_field_size += 4;
                        }

                    }
                }
                break;
                case 0x800E: // TER_Field_Write
                case 0x800F: // TER_Field_Read
                {
                    // Read and write sections share one layout: a four-byte dataset count, a flag
                    // byte at 4, then optional items from 5.
                    sb.append("datasets: " + (DataFormat.getValueAsIntMoto(blob, sectionStart + headerSize)) + delim);
                    bitmask = 0x000000ff & blob[sectionStart + headerSize + 4];
                    int inner_field_size = 5;    // size of data after fields therefore offset
                    // Each set bit appends one value and moves the cursor by its width of 4 or 2
                    // bytes; clear bits take no space. Flags 0xA0 put megabytes at 5..8 and perm
                    // servo errors at 9..10, because perm data errors is absent.
                    if ((bitmask & 0x80) != 0) {
                        sb.append("megabytes: " + (DataFormat.getValueAsIntMoto(blob, sectionStart + headerSize + inner_field_size)) + delim);
                        inner_field_size += 4;
                    }
                    if ((bitmask & 0x40) != 0) {
                        sb.append("perm data errors: " + (DataFormat.getValueAsShortMoto(blob, sectionStart + headerSize + inner_field_size)) + delim);
                        inner_field_size += 2;
                    }
                    if ((bitmask & 0x20) != 0) {
                        sb.append("perm servo errors: " + (DataFormat.getValueAsShortMoto(blob, sectionStart + headerSize + inner_field_size)) + delim);
                        inner_field_size += 2;
                    }
                    if ((bitmask & 0x10) != 0) {
                        sb.append("temp data errors: " + (DataFormat.getValueAsIntMoto(blob, sectionStart + headerSize + inner_field_size)) + delim);
                        inner_field_size += 4;
                    }
                    if ((bitmask & 0x08) != 0) {
                        sb.append("temp servo errors: " + (DataFormat.getValueAsIntMoto(blob, sectionStart + headerSize + inner_field_size)) + delim);
                        inner_field_size += 4;
                    }
                    if ((bitmask & 0x04) != 0) {
                        sb.append("SPE: " + (DataFormat.getValueAsShortMoto(blob, sectionStart + headerSize + inner_field_size)) + delim);
                        inner_field_size += 2;
                    }
                }
                break;
                case 0x8010: // TER_Field_Servo
                {
                    // Servo, location-error and QK-check sections begin with the flag byte itself,
                    // so their first optional item is at data offset 1.
                    bitmask = 0x000000ff & blob[sectionStart + headerSize];
                    int inner_field_size = 1;    // size of data after fields therefore offset
                    if ((bitmask & 0x80) != 0) {
                        sb.append("stop writes: " + (DataFormat.getValueAsShortMoto(blob, sectionStart + headerSize + inner_field_size)) + delim);
                        inner_field_size += 2;
                    }
                    if ((bitmask & 0x40) != 0) {
                        sb.append("rewrite count: " + (DataFormat.getValueAsIntMoto(blob, sectionStart + headerSize + inner_field_size)) + delim);
                        inner_field_size += 4;
                    }
                    if ((bitmask & 0x20) != 0) {
                        sb.append("servo resets: " + (DataFormat.getValueAsShortMoto(blob, sectionStart + headerSize + inner_field_size)) + delim);
                        inner_field_size += 2;
                    }
                }
                break;
                case 0x8011: // TER_Field_LocErrors
                {
                    bitmask = 0x000000ff & blob[sectionStart + headerSize];
                    int inner_field_size = 1;    // size of data after fields therefore offset
                    // Bit 0x80 brings a group of three items, a two-byte wrap, a one-byte region
                    // and a two-byte FSC shown as hex, so it moves the cursor by 5 bytes in all.
                    if ((bitmask & 0x80) != 0) {
                        sb.append("last perm wrap: " + (DataFormat.getValueAsShortMoto(blob, sectionStart + headerSize + inner_field_size)) + delim);
                        inner_field_size += 2;
                        sb.append("last perm region: " + (DataFormat.getUCHAR(blob, sectionStart + headerSize + inner_field_size)) + delim);
                        inner_field_size += 1;
                        sb.append("last perm FSC: " + (DataFormat.getSHORTMotoHEX(blob, sectionStart + headerSize + inner_field_size)) + delim);
                        inner_field_size += 2;
                    }
                    // Bit 0x40 likewise brings a 3-byte group: a two-byte FSC shown as hex and a
                    // one-byte count.
                    if ((bitmask & 0x40) != 0) {
                        sb.append("last hidden FSC: " + (DataFormat.getSHORTMotoHEX(blob, sectionStart + headerSize + inner_field_size)) + delim);
                        inner_field_size += 2;
                        sb.append("count last hidden FSC: " + (DataFormat.getUCHAR(blob, sectionStart + headerSize + inner_field_size)) + delim);
                        inner_field_size += 1;
                    }
                    // With flags 0xE0 the relative position is the four bytes at 9..12, after both
                    // groups.
                    if ((bitmask & 0x20) != 0) {
                        sb.append("relative lpos: " + (DataFormat.getValueAsIntMoto(blob, sectionStart + headerSize + inner_field_size)) + delim);
                        inner_field_size += 4;
                    }
                }
                break;
                case 0x8012: // TER_Field_QKCheck
                {
                    bitmask = 0x000000ff & blob[sectionStart + headerSize];
                    int inner_field_size = 1;    // size of data after fields therefore offset
                    if ((bitmask & 0x80) != 0) {
                        // The clean flag is one byte and the cart error flag a two-byte value,
                        // both shown as hex.
                        sb.append("clean flag: 0x" + (DataFormat.getHEXCHAR(blob[sectionStart + headerSize + inner_field_size])) + delim);
                        inner_field_size += 1;
                    }
                    if ((bitmask & 0x40) != 0) {
                        sb.append("cart error  flag: 0x" + (DataFormat.getSHORTMotoHEX(blob, sectionStart + headerSize + inner_field_size)) + delim);
                        inner_field_size += 2;
                    }
                    if ((bitmask & 0x20) != 0) {
                        // Tape alert flags are one eight-byte value shown as hex.
                        sb.append("Tape Alert Flags:  " + (DataFormat.getULONGLONGMotoHEX(blob, sectionStart + headerSize + inner_field_size)) + delim);
                        inner_field_size += 8;
                    }
                }
                break;

                case 0x8014: //TER_Field_MediaSum
                {

                    // Media summary begins with a generation byte and a five-character string, so
                    // its first flag byte is at data offset 6 and the write-side items start at 7.
                    sb.append("Cart Gen:  " + (DataFormat.getUCHAR(blob, sectionStart + headerSize)) + delim);
                    sb.append("servo mfg:" + (DataFormat.getFixedString(blob, sectionStart + headerSize + 1, 5)) + delim);
                    bitmask = 0x000000ff & blob[sectionStart + headerSize + 6];
                    int inner_field_size = 7;    // size of data after fields therefore offset
                    if ((bitmask & 0x80) != 0) {
                        // This section mixes eight-byte and four-byte counts, so each cursor step
                        // must match the width read or every later item shifts.
                        sb.append("datasets write: " + DataFormat.getValueAsLongMoto(blob, sectionStart + headerSize + inner_field_size) + delim);
                        inner_field_size += 8;
                    }
                    if ((bitmask & 0x40) != 0) {
                        sb.append("megabytes write: " + DataFormat.getValueAsLongMoto(blob, sectionStart + headerSize + inner_field_size) + delim);
                        inner_field_size += 8;
                    }

                    if ((bitmask & 0x20) != 0) {
                        sb.append("data write perms: " + DataFormat.getValueAsIntMoto(blob, sectionStart + headerSize + inner_field_size) + delim);
                        inner_field_size += 4;
                    }
                    if ((bitmask & 0x10) != 0) {
                        sb.append("servo write perms: " + DataFormat.getValueAsIntMoto(blob, sectionStart + headerSize + inner_field_size) + delim);
                        inner_field_size += 4;
                    }
                    if ((bitmask & 0x08) != 0) {
                        sb.append("data write temps: " + DataFormat.getValueAsLongMoto(blob, sectionStart + headerSize + inner_field_size) + delim);
                        inner_field_size += 8;
                    }
                    if ((bitmask & 0x04) != 0) {
                        sb.append("servo write temps: " + DataFormat.getValueAsLongMoto(blob, sectionStart + headerSize + inner_field_size) + delim);
                        inner_field_size += 8;
                    }
                    if ((bitmask & 0x02) != 0) {
                        sb.append("write SPEs: " + DataFormat.getValueAsIntMoto(blob, sectionStart + headerSize + inner_field_size) + delim);
                        inner_field_size += 4;
                    }
                    // Bit 0x01 is not an item: it says a second flag byte follows at the current
                    // cursor, and the read-side items start one byte past it. With first flags
                    // 0x81, datasets write is at 7..14, the second flag byte is at 15, and
                    // datasets read, when set, is at 16..23.
                    if ((bitmask & 0x01) != 0) {
                        int other_inner_field_size = 1;
                        // bitmask is overwritten here; the first flag byte is no longer needed
                        // because its items have all been placed.
                        bitmask = 0x000000ff & blob[sectionStart + headerSize + inner_field_size];
                        other_inner_field_size += inner_field_size;
                        if ((bitmask & 0x80) != 0) {
                            sb.append("datasets read: " + DataFormat.getValueAsLongMoto(blob, sectionStart + headerSize + other_inner_field_size) + delim);
                            other_inner_field_size += 8;
                        }
                        if ((bitmask & 0x40) != 0) {
                            sb.append("megabytes read: " + DataFormat.getValueAsLongMoto(blob, sectionStart + headerSize + other_inner_field_size) + delim);
                            other_inner_field_size += 8;
                        }
                        if ((bitmask & 0x20) != 0) {
                            sb.append("data read perms: " + DataFormat.getValueAsIntMoto(blob, sectionStart + headerSize + other_inner_field_size) + delim);
                            other_inner_field_size += 4;
                        }
                        if ((bitmask & 0x10) != 0) {
                            sb.append("servo read perms: " + DataFormat.getValueAsIntMoto(blob, sectionStart + headerSize + other_inner_field_size) + delim);
                            other_inner_field_size += 4;
                        }
                        if ((bitmask & 0x08) != 0) {
                            sb.append("data read temps: " + DataFormat.getValueAsLongMoto(blob, sectionStart + headerSize + other_inner_field_size) + delim);
                            other_inner_field_size += 8;
                        }
                        if ((bitmask & 0x04) != 0) {
                            sb.append("servo read temps: " + DataFormat.getValueAsLongMoto(blob, sectionStart + headerSize + other_inner_field_size) + delim);
                            other_inner_field_size += 8;
                        }
                        if ((bitmask & 0x02) != 0) {
                            sb.append("read SPEs: " + DataFormat.getValueAsIntMoto(blob, sectionStart + headerSize + other_inner_field_size) + delim);
                            other_inner_field_size += 4;
                        }
                        if ((bitmask & 0x01) != 0) {
                            // The second flag byte's 0x01 chains a third flag byte at
                            // other_inner_field_size. Its items are addressed as that position
                            // plus other2_inner_field_size, which starts at 1 to step over the
                            // flag byte.
                            int other2_inner_field_size = 1;
                            bitmask = 0x000000ff & blob[sectionStart + headerSize + other_inner_field_size];
                            if ((bitmask & 0x80) != 0) {
                                sb.append("stop writes: " + DataFormat.getValueAsIntMoto(blob, sectionStart + headerSize + other2_inner_field_size + other_inner_field_size) + delim);
                                other2_inner_field_size += 4;
                            }
                            if ((bitmask & 0x40) != 0) {
                                sb.append("write skips: " + DataFormat.getValueAsLongMoto(blob, sectionStart + headerSize + other2_inner_field_size + other_inner_field_size) + delim);
                                other2_inner_field_size += 8;
                            }
                            if ((bitmask & 0x20) != 0) {
                                sb.append("servo resets: " + DataFormat.getValueAsIntMoto(blob, sectionStart + headerSize + other2_inner_field_size + other_inner_field_size) + delim);
                                other2_inner_field_size += 4;
                            }
                            if ((bitmask & 0x10) != 0) {
                                sb.append("motion meters: " + DataFormat.getValueAsLongMoto(blob, sectionStart + headerSize + other2_inner_field_size + other_inner_field_size) + delim);
                                other2_inner_field_size += 8;
                            }
                        }
                    }
                }
                break;

                case 0x8015: //TER_Field_CleanSum
                {
                    // Clean summary uses the same chained scheme as the media summary: a flag byte
                    // at data offset 0, items from 1, and bit 0x01 of each flag byte announcing
                    // another flag byte at the cursor.
                    bitmask = 0x000000ff & blob[sectionStart + headerSize];
                    int inner_field_size = 1;    // size of data after fields therefore offset
                    if ((bitmask & 0x80) != 0) {
                        // Mount counts here are two-byte values and processed amounts four-byte
                        // values, each step matching its read.
                        sb.append("mounts between cleans: " + DataFormat.getValueAsShortMoto(blob, sectionStart + headerSize + inner_field_size) + delim);
                        inner_field_size += 2;
                    }
                    if ((bitmask & 0x40) != 0) {
                        sb.append("mounts since last clean: " + DataFormat.getValueAsShortMoto(blob, sectionStart + headerSize + inner_field_size) + delim);
                        inner_field_size += 2;
                    }
                    if ((bitmask & 0x20) != 0) {
                        sb.append("meters proc between cleans: " + DataFormat.getValueAsIntMoto(blob, sectionStart + headerSize + inner_field_size) + delim);
                        inner_field_size += 4;
                    }
                    if ((bitmask & 0x10) != 0) {
                        sb.append("meters proc since last clean: " + DataFormat.getValueAsIntMoto(blob, sectionStart + headerSize + inner_field_size) + delim);
                        inner_field_size += 4;
                    }
                    if ((bitmask & 0x08) != 0) {
                        sb.append("meters proc between perf cleans: " + DataFormat.getValueAsIntMoto(blob, sectionStart + headerSize + inner_field_size) + delim);
                        inner_field_size += 4;
                    }
                    if ((bitmask & 0x04) != 0) {
                        sb.append("meters proc since last perf clean: " + DataFormat.getValueAsIntMoto(blob, sectionStart + headerSize + inner_field_size) + delim);
                        inner_field_size += 4;
                    }
                    if ((bitmask & 0x02) != 0) {
                        sb.append("mounts between perf clean: " + DataFormat.getValueAsIntMoto(blob, sectionStart + headerSize + inner_field_size) + delim);
                        inner_field_size += 4;
                    }
                    if ((bitmask & 0x01) != 0) {
                        int other_inner_field_size = 1;
                        // The second flag byte sits right after all first-level items present, and
                        // its items start one byte later.
                        bitmask = 0x000000ff & blob[sectionStart + headerSize + inner_field_size];
                        other_inner_field_size += inner_field_size;
                        if ((bitmask & 0x80) != 0) {
                            sb.append("megabytes proc since last perf clean: " + DataFormat.getValueAsIntMoto(blob, sectionStart + headerSize + other_inner_field_size) + delim);
                            other_inner_field_size += 4;
                        }
                        if ((bitmask & 0x40) != 0) {
                            sb.append("megabytes proc between perf cleans: " + DataFormat.getValueAsIntMoto(blob, sectionStart + headerSize + other_inner_field_size) + delim);
                            other_inner_field_size += 4;
                        }
                        if ((bitmask & 0x20) != 0) {
                            sb.append("megabytes proc since last FSC clean: " + DataFormat.getValueAsIntMoto(blob, sectionStart + headerSize + other_inner_field_size) + delim);
                            other_inner_field_size += 4;
                        }
                        if ((bitmask & 0x10) != 0) {
                            sb.append("megabytes proc between cleans: " + DataFormat.getValueAsIntMoto(blob, sectionStart + headerSize + other_inner_field_size) + delim);
                            other_inner_field_size += 4;
                        }
                        if ((bitmask & 0x08) != 0) {
                            sb.append("datasets proc since last clean: " + DataFormat.getValueAsIntMoto(blob, sectionStart + headerSize + other_inner_field_size) + delim);
                            other_inner_field_size += 4;
                        }
                        if ((bitmask & 0x04) != 0) {
                            sb.append("megabytes proc since last clean: " + DataFormat.getValueAsIntMoto(blob, sectionStart + headerSize + other_inner_field_size) + delim);
                            other_inner_field_size += 4;
                        }
                        if ((bitmask & 0x02) != 0) {
                            sb.append("num cleans requested: " + DataFormat.getValueAsShortMoto(blob, sectionStart + headerSize + other_inner_field_size) + delim);
                            other_inner_field_size += 2;
                        }
                        if ((bitmask & 0x01) != 0) {
                            // Third-level items are addressed as other_inner_field_size +
                            // other2_inner_field_size, the latter starting at 1 to skip the third
                            // flag byte.
                            int other2_inner_field_size = 1;
                            bitmask = 0x000000ff & blob[sectionStart + headerSize + other_inner_field_size];
                            if ((bitmask & 0x80) != 0) {
                                sb.append("num usage cleans: " + DataFormat.getValueAsShortMoto(blob, sectionStart + headerSize + other_inner_field_size + other2_inner_field_size) + delim);
                                other2_inner_field_size += 2;
                            }
                            if ((bitmask & 0x40) != 0) {
                                sb.append("num perf cleans: " + DataFormat.getValueAsShortMoto(blob, sectionStart + headerSize + other_inner_field_size + other2_inner_field_size) + delim);
                                other2_inner_field_size += 2;
                            }
                            if ((bitmask & 0x20) != 0) {
                                sb.append("num FSC cleans: " + DataFormat.getValueAsShortMoto(blob, sectionStart + headerSize + other_inner_field_size + other2_inner_field_size) + delim);
                                other2_inner_field_size += 2;
                            }
                            if ((bitmask & 0x10) != 0) {
                                sb.append("num cleans: " + DataFormat.getValueAsShortMoto(blob, sectionStart + headerSize + other_inner_field_size + other2_inner_field_size) + delim);
                                other2_inner_field_size += 2;
                            }
                            if ((bitmask & 0x08) != 0) {
                                sb.append("clean reason: " + DataFormat.getHEXCHAR(blob[sectionStart + headerSize + other2_inner_field_size + other_inner_field_size]) + delim);
                                other2_inner_field_size += 2;
                            }
                        }

                    }
                }
                break;
                case 0x8016: // TER_Field_MountFailure
                case 0x8216: // TER_Field_MountFailure
                {

                    // Mount failure repeats the first 44 bytes of the mount info layout but has no
                    // counter at 44. The thread counters therefore sit at 44 and 48, and the four
                    // climate bytes at 52..55.
                    sb.append("volser: " + (DataFormat.getFixedString(blob, sectionStart + headerSize, 8)) + delim);
                    sb.append("cart SN: " + (DataFormat.getFixedString(blob, sectionStart + headerSize + 8, 10)) + delim);
                    sb.append("cart type: 0x" + (DataFormat.getHEXCHAR(blob[sectionStart + headerSize + 18])) + delim);
                    sb.append("cart format: 0x" + (DataFormat.getHEXCHAR(blob[sectionStart + headerSize + 19])) + delim);
                    sb.append("partitions: " + (DataFormat.getUCHAR(blob, sectionStart + headerSize + 20)) + delim);
                    sb.append("cart mfgr: " + (DataFormat.getFixedString(blob, sectionStart + headerSize + 21, 10)) + delim);
                    sb.append("media ver: 0x" + (DataFormat.getHEXCHAR(blob[sectionStart + headerSize + 31])) + delim);
                    sb.append("mfg date: " + (String.format("%02d%02d%02d" + delim, blob[sectionStart + headerSize + 32], blob[sectionStart + headerSize + 33], blob[sectionStart + headerSize + 34])));
                    sb.append("servo mfg: " + (DataFormat.getFixedString(blob, sectionStart + headerSize + 35, 5)) + delim);
                    sb.append("fw level: " + (DataFormat.getFixedString(blob, sectionStart + headerSize + 40, 4)) + delim);
                    sb.append("drv threads: " + (DataFormat.getValueAsIntMoto(blob, sectionStart + headerSize + 44)) + delim);
                    sb.append("media threads: " + (DataFormat.getValueAsIntMoto(blob, sectionStart + headerSize + 48)) + delim);
                    sb.append("max temp: " + (DataFormat.getUCHAR(blob, sectionStart + headerSize + 52)) + delim);
                    sb.append("min temp: " + (DataFormat.getUCHAR(blob, sectionStart + headerSize + 53)) + delim);
                    sb.append("max humid: " + (DataFormat.getUCHAR(blob, sectionStart + headerSize + 54)) + delim);
                    sb.append("min humid: " + (DataFormat.getUCHAR(blob, sectionStart + headerSize + 55)) + delim);
                    // The two-byte failure FSC at 56 is printed as upper-case hex; the flag byte
                    // follows at 58 and optional items start at 59.
                    sb.append("failure fsc: " + (DataFormat.getSHORTMotoHEX(blob, sectionStart + headerSize + 56)).toUpperCase() + delim);

                    bitmask = 0x000000ff & blob[sectionStart + headerSize + 58];

                    int inner_field_size = 59;
                    // The same flag byte means different items per code. For 0x8016 each set bit
                    // adds a one-byte count, and the post-increment moves the cursor one byte per
                    // item. Flags 0x84 thus put the mount failure count at 59 and the pick failure
                    // count at 60.
                    if (sectionHdr == 0x8016) {
                        if ((bitmask & 0x80) != 0) {
                            sb.append("mount failure count: " + (DataFormat.getUCHAR(blob, sectionStart + headerSize + inner_field_size++)) + delim);
                        }
                        if ((bitmask & 0x40) != 0) {
                            sb.append("unmount failure count: " + (DataFormat.getUCHAR(blob, sectionStart + headerSize + inner_field_size++)) + delim);
                        }

                        if ((bitmask & 0x20) != 0) {
                            sb.append("thread failure count: " + (DataFormat.getUCHAR(blob, sectionStart + headerSize + inner_field_size++)) + delim);
                        }

                        if ((bitmask & 0x10) != 0) {
                            sb.append("unthread failure count: " + (DataFormat.getUCHAR(blob, sectionStart + headerSize + inner_field_size++)) + delim);
                        }

                        if ((bitmask & 0x08) != 0) {
                            sb.append("clutch failure count: " + (DataFormat.getUCHAR(blob, sectionStart + headerSize + inner_field_size++)) + delim);
                        }

                        if ((bitmask & 0x04) != 0) {
                            sb.append("pick failure count: " + (DataFormat.getUCHAR(blob, sectionStart + headerSize + inner_field_size++)) + delim);
                        }
                    }
                    // For 0x8216, bit 0x80 adds a one-byte clean flag and bit 0x40 an eight-byte
                    // tape alert dump, the latter only when the data is longer than 59 bytes.
                    if (sectionHdr == 0x8216)
                    {
                        if ((bitmask & 0x80) != 0) {
                            sb.append("clean flag: 0x" + (DataFormat.getHEXCHAR(blob[sectionStart + headerSize + inner_field_size])) + delim);
                            inner_field_size += 1;
                        }
                        if (((bitmask & 0x40) != 0) && (sectionLength > 59)) {
                            sb.append("tape alert field: " + DataFormat.getHexDump(blob, sectionStart + headerSize + inner_field_size, 8) + delim);
                            inner_field_size += 8;
                        }
                    }
                }
                break;
                case 0x830D: // TER_Field_MountInfo_V2
                {
                    // This variant has its own packed layout: a 12-character string, a hex byte, a
                    // four-character string, a hex byte, a count at 18, four-byte counters at 19,
                    // 23 and 27, and four climate bytes at 31..34.
                    sb.append("Drive SN: " + DataFormat.getFixedString(blob, sectionStart + headerSize, 12) + delim);
                    sb.append("Drive type: 0x" + DataFormat.getHEXCHAR(blob[sectionStart + headerSize + 12]) + delim);
                    sb.append("fw level:" + DataFormat.getFixedString(blob, sectionStart + headerSize + 13, 4) + delim);
                    sb.append("cart format :0x" + DataFormat.getHEXCHAR(blob[sectionStart + headerSize + 17]) + delim);
                    sb.append("partitions: " + DataFormat.getUCHAR(blob, sectionStart + headerSize + 18) + delim);
                    sb.append("motion meters: " + DataFormat.getValueAsIntMoto(blob, sectionStart + headerSize + 19) + delim);
                    sb.append("drv threads: " + DataFormat.getValueAsIntMoto(blob, sectionStart + headerSize + 23) + delim);
                    sb.append("media threads: " + DataFormat.getValueAsIntMoto(blob, sectionStart + headerSize + 27) + delim);
                    sb.append("max temp: " + DataFormat.getUCHAR(blob, sectionStart + headerSize + 31) + delim);
                    sb.append("min temp: " + DataFormat.getUCHAR(blob, sectionStart + headerSize + 32) + delim);
                    sb.append("max humid: " + DataFormat.getUCHAR(blob, sectionStart + headerSize + 33) + delim);
                    sb.append("min humid: " + DataFormat.getUCHAR(blob, sectionStart + headerSize + 34) + delim);


                    // As with the older mount info, the flag byte (here at 35) and the items from
                    // 36 are read only when the data is longer than 36 bytes.
                    if (sectionLength > 36) {
                        bitmask = 0x000000ff & blob[sectionStart + headerSize + 35];
                        int inner_field_size = 36;    // size of data after fields therefore offset
                        if ((bitmask & 0x80) != 0) {
                            sb.append("hidden mounts: " + DataFormat.getUCHAR(blob, sectionStart + headerSize + inner_field_size) + delim);
                            inner_field_size += 1;
                        }
                        if ((bitmask & 0x40) != 0) {
                            sb.append("high tension motion meters: " + DataFormat.getValueAsIntMoto(blob, sectionStart + headerSize + inner_field_size) + delim);
                            inner_field_size += 4;
                        }

                    }
                }
                break;
                default: {
                    // Any code not listed above is shown as a raw hex dump of the whole section,
                    // header included. The dump therefore starts at sectionStart and spans
                    // sectionLength + headerSize bytes.
                    sb.append(DataFormat.getHexDump(blob, sectionStart, sectionLength + headerSize) + delim);
                }
            }

            // This skips the section's header and data.
            sectionStart += sectionLength + headerSize;

            // are more sections?
            int nextHdr = DataFormat.getValueAsShortMoto(blob, sectionStart);

            // A 0x8114 block right after a section is skipped without being decoded. Its size,
            // header plus length, is still added to the consumed length.
            if (nextHdr == 0x8114) {
                // The skipped block has the same header shape as a section: its header length is
                // the byte at +2 plus 3, and its data length is the word at +4.
                skipHeaderSize = blob[sectionStart + 2] + 3;
                lengthLeft = DataFormat.getValueAsShortMoto(blob, sectionStart + 4);
                // sectionEnd is not widened for this block, so the walk still stops where the size
                // word said; only the reported consumed length grows.
                offLenStretch[1] += skipHeaderSize + lengthLeft;
                // At most one such block is skipped per pass; the loop condition then decides
                // whether another section is decoded.
                sectionStart += lengthLeft + skipHeaderSize;    // move on to next section
            }
        }
        // Every title, value and dump in the result ends with the delimiter, in the order the
        // bytes were read.
        return sb.toString();
    }


    /**
     * Maps a section code to the label shown in its title item. Paired codes share a label: 0x820D
     * and 0x830D, and 0x8016 and 0x8216. It has no side effects.
     */
    String fieldName(int type) {
        String result = "";
        switch (type) {
            case 0x8001:
                result = "TER_Field_SNRa";
                break;
            case 0x8002:
                result = "TER_Field_Amplitude";
                break;
            case 0x8003:
                result = "TER_Field_Resolution";
                break;
            case 0x8004:
                result = "TER_Field_MRR";
                break;
            case 0x8005:
                result = "TER_Field_WriteProblemMask";
                break;
            case 0x8006:
                result = "TER_Field_ReadProblemMask";
                break;
            case 0x8007:
                result = "TER_Field_ServoProblemMask";
                break;
            case 0x8008:
                result = "TER_Field_WriteVoltage";
                break;
            case 0x8009:
                result = "TER_Field_Alpha";
                break;
            case 0x800A:
                result = "TER_Field_FlipMasks";
                break;
            case 0x800B:
                result = "TER_Field_Substrate";
                break;

            case 0x800C:
                result = "TER_Field_InvalidPES";
                break;

            case 0x800D:
                result = "TER_Field_MountInfo";
                break;
            case 0x820D:
            case 0x830D:
                result = "TER_Field_MountInfo_V2";
                break;
            case 0x800E:
                result = "TER_Field_Write";
                break;
            case 0x800F:
                result = "TER_Field_Read";
                break;
            case 0x8010:
                result = "TER_Field_Servo";
                break;
            case 0x8011:
                result = "TER_Field_LocErrors";
                break;

            case 0x8012:
                result = "TER_Field_QKCheck";
                break;

            case 0x8014:
                result = "TER_Field_MediaSum";
                break;
            case 0x8015:
                result = "TER_Field_CleanSum";
                break;
            case 0x8016:
            case 0x8216:
                result = "TER_Field_MountFailure";
                break;

            // Both switches list the same codes, so exactly the codes that decodeData shows as a
            // raw hex dump get this label, for example 0x8013 or 0x8114.
            default:
                result = "TER_unknown";
                break;
        }

        return result;
    }

}
