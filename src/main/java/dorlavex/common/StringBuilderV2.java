/*
 * Wraps one java.lang.StringBuilder and forwards every append, insert, delete, replace and reverse
 * call to it, returning this so calls can be chained. The appendLine overloads write the value and
 * then a "\n". Unlike append, they turn a null String, Object, StringBuffer, CharSequence or char
 * array into an empty line instead of passing the null on. clear empties the text but keeps the
 * allocated capacity. toString copies out the current contents. No method is synchronized, so the
 * wrapped builder gives no thread safety of its own.
 */
package dorlavex.common;

public final class StringBuilderV2
{
    /**
     * The only state; every method reads or changes this builder, and none replaces it after
     * construction.
     */
    private StringBuilder mBuilder;

    public StringBuilderV2()
    {
        mBuilder = new StringBuilder();
    }

    /**
     * capacity is only the initial buffer size and the text still starts empty; a negative value
     * makes StringBuilder throw NegativeArraySizeException.
     */
    public StringBuilderV2(int capacity)
    {
        mBuilder = new StringBuilder(capacity);
    }

    /**
     * Unlike appendLine, this passes a null sequence straight to StringBuilder, which throws
     * NullPointerException for it.
     */
    public StringBuilderV2(CharSequence seq)
    {
        mBuilder = new StringBuilder(seq);
    }

    /**
     * A null str throws NullPointerException here; there is no empty-string fallback as in
     * appendLine.
     */
    public StringBuilderV2(String str)
    {
        mBuilder = new StringBuilder(str);
    }

    /**
     * Example: appendLine(true) adds the five characters "true\n".
     */
    public StringBuilderV2 appendLine(boolean b)
    {
        mBuilder.append(b).append("\n");
        return this;
    }

    public StringBuilderV2 appendLine(char c)
    {
        mBuilder.append(c).append("\n");
        return this;
    }

    public StringBuilderV2 appendLine(int i)
    {
        mBuilder.append(i).append("\n");
        return this;
    }

    public StringBuilderV2 appendLine(long l)
    {
        mBuilder.append(l).append("\n");
        return this;
    }

    /**
     * Uses Java's float text form, so appendLine(1.5f) adds "1.5\n" and appendLine(1f) adds
     * "1.0\n".
     */
    public StringBuilderV2 appendLine(float f)
    {
        mBuilder.append(f).append("\n");
        return this;
    }

    public StringBuilderV2 appendLine(double d)
    {
        mBuilder.append(d).append("\n");
        return this;
    }

    /**
     * A null obj becomes "", so the line is only "\n"; plain append(Object) would write "null"
     * instead.
     */
    public StringBuilderV2 appendLine(Object obj)
    {
        mBuilder.append((obj != null) ? obj : "").append("\n");
        return this;
    }

    public StringBuilderV2 appendLine(String str)
    {
        mBuilder.append((str != null) ? str : "").append("\n");
        return this;
    }

    public StringBuilderV2 appendLine(StringBuffer sb)
    {
        mBuilder.append((sb != null) ? sb : "").append("\n");
        return this;
    }

    /**
     * The null check is required because StringBuilder.append(char[]) throws NullPointerException
     * on a null array; the else branch leaves just the newline.
     */
    public StringBuilderV2 appendLine(char[] chars)
    {
        if (chars != null) {
            mBuilder.append(chars).append("\n");
        }
        else {
            mBuilder.append("").append("\n");
        }

        return this;
    }

    /**
     * offset and len must lie inside str or StringBuilder throws IndexOutOfBoundsException; with a
     * null array they are not checked and only "\n" is added.
     */
    public StringBuilderV2 appendLine(char[] str, int offset, int len)
    {
        if (str != null) {
            mBuilder.append(str, offset, len).append("\n");
        }
        else {
            mBuilder.append("").append("\n");
        }

        return this;
    }

    public StringBuilderV2 appendLine(CharSequence csq)
    {
        mBuilder.append((csq != null) ? csq : "").append("\n");
        return this;
    }

    /**
     * start and end index into csq with end exclusive, so ("hello", 1, 3) adds "el\n"; a null csq
     * skips the bounds check and adds only "\n".
     */
    public StringBuilderV2 appendLine(CharSequence csq, int start, int end)
    {
        if (csq != null) {
            mBuilder.append(csq, start, end).append("\n");
        }
        else {
            mBuilder.append("").append("\n");
        }

        return this;
    }

    public StringBuilderV2 append(boolean b)
    {
        mBuilder.append(b);
        return this;
    }

    public StringBuilderV2 append(char c)
    {
        mBuilder.append(c);
        return this;
    }

    public StringBuilderV2 append(int i)
    {
        mBuilder.append(i);
        return this;
    }

