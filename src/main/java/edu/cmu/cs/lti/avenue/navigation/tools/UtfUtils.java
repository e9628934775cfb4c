/*
 * Static helpers that test characters against 7-bit ASCII (up to 0x7F) to replace, delete or find
 * non-ASCII text. The replacing method walks code points; the other two walk single UTF-16 chars.
 */
package edu.cmu.cs.lti.avenue.navigation.tools;

import java.util.ArrayList;

/**
 * Helpers for text that may hold characters outside 7-bit ASCII.
 */
public final class UtfUtils
{
    private UtfUtils()
    {
    }

    private static boolean isAscii(int codePoint)
    {
        return codePoint <= 0x7F;
    }

    /**
     * Replaces each non-ASCII character (one per code point, so a surrogate pair gives one c)
     * with c.
     */
    public static String replaceUnicodeCharsWith(String s, char c)
    {
        final StringBuilder builder = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); )
        {
            // codePointAt joins a surrogate pair into one code point and charCount then steps over
            // both chars, so one c stands for the whole pair; a lone surrogate yields one c.
            final int codePoint = s.codePointAt(i);
            if (isAscii(codePoint))
                builder.append((char) codePoint);
            else
                builder.append(c);
            i += Character.charCount(codePoint);
        }
        return builder.toString();
    }

    /**
     * Deletes every non-ASCII character. A null is returned as it is.
     */
    public static String removeUnicodeChars(String s)
    {
        if (s == null)
            return null;
        final StringBuilder builder = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            // Both halves of a surrogate pair lie above 0x7F, so the pair is dropped whole.
            if (isAscii(s.charAt(i)))
                builder.append(s.charAt(i));
        }
        return builder.toString();
    }

    /**
     * Returns the tokens holding at least one non-ASCII character, in order, duplicates kept.
     */
    public static ArrayList<String> getUtfTokens(String[] tokens)
    {
        final ArrayList<String> result = new ArrayList<String>();
        for (String token : tokens)
        {
            for (int i = 0; i < token.length(); i++)
            {
                // One non-ASCII char is enough; break ends the scan so the token is added only
                // once.
                if (!isAscii(token.charAt(i)))
                {
                    result.add(token);
                    break;
                }
            }
        }
        return result;
    }
}
