/*
 * Reads WMTS capabilities XML into layer descriptions and turns their tile URL templates into
 * concrete tile URLs. GetLayerInfo by URL first checks the static WMTSLayerInfoMap cache, which is
 * keyed by that URL. On a miss it asks CFileLoader for the text; the loader callback stores it in
 * TempForXMLDataFromFileloader, and it is then parsed into a DOM. GetLayerInfo(Document, boolean)
 * walks the Capabilities root, takes the GetTile endpoints from ParseGetTileType, and builds one
 * CLayerInfo per usable Layer, with tile levels from ParseLodLayerInfo. CLayerInfo.GetUrlPattern
 * yields a template that CUrlPattern.GetUrl fills with level, row and column. Element lookups go
 * through helpers that compare qualified node names, prefix included.
 */
package dorlavex.common;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import dorlavex.geometry.GeoBoundary;
import dorlavex.geometry.GeoPoint;
import dorlavex.geometry.Size;

public class CWMTSParse {
    
    /**
     * Listener for the asynchronous path of GetLayerInfo. It receives the parsed set, a cached
     * set, or null when the loader delivers no data or parsing throws.
     */
    public interface CWMTSParse_Listen {
        void DealWithLayerInfo(CLayerInfoSet LayerInfo);
    }
    
    private static Thread workerThread;
    
    /**
     * Holds one tile URL template whose level, row and column slots are written as {TileZ},
     * {TileR} and {TileC}. GetUrl also fills the WMTS spellings {TileMatrix}, {TileRow} and
     * {TileCol}, as well as the {QuadKey} and {TGOS_…} forms.
     */
    public static class CUrlPattern {
        public String Pattern = "";
        
        public CUrlPattern() {}
        
        public CUrlPattern(CUrlPattern Pattern) {
            CopyFrom (Pattern);
        }
        
        public void CopyFrom (CUrlPattern UrlPattern) {
            Pattern = UrlPattern.Pattern;
        }
        
        /**
         * Takes only the first element of the array; an empty array throws
         * ArrayIndexOutOfBoundsException.
         */
        public void CopyFrom (String[] UrlPattern) {
            Pattern = UrlPattern[0];
        }
        
        /**
         * A pattern counts as usable only when it is non-null and non-empty. Both GetUrl and
         * CLayerInfo.GetUrlPattern branch on this.
         */
        public boolean IsOk() {
            return (Pattern != null && !Pattern.equals(""));
        }
        
        /**
         * The presence test runs on an upper-cased copy, so it ignores case. The replacement runs
         * on the original string and matches case. For example,
         * "a/{TileMatrix}/{TileRow}/{TileCol}.png" passes the test but is stored unchanged; GetUrl
         * later fills those mixed-case tokens directly. When any of the three tokens is missing,
         * Pattern is left as it was and false is returned. A null argument throws at toUpperCase.
         */
        public boolean Make (String FormatPattern) {
            boolean Ret = false;
            String _FormatPattern = FormatPattern;
            _FormatPattern = _FormatPattern.toUpperCase();
            if (_FormatPattern.contains("{TILEMATRIX}") && _FormatPattern.contains("{TILEROW}") && _FormatPattern.contains("{TILECOL}")) {
                // Example: "x/{TILEMATRIX}/{TILEROW}/{TILECOL}" becomes
                // "x/{TileZ}/{TileR}/{TileC}", which is the short form GetUrl fills first.
                Pattern = FormatPattern.replace("{TILEMATRIX}", "{TileZ}").replace ("{TILEROW}", "{TileR}").replace("{TILECOL}", "{TileC}");
                Ret = true;
            }
            return Ret;
        }
        
        public void Clear() {
            Pattern = "";
        }
        
        /**
         * The level is passed on as its decimal string, so level 7 fills the slots with "7".
         */
        public String GetUrl (int TileLevel, int TileRow, int TileCol, int topLevel) {
            return GetUrl(String.valueOf(TileLevel), TileRow, TileCol, topLevel);
        }
        
        /**
         * Returns "" when no pattern is set. Short and WMTS-style tokens are replaced in turn, and
         * "{TileC}" never matches inside "{TileCol}" because of the closing brace. The {QuadKey}
         * and {TGOS_S} branches parse TileMatrix as an int, so a non-numeric matrix id throws
         * NumberFormatException only when one of those tokens is present.
         */
        public String GetUrl (String TileMatrix, int TileRow, int TileCol, int topLevel) {
            if (!IsOk())
                return "";
            String pattern;
            String Ret;
            pattern = Pattern;
            Ret = pattern.replace("{TileZ}", TileMatrix);
            Ret = Ret.replace("{TileR}", String.valueOf(TileRow));
            Ret = Ret.replace("{TileC}", String.valueOf(TileCol)).replace("{TileMatrix}", TileMatrix);
            Ret = Ret.replace("{TileRow}", String.valueOf(TileRow));
            Ret = Ret.replace("{TileCol}", String.valueOf(TileCol));
            if (Ret.contains("{QuadKey}")) {
                // Bing-style quadkey: one digit per level from the column and row bits
                StringBuilder quadKey = new StringBuilder("");
                int i;
                int digit = 0;
                int levelOfDetail = Integer.parseInt(TileMatrix);
                int tileX = TileCol;
                int tileY = TileRow;
                
                // Walks bits from the highest level down. Example: level 3, column 3 (binary 011),
                // row 5 (binary 101). Bit 4 gives 0+2=2, bit 2 gives 1+0=1, and bit 1 gives 1+2=3,
                // so the key is "213". Level 0 produces an empty key.
                for (i = levelOfDetail; i > 0; i--) {
                    digit = 0;
                    int mask = 1 << (i - 1);
                    if ((tileX & mask) != 0) {
                        digit++;
                    }
                    if ((tileY & mask) != 0) {
                        digit++;
                        digit++;
                    }
                    quadKey.append(digit);
                }
                Ret = Ret.replace("{QuadKey}", quadKey);
            }
            // The level is counted down from topLevel, and the row is mirrored to -row-1. For
            // example, topLevel 19 with level 5 gives 14, and row 3 gives -4. {TGOS_Y} and
            // {TGOS_X} are replaced only inside this branch, so they stay literal when {TGOS_S} is
            // absent.
            if (Ret.contains("{TGOS_S}")) {
                int z = topLevel - Integer.parseInt(TileMatrix);
                int r = (TileRow * -1) - 1;
                int c = TileCol;
                Ret = Ret.replace("{TGOS_S}", String.valueOf(z));
                Ret = Ret.replace("{TGOS_Y}", String.valueOf(r));
                Ret = Ret.replace("{TGOS_X}", String.valueOf(c));
            }
            return Ret;
        }
    }
    
