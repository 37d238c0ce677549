package android.support.v8.renderscript;

/**
 * Stand-in for the renderscript support library's ScriptIntrinsicBlur: it wraps the platform's
 * android.renderscript.ScriptIntrinsicBlur and hands every call on to it.
 */
public class ScriptIntrinsicBlur {
	private final android.renderscript.ScriptIntrinsicBlur mScript;

	private ScriptIntrinsicBlur(android.renderscript.ScriptIntrinsicBlur script) {
		mScript = script;
	}

	public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
		return new ScriptIntrinsicBlur(android.renderscript.ScriptIntrinsicBlur.create(rs.mRS, e.mElement));
	}

	public void setRadius(float radius) {
		mScript.setRadius(radius);
	}

	public void setInput(Allocation ain) {
		mScript.setInput(ain.mAllocation);
	}

	public void forEach(Allocation aout) {
		mScript.forEach(aout.mAllocation);
	}

	public void destroy() {
		mScript.destroy();
	}
}
