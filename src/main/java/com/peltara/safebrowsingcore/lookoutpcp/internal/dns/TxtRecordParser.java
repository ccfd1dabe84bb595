/*
 * Extracts the text of the first TXT answer from a raw DNS response message. It reads the answer
 * and question counts from the fixed 12-byte header, skips each question's name, type and class,
 * then walks the answer records. Records that are not TXT are skipped by their data length, and
 * the character-strings of the first TXT record are joined into one string. It throws when the
 * answer count is zero or no non-empty TXT text is found.
 */
package com.peltara.safebrowsingcore.lookoutpcp.internal.dns;

import com.peltara.safebrowsingcore.SafeBrowsingException;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

import lombok.SneakyThrows;

/**
 * Utility component to parse a DNS response i.e. extract the TXT record from the binary response (byte[]).
 */
public final class TxtRecordParser
{
    /**
     * Lombok lets the checked SafeBrowsingException propagate without a throws clause.
     */
    @SneakyThrows
    public static String parseTxtRecord(byte[] answerAsByteArray)
    {
        // ByteBuffer reads big-endian by default, which matches DNS network byte order.
        ByteBuffer bb = ByteBuffer.wrap(answerAsByteArray);

        ((Buffer) bb).position(6);
        // Offset 6 is the header's answer count, so a response with no answers is rejected before
        // any parsing.
        short anwserSectionCount = bb.getShort();
        if(anwserSectionCount == 0) {
            throw new SafeBrowsingException("Answer Section Count cannot be 0");
        }
        ((Buffer) bb).position(6);
        int ansCount = bb.getShort();


        ((Buffer) bb).position(4);
        // Offset 4 is the question count, and the questions start right after the 12-byte header.
        int numberOfQuestions = bb.getShort();
        ((Buffer) bb).position(12);

        for (int c = 0; c < numberOfQuestions; c++)
        {
            byte t = bb.get();

            while (true) {
                // Top two bits set mark a compression pointer; its second byte is consumed and the
                // name ends there.
                if ((t & 0xc0) == 0xc0) { //11000000
                    t = bb.get();
                    break;
                }

                if (t == 0) {
                    break;
                }

                // Skips the label's bytes so the next read lands on the following length byte.
                for (int length = t, i = 0; i < length; i++) {
                    t = bb.get();
                }

                t = bb.get();
            }

            bb.getShort(); //QTYPE
            bb.getShort(); //QCLASS
        }

        /*
         * Now the extraction of the answer happens from all answer -> entries
         */
        String answerAsString = null;

        for (int entry = 0; entry < ansCount; entry++) {
            byte t = bb.get();

            while (true) {
                if ((t & 0xc0) == 0xc0) { //11000000
                    t = bb.get();
                    break;
                }

                if (t == 0) {
                    break;
                }

                for (int length = t, i = 0; i < length; i++) {
                    t = bb.get();
                }

                t = bb.get();
            }

            int id = bb.getShort(); //type
            bb.getShort(); // class
            bb.getInt(); //ttl
            short l = bb.getShort(); //length

            // Type 16 is TXT; other types are skipped by their data length in the else branch.
            if (id == 16) // TXT record
            {
                byte[] answerContent = new byte[l];
                int questionType = 0;
                int tota = 0;
                int offset = 0;

                // Each character-string is prefixed by its length byte
                while (tota < l)
                {
                    byte txtLenByte = bb.get();
                    // Masking keeps the string length in 0-255, since Java bytes are signed.
                    int txtLen = (txtLenByte & 0x00FF);
                    bb.get(answerContent, offset, txtLen);
                    offset += txtLen;
                    tota += txtLen;
                    tota++;
                    questionType++;
                }
                // Each string has one length byte that is not copied, so the text is l minus the
                // string count; e.g. l=12 with two 5-byte strings gives tota 6 then 12,
                // questionType 2, and 10 bytes kept.
                byte[] truncatedByteArray = Arrays.copyOf(answerContent, l - questionType);
                answerAsString = new String(truncatedByteArray);
                // Only the first TXT record is used.
                break;
            } else {
                ((Buffer) bb).position(bb.position() + l);
            }
        }

        // Still null here when no TXT record was among the answers.
        if(answerAsString == null || answerAsString.isEmpty()) {
            throw new SafeBrowsingException("The TXT record was empty!");
        }

        return answerAsString;
    }
}
