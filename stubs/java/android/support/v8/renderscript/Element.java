package android.support.v8.renderscript;

/**
 * Stand-in for the renderscript support library's Element: it wraps the platform's
 * android.renderscript.Element.
 */
public class Element {
	final android.renderscript.Element mElement;

	private Element(android.renderscript.Element element) {
		mElement = element;
	}

	public static Element U8_4(RenderScript rs) {
		return new Element(android.renderscript.Element.U8_4(rs.mRS));
	}
}
