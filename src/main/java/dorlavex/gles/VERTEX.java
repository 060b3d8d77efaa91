/*
 * Holds one vertex's attributes as public float fields: position x, y, z, w; normal nx, ny, nz; a
 * size; colour r, g, b, a; four u/v pairs; and an integer id. Every field starts at zero. Each
 * setter assigns one field and returns the same object, so a vertex can be built in one chained
 * expression such as new VERTEX().SetX(1).SetY(2).SetA(1). Each float setter has a double overload
 * that narrows to float, so the double path can lose precision.
 */
package dorlavex.gles;

public final class VERTEX
{
    /**
     * Position components. Only x, y and z have obvious roles; w is stored as given and nothing
     * here interprets it.
     */
    public float x = 0f;
    public float y = 0f;
    public float z = 0f;
    public float w = 0f;

    public float nx = 0f; //normal
    public float ny = 0f;
    public float nz = 0f;

    /**
     * Single scalar per vertex, set through SetSize.
     */
    public float size = 0f;

    public float r = 0f;
    public float g = 0f;
    public float b = 0f;
    public float a = 0f;

    /**
     * First of four independent u/v pairs (u1/v1 through u4/v4), each with its own setters.
     */
    public float u1 = 0f;
    public float v1 = 0f;

    public float u2 = 0f;
    public float v2 = 0f;

    public float u3 = 0f;
    public float v3 = 0f;

    public float u4 = 0f;
    public float v4 = 0f;

    /**
     * The only int field, so SetId has no double overload.
     */
    public int id = 0;

    public VERTEX SetX(float _x)
    {
        x = _x;
        return this;
    }

    /**
     * The (float) cast rounds to the nearest float: 0.1 becomes about 0.100000001, and a magnitude
     * above about 3.4e38 becomes infinity. The other double overloads narrow the same way.
     */
    public VERTEX SetX(double _x)
    {
        x = (float)_x;
        return this;
    }

    public VERTEX SetY(float _y)
    {
        y = _y;
        return this;
    }

    public VERTEX SetY(double _y)
    {
        y = (float)_y;
        return this;
    }

    public VERTEX SetZ(float _z)
    {
        z = _z;
        return this;
    }

    public VERTEX SetZ(double _z)
    {
        z = (float)_z;
        return this;
    }

    public VERTEX SetW(float _w)
    {
        w = _w;
        return this;
    }

    public VERTEX SetW(double _w)
    {
        w = (float)_w;
        return this;
    }


    public VERTEX SetNX(float _nx)
    {
        nx = _nx;
        return this;
    }

    public VERTEX SetNX(double _nx)
    {
        nx = (float)_nx;
        return this;
    }

    public VERTEX SetNY(float _ny)
    {
        ny = _ny;
        return this;
    }

    public VERTEX SetNY(double _ny)
    {
        ny = (float)_ny;
        return this;
    }

    public VERTEX SetNZ(float _nz)
    {
        nz = _nz;
        return this;
    }

    public VERTEX SetNZ(double _nz)
    {
        nz = (float)_nz;
        return this;
    }


    public VERTEX SetSize(float _Size)
    {
        size = _Size;
        return this;
    }

    public VERTEX SetSize(double _Size)
    {
        size = (float)_Size;
        return this;
    }


    public VERTEX SetR(float _r)
    {
        r = _r;
        return this;
    }

    public VERTEX SetR(double _r)
    {
        r = (float)_r;
        return this;
    }


    public VERTEX SetG(float _g)
    {
        g = _g;
        return this;
    }

    public VERTEX SetG(double _g)
    {
        g = (float)_g;
        return this;
    }


    public VERTEX SetB(float _b)
    {
        b = _b;
        return this;
    }

    public VERTEX SetB(double _b)
    {
        b = (float)_b;
        return this;
    }


    public VERTEX SetA(float _a)
    {
        a = _a;
        return this;
    }

    public VERTEX SetA(double _a)
    {
        a = (float)_a;
        return this;
    }


    public VERTEX SetU1(float _u1)
    {
        u1 = _u1;
        return this;
    }

    public VERTEX SetU1(double _u1)
    {
        u1 = (float)_u1;
        return this;
    }


    public VERTEX SetV1(float _v1)
    {
        v1 = _v1;
        return this;
    }

    public VERTEX SetV1(double _v1)
    {
        v1 = (float)_v1;
        return this;
    }

    public VERTEX SetU2(float _u2)
    {
        u2 = _u2;
        return this;
    }

    public VERTEX SetU2(double _u2)
    {
        u2 = (float)_u2;
        return this;
    }


    public VERTEX SetV2(float _v2)
    {
        v2 = _v2;
        return this;
    }

    public VERTEX SetV2(double _v2)
    {
        v2 = (float)_v2;
        return this;
    }


    public VERTEX SetU3(float _u3)
    {
        u3 = _u3;
        return this;
    }

    public VERTEX SetU3(double _u3)
    {
        u3 = (float)_u3;
        return this;
    }


    public VERTEX SetV3(float _v3)
    {
        v3 = _v3;
        return this;
    }

    public VERTEX SetV3(double _v3)
    {
        v3 = (float)_v3;
        return this;
    }


    public VERTEX SetU4(float _u4)
    {
        u4 = _u4;
        return this;
    }

    public VERTEX SetU4(double _u4)
    {
        u4 = (float)_u4;
        return this;
    }


    public VERTEX SetV4(float _v4)
    {
        v4 = _v4;
        return this;
    }

    public VERTEX SetV4(double _v4)
    {
        v4 = (float)_v4;
        return this;
    }


    public VERTEX SetId(int _id)
    {
        id = _id;
        return this;
    }
}
