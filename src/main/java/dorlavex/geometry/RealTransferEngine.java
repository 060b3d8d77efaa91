/*
 * Keeps three rectangles in step (a Window, a Range, and a Viewport inside that Range) and
 * converts points, rectangles and lengths between Window and Viewport using per-axis scales. The
 * one-argument setters copy their input, then run NormalizeViewport, AdjustViewportSize and
 * AdjustViewportPos. These steps reshape the Viewport to the Window's aspect ratio unless
 * stretching is on, and push it back inside the Range unless range checks are off. Pan, zoom and
 * centering calls only reposition the Viewport. Most public methods serialize on one lock object,
 * and Save/Restore keep a stack of all three rectangles.
 */
package dorlavex.geometry;

import java.util.ArrayList;

import dorlavex.common.Utility;

public class RealTransferEngine {

	protected GeoBoundary Window;// world coordinate
	protected GeoBoundary Range;// world coordinate, maximum boundary for viewport
	protected GeoBoundary Viewport;// world coordinate
	/**
	 * Windows, Ranges and Viewports are parallel stacks filled by Save and emptied by Restore;
	 * entry i of each list belongs to the same snapshot.
	 */
	protected ArrayList<GeoBoundary> Windows;// world coordinate
	protected ArrayList<GeoBoundary> Ranges;// world coordinate
	protected ArrayList<GeoBoundary> Viewports;// world coordinate
	/**
	 * Lock object for all synchronized blocks; the Rect overloads and GetUpdateArea call the point
	 * conversions while holding it, which works because Java's intrinsic locks are reentrant.
	 */
	protected Object CriticalSection;
	protected boolean do_range;// restrict viewport in range
	protected boolean do_integer;// force integer
	protected boolean do_stretch;// stretch viewport if window is changed

	public RealTransferEngine() {
		Viewports = new ArrayList<GeoBoundary>();
		Ranges = new ArrayList<GeoBoundary>();
		Windows = new ArrayList<GeoBoundary>();
		Window = new GeoBoundary();
		Range = new GeoBoundary();
		Viewport = new GeoBoundary();
		CriticalSection = new Object();
		do_range = true;
		do_integer = false;
		do_stretch = false;
	}

	/**
	 * Swaps the Viewport's west/east when its horizontal direction opposes the Range's (the
	 * product of the signed spans is negative), and north/south likewise, so both rectangles run
	 * the same way; it does nothing if either is empty.
	 */
	protected void NormalizeViewport() {
		// mirror
		if (Range.IsEmpty() || Viewport.IsEmpty())
			return;
		if ((Range.east - Range.west) * (Viewport.east - Viewport.west) < 0) {
			{
				double temp = Viewport.west;
				Viewport.west = Viewport.east;
				Viewport.east = temp;
			}
		}
		if ((Range.south - Range.north) * (Viewport.south - Viewport.north) < 0) {
			{
				double temp = Viewport.north;
				Viewport.north = Viewport.south;
				Viewport.south = temp;
			}
		}
	}

	protected void AdjustViewportSize() {
		if (Window.IsEmpty() || Range.IsEmpty())
			return;
		// Takes the larger of the two scale factors, so the Viewport grows to the Window's aspect
		// ratio and still covers its old area. Example: Window 100x50 and Viewport 200x200 give
		// ScaleX 2 and ScaleY 4, so the Viewport becomes 400x200 around the same center.
		if (!do_stretch) {
			double ScaleX = Viewport.GetWidth() / Window.GetWidth();
			double ScaleY = Viewport.GetHeight() / Window.GetHeight();
			double Scale;
			if (ScaleX > ScaleY)
				Scale = ScaleX;
			else
				Scale = ScaleY;
			double ViewportWidth = Window.GetWidth() * Scale;
			double ViewportHeight = Window.GetHeight() * Scale;
			double CenterX = (Viewport.west + Viewport.east) / 2;
			double CenterY = (Viewport.north + Viewport.south) / 2;
			// Edges are rebuilt as center minus and plus half a size, which can reverse a
			// direction the Range had, so NormalizeViewport runs afterwards.
			Viewport.west = CenterX - ViewportWidth / 2;
			Viewport.east = CenterX + ViewportWidth / 2;
			Viewport.north = CenterY - ViewportHeight / 2;
			Viewport.south = CenterY + ViewportHeight / 2;
		}
		NormalizeViewport();
	}