    /**
     * Describes one tile-matrix level. Size.cx and Size.cy hold the matrix width and height in
     * tiles, Dim is the square tile edge in pixels, and Resolution is map units per pixel as
     * ParseLodLayerInfo derives it.
     */
    public static class LAYER_INFO {
        public String Id = "";
        public GeoPoint LT_Point = new GeoPoint();
        public Size Size = new Size();
        public int Dim = 0;
        public double Resolution = 0.0;
        
        public LAYER_INFO() {
        }
        
        public LAYER_INFO(LAYER_INFO Info) {
            CopyFrom(Info);
        }
        
        /**
         * Writes into this instance's own LT_Point and Size objects through their CopyFrom,
         * instead of taking the source's references.
         */
        public void CopyFrom(LAYER_INFO Info) {
            Id = Info.Id;
            LT_Point.CopyFrom(Info.LT_Point);
            Size.CopyFrom(Info.Size);
            Dim = Info.Dim;
            Resolution = Info.Resolution;
        }
    }
    
    /**
     * Describes one usable Layer element. WGS84BoundingBox stays null unless the parse finds a box
     * it can read or convert.
     */
    public static class CLayerInfo {
        public String Title = "";
        public String Identifier = "";
        public int EPSNumber = 0;
        public String TileMatrixSetName = "";
        public String Style = "";
        public String Format = "";
        public CUrlPattern Pattern = new CUrlPattern();
        public List<LAYER_INFO> LodLayerInfo = new ArrayList<LAYER_INFO>();
        public GeoBoundary WGS84BoundingBox = null;
        
        public CLayerInfo() {
        }
        
        public CLayerInfo(CLayerInfo LayerInfo) {
            CopyFrom(LayerInfo);
        }
        
        /**
         * Pattern gets a fresh CUrlPattern. LodLayerInfo entries are appended as new LAYER_INFO
         * objects to whatever the list already holds. WGS84BoundingBox is left as it was.
         */
        public void CopyFrom (CLayerInfo LayerInfo) {
            Title = LayerInfo.Title;
            Identifier = LayerInfo.Identifier;
            EPSNumber = LayerInfo.EPSNumber;
            TileMatrixSetName = LayerInfo.TileMatrixSetName;
            Style = LayerInfo.Style;
            Format = LayerInfo.Format;
            Pattern = new CUrlPattern();
            Pattern.CopyFrom(LayerInfo.Pattern);
            for (int i = 0; i < LayerInfo.LodLayerInfo.size(); i++)
                LodLayerInfo.add(new LAYER_INFO(LayerInfo.LodLayerInfo.get(i)));
        }
        
        public void Clear() {
            Title = "";
            Identifier = "";
            EPSNumber = 0;
            TileMatrixSetName = "";
            Style = "";
            Format = "";
            Pattern.Clear();
            LodLayerInfo.clear();
        }
        
        /**
         * Chooses in this order: the layer's own ResourceURL template, then a KVP GetTile query,
         * then a RESTful path, then "". In the template case, {TileMatrixSet} and {Style} are
         * written back into Pattern.Pattern, so the substitution stays for later calls. The token
         * checks use the snapshot taken before either replacement.
         */
        public String GetUrlPattern (String RESTful_Url, String KVP_Url) {
            if (Pattern.IsOk()) {
                String pattern = Pattern.Pattern;
                if (pattern.contains("{TileMatrixSet}") && TileMatrixSetName != null) {
                    Pattern.Pattern = Pattern.Pattern.replace("{TileMatrixSet}", TileMatrixSetName);
                }
                if (pattern.contains("{Style}") && Style != null) {
                    Pattern.Pattern = Pattern.Pattern.replace("{Style}", Style);
                }
                return Pattern.Pattern;
            } else {
                // KVP wins when both endpoints exist. KVP_Url is expected to end in '?', as
                // ParseGetTileType ensures, so the parameters can be appended directly.
                if (!"".equals(KVP_Url)) {
                    String Ret = KVP_Url + "SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&Layer=" + Identifier + "&Style="
                                + Style + "&Format=" + Format + "&TileMatrixSet=" + TileMatrixSetName + "&TileMatrix={TileZ}&TileRow={TileR}&TileCol={TileC}";
                    return Ret;
                } else if (!"".equals(RESTful_Url)) {
                    // Example: Format "image/jpeg", Identifier "roads", set "g", RESTful_Url
                    // "base/" give "base/roads/g/{TileZ}/{TileR}/{TileC}.jpeg".
                    String Ext = ".png";
                    if (Format.indexOf("image/") == 0) {
                        Ext = Format.substring("image/".length());
                    }
                    String Ret = RESTful_Url + Identifier + "/" + TileMatrixSetName + "/{TileZ}/{TileR}/{TileC}." + Ext;
                    return Ret;
                } else {
                    return "";
                }
            }
        }
    }
    
