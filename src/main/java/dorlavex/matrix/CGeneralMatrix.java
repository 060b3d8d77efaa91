/*
 * Holds a rows-by-cols array of doubles, used through setElement/getElement. Transpose, products,
 * difference and inverse each build a new matrix and leave the receiver unchanged. Sizes are not
 * checked, so callers must pass matching shapes.
 */
package dorlavex.matrix;

import android.util.Log;

/**
 * Dense matrix of doubles. Every operation returns a new matrix; a singular matrix throws.
 */
public class CGeneralMatrix {
    private final int Rows, Cols;
    private final double[][] Data;

    public CGeneralMatrix(int rows, int cols) {
        Rows = rows;
        Cols = cols;
        Data = new double[rows][cols];
    }

    public void setElement(int r, int c, double v) {
        Data[r][c] = v;
    }

    public double getElement(int r, int c) {
        return Data[r][c];
    }

    public CGeneralMatrix transpose() {
        CGeneralMatrix Ret = new CGeneralMatrix(Cols, Rows);
        for (int r = 0; r < Rows; r++)
            for (int c = 0; c < Cols; c++)
                Ret.Data[c][r] = Data[r][c];
        return Ret;
    }

    public CGeneralMatrix multiply(CGeneralMatrix m) {
        CGeneralMatrix Ret = new CGeneralMatrix(Rows, m.Cols);
        // The row, inner-index, column loop order reuses Data[r][k] across a whole output row; Ret
        // starts at zero, so the sums accumulate. m must have as many rows as this has columns.
        for (int r = 0; r < Rows; r++)
            for (int k = 0; k < Cols; k++) {
                double v = Data[r][k];
                for (int c = 0; c < m.Cols; c++)
                    Ret.Data[r][c] += v * m.Data[k][c];
            }
        return Ret;
    }

    public CGeneralMatrix multiply(double s) {
        CGeneralMatrix Ret = new CGeneralMatrix(Rows, Cols);
        for (int r = 0; r < Rows; r++)
            for (int c = 0; c < Cols; c++)
                Ret.Data[r][c] = Data[r][c] * s;
        return Ret;
    }

    public CGeneralMatrix subtract(CGeneralMatrix m) {
        CGeneralMatrix Ret = new CGeneralMatrix(Rows, Cols);
        for (int r = 0; r < Rows; r++)
            for (int c = 0; c < Cols; c++)
                Ret.Data[r][c] = Data[r][c] - m.Data[r][c];
        return Ret;
    }

    /**
     * Gauss-Jordan elimination with partial pivoting. Throws ArithmeticException when a pivot is
     * (relative to the largest element) zero.
     */
    public CGeneralMatrix inverse() {
        // Only Rows is used for the size, so the matrix must be square.
        int n = Rows;
        double[][] a = new double[n][];
        double scale = 0;
        for (int r = 0; r < n; r++) {
            // Rows are cloned so the receiver is untouched; b starts as the identity and becomes
            // the inverse as a is reduced to the identity.
            a[r] = Data[r].clone();
            for (int c = 0; c < n; c++) scale = Math.max(scale, Math.abs(a[r][c]));
        }
        CGeneralMatrix Ret = new CGeneralMatrix(n, n);
        double[][] b = Ret.Data;
        for (int i = 0; i < n; i++) b[i][i] = 1;
        // The tolerance grows with size and magnitude: a 3x3 whose largest entry is 10 gives
        // 3e-14.
        double eps = scale * n * 1e-15;
        for (int c = 0; c < n; c++) {
            int p = c;
            for (int r = c + 1; r < n; r++)
                if (Math.abs(a[r][c]) > Math.abs(a[p][c])) p = r;
            // Written as not-greater so that a NaN pivot also throws.
            if (!(Math.abs(a[p][c]) > eps))
                throw new ArithmeticException("matrix is singular");
            double[] t = a[p]; a[p] = a[c]; a[c] = t;
            // Swapping row references in b also swaps rows of Ret, since b is Ret.Data.
            t = b[p]; b[p] = b[c]; b[c] = t;
            double d = a[c][c];
            for (int k = 0; k < n; k++) {
                a[c][k] /= d;
                b[c][k] /= d;
            }
            for (int r = 0; r < n; r++) {
                // Rows that are already zero in the pivot column need no elimination.
                if (r == c || a[r][c] == 0) continue;
                double f = a[r][c];
                for (int k = 0; k < n; k++) {
                    a[r][k] -= f * a[c][k];
                    b[r][k] -= f * b[c][k];
                }
            }
        }
        return Ret;
    }

    /**
     * Dumps the matrix to the debug log; nothing is built unless debug logging is on.
     */
    public void Print() {
        // Skips the string building entirely when the debug level is off for this tag.
        if (!Log.isLoggable("CGeneralMatrix", Log.DEBUG)) return;
        StringBuilder sb = new StringBuilder();
        sb.append(Rows).append('x').append(Cols);
        for (int r = 0; r < Rows; r++) {
            sb.append('\n');
            for (int c = 0; c < Cols; c++) sb.append(Data[r][c]).append('\t');
        }
        Log.d("CGeneralMatrix", sb.toString());
    }
}
