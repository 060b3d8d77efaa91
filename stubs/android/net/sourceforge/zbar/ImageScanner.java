// Stand-in for ZBar's ImageScanner (net.sourceforge.zbar, not served here): decodes the codes in a
// Y800 frame with ZXing (com.google.zxing:core) and reports them as ZBar symbols. ZXing picks its
// own scan lines, so the density settings are taken but not used.
package net.sourceforge.zbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public class ImageScanner {
	private static final Map<BarcodeFormat, Integer> TYPES = new EnumMap<>(BarcodeFormat.class);
	static {
		TYPES.put(BarcodeFormat.QR_CODE, Symbol.QRCODE);
		TYPES.put(BarcodeFormat.CODE_128, Symbol.CODE128);
		TYPES.put(BarcodeFormat.CODABAR, Symbol.CODABAR);
		TYPES.put(BarcodeFormat.RSS_14, Symbol.DATABAR);
		TYPES.put(BarcodeFormat.RSS_EXPANDED, Symbol.DATABAR_EXP);
		TYPES.put(BarcodeFormat.ITF, Symbol.I25);
		TYPES.put(BarcodeFormat.EAN_13, Symbol.EAN13);
	}

	private SymbolSet results = new SymbolSet(new ArrayList<Symbol>());

	public void setConfig(int symbol, int config, int value) {
	}

	/** Decodes the frame; returns how many codes were found (0 for none). */
	public int scanImage(Image image) {
		List<Symbol> found = new ArrayList<>();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height,
				0, 0, image.width, image.height, false);
		Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.copyOf(TYPES.keySet()));
		try {
			for (Result r : new GenericMultipleBarcodeReader(new MultiFormatReader())
					.decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)), hints)) {
				int type = TYPES.get(r.getBarcodeFormat());
				// An EAN-13 in the 978/979 range is a book number.
				if (type == Symbol.EAN13 && (r.getText().startsWith("978") || r.getText().startsWith("979")))
					type = Symbol.ISBN13;
				found.add(new Symbol(type, r.getText()));
			}
		} catch (NotFoundException e) {
			// no code in this frame
		}
		results = new SymbolSet(found);
		return found.size();
	}

	public SymbolSet getResults() {
		return results;
	}
}