    /**
     * Result for one capabilities document. The two endpoint URLs are stored as normalised by
     * ParseGetTileType, and either one is "" when the service does not advertise it.
     */
    public static class CLayerInfoSet {
        public List<CLayerInfo> LayerInfos = new ArrayList<CLayerInfo>();
        public String RESTful_Url = "";
        public String KVP_Url = "";
    }
    
    /**
     * Cache of parsed sets keyed by capabilities URL. It is created lazily by GetLayerInfo and
     * filled by both GetXML variants. A key may map to null, and containsKey still counts it as a
     * hit.
     */
    public static Map<String, CLayerInfoSet> WMTSLayerInfoMap = null;
    /**
     * Hands the loaded text from a loader callback to the parsing code. It is reset to "" after a
     * successful parse and is shared by both GetXML variants.
     */
    private static String TempForXMLDataFromFileloader = "";
   
    /**
     * Without a callback, this returns the cached set or fetches, parses, caches and returns one,
     * or returns null when no DOM is obtained. With a callback, it returns null in both branches.
     * A cached set goes to the listener at once on the calling thread; otherwise the listener is
     * called from the loader callback. GetLodLayerInfo is not part of the cache key, so a set
     * cached without levels is returned as it is.
     */
    public static CLayerInfoSet GetLayerInfo (String Url, boolean GetLodLayerInfo, CWMTSParse_Listen callback) {
        if (WMTSLayerInfoMap == null) {
            WMTSLayerInfoMap = new HashMap<String, CLayerInfoSet>();
        }
        
        if (callback == null) {
            if (WMTSLayerInfoMap.containsKey(Url))
                return(WMTSLayerInfoMap.get(Url));
            // GetXML also caches its own parse, which always includes levels. The put below then
            // replaces that entry with a parse made using the caller's GetLodLayerInfo flag.
            Document XML = GetXML(Url);
            if (XML != null) {
                CLayerInfoSet LayerInfo = GetLayerInfo(XML, GetLodLayerInfo);
                WMTSLayerInfoMap.put(Url, LayerInfo);
                return (LayerInfo);
            }
            else
                return null;
        } else {
            if (WMTSLayerInfoMap.containsKey(Url)) {
                callback.DealWithLayerInfo(WMTSLayerInfoMap.get(Url));
            }
            else
                GetXML(Url, GetLodLayerInfo, callback);
            return null;
        }
    }
    
