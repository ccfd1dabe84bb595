/*
 * Provides two parallel lookups over block types numbered 1 to 10: getBlockId gives the numeric ID
 * used in the APK signing block, and getBlockName gives its constant name. The same type number
 * therefore links an ID to its name, and values supplies the type numbers to iterate over.
 */
package com.peltara.android.apk.file.apksigning;

/**
 * Maps the known block types (1 to 10) to their IDs and names in the APK signing block.
 */
public final class ApkSigningBlockIds
{

   /**
    * Any type outside 1 to 10 throws NullPointerException instead of returning an ID.
    */
   public static int getBlockId(int type)
   {
      if (type == 1)
      {
         return 0x7109871a;
      }
      if (type == 2)
      {
         return 0xf05368c0;
      }
      if (type == 3)
      {
         return 0x1b93ad61;
      }
      if (type == 4)
      {
         return 0x2146444e;
      }
      if (type == 5)
      {
         return 0x42726577;
      }
      if (type == 6)
      {
         return 0x6dff800d;
      }
      if (type == 7)
      {
         return 0x504b4453;
      }
      if (type == 8)
      {
         return 0x71777777;
      }
      if (type == 9)
      {
         return 0x881155ff;
      }
      if (type != 10)
      {
         throw new NullPointerException();
      }
      return 0xff3b5998;
   }

   /**
    * The types 1 to count.
    */
   public static int[] values(int count)
   {
      // values(3) returns {1, 2, 3} and values(0) returns an empty array. A negative count throws
      // NegativeArraySizeException.
      int[] types = new int[count];
      for (int i = 0; i < count; i++)
      {
         types[i] = i + 1;
      }
      return types;
   }

   /**
    * Must stay aligned with getBlockId type by type. Like it, any type outside 1 to 10 throws
    * NullPointerException.
    */
   public static String getBlockName(int type)
   {
      if (type == 1)
      {
         return "APK_SIGNATURE_SCHEME_V2_BLOCK_ID";
      }
      if (type == 2)
      {
         return "APK_SIGNATURE_SCHEME_V3_BLOCK_ID";
      }
      if (type == 3)
      {
         return "APK_SIGNATURE_SCHEME_V31_BLOCK_ID";
      }
      if (type == 4)
      {
         return "APK_FROSTING_BLOCK_ID";
      }
      if (type == 5)
      {
         return "APK_VERITY_PADDING_BLOCK_ID";
      }
      if (type == 6)
      {
         return "SOURCE_STAMP_BLOCK_ID";
      }
      if (type == 7)
      {
         return "DEPENDENCY_INFO_BLOCK_ID";
      }
      if (type == 8)
      {
         return "WALLE_CHANNEL_BLOCK_ID";
      }
      if (type == 9)
      {
         return "VAS_DOLLY_CHANNEL_BLOCK_ID";
      }
      if (type != 10)
      {
         throw new NullPointerException();
      }
      return "UNKNOWN_BLOCK_WITH_ZEROS";
   }
}
