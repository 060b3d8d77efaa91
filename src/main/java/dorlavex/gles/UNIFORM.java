/*
 * Describes one shader uniform: its name, program and type id, the ENUM_GLSL_DATATYPE for that id,
 * and its location looked up once at construction.
 */
package dorlavex.gles;

import android.opengl.GLES30;

public class UNIFORM
{
    public  String Name;        //在 shader 中的變數名稱
    public  int Program;
    public  int TypeId;
    public  ENUM_GLSL_DATATYPE Type;
    public  int Location;

    public UNIFORM(int Program, String Name, int TypeId)
    {
        this.Name= Name;
        this.Program= Program;
        this.TypeId= TypeId;

        Type = ENUM_GLSL_DATATYPE.ValueOf(TypeId);
        // GL returns -1 when the name is not an active uniform of the program.
        Location = GLES30.glGetUniformLocation(Program, Name);
    }
}
