/*
 * Holds an integer pair cx and cy, with copying and field-by-field equality helpers.
 */
package dorlavex.geometry;

public class Size {
    public int cy;
    public int cx;

    public Size() {
        this.cy = 0;
        this.cx = 0;
    }

    public Size(int cx, int cy) {
        this.cx = cx;
        this.cy = cy;
    }

    public Size(Size size) {
        CopyFrom(size);
    }

    /**
     * Returns this so calls can be chained.
     */
    public Size CopyFrom(Size size) {
        this.cx = size.cx;
        this.cy = size.cy;
        return this;
    }

    public boolean IsEqual(Size size) {
        return cx == size.cx && cy == size.cy;
    }

    public boolean IsNotEqual(Size size) {
        return !IsEqual(size);
    }
}