	protected void AdjustViewportPos() {
		if (!do_range)
			return;
		if (Window.IsEmpty() || Range.IsEmpty())
			return;
		double ViewportWidth, ViewportHeight;
		double CenterX, CenterY;
		double Offset;
		// A Viewport wider than the Range cannot fit, so it is centered on the Range instead; the
		// narrower case only shifts it inward.
		if (Viewport.GetWidth() > Range.GetWidth()) {
			ViewportWidth = Viewport.GetWidth();
			CenterX = (Range.west + Range.east) / 2;
			Viewport.west = CenterX - ViewportWidth / 2;
			Viewport.east = CenterX + ViewportWidth / 2;
		} else {
			ViewportWidth = Viewport.GetWidth();
			CenterX = (Viewport.west + Viewport.east) / 2;
			// Shifts only when the center is less than half a width inside an edge. Example: Range
			// 0..100 and Viewport -10..30 give center 10 and half width 20, so Offset is 10 and
			// Viewport becomes 0..40. The west test wins when both edges match.
			if ((CenterX - Range.west) * (Range.east - Range.west) / Range.GetWidth() < ViewportWidth / 2) {
				Offset = ((ViewportWidth / 2 - (CenterX - Range.west) * (Range.east - Range.west) / Range.GetWidth())
						* (Range.east - Range.west)) / Range.GetWidth();
				Viewport.west += Offset;
				Viewport.east += Offset;
			} else if ((Range.east - CenterX) * (Range.east - Range.west) / Range.GetWidth() < ViewportWidth / 2) {
				Offset = ((ViewportWidth / 2 - (Range.east - CenterX) * (Range.east - Range.west) / Range.GetWidth())
						* (Range.east - Range.west)) / Range.GetWidth();
				Viewport.west -= Offset;
				Viewport.east -= Offset;
			}
		}
		// The vertical axis repeats the horizontal logic, with north in place of west and south in
		// place of east.
		if (Viewport.GetHeight() > Range.GetHeight()) {
			ViewportHeight = Viewport.GetHeight();
			CenterY = (Range.north + Range.south) / 2;
			Viewport.north = CenterY - ViewportHeight / 2;
			Viewport.south = CenterY + ViewportHeight / 2;
		} else {
			ViewportHeight = Viewport.GetHeight();
			CenterY = (Viewport.north + Viewport.south) / 2;
			if ((CenterY - Range.north) * (Range.south - Range.north) / Range.GetHeight() < ViewportHeight / 2) {
				Offset = ((ViewportHeight / 2 - (CenterY - Range.north) * (Range.south - Range.north) / Range.GetHeight())
						* (Range.south - Range.north)) / Range.GetHeight();
				Viewport.north += Offset;
				Viewport.south += Offset;
			} else if ((Range.south - CenterY) * (Range.south - Range.north) / Range.GetHeight() < ViewportHeight / 2) {
				Offset = ((ViewportHeight / 2 - (Range.south - CenterY) * (Range.south - Range.north) / Range.GetHeight())
						* (Range.south - Range.north)) / Range.GetHeight();
				Viewport.north -= Offset;
				Viewport.south -= Offset;
			}
		}
		NormalizeViewport();
	}

	public void EnableRange(boolean do_range) {
		this.do_range = do_range;
	}

	public void EnableInteger(boolean do_integer) {
		this.do_integer = do_integer;
	}