    /**
     * Requests the text through CFileLoader with a callback that stores it and sets the event. It
     * then parses whatever TempForXMLDataFromFileloader holds at that point. Parse and IO errors
     * are logged with Log.d and give null.
     */
    private static Document GetXML(String Url) {
        CFileLoader FileLoader = CFileLoader.GetInstance();
        CAutoResetEvent event = new CAutoResetEvent(false);
        
        FileLoader.GetData(true, Url, CFileLoader.FILELOADER_DATA.XML, new CFileLoader.CFileLoaderCallback() {
            public void FileLoader_Callback(Object Data, Object Obj) {
                TempForXMLDataFromFileloader = (String)Data;
                event.set();
            }
        }, null, false);
        
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness does not change the names compared: getNodeName still returns
            // the prefixed form as written, so "ows:Title" matches only documents that use the
            // "ows" prefix.
            factory.setNamespaceAware(true);
            // Turns off loading of external general and parameter entities. A parser that rejects
            // either feature falls through to the existing catch, and parsing continues with its
            // defaults.
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
                // the platform parser does not support these features
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            // The string is turned into UTF-8 bytes. The parser then takes the encoding from the
            // XML declaration, or uses UTF-8 when none is given.
            Document XML = builder.parse(new InputSource(new ByteArrayInputStream(TempForXMLDataFromFileloader.getBytes("utf-8"))));
            TempForXMLDataFromFileloader = "";
            CLayerInfoSet LayerInfos = null;
            if (XML != null) {
                LayerInfos = GetLayerInfo(XML, true);
            }
            WMTSLayerInfoMap.put(Url, LayerInfos);
            return XML;
        } catch (ParserConfigurationException ex) {
            Log.d("XMLConfigException", ex.getMessage());
            return null;
        } catch (java.io.IOException ex) {
            Log.d("XMLIOException", ex.getMessage());
            return null;
        } catch (SAXException ex) {
            Log.d("XMLSAXException", ex.getMessage());
            return null;
        }
    }
    
    /**
     * All work runs inside the loader callback, on whatever thread CFileLoader uses for it. The
     * listener is called exactly once there: with the parsed set, or with null when the data is
     * null or parsing throws one of the three caught exceptions.
     */
    private static void GetXML(String Url, final boolean GetLodLayerInfo, final CWMTSParse_Listen callback) {
        CFileLoader FileLoader = CFileLoader.GetInstance();
        
        FileLoader.GetData(true, Url, CFileLoader.FILELOADER_DATA.XML, new CFileLoader.CFileLoaderCallback() {
            
            public void FileLoader_Callback(Object Data, Object Obj) {
                TempForXMLDataFromFileloader = (String) Data;
                // When the loader delivers no data, the listener gets null.
                if (TempForXMLDataFromFileloader == null) {
                    if (callback != null) callback.DealWithLayerInfo(null);
                    return;
                }
                try {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    factory.setNamespaceAware(true);
                    try {
                        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    } catch (ParserConfigurationException ignored) {
                        // the platform parser does not support these features
                    }
                    DocumentBuilder builder = factory.newDocumentBuilder();
                    Document XML = builder.parse(new InputSource(new ByteArrayInputStream(TempForXMLDataFromFileloader.getBytes("utf-8"))));
                    TempForXMLDataFromFileloader = "";
                    CLayerInfoSet LayerInfos = null;
                    if (XML != null) {
                        LayerInfos = GetLayerInfo(XML, GetLodLayerInfo);
                    }
                    // The cache is filled before the listener runs, so a GetLayerInfo call made
                    // from inside the listener finds the entry.
                    WMTSLayerInfoMap.put(Url, LayerInfos);
                    if (callback != null)
                        callback.DealWithLayerInfo(LayerInfos);
                        
                } catch (ParserConfigurationException ex) {
                    Log.d("XMLConfigException", ex.getMessage());
                    if (callback != null) callback.DealWithLayerInfo(null);
                } catch (java.io.IOException ex) {
                    Log.d("XMLIOException", ex.getMessage());
                    if (callback != null) callback.DealWithLayerInfo(null);
                } catch (SAXException ex) {
                    Log.d("XMLSAXException", ex.getMessage());
                    if (callback != null) callback.DealWithLayerInfo(null);
                }
            }
        }, null, false);
    }
   
    /**
     * Never returns null. A null document or one without a direct Capabilities child gives an
     * empty set with "" endpoints. Layers are read in document order as direct Layer children of
     * the first Contents element, and each layer without a title, identifier, style identifier,
     * format or resolvable TileMatrixSet is skipped.
     */
    public static CLayerInfoSet GetLayerInfo(Document XML, boolean GetLodLayerInfo) {
        CLayerInfoSet Ret = new CLayerInfoSet();
        
        if (XML != null) {
            Node nodeCapabilities = FindFirstChild(XML, "Capabilities");
            if (nodeCapabilities != null) {
                
                String[] Temp = ParseGetTileType(nodeCapabilities);
                Ret.RESTful_Url = Temp[0];
                Ret.KVP_Url = Temp[1];
                
                Node nodeContent = FindFirstChild(nodeCapabilities, "Contents");
                if (nodeContent != null) {
                    Node nodeLayer = FindFirstChild(nodeContent, "Layer");
                    // Carried across layers so that consecutive layers naming the same tile matrix
                    // set reuse one parsed level list. These values change only when levels are
                    // parsed, so with GetLodLayerInfo false each linked set is looked up again.
                    String LastLodLayerInfoName = "";
                    List<LAYER_INFO> LastLodLayerInfo = new ArrayList<LAYER_INFO>();
                    Node nodeLastTileMatrixSet = null;
                    
                    while (nodeLayer != null) {
                        
                        // Lookups are exact string matches on direct children, which is why both
                        // capitalisations of the bounding box tags are tried.
                        Node nodeTitle = FindFirstChild(nodeLayer, "ows:Title");
                        Node nodeIdentifier = FindFirstChild(nodeLayer, "ows:Identifier");
                        Node nodeWGS84BoundingBox = FindFirstChild(nodeLayer, "ows:WGS84BoundingBox");
                        if (nodeWGS84BoundingBox == null) {
                            nodeWGS84BoundingBox = FindFirstChild(nodeLayer, "ows:wgs84BoundingBox");
                        }
                        Node nodeBoundingBox = FindFirstChild(nodeLayer, "ows:BoundingBox");
                        if (nodeBoundingBox == null) {
                            nodeBoundingBox = FindFirstChild(nodeLayer, "ows:boundingBox");
                        }
                        Node nodeStyle = FindFirstChild(nodeLayer, "Style");
                        Node nodeStyleIdentifier = null;
                        if (nodeStyle != null) {
                            nodeStyleIdentifier = FindFirstChild(nodeStyle, "ows:Identifier");
                        }
                        Node nodeFormat = FindFirstChild(nodeLayer, "Format");
                        Node nodeTileMatrixSetLink = FindFirstChild(nodeLayer, "TileMatrixSetLink");
                        Node nodeTileMatrixSet = FindFirstChild(nodeLayer, "TileMatrixSet");
                        Node nodeResourceURL = FindFirstChild(nodeLayer, "ResourceURL");
                        String TileMatrixSetName = null;
                        // A layer that links to its set by name is resolved by scanning the
                        // TileMatrixSet children of Contents for a matching ows:Identifier. If
                        // nothing matches, the node stays null and the layer is skipped below.
                        if (nodeTileMatrixSet == null && nodeTileMatrixSetLink != null) {
                            Node nodeTileMatrixSetName = FindFirstChild(nodeTileMatrixSetLink, "TileMatrixSet");
                            if (nodeTileMatrixSetName != null) {
                                TileMatrixSetName = nodeTileMatrixSetName.getTextContent();
                                if (!LastLodLayerInfoName.equals(TileMatrixSetName)) {
                                    nodeTileMatrixSet = FindFirstChild(nodeContent, "TileMatrixSet");
                                    while (nodeTileMatrixSet != null) {
                                        Node _nodeIdentifier = FindFirstChild(nodeTileMatrixSet, "ows:Identifier");
                                        if (_nodeIdentifier != null) {
                                            String TempTileMatrixSetName = _nodeIdentifier.getTextContent();
                                            if (TempTileMatrixSetName.equals(TileMatrixSetName)) {
                                                break;
                                            }
                                        }
                                        nodeTileMatrixSet = FindNextSibling(nodeTileMatrixSet, "TileMatrixSet");
                                    }
                                } else {
                                    // Reuses the node found for the previous layer with the same
                                    // set name. That node is recorded only where levels are
                                    // parsed.
                                    nodeTileMatrixSet = nodeLastTileMatrixSet;
                                }
                            }
                        }
                        // An inline TileMatrixSet, or a link whose text is empty, takes its name
                        // from the set's own ows:Identifier.
                        if ((TileMatrixSetName == null || TileMatrixSetName.isEmpty()) && nodeTileMatrixSet != null) {
                            Node _nodeIdentifier = FindFirstChild(nodeTileMatrixSet, "ows:Identifier");
                            if (_nodeIdentifier != null) {
                                TileMatrixSetName = _nodeIdentifier.getTextContent();
                            }
                        }
                        
                        // skip layers that lack a required element
                        if (nodeTitle == null || nodeIdentifier == null || nodeStyleIdentifier == null || nodeFormat == null || nodeTileMatrixSet == null){
                            nodeLayer = FindNextSibling(nodeLayer, "Layer");
                            continue;
                        }
                        
                        CLayerInfo LayerInfo = new CLayerInfo();
                        if (nodeTitle != null)
                            LayerInfo.Title = nodeTitle.getTextContent();
                        if (nodeIdentifier != null)
                            LayerInfo.Identifier = nodeIdentifier.getTextContent();
                        LayerInfo.TileMatrixSetName = TileMatrixSetName;
                        if (nodeStyleIdentifier != null)
                            LayerInfo.Style = nodeStyleIdentifier.getTextContent();
                        if (nodeFormat != null)
                            LayerInfo.Format = nodeFormat.getTextContent();
                        // Only the first ResourceURL child is read. If its template lacks any of
                        // the three tile tokens, Make leaves the pattern empty, and GetUrlPattern
                        // then falls back to the KVP or RESTful form.
                        if (nodeResourceURL != null) {
                            LayerInfo.Pattern.Make(GetAttributeValue(nodeResourceURL, "template"));
                        }
                        
                        // The EPSG code is the last colon-separated piece of the upper-cased CRS.
                        // "urn:ogc:def:crs:EPSG::3857" splits to end in "3857", and "EPSG:4326"
                        // ends in "4326". A non-numeric last piece throws NumberFormatException,
                        // which this method does not catch.
                        Node nodeSupportedCRS = FindFirstChild(nodeTileMatrixSet, "ows:SupportedCRS");
                        if (nodeSupportedCRS != null) {
                            String CRS = nodeSupportedCRS.getTextContent();
                            CRS = CRS.toUpperCase();
                            if (CRS.contains("EPSG:")) {
                                String[] StrBuffer = CRS.split(":");
                                if (StrBuffer.length >= 2) {
                                    LayerInfo.EPSNumber = Integer.parseInt(StrBuffer[StrBuffer.length - 1]);
                                }
                            }
                        }
                        
                        // A WGS84BoundingBox takes priority over a BoundingBox. Corners are "x y"
                        // pairs split on a single space, so "-180 -85" sets west -180 and south
                        // -85. Any corner that does not split into exactly two parts leaves the
                        // box null.
                        if (nodeWGS84BoundingBox != null) {
                            Node nodeLowerCorner = FindFirstChild(nodeWGS84BoundingBox, "ows:LowerCorner");
                            Node nodeUpperCorner = FindFirstChild(nodeWGS84BoundingBox, "ows:UpperCorner");
                            if (nodeLowerCorner != null && nodeUpperCorner != null) {
                                String LowerCorner = nodeLowerCorner.getTextContent();
                                String UpperCorner = nodeUpperCorner.getTextContent();
                                
                                String[] LowerCornerStrBuffer = LowerCorner.split(" ");
                                String[] UpperCornerStrBuffer = UpperCorner.split(" ");
                                if (LowerCornerStrBuffer.length == 2 && UpperCornerStrBuffer.length == 2) {
                                    LayerInfo.WGS84BoundingBox = new GeoBoundary();
                                    LayerInfo.WGS84BoundingBox.west = Float.parseFloat(LowerCornerStrBuffer[0]);
                                    LayerInfo.WGS84BoundingBox.south = Float.parseFloat(LowerCornerStrBuffer[1]);
                                    LayerInfo.WGS84BoundingBox.east = Float.parseFloat(UpperCornerStrBuffer[0]);
                                    LayerInfo.WGS84BoundingBox.north = Float.parseFloat(UpperCornerStrBuffer[1]);
                                }
                            }
                        } else if (nodeBoundingBox != null) {
                            // A missing crs attribute reads as "", so EPSG stays 0 and the box is
                            // ignored.
                            String CRS = GetAttributeValue(nodeBoundingBox, "crs");
                            CRS = CRS.toUpperCase();
                            int EPSG = 0;
                            if (CRS.contains("EPSG:")) {
                                String[] StrBuffer = CRS.split(":");
                                if (StrBuffer.length >= 2) {
                                    EPSG = Integer.parseInt(StrBuffer[StrBuffer.length - 1]);
                                }
                            }
                            if (EPSG > 0) {
                                Node nodeLowerCorner = FindFirstChild(nodeBoundingBox, "ows:LowerCorner");
                                Node nodeUpperCorner = FindFirstChild(nodeBoundingBox, "ows:UpperCorner");
                                if (nodeLowerCorner != null && nodeUpperCorner != null) {
                                    String LowerCorner = nodeLowerCorner.getTextContent();
                                    String UpperCorner = nodeUpperCorner.getTextContent();
                                    
                                    String[] LowerCornerStrBuffer = LowerCorner.split(" ");
                                    String[] UpperCornerStrBuffer = UpperCorner.split(" ");
                                    if (LowerCornerStrBuffer.length == 2 && UpperCornerStrBuffer.length == 2) {
                                        GeoBoundary Boundary = new GeoBoundary();
                                        Boundary.west = Float.parseFloat(LowerCornerStrBuffer[0]);
                                        Boundary.south = Float.parseFloat(LowerCornerStrBuffer[1]);
                                        Boundary.east = Float.parseFloat(UpperCornerStrBuffer[0]);
                                        Boundary.north = Float.parseFloat(UpperCornerStrBuffer[1]);
                                        // A box already in 4326 is used as read. Otherwise the
                                        // four corners are reduced to their minimum and maximum x
                                        // and y, so a box written east-before-west still gives Min
                                        // at the lower left. Min and Max are then passed to
                                        // Utility.EPSGTransfer with the source and target codes
                                        // and read back. The box is set only when both calls
                                        // return true.
                                        int BoundaryEPSG = 4326;
                                        if (BoundaryEPSG != EPSG) {
                                            GeoPoint p[] = new GeoPoint[4];
                                            GeoPoint Min = new GeoPoint(), Max = new GeoPoint();
                                            p[0] = new GeoPoint(Boundary.west, Boundary.south);
                                            p[1] = new GeoPoint(Boundary.east, Boundary.south);
                                            p[2] = new GeoPoint(Boundary.east, Boundary.north);
                                            p[3] = new GeoPoint(Boundary.west, Boundary.north);
                                            for (int i = 0; i < p.length; i++) {
                                                if (i == 0) {
                                                    Min.x = Max.x = p[i].x;
                                                    Min.y = Max.y = p[i].y;
                                                } else {
                                                    if (p[i].x < Min.x)
                                                        Min.x = p[i].x;
                                                    if (p[i].x > Max.x)
                                                        Max.x = p[i].x;
                                                    if (p[i].y < Min.y)
                                                        Min.y = p[i].y;
                                                    if (p[i].y > Max.y)
                                                        Max.y = p[i].y;
                                                }
                                            }
                                            if (Utility.EPSGTransfer(EPSG, BoundaryEPSG, Min) && Utility.EPSGTransfer(EPSG, BoundaryEPSG, Max)) {
                                                LayerInfo.WGS84BoundingBox = new GeoBoundary();
                                                LayerInfo.WGS84BoundingBox.west = Min.x;
                                                LayerInfo.WGS84BoundingBox.south = Min.y;
                                                LayerInfo.WGS84BoundingBox.east = Max.x;
                                                LayerInfo.WGS84BoundingBox.north = Max.y;
                                            }
                                        } else {
                                            LayerInfo.WGS84BoundingBox = Boundary;
                                        }
                                    }
                                }
                            }
                        }
                        // When this layer's set name equals the last parsed one, the cached levels
                        // are copied entry by entry rather than parsed again. Those entries were
                        // computed with the EPSG number of the layer that was parsed first.
                        // Otherwise the set is parsed and a copy of its levels becomes the new
                        // cache.
                        if (GetLodLayerInfo) {
                            if (TileMatrixSetName != null && TileMatrixSetName.equals(LastLodLayerInfoName)) {
                                for (int i = 0; i < LastLodLayerInfo.size(); i++)
                                    LayerInfo.LodLayerInfo.add(new LAYER_INFO(LastLodLayerInfo.get(i)));
                            } else {
                                ParseLodLayerInfo(nodeTileMatrixSet, LayerInfo.EPSNumber, LayerInfo.LodLayerInfo);
                                LastLodLayerInfoName = TileMatrixSetName;
                                LastLodLayerInfo.clear();
                                for (int i = 0; i < LayerInfo.LodLayerInfo.size(); i++)
                                    LastLodLayerInfo.add(new LAYER_INFO(LayerInfo.LodLayerInfo.get(i)));
                                nodeLastTileMatrixSet = nodeTileMatrixSet;
                            }
                        }
                        
                        // Only layers that passed the required-element check reach the result.
                        Ret.LayerInfos.add(LayerInfo);
                        
                        nodeLayer = FindNextSibling(nodeLayer, "Layer");
                    }
                }
            }
        }
        
        return Ret;
    }
    
    /**
     * Looks only at the first ows:Operation named GetTile and stops there. For each of its ows:Get
     * entries with a non-empty xlink:href, the first ows:Constraint named GetEncoding decides the
     * role: the value "RESTful" or "KVP" assigns that URL, and a later Get overwrites an earlier
     * one. Returns {RESTful, KVP}, each "" when absent.
     */
    public static String[] ParseGetTileType (Node nodeCapabilities) {
        String RESTful_Url = "";
        String KVP_Url = "";
        Node nodeOperationsMetadata = FindFirstChild(nodeCapabilities, "ows:OperationsMetadata");
        if (nodeOperationsMetadata != null) {
            Node nodeOperation = FindFirstChild(nodeOperationsMetadata, "ows:Operation");
            while (nodeOperation != null) {
                String OpName = GetAttributeValue(nodeOperation, "name");
                if ("GetTile".equals(OpName)) {
                    Node nodeDCP = FindFirstChild(nodeOperation, "ows:DCP");
                    if (nodeDCP != null) {
                        Node nodeHTTP = FindFirstChild(nodeDCP, "ows:HTTP");
                        if (nodeHTTP != null) {
                            Node nodeGet = FindFirstChild(nodeHTTP, "ows:Get");
                            while (nodeGet != null) {
                                // Attributes are found by their qualified name, so the document
                                // must use the "xlink" prefix.
                                String Url = GetAttributeValue(nodeGet, "xlink:href");
                                if (Url != null && !Url.isEmpty()) {
                                    Node nodeConstraint = FindFirstChild(nodeGet, "ows:Constraint");
                                    if (nodeConstraint != null) {
                                        String ConstraintName = GetAttributeValue(nodeConstraint, "name");
                                        if ("GetEncoding".equals(ConstraintName)) {
                                            Node nodeAllowedValues = FindFirstChild(nodeConstraint, "ows:AllowedValues");
                                            if (nodeAllowedValues != null) {
                                                Node nodeValue = FindFirstChild(nodeAllowedValues, "ows:Value");
                                                while (nodeValue != null) {
                                                    if (nodeValue.getTextContent() != null && nodeValue.getTextContent().equals("RESTful")) {
                                                        RESTful_Url = Url;
                                                    } else if (nodeValue.getTextContent() != null && nodeValue.getTextContent().equals("KVP")) {
                                                        KVP_Url = Url;
                                                    }
                                                    nodeValue = FindNextSibling(nodeValue, "ows:Value");
                                                }
                                            }
                                        }
                                    }
                                }
                                nodeGet = FindNextSibling(nodeGet, "ows:Get");
                            }
                        }
                    }
                    break;
                }
                nodeOperation = FindNextSibling (nodeOperation, "ows:Operation");
            }
        }
        
        // Makes the RESTful base end in a separator so that layer paths can be appended. "/" is
        // added when the URL contains "/" past its first character, otherwise "\"; for example
        // "base/wmts" becomes "base/wmts/". Any KVP base not ending in '?' gets one, so
        // "base/wmts" becomes "base/wmts?".
        if (!RESTful_Url.isEmpty() && RESTful_Url.charAt(RESTful_Url.length() - 1) != '/' && RESTful_Url.charAt(RESTful_Url.length() - 1) != '\\') {
            if (RESTful_Url.indexOf("/", 0) > 0) {
                RESTful_Url += "/";
            } else {
                RESTful_Url += "\\";
            }
        }
        if (!KVP_Url.isEmpty() && KVP_Url.charAt(KVP_Url.length() - 1) != '?') {
            KVP_Url += "?";
        }
        
        return new String[]{RESTful_Url, KVP_Url};
    }
    
    /**
     * Rebuilds LodLayerInfos from the TileMatrix children of the set and returns its size. A
     * TileMatrix missing any field marks the whole set as failed, though the scan continues.
     * Non-square tiles stop the scan at once. Either failure leaves the list empty and returns 0.
     * On success the levels are ordered by Resolution, largest first.
     */
    public static int ParseLodLayerInfo (Node nodeTileMatrixSet, int EPSGNum, List<LAYER_INFO> LodLayerInfos) {
        LodLayerInfos.clear();
        boolean Ok = true;
        
        // A new instance is made only after the current one has been added, so each list entry is
        // a distinct object.
        LAYER_INFO LayerInfo = new LAYER_INFO();
        Node nodeTileMatrix = FindFirstChild (nodeTileMatrixSet, "TileMatrix");
        while (nodeTileMatrix != null) {
            
            Node nodeIdentifier = FindFirstChild (nodeTileMatrix, "ows:Identifier");
            Node nodeScaleDenominator = FindFirstChild (nodeTileMatrix, "ScaleDenominator");
            Node nodeTopLeftCorner = FindFirstChild (nodeTileMatrix, "TopLeftCorner");
            Node nodeTileWidth = FindFirstChild (nodeTileMatrix, "TileWidth");
            Node nodeTileHeight = FindFirstChild (nodeTileMatrix, "TileHeight");
            Node nodeMatrixWidth = FindFirstChild (nodeTileMatrix, "MatrixWidth");
            Node nodeMatrixHeight = FindFirstChild (nodeTileMatrix, "MatrixHeight");
            
            if (nodeIdentifier != null && nodeScaleDenominator != null && nodeTopLeftCorner != null && nodeTileWidth != null && nodeTileHeight != null && nodeMatrixWidth != null && nodeMatrixHeight != null) {
                LayerInfo.Id = nodeIdentifier.getTextContent();
                // TopLeftCorner must hold at least two space-separated numbers, or indexing
                // throws. Web Mercator and lon/lat codes overwrite these values below.
                String[] temp = nodeTopLeftCorner.getTextContent().split (" ");
                LayerInfo.LT_Point.x = Float.parseFloat(temp[0]);
                LayerInfo.LT_Point.y = Float.parseFloat(temp[1]);
                LayerInfo.Size.cx = Integer.parseInt(nodeMatrixWidth.getTextContent());
                LayerInfo.Size.cy = Integer.parseInt(nodeMatrixHeight.getTextContent());
                // The square-tile check runs before Dim is set, because Dim stores a single edge
                // length.
                if (Integer.parseInt(nodeTileWidth.getTextContent()) != Integer.parseInt(nodeTileHeight.getTextContent())) {
                    Ok = false;
                    break;
                }
                LayerInfo.Dim = Integer.parseInt(nodeTileWidth.getTextContent());
                // Scale denominator times 0.00028, the pixel size in metres that WMTS scales
                // assume, gives metres per pixel. For example, 559082264.0287178 gives about
                // 156543.03. The value is parsed as a float before the multiply.
                LayerInfo.Resolution = Float.parseFloat(nodeScaleDenominator.getTextContent()) * 0.00028;
                
                // For the two Web Mercator codes, the origin is forced to the projection's
                // upper-left corner, whatever TopLeftCorner said. For lon/lat codes, the origin
                // becomes (-180, 90) and Resolution becomes 1.40625 divided by MatrixWidth, which
                // equals 360 / (256 × width). For example, width 4 gives 0.3515625.
                if (EPSGNum == 3857 || EPSGNum == 900913) {
                    LayerInfo.LT_Point.x = -20037508.34278925;
                    LayerInfo.LT_Point.y = 20037508.34278925;
                } else if (IsLonLat(EPSGNum)) {
                    LayerInfo.LT_Point.x = -180;
                    LayerInfo.LT_Point.y = 90;
                    LayerInfo.Resolution = 1.40625 / LayerInfo.Size.cx;
                }
                
                LodLayerInfos.add(LayerInfo);
                LayerInfo = new LAYER_INFO();
            } else {
                Ok = false;
            }
            
            nodeTileMatrix = FindNextSibling (nodeTileMatrix, "TileMatrix");
        }
        
        // Pairwise swaps sort levels from coarsest to finest. For example, resolutions 0.5, 2 and
        // 1 end up as 2, 1, 0.5.
        if (Ok) {
            if (LodLayerInfos.size() > 1) {
                for (int i = 0; i < LodLayerInfos.size()-1; i++) {
                    for (int j = i+1; j < LodLayerInfos.size(); j++) {
                        if (LodLayerInfos.get(i).Resolution < LodLayerInfos.get(j).Resolution) {
                            LAYER_INFO Temp = LodLayerInfos.get(i);
                            LodLayerInfos.set(i, LodLayerInfos.get(j));
                            LodLayerInfos.set(j, Temp);
                        }
                    }
                }
            }
        } else {
            LodLayerInfos.clear();
        }
        
        return LodLayerInfos.size();
    }
    
    /**
     * The EPSG codes that ParseLodLayerInfo treats as lon/lat, giving them the (-180, 90) origin
     * and the width-based resolution.
     */
    static boolean IsLonLat(int EPSGNumber) {
        return EPSGNumber == 4326 || EPSGNumber == 3821 || EPSGNumber == 3824;
    }
    
    /**
     * Searches only the document node's direct children, such as the root element, by exact
     * qualified name. Returns null when none match.
     */
    protected static Node FindFirstChild(Document doc, String Tag) {
        Node Ret = null;
        NodeList Children = doc.getChildNodes();
        boolean found = false;
        for (int i = 0; i < Children.getLength(); i++) {
            Ret = Children.item(i);
            if (Ret.getNodeName() != null && Ret.getNodeName().equals(Tag)) {
                found = true;
                break;
            }
        }
        if (found)
            return Ret;
        else
            return null;
    }
    
    /**
     * Same exact-name search over one node's direct children, returning the first match or null.
     * Text and comment nodes never match because their names start with "#".
     */
    protected static Node FindFirstChild(Node Node1, String Tag) {
        Node Ret = null;
        NodeList Children = Node1.getChildNodes();
        boolean found = false;
        for (int i = 0; i < Children.getLength(); i++) {
            Ret = Children.item(i);
            if (Ret.getNodeName() != null && Ret.getNodeName().equals(Tag)) {
                found = true;
                break;
            }
        }
        if (found)
            return Ret;
        else
            return null;
    }
    
    /**
     * Walks following siblings until a name matches, skipping whitespace text between elements.
     * Returns null at the end of the sibling list.
     */
    protected static Node FindNextSibling(Node Node1, String Tag) {
        Node Ret = Node1.getNextSibling();
        boolean found = false;
        while (Ret != null) {
            if (Ret.getNodeName() != null && Ret.getNodeName().equals(Tag)) {
                found = true;
                break;
            }
            Ret = Ret.getNextSibling();
        }
        if (found)
            return Ret;
        else
            return null;
    }
    
    /**
     * Collects every direct child with the exact name in document order. Returns null, not an
     * empty array, when none match.
     */
    protected static Node[] FindChildren(Node Node1, String Tag) {
        List<Node> Nodes = new ArrayList<Node>();
        NodeList Children = Node1.getChildNodes();
        for (int i = 0; i < Children.getLength(); i++) {
            Node HitNode = Children.item(i);
            if (HitNode.getNodeName() != null && HitNode.getNodeName().equals(Tag)) {
                Nodes.add(HitNode);
            }
        }
        if (Nodes.size() > 0)
            return Nodes.toArray (new Node[0]);
        else
            return null;
    }
    
    /**
     * Returns "" both when the node has no attribute map and when the attribute is absent. Callers
     * such as the crs parse and CUrlPattern.Make call string methods on the result without a null
     * check.
     */
    protected static String GetAttributeValue(Node Node1, String Name) {
        NamedNodeMap AttributeMap = Node1.getAttributes();
        if (AttributeMap != null) {
            Node Attribute = AttributeMap.getNamedItem(Name);
            if (Attribute != null) {
                return (Attribute.getNodeValue());
            } else {
                return "";
            }
        } else {
            return "";
        }
    }
}
