/*
 * Light direction as azimuth and zenith angles, 45 each by default, plus a colour; both copying
 * constructors give the new light its own colour object.
 */
package dorlavex.terrain3d;

import dorlavex.gles.GLCOLOR;

class CLightProperty
{
    float AzimuthAngle = 45;
    float ZenithAngle = 45;
    GLCOLOR Color = new GLCOLOR(1, 1, 0.9f);

    CLightProperty()
    {
    };

    CLightProperty(double AzimuthAngle, double ZenithAngle, GLCOLOR Color)
    {
        this.AzimuthAngle = (float) AzimuthAngle;
        this.ZenithAngle = (float) ZenithAngle;
        this.Color = new GLCOLOR(Color);        // 使用複製函式才正確，避免只是使用傳址的方式而已
    }

    CLightProperty(CLightProperty LightProperty)
    {
        AzimuthAngle = LightProperty.AzimuthAngle;
        ZenithAngle = LightProperty.ZenithAngle;
        Color.CopyFrom(LightProperty.Color);
    }
}