	public void EnableStretch(boolean do_stretch) {
		this.do_stretch = do_stretch;
		// Turning stretch off re-runs SetViewport on the current Viewport so it is reshaped to the
		// Window's aspect ratio at once; turning it on leaves the Viewport as it is.
		if (!do_stretch)
			SetViewport(Viewport);
	}

	public void SetWindow(GeoBoundary Window) {
		synchronized (CriticalSection) {
			// An empty Window is ignored and the previous one stays.
			if (Window.IsEmpty())
				return;
			this.Window.CopyFrom(Window);
			AdjustViewportSize();
			AdjustViewportPos();
		}
	}

	public GeoBoundary GetWindow() {
		synchronized (CriticalSection) {
			return new GeoBoundary(Window);
		}
	}

	public void SetViewportRange(GeoBoundary Range) {
		synchronized (CriticalSection) {
			if (Range.IsEmpty())
				return;
			this.Range.CopyFrom(Range);
			// Normalizing first aligns the Viewport's direction with the new Range before its size
			// and position are checked against it.
			NormalizeViewport();
			AdjustViewportSize();
			AdjustViewportPos();
		}
	}

	public GeoBoundary GetViewportRange() {
		synchronized (CriticalSection) {
			return new GeoBoundary(Range);
		}
	}

	public void SetViewport(GeoBoundary Viewport) {
		synchronized (CriticalSection) {
			if (Viewport.IsEmpty())
				return;
			this.Viewport.CopyFrom(Viewport);
			NormalizeViewport();
			AdjustViewportSize();
			AdjustViewportPos();
			// Integer mode subtracts one value Res (from Utility.modf of west) from both west and
			// east, and another (from north) from both north and south, so the Viewport moves but
			// keeps its size.
			if (this.do_integer) {
				int[] Int = { 0 };
				double Res = Utility.modf(this.Viewport.west, Int);
				this.Viewport.west -= Res;
				this.Viewport.east -= Res;
				Res = Utility.modf(this.Viewport.north, Int);
				this.Viewport.north -= Res;
				this.Viewport.south -= Res;
			}
		}
	}

	public GeoBoundary GetViewport() {
		synchronized (CriticalSection) {
			return new GeoBoundary(Viewport);
		}
	}

	/**
	 * Sets Range and Viewport as given, without the empty check, normalizing, or size and position
	 * adjustment that the one-argument SetViewport applies.
	 */
	public void SetViewport(GeoBoundary Boundary, GeoBoundary Viewport) {
		synchronized (CriticalSection) {
			Range.CopyFrom(Boundary);
			this.Viewport.CopyFrom(Viewport);
		}
	}

	/**
	 * Converts the length in Length[0] in place using the mean of the two axis scales. Example: a
	 * Viewport of 200x100 over a Window of 100x100 gives scales 2 and 1, so 10 becomes 15.
	 */
	public void WindowToViewport(double[] Length) {
		synchronized (CriticalSection) {
			Length[0] = (Length[0] * Viewport.GetWidth() / Window.GetWidth()
					+ Length[0] * Viewport.GetHeight() / Window.GetHeight())
					/ 2;
		}

	}

	/**
	 * Same averaging as the length conversion above, with the Window/Viewport ratios in place of
	 * Viewport/Window.
	 */
	public void ViewportToWindow(double[] Length) {
		synchronized (CriticalSection) {
			Length[0] = (Length[0] * Window.GetWidth() / Viewport.GetWidth()
					+ Length[0] * Window.GetHeight() / Viewport.GetHeight())
					/ 2;
		}
	}

