package com.evderel.collapse;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The <code>LocaleText</code> is a utility class that returns localized text
 * read from a language resource file. Each text is looked up by its key.
 */

public class LocaleText {

   /**
    * Keys index the offset table at the start of the language file, so each value must match that
    * file's table.
    */
   static public final short KEY_ABOUT = 15;
   
   static public final short KEY_TEXT_14 = 14;
   
   static public final short KEY_BACK = 3;

   static public final short KEY_TEXT_6 = 6;

   static public final short KEY_RESUME = 4;

   static public final short KEY_EXIT = 18;

   static public final short KEY_TEXT_25 = 25;

   static public final short KEY_HELP_LINE_1 = 28;

   static public final short KEY_HELP_LINE_9 = 37;

   static public final short KEY_HELP_LINE_2 = 29;

   static public final short KEY_HELP_LINE_3 = 30;

   static public final short KEY_HELP_LINE_4 = 31;

   static public final short KEY_HELP_LINE_5 = 32;

   static public final short KEY_HELP_LINE_6 = 33;

   static public final short KEY_TEXT_34 = 34;

   static public final short KEY_HELP_LINE_7 = 35;

   static public final short KEY_HELP_LINE_8 = 36;

   static public final short KEY_TEXT_24 = 24;

   static public final short KEY_CONTINUE = 22;

   static public final short KEY_LEVEL_BONUS = 26;

   static public final short KEY_TEXT_21 = 21;

   static public final short KEY_LEVEL = 20;

   static public final short KEY_GAME_OVER = 19;

   static public final short KEY_TEXT_27 = 27;

   static public final short KEY_SCORE = 23;

   static public final short KEY_HIGH_SCORES = 7;

   static public final short KEY_HIGH_SCORES_TITLE = 8;

   static public final short KEY_HELP_TITLE = 13;

   static public final short KEY_HELP = 12;

   static public final short KEY_TEXT_2 = 2;

   static public final short KEY_TEXT_1 = 1;

   static public final short KEY_NEW_GAME = 5;

   static public final short KEY_TEXT_16 = 16;

   static public final short KEY_PAUSED = 17;

   static public final short KEY_OPTIONS = 9;

   static public final short KEY_SOUND = 10;

   static public final short KEY_VIBRATION = 11;

   /** InputStream for reading language resource */
   private static DataInputStream resourceStream = null;

   /**
    * Exists only so getClass() can reach the resources.
    */
   private static LocaleText instance = null;

   /** Locale used to pick the language resource file */
   public static final String locale = System.getProperty("microedition.locale");

   /**
    * Gets the localized text from the loaded resource file
    * @param key The key of the textual string.
    * @return The textual string.
    */
   public static synchronized String getText(final int key)
   {
      return getText(key, null);
   }

   /**
    * Gets the localized text with token replacement.
    * @param key The key of the textual string.
    * @return The textual string.
    * @param tokens The replacing strings for token
    */
   public static synchronized String getText(final int key, final String[] tokens)
   {
      // All calls share one stream and its position, so both getText methods are synchronized.
      try
      {

         if (instance == null)
         {
            instance = new LocaleText();
         }

         if (resourceStream == null)
         {
            // If the locale property is null, the name becomes "/res/lang.null", which falls
            // through to the default file.
            InputStream in = instance.getClass().getResourceAsStream("/res/lang." + locale);
            if (in == null)
               //default name
               in = instance.getClass().getResourceAsStream("/res/lang.xx");

            if (in == null)
            {
               System.out.println("#DEBUG : error locale file : /res/lang" + locale);
               // Errors come back as marker strings, never as exceptions.
               return "Err Locale : 1";
            }

            resourceStream = new DataInputStream(in);
            // Marks the file start; reset below returns here for the next lookup. The limit is 512
            // bytes past the mark.
            resourceStream.mark(512);
         }

         // Layout: at byte 2*key a short holds the absolute offset of that key's string, stored in
         // readUTF format. Example: key 3 with offset 100 skips 6, reads bytes 6-7, then skips 92
         // to land on 100.
         resourceStream.skipBytes(2 * key);
         // Offsets are signed shorts, so strings must start below 32768.
         short position = resourceStream.readShort();
         resourceStream.skipBytes(position - 2 * key - 2);
         String str = resourceStream.readUTF();

         try
         {
            // If reset fails, for example after reading past the 512-byte mark limit, the stream
            // is closed and reopened on the next call.
            resourceStream.reset();
         }
         catch (IOException ioe)
         {
            resourceStream.close();
            resourceStream = null;
         }

         String token = null;
         if (tokens != null)
         {
            // One token replaces "%U". Several tokens replace "%0U", "%1U" and so on, by array
            // position.
            if (tokens.length == 1)
            {
               //style 1, old style support.
               token = "%U";
               str = replaceToken(str, token, tokens[0]);
            }
            else
            {
               //new style support
               for (int i = 0; i < tokens.length; i++)
               {
                  token = "%" + i + "U";
                  str = replaceToken(str, token, tokens[i]);
               }
            }

         }

         return str;
      }
      catch (IOException e)
      {
         System.out.println("#DEBUG : " + e.getMessage());
         return "Err Locale : 2";
      }
   }

   /*
    * Find token in text and replace with tokenVal.
    * */
   private static String replaceToken(final String text, final String token,
      final String tokenVal)
   {
      // Only the first occurrence is replaced.
      int index = text.indexOf(token);
      if (index < 0)
      {
         return text;
      }
      return text.substring(0, index) + tokenVal
         + text.substring(index + token.length());
   }
}
