// Slice feature, put in place of the includeSlice line. With SliceSpaceDepth above 0 it cuts away
// the box that starts at SliceSpaceOri (relative to the camera) and spans SliceSpaceBasis1 and
// SliceSpaceBasis2 once and SliceSpaceBasis3 SliceSpaceDepth times.
#define FEATURE_SLICE 1
uniform int SliceSpaceDepth;
uniform vec3 SliceSpaceOri;
uniform vec3 SliceSpaceBasis1;
uniform vec3 SliceSpaceBasis2;
uniform vec3 SliceSpaceBasis3;

bool _isSliced(vec3 pos)
{
    if (SliceSpaceDepth <= 0)
        return false;
    vec3 d = pos - SliceSpaceOri;
    vec3 t = vec3(dot(d, SliceSpaceBasis1) / dot(SliceSpaceBasis1, SliceSpaceBasis1),
                  dot(d, SliceSpaceBasis2) / dot(SliceSpaceBasis2, SliceSpaceBasis2),
                  dot(d, SliceSpaceBasis3) / dot(SliceSpaceBasis3, SliceSpaceBasis3));
    return all(greaterThanEqual(t, vec3(0.0))) && all(lessThanEqual(t, vec3(1.0, 1.0, float(SliceSpaceDepth))));
}
