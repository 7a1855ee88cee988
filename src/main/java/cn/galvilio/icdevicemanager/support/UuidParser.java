/*
 * Parses Bluetooth LE advertising data, a run of records each made of a length byte, a type byte
 * and a payload, where the length counts the type byte plus the payload. It gathers 16-bit service
 * UUIDs as full strings and keeps the last manufacturer-specific payload.
 */
package cn.galvilio.icdevicemanager.support;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UuidParser {
    private byte[] data;
    public byte[] manufacturerData;
    public List<String> uuids;

    private void parseRecords() {
        ByteReader copy = ByteReader.wrap(data);
        while (true) {
            int recordLen = copy.readUInt8();
            // A zero length byte ends parsing, as with zero padding after the last record.
            if (recordLen == 0) {
                break;
            }
            int recordType = copy.readUInt8();
            if (recordType == 0x03 || recordType == 0x02) {
                recordLen -= 1;
                int stepLen = 2;
                // A length of 5 leaves 4 payload bytes, giving 2 UUIDs.
                int count = recordLen/stepLen;
                for (int i = 0; i < count; i++) {
                    // 16-bit service UUID expanded with the Bluetooth base UUID
                    int v1 = copy.readUInt16();
                    // For example 0x180D becomes 0000180D-0000-1000-8000-00805F9B34FB.
                    String uuidStr = String.format("%08X-0000-1000-8000-00805F9B34FB", v1);
                    uuids.add(uuidStr);
                }
            } else if (recordType == 0xFF) {
                recordLen -= 1;
                if (recordLen > 0) {
                    // A later manufacturer record replaces an earlier one.
                    manufacturerData = new byte[recordLen];
                    copy.readBytes(manufacturerData, manufacturerData.length);
                }
            } else if (recordType == 0x09) {
                recordLen -= 1;
                if (recordLen > 0) {
                    byte[] tmpData = new byte[recordLen];
                    copy.readBytes(tmpData, recordLen);
                    try {
                        String localName = new String(tmpData, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            } else if (recordType == 0x01) {
                // flags
                copy.readUInt8();
            } else {
                // any other record's payload is skipped
                copy.readBytes(new byte[recordLen - 1], recordLen - 1);
            }
        }
    }

    /**
     * uuids is non-null even for null or empty input, in which case manufacturerData stays null;
     * the input is copied before parsing.
     */
    public static UuidParser parse(byte[] data) {
        UuidParser parser = new UuidParser();
        parser.uuids = new ArrayList<>();
        if(data != null && data.length > 0) {
            parser.data = Arrays.copyOf(data, data.length);
            parser.parseRecords();
        }
        return parser;
    }
}
