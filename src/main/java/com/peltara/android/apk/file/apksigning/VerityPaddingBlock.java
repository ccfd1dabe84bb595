/*
 * Wraps a verity padding entry and, when constructed, reads its bytes once and logs a warning if
 * any byte is non-zero. The check only logs and never throws.
 */
package com.peltara.android.apk.file.apksigning;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VerityPaddingBlock extends BlockBuffer
{

   public final static Logger logger = LoggerFactory.getLogger(VerityPaddingBlock.class);

   public VerityPaddingBlock(ByteBuffer parentBuffer, int position, int length)
   {
      super(parentBuffer, position, length);

      checkPadding();
   }

   public final void checkPadding()
   {
      byte[] bytes = new byte[length];

      int pos = byteBuffer.position();
      ((Buffer) byteBuffer).position((int) (offset + 0));

      try
      {
         byteBuffer.get(bytes, 0, bytes.length);
      }
      finally
      {
         ((Buffer) byteBuffer).position(pos);
      }

      // OR-ing all bytes together leaves zero only when every byte is zero. Sign extension of
      // negative bytes cannot clear a bit that is already set.
      int nonZLine = 0;

      for (byte paddingByte : bytes)
      {
         nonZLine = nonZLine | paddingByte;
      }

      if (nonZLine != 0)
      {
         logger.warn("Padding block contains non-zero bytes.");
      }
   }

}