    public StringBuilderV2 append(long l)
    {
        mBuilder.append(l);
        return this;
    }

    public StringBuilderV2 append(float f)
    {
        mBuilder.append(f);
        return this;
    }

    public StringBuilderV2 append(double d)
    {
        mBuilder.append(d);
        return this;
    }

    /**
     * A null obj is written as the four characters "null", unlike appendLine(Object).
     */
    public StringBuilderV2 append(Object obj)
    {
        mBuilder.append(obj);
        return this;
    }

    public StringBuilderV2 append(String str)
    {
        mBuilder.append(str);
        return this;
    }

    public StringBuilderV2 append(StringBuffer sb)
    {
        mBuilder.append(sb);
        return this;
    }

    /**
     * A null array throws NullPointerException here rather than being skipped.
     */
    public StringBuilderV2 append(char[] chars)
    {
        mBuilder.append(chars);
        return this;
    }

    /**
     * The third argument is a count, not an end index: ("abcde".toCharArray(), 1, 2) adds "bc".
     */
    public StringBuilderV2 append(char[] str, int offset, int len)
    {
        mBuilder.append(str, offset, len);
        return this;
    }

    public StringBuilderV2 append(CharSequence csq)
    {
        mBuilder.append(csq);
        return this;
    }

    /**
     * Here start and end are indices with end exclusive, unlike the offset and length of the
     * char[] overload.
     */
    public StringBuilderV2 append(CharSequence csq, int start, int end)
    {
        mBuilder.append(csq, start, end);
        return this;
    }

    /**
     * A code point above 0xFFFF adds two chars, a surrogate pair. An invalid code point throws
     * IllegalArgumentException.
     */
    public StringBuilderV2 appendCodePoint(int codePoint)
    {
        mBuilder.appendCodePoint(codePoint);
        return this;
    }
    /**
     * end is exclusive and is clamped to the current length; start past end or below zero throws
     * StringIndexOutOfBoundsException.
     */
    public StringBuilderV2 delete(int start, int end)
    {
        mBuilder.delete(start, end);
        return this;
    }
    public StringBuilderV2 deleteCharAt(int index)
    {
        mBuilder.deleteCharAt(index);
        return this;
    }
    public StringBuilderV2 insert(int offset, boolean b)
    {
        mBuilder.insert(offset, b);
        return this;
    }
    public StringBuilderV2 insert(int offset, char c)
    {
        mBuilder.insert(offset, c);
        return this;
    }
    public StringBuilderV2 insert(int offset, int i)
    {
        mBuilder.insert(offset, i);
        return this;
    }
    public StringBuilderV2 insert(int offset, long l)
    {
        mBuilder.insert(offset, l);
        return this;
    }
    public StringBuilderV2 insert(int offset, float f)
    {
        mBuilder.insert(offset, f);
        return this;
    }
    public StringBuilderV2 insert(int offset, double d)
    {
        mBuilder.insert(offset, d);
        return this;
    }
    public StringBuilderV2 insert(int offset, Object obj)
    {
        mBuilder.insert(offset, obj);
        return this;
    }
    public StringBuilderV2 insert(int offset, String str)
    {
        mBuilder.insert(offset, str);
        return this;
    }
    public StringBuilderV2 insert(int offset, char[] ch)
    {
        mBuilder.insert(offset, ch);
        return this;
    }
    /**
     * offset is the position in this text, while strOffset and strLen pick the slice of str to
     * insert.
     */
    public StringBuilderV2 insert(int offset, char[] str, int strOffset, int strLen)
    {
        mBuilder.insert(offset, str, strOffset, strLen);
        return this;
    }
    public StringBuilderV2 insert(int offset, CharSequence s)
    {
        mBuilder.insert(offset, s);
        return this;
    }
    public StringBuilderV2 insert(int offset, CharSequence s, int start, int end)
    {
        mBuilder.insert(offset, s, start, end);
        return this;
    }
    /**
     * Example: on "abcdef", replace(1, 3, "X") gives "aXdef"; end beyond the length is clamped.
     */
    public StringBuilderV2 replace(int start, int end, String string)
    {
        mBuilder.replace(start, end, string);
        return this;
    }
    /**
     * Surrogate pairs are kept in their original order while the rest is reversed.
     */
    public StringBuilderV2 reverse()
    {
        mBuilder.reverse();
        return this;
    }
    /**
     * Returns void, so unlike the other mutators it cannot be chained; setLength(0) keeps the
     * buffer capacity for reuse.
     */
    public void clear()
    {
        mBuilder.setLength(0);
    }
    /**
     * Returns a new String snapshot; later changes to the builder do not affect it.
     */
    @Override
    public String toString()
    {
        return mBuilder.toString();
    }
}
