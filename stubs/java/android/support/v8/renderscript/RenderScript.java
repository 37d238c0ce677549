package android.support.v8.renderscript;

import android.content.Context;

/**
 * Stand-in for the renderscript support library's RenderScript: it wraps the platform's
 * android.renderscript.RenderScript and hands every call on to it.
 */
public class RenderScript {
	final android.renderscript.RenderScript mRS;

	private RenderScript(android.renderscript.RenderScript rs) {
		mRS = rs;
	}

	public static RenderScript create(Context context) {
		return new RenderScript(android.renderscript.RenderScript.create(context));
	}

	public void destroy() {
		mRS.destroy();
	}
}
