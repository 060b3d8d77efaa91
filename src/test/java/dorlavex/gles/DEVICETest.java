package dorlavex.gles;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The device's bookkeeping of stage textures and the current shader, without a GPU. */
@RunWith(RobolectricTestRunner.class)
public class DEVICETest {
    @Test
    public void aStageHoldsItsTextureAndAShaderIsUsedAgainAfterUnuse() {
        DEVICE d = new DEVICE(null);
        d.pTexture = new TEXTURE[4];    // as Init makes them
        TEXTURE t = new TEXTURE(d, 7, 0, 1, 1);
        t.AddRef();                     // what CreateTexture hands its caller
        d.SetTexture(0, t);
        t.Release();                    // the caller lets go; stage 0 still draws it
        assertEquals(7, t.GetHandle());

        DEVICE.CShaderProgram s = new DEVICE.CShaderProgram(d) {};
        s.Program = 5;
        s.UseProgram();
        d.UnuseProgram();
        s.UseProgram();
        assertEquals(5, d.UsingShaderProgram);
    }
}
