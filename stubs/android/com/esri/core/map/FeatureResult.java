// Stand-in for Esri ArcGIS Android's FeatureResult (not served here): only the type of a field in
// ezek.bean.PublicVars; nothing calls its members.
package com.esri.core.map;

public class FeatureResult {
}
