/*
 * Describes a tattoo image held in a local file, together with the download address and MD5
 * checksum used to judge that file. getUpToDateResult checks that the file exists and then
 * compares its hash. isAvailable only checks that it exists. openStream hands the raw bytes to
 * whoever draws or copies the picture.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.mobile.bizo.common.HashHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A picture kept in a file: a custom tattoo, or an extra one that is downloaded from its gfx
 * address to the row's gfx_filepath and checked against the row's gfx_checksum (an MD5).
 */
public class FilePicture extends TattooItem {

	public enum UpToDateResult {
		UP_TO_DATE, MISSING, STALE
	}

	private File file;
	private int batchId;
	private String gfx;
	private String gfxChecksum;
	private String altGfx;
	private String prompt;
	private String negativePrompt;

	public FilePicture(File file, String name, boolean isFree, int weight, boolean isColor, boolean isNew) {
		super(name, isFree, weight, isColor, isNew);
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	public String getUrl() {
		return gfx;
	}

	/**
	 * MISSING without the file; STALE when a checksum is known and the file's MD5 differs (or
	 * can't be read).
	 */
	public UpToDateResult getUpToDateResult(Context context) {
		if (file == null || !file.exists()) {
			return UpToDateResult.MISSING;
		}
		// With no checksum (null or empty), any existing file counts as UP_TO_DATE. The comparison
		// ignores case, so upper-case and lower-case hex digests both match.
		if (!TextUtils.isEmpty(gfxChecksum)) {
			try {
				if (!gfxChecksum.equalsIgnoreCase(HashHelper.calculateMD5(file))) {
					return UpToDateResult.STALE;
				}
			} catch (IOException e) {
				// A read error during hashing gives the same answer as a mismatch, not an
				// exception.
				return UpToDateResult.STALE;
			}
		}
		return UpToDateResult.UP_TO_DATE;
	}

	@Override
	public boolean isAvailable(Context context) {
		// The checksum is not consulted here, so a STALE file still counts as available.
		return file != null && file.exists();
	}

	/**
	 * Returns null if the file cannot be opened.
	 */
	@Override
	public InputStream openStream(Context context) {
		try {
			// The caller owns the returned stream and must close it.
			return new FileInputStream(file);
		} catch (IOException e) {
			Log.e("FilePicture", "Error while opening file", e);
			return null;
		}
	}

	public void setBatchId(int batchId) {
		this.batchId = batchId;
	}

	public void setGfx(String gfx) {
		this.gfx = gfx;
	}

	public void setGfxChecksum(String gfxChecksum) {
		this.gfxChecksum = gfxChecksum;
	}

	public void setAltGfx(String altGfx) {
		this.altGfx = altGfx;
	}

	public void setPrompt(String prompt) {
		this.prompt = prompt;
	}

	public void setNegativePrompt(String negativePrompt) {
		this.negativePrompt = negativePrompt;
	}
}
