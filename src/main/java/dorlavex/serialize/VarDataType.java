/*
 * Integer codes for the kinds of value the serializer handles, from Null = 0 to Struct = 10, with
 * OtherType = 11 for anything else.
 */
package dorlavex.serialize;

public class VarDataType {
    public static final int Null = 0;
    public static final int Boolean = 1;
    public static final int Integer = 2;
    public static final int Double = 3;
    public static final int String = 4;
    public static final int Boundary = 5;
    public static final int Point = 6;
    public static final int Polyline = 7;
    public static final int Polygon = 8;
    public static final int Array = 9;
    public static final int Struct = 10;

    public static final int OtherType = 11;
}
