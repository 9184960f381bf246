/*
 * Runs a RenderScript kernel from one bitmap into another. The constructor creates the
 * RenderScript context and allocations backed by both bitmaps, then gets the script from the
 * subclass. applyFilter has the subclass run it, then copies the result into the output bitmap,
 * and release destroys everything.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

public abstract class RenderScriptFilter {
	private RenderScript renderScript;
	private Allocation inputAllocation;
	private Allocation outputAllocation;
	private ScriptC script;
	private Bitmap outputBitmap;
	
	public RenderScriptFilter(Context context, Bitmap inputBitmap, Bitmap outputBitmap) {
		this.outputBitmap = outputBitmap;
		
		renderScript = RenderScript.create(context);
		inputAllocation = Allocation.createFromBitmap(renderScript, inputBitmap);
		outputAllocation = Allocation.createFromBitmap(renderScript, outputBitmap);

		// Called during the superclass constructor, so subclass fields are not yet assigned when
		// createScript runs.
		script = createScript(renderScript);
	}
	
	public void release() {
		outputBitmap = null;
		
		// Each destroy is guarded on its own so one failure does not skip the rest, and the order
		// is the reverse of creation.
		try {
			script.destroy();
		} catch(Exception e) {
		}
		
		try {
			outputAllocation.destroy();
		} catch(Exception e) {
		}
		
		try {
			inputAllocation.destroy();
		} catch(Exception e) {
		}
		
		try {
			renderScript.destroy();
		} catch(Exception e) {
		}
	}
	
	public abstract ScriptC createScript(RenderScript renderScript);
	
	public Allocation getOutputAllocation() {
		return outputAllocation;
	}
	
	public RenderScript getRenderScript() { return renderScript; }
	
	public abstract void runScript(float range, Allocation inputAllocation, Allocation outputAllocation);
	
	public void applyFilter(float range) {
		runScript(range, inputAllocation, outputAllocation);
		outputAllocation.copyTo(outputBitmap);
	}
}
