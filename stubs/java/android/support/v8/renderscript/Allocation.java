package android.support.v8.renderscript;

import android.graphics.Bitmap;
import android.renderscript.Type;

/**
 * Stand-in for the renderscript support library's Allocation: it wraps the platform's
 * android.renderscript.Allocation and hands every call on to it. getType() gives the platform's Type.
 */
public class Allocation {
	public static final int USAGE_SCRIPT = android.renderscript.Allocation.USAGE_SCRIPT;

	/**
	 * Only MIPMAP_NONE here; the support library's enum also has MIPMAP_FULL and
	 * MIPMAP_ON_SYNC_TO_TEXTURE.
	 */
	public enum MipmapControl {
		MIPMAP_NONE(android.renderscript.Allocation.MipmapControl.MIPMAP_NONE);

		final android.renderscript.Allocation.MipmapControl mControl;

		MipmapControl(android.renderscript.Allocation.MipmapControl control) {
			mControl = control;
		}
	}

	final android.renderscript.Allocation mAllocation;

	private Allocation(android.renderscript.Allocation allocation) {
		mAllocation = allocation;
	}

	public static Allocation createFromBitmap(RenderScript rs, Bitmap b, MipmapControl mips, int usage) {
		return new Allocation(android.renderscript.Allocation.createFromBitmap(rs.mRS, b, mips.mControl, usage));
	}

	/**
	 * Takes the platform's Type, not the support library's.
	 */
	public static Allocation createTyped(RenderScript rs, Type type) {
		return new Allocation(android.renderscript.Allocation.createTyped(rs.mRS, type));
	}

	public Type getType() {
		return mAllocation.getType();
	}

	public void copyTo(Bitmap b) {
		mAllocation.copyTo(b);
	}
}