	public void WindowToViewport(GeoPoint p) {
		synchronized (CriticalSection) {
			// Leaves the point unchanged when any of the three rectangles is empty.
			if (Window.IsEmpty() || Range.IsEmpty() || Viewport.IsEmpty())
				return;
			double ScaleX = Viewport.GetWidth() / Window.GetWidth();
			double ScaleY = Viewport.GetHeight() / Window.GetHeight();
			double DeltaX = p.x - Window.west;
			double DeltaY = p.y - Window.north;
			// Scales the offset from the Window's west/north corner per axis and multiplies it by
			// the Range's and Window's signed span over GetWidth or GetHeight, then adds the
			// result to the Viewport's west/north edge.
			p.x = Viewport.west + DeltaX * ScaleX * ((Range.east - Range.west) / Range.GetWidth())
					* ((Window.east - Window.west) / Window.GetWidth());
			p.y = Viewport.north + DeltaY * ScaleY * ((Range.south - Range.north) / Range.GetHeight())
					* ((Window.south - Window.north) / Window.GetHeight());
			// Only this direction rounds through Utility.GetLong; ViewportToWindow does not.
			if (do_integer) {
				p.x = Utility.GetLong(p.x);
				p.y = Utility.GetLong(p.y);
			}
		}
	}

	/**
	 * Mirrors the point mapping above with Window and Viewport swapped, and applies the same Range
	 * and Window direction factors.
	 */
	public void ViewportToWindow(GeoPoint p) {
		synchronized (CriticalSection) {
			if (Window.IsEmpty() || Range.IsEmpty() || Viewport.IsEmpty())
				return;
			double ScaleX = Window.GetWidth() / Viewport.GetWidth();
			double ScaleY = Window.GetHeight() / Viewport.GetHeight();
			double DeltaX = p.x - Viewport.west;
			double DeltaY = p.y - Viewport.north;
			p.x = Window.west + DeltaX * ScaleX * ((Range.east - Range.west) / Range.GetWidth())
					* ((Window.east - Window.west) / Window.GetWidth());
			p.y = Window.north + DeltaY * ScaleY * ((Range.south - Range.north) / Range.GetHeight())
					* ((Window.south - Window.north) / Window.GetHeight());
		}
	}

	/**
	 * Maps the west/north corner and then the east/south corner separately through the point
	 * overload, so any empty rectangle leaves Rect unchanged.
	 */
	public void WindowToViewport(GeoBoundary Rect) {
		synchronized (CriticalSection) {
			GeoPoint p = new GeoPoint();
			p.x = Rect.west;
			p.y = Rect.north;
			WindowToViewport(p);
			Rect.west = p.x;
			Rect.north = p.y;
			p.x = Rect.east;
			p.y = Rect.south;
			WindowToViewport(p);
			Rect.east = p.x;
			Rect.south = p.y;
		}
	}

	public void ViewportToWindow(GeoBoundary Rect) {
		synchronized (CriticalSection) {
			GeoPoint p = new GeoPoint();
			p.x = Rect.west;
			p.y = Rect.north;
			ViewportToWindow(p);
			Rect.west = p.x;
			Rect.north = p.y;
			p.x = Rect.east;
			p.y = Rect.south;
			ViewportToWindow(p);
			Rect.east = p.x;
			Rect.south = p.y;
		}
	}

	/**
	 * Viewport and Window are output parameters that shadow the fields, so the fields are reached
	 * through this, or through Range unqualified. Viewport receives the intersection of Range and
	 * the current Viewport, rounded in integer mode. Window receives that area mapped into Window
	 * coordinates, but only when IntersectRect returns true.
	 */
	public boolean GetUpdateArea(GeoBoundary Viewport, GeoBoundary Window) {
		synchronized (CriticalSection) {
			if (this.Window.IsEmpty() || Range.IsEmpty() || this.Viewport.IsEmpty())
				return false;
			boolean Ret;
			Ret = Viewport.IntersectRect(Range, this.Viewport);// visible part of the range
			if (Ret) {
				if (do_integer) {
					Viewport.west = Utility.GetLong(Viewport.west);
					Viewport.north = Utility.GetLong(Viewport.north);
					Viewport.east = Utility.GetLong(Viewport.east);
					Viewport.south = Utility.GetLong(Viewport.south);
				}
				Window.CopyFrom(Viewport);
				ViewportToWindow(Window);
			}
			return Ret;
		}
	}

