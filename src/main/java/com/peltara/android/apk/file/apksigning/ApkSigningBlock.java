/*
 * Parses an APK signing block held in a ByteBuffer into its ID-value entries. The constructor
 * wraps the whole buffer and calls parseBlocks at once, so a malformed block makes construction
 * fail with ApkSigningBlockException. Each entry becomes a typed block object for the IDs handled
 * explicitly (v2, v3, v3.1, frosting, verity padding) or a plain BlockBuffer otherwise. Entries
 * are stored in a multimap keyed by ID that keeps insertion order and repeated IDs.
 */
package com.peltara.android.apk.file.apksigning;

import com.google.common.collect.LinkedListMultimap;
import com.peltara.io.BufferRegion;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ApkSigningBlock extends BufferRegion
{
   /**
    * 16, the byte length of the trailing magic string.
    */
   public static final int     MAGIC_LENGTH                    = "APK Sig Block 42".getBytes().length;

   public final static Logger  LOGGER                          = LoggerFactory.getLogger(ApkSigningBlock.class);

   /**
    * Replaced with a new multimap on every parseBlocks call.
    */
   public LinkedListMultimap<Integer, BlockBuffer> blocks;

   public final SigningBlockRange handler;

   public ApkSigningBlock(ByteBuffer parentBuffer,
                          SigningBlockRange handler)
      throws ApkSigningBlockException
   {
      super(parentBuffer, 0, parentBuffer.capacity());
      this.handler = handler;
      parseBlocks();
   }

   public final void parseBlocks() throws ApkSigningBlockException
   {
      blocks = LinkedListMultimap.create();

      // The entries lie between the leading 8-byte size and the trailing 8-byte size plus magic
      int blockLength = byteBuffer.capacity() - 8 - 8 - MAGIC_LENGTH;
      ByteBuffer buffer;
      // The current position is saved here and restored in the finally block, so slicing leaves
      // byteBuffer's position unchanged. The slice starts 8 bytes into this region, past the
      // leading size field. For a 100-byte block, it is limited to 100 - 8 - 8 - 16 = 68 bytes.
      int pos = byteBuffer.position();
      ((Buffer) byteBuffer).position((int) (offset + 8L));

      try
      {
         buffer = byteBuffer.slice();
         ((Buffer) buffer).limit(blockLength);
         // A slice always starts big-endian, so the parent's byte order is copied to read lengths
         // and IDs the same way as the parent.
         buffer.order(byteBuffer.order());
      }
      finally
      {
         ((Buffer) byteBuffer).position(pos);
      }

      // A trailing remainder of fewer than 8 bytes ends the loop without error.
      while (buffer.remaining() >= 8)
      {
         long length = buffer.getLong();

         // The length counts the 4-byte ID plus the value, so anything below 4 cannot hold an ID.
         // Anything above Integer.MAX_VALUE cannot be cast to int.
         if (length < 4L || length > Integer.MAX_VALUE)
         {
            throw new ApkSigningBlockException(String.format("APKSigningBlock entry's length (%d) is out of expected range", length));
         }

         // Checked after the 8 length bytes have been consumed: with 20 bytes left, the length may
         // be at most 20.
         if ((int) length > buffer.remaining())
         {
            throw new ApkSigningBlockException(String.format("APKSigningBlock entry's length (%d) is larger than there are bytes available (%d)", (int) length, buffer.remaining()));
         }

         // Taken before the ID is read, so the jump at the end of the loop skips the ID and the
         // value together, whatever a block constructor does to the position.
         final int nextBlockPosition = buffer.position() + (int) length;
         int blockId = buffer.getInt();
         BlockBuffer block;

         if (blockId == 0x7109871a) // APK signature scheme v2
         {
            // The value starts right after the ID and is length - 4 bytes long.
            block = new SignatureSchemeV2Block(buffer, buffer.position(), (int) length - 4);

         }
         else if (blockId == 0xf05368c0) // APK signature scheme v3
         {
            block = new SignatureSchemeV3Block(buffer, buffer.position(), (int) length - 4);

         }
         else if (blockId == 0x1b93ad61) // APK signature scheme v3.1
         {
            block = new SignatureSchemeV3Block(buffer, buffer.position(), (int) length - 4);

         }
         else if (blockId == 0x2146444e) // APK frosting
         {
            block = new FrostingBlock(buffer, buffer.position(), (int) length - 4);
         }
         else if (blockId == 0x42726577) // APK verity padding
         {
            block = new VerityPaddingBlock(buffer, buffer.position(), (int) length - 4);
         }
         else
         {
            block = new BlockBuffer(buffer, buffer.position(), (int) length - 4);

            String blockName = null;
            // For an ID not handled by the branches above, each of the ten known types is checked
            // for a matching ID to find its name. If none matches, the name falls back to the ID
            // as eight hex digits.
            for (int type : ApkSigningBlockIds.values(10))
            {
               if (ApkSigningBlockIds.getBlockId(type) == blockId)
               {
                  blockName = ApkSigningBlockIds.getBlockName(type);
                  break;
               }
            }
            if (blockName == null)
            {
               blockName = String.format("0x%08X", blockId);
            }
            // The message is built but not logged
            String.format("Found undocumented block: %s", blockName);
         }
         // put keeps every entry, even when an ID repeats.
         blocks.put(blockId, block);
         ((Buffer) buffer).position(nextBlockPosition);
      }
   }
}
