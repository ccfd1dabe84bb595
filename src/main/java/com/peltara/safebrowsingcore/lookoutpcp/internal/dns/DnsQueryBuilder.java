package com.peltara.safebrowsingcore.lookoutpcp.internal.dns;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

/**
 * Utility component to build the binary (byte[]) DNS query to be sent to the serving tier.
 */
public final class DnsQueryBuilder
{
    public static byte[] buildQuery(String host, String clientId, String hmacHexString)
    {
        int lengthInBytesEdesOptionValue = clientId.length();
        int lengthInBytesEdesOptionHmacValue = hmacHexString.length();

        int lengthInBytesHostname = 0;
        for (String p : host.split("\\."))
        {
            lengthInBytesHostname += p.length() + 1;
        }
        lengthInBytesHostname += 1; // Ending with zero-length label

        int lengthInBytesHeader = 12;

        int lengthInBytesQueryQuestion = lengthInBytesHostname
                + 2 // type field in query question (A, MX, TXT)
                + 2;// query class (IN, CH, HS)

        int lengthInBytesResource = 1 // NAME (variable -> empty)
                + 2 // TYPE
                + 2 // Class
                + 4 // TTL
                + 2 // RDLENGTH 0

                + 2 // RDATA
                + 2 // RDATA
                ;

        int lengthInBytesAdditionalRRs = lengthInBytesResource + 2 + lengthInBytesEdesOptionValue;
        int lengthInBytesAdditionalRRsHmac = 2 + lengthInBytesEdesOptionHmacValue;

        int bufferLengthInBytes = lengthInBytesHeader
                + lengthInBytesQueryQuestion
                + lengthInBytesAdditionalRRs
                + lengthInBytesAdditionalRRsHmac;

        final ByteBuffer buffer = ByteBuffer.allocate(bufferLengthInBytes);

        ByteBuffer dnsHeader = ByteBuffer.allocate(lengthInBytesHeader);
        byte[] dnsNumberOfQuestions = new byte[2];
        dnsNumberOfQuestions[0] = (byte) 0x00;
        dnsNumberOfQuestions[1] = (byte) 0x01;
        SecureRandom random = new SecureRandom();
        byte[] headerId = new byte[2];
        random.nextBytes(headerId);
        dnsHeader.put(headerId);                   // ID
        dnsHeader.put((byte) 0x01).put((byte) 0x00); // QUERY STANDARD
        dnsHeader.put(dnsNumberOfQuestions);       // NUMBER OF QUESTIONS
        dnsHeader.put((byte) 0x00).put((byte) 0x00); // NUMBER OF ANSWERS (NOT IN QUESTION)
        dnsHeader.put((byte) 0x00).put((byte) 0x00); // AUTHORITY RRs
        dnsHeader.put(new byte[] {(byte) 0x00, (byte) 0x01}); // ADDITIONAL RR
        buffer.put(dnsHeader.array());

        // Body requests
        ByteBuffer dnsQuestion = ByteBuffer.allocate(lengthInBytesHostname + 2 + 2);
        String[] hostnameParts = host.split("\\.");
        for (int outer = 0; outer < hostnameParts.length; outer++)
        {
            dnsQuestion.put((byte)(hostnameParts[outer].length()));
            for (int inner = 0; inner < hostnameParts[outer].length(); inner++)
            {
                dnsQuestion.put((byte) hostnameParts[outer].charAt(inner));
            }
        }
        dnsQuestion.put((byte) 0); // ending with zero-length label: Byte 0x00
        dnsQuestion.put(new byte[] {0, 1}); // TYPE = A == 1 (x0001)

        dnsQuestion.put((byte) 0x00);
        dnsQuestion.put((byte) 0x01);
        buffer.put(dnsQuestion.array());


        int lengthInBytesAdditionalRR = 1 // NAME Variable - empty
                + 2 // Type OPT
                + 2 // UDP Payload
                + 1 // Higher bits in extended RCODE
                + 1 // EDNS0 version number
                + 2 // DO
                + 2 // RDLEN
                + 2 // OPTION-LENGTH
                + 2;// OPTION-CODE
        int lengthInBytesEdnsMessage = lengthInBytesAdditionalRR + 2 + 2 + lengthInBytesEdesOptionValue + lengthInBytesEdesOptionHmacValue;

        ByteBuffer edns0Message = ByteBuffer.allocate(lengthInBytesEdnsMessage);
        edns0Message.put((byte) 00); // NAME: 1 byte
        edns0Message.put((byte) 00); // TYPE: OPT (2 bytes)
        edns0Message.put((byte) 41); // TYPE: OPT (2 bytes)
        edns0Message.put((byte) 02); // UDP PAYLOAD: 512 (0x0200)
        edns0Message.put((byte) 00); // UDP PAYLOAD
        edns0Message.put((byte) 01); // HIGHER BITS IN EXTENDED RCODE
        edns0Message.put((byte) 00); // EDNS0 VERSION
        edns0Message.put((byte) 00); // Z
        edns0Message.put((byte) 00); // above two byte is Z except first bit which is DO
        int lengthInBytesEdnsDataValue = lengthInBytesEdesOptionValue
                + 4
                + 2 // OPTION-CODE
                + 2 // OPTION-LENGTH
                + lengthInBytesEdesOptionHmacValue;
        edns0Message.putShort((short) lengthInBytesEdnsDataValue); // RDLEN

        // first option
        int lengthInBytesEdns = lengthInBytesEdesOptionValue
                + 2 // OPTION-CODE
                + 2;// OPTION-LENGTH
        ByteBuffer edns0MessageData = ByteBuffer.allocate(lengthInBytesEdns);
        edns0MessageData.put(new byte[] {(byte) 0xFD, (byte) 0xE9});
        int lengthInBytesOptionCode = lengthInBytesEdesOptionValue;
        edns0MessageData.putShort((short) lengthInBytesOptionCode);
        edns0MessageData.put(clientId.getBytes());
        edns0Message.put(edns0MessageData.array());

        //second option
        ByteBuffer listByteBuffer = ByteBuffer.allocate(lengthInBytesEdesOptionHmacValue + 4);
        listByteBuffer.put(new byte[] {(byte) 0xFD, (byte) 0xEA});
        int lengthOptionCodeHmac = lengthInBytesEdesOptionHmacValue;

        listByteBuffer.putShort((short) lengthOptionCodeHmac);
        listByteBuffer.put(hmacHexString.getBytes());
        edns0Message.put(listByteBuffer.array());

        buffer.put(edns0Message.array());

        return buffer.array();
    }
}