	/**
	 * Moves the Viewport so its center lands on p while keeping its size; AdjustViewportPos may
	 * then pull it back inside the Range, so the final center can differ from p.
	 */
	public void SetCenter(GeoPoint p) {
		synchronized (CriticalSection) {
			double CenterX = (Viewport.west + Viewport.east) / 2;
			double CenterY = (Viewport.north + Viewport.south) / 2;
			double DeltaX = p.x - CenterX;
			double DeltaY = p.y - CenterY;
			Viewport.west += DeltaX;
			Viewport.east += DeltaX;
			Viewport.north += DeltaY;
			Viewport.south += DeltaY;
			AdjustViewportPos();
		}
	}

	public GeoPoint GetCenter() {
		synchronized (CriticalSection) {
			return new GeoPoint((Viewport.west + Viewport.east) / 2, (Viewport.north + Viewport.south) / 2);
		}
	}

	/**
	 * Resizing goes through GeoBoundary.Scale and is followed only by position clamping, not by
	 * the aspect-ratio step.
	 */
	public void Scale(double scale) {
		synchronized (CriticalSection) {
			Viewport.Scale(scale);
			AdjustViewportPos();
		}
	}

	/**
	 * Pans by x and y in Viewport units; clamping may cut the move short at the Range edge.
	 */
	public void Move(double x, double y) {
		synchronized (CriticalSection) {
			Viewport.west += x;
			Viewport.east += x;
			Viewport.north += y;
			Viewport.south += y;
			AdjustViewportPos();
		}
	}

	public void ZoomIn() {
		Scale(0.65);
	}

	public void ZoomOut() {
		Scale(1.7);
	}

	/**
	 * Resets the Viewport to the Range, which SetViewport then reshapes to the Window's aspect
	 * ratio and centers on the Range along any axis where it overflows.
	 */
	public void ZoomAll() {
		SetViewport(Range);
	}

	/**
	 * Only Range and Window decide emptiness; the Viewport is not checked.
	 */
	public boolean IsEmpty() {
		return Range.IsEmpty() || Window.IsEmpty();
	}

	/**
	 * Returns the mean of the horizontal and vertical Viewport-to-Window size ratios, or 0 when
	 * IsEmpty holds.
	 */
	public double GetResolution() // viewport units per window unit
	{
		if (IsEmpty())
			return 0.0;
		return (Viewport.GetWidth() / Window.GetWidth() + Viewport.GetHeight() / Window.GetHeight()) / 2;
	}

	/**
	 * Clears the current rectangles and the whole Save history.
	 */
	public void RemoveAll() {
		synchronized (CriticalSection) {
			Range.SetNULL();
			Viewport.SetNULL();
			Window.SetNULL();
			Windows.clear();
			Ranges.clear();
			Viewports.clear();
		}
	}

	/**
	 * Pushes one snapshot of all three rectangles, so the three stacks stay the same length.
	 */
	public void Save() {
		synchronized (CriticalSection) {
			Windows.add(new GeoBoundary(Window));
			Ranges.add(new GeoBoundary(Range));
			Viewports.add(new GeoBoundary(Viewport));
		}
	}

	/**
	 * Pops the most recent snapshot into the current rectangles without re-running any adjustment,
	 * and returns false when the history is empty. Checking Windows alone is enough because Save,
	 * Restore and RemoveAll always change all three lists together.
	 */
	public boolean Restore() {
		synchronized (CriticalSection) {
			if (Windows.size() > 0) {
				Window.CopyFrom(Windows.get(Windows.size() - 1));
				Range.CopyFrom(Ranges.get(Ranges.size() - 1));
				Viewport.CopyFrom(Viewports.get(Viewports.size() - 1));
				Windows.remove(Windows.size() - 1);
				Ranges.remove(Ranges.size() - 1);
				Viewports.remove(Viewports.size() - 1);
				return true;
			} else
				return false;
		}
	}
}
