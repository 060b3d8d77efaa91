// Entity highlight feature, put in place of the includeEntityHighlight line. Status 1 is a
// selected entity, 2 a hovered one; the colour's alpha is the strength of the tint.
#define FEATURE_ENTITYHIGHLIGHT 1
uniform vec4 SelectedEntityHighlightColor;
uniform vec4 HoverEntityHighlightColor;
uniform bool DoEntityHighlightAfterLight;

vec3 _highlightEntity(vec3 color, int status)
{
    if (status == 1)
        return mix(color, SelectedEntityHighlightColor.rgb, SelectedEntityHighlightColor.a * 0.6);
    if (status == 2)
        return mix(color, HoverEntityHighlightColor.rgb, HoverEntityHighlightColor.a * 0.6);
    return color;
}
