package com.mividor.adsvc.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * write two files, and alternate the target file after
 * each successful write. 
 */
public abstract class Latest2FileFallbackPolicy <T> extends AbstractFileFallbackPolicy<T> {
	private static final String FILE2_END = ".2";

	/**
	 * The base path is file 1, and the base path plus ".2" is file 2. Writes alternate between
	 * them, and the .old file is read last.
	 */
	public Latest2FileFallbackPolicy(String fileNameWithPath, TLogInterface tlog) {
		super(fileNameWithPath, tlog);
		
		this.fileNameWithPath1 = fileNameWithPath;
		this.fileNameWithPath2 = fileNameWithPath + FILE2_END;
	}

	private String fileNameWithPath1;
	private String fileNameWithPath2;
	private boolean nextWriteFile1 = true;
	
	@Override
	public T retrieve() {
		T result = null;
		InputStream is = null;
		
		List<String> fileList = findFilesToUse();
		for (String file : fileList) {
			try {
				if (!new File(file).exists()) {
					continue;
				}

				is = new FileInputStream(file);
				result = getData(is);
				
				// file exists but if contains null, continue with next candidates
				if (result == null) {
					continue;
				}
				
				tlog.logWarning("Falling back to local file %s", file);
				
				// decide next write target
				if (! file.endsWith(FILE2_END)) {
					// After loading file 1 or the .old file, the next write goes to file 2, so the
					// file just read is not the first one overwritten.
					nextWriteFile1 = false;
				}
			} catch (Exception e) {
				tlog.logCrit("Failed reading fallback file at: " + file, e);
				continue;
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
			
			if (result != null) {
				// no need to check the remaining files
				break;
			}
		}
		
		if (null == result) {
			tlog.logWarning("Cannot find local fallback file %s", fileNameWithPath);
		}
		return result;
	}

	/**
	 * Files that do not exist count as time 0 and are left out. For example, file 1 at 100 and
	 * file 2 at 200 give [file2, file1, old]. On equal times, file 1 comes first.
	 */
	private List<String> findFilesToUse() {
        List<String> filesInOrder = new ArrayList<String>(3);
		long file1Time = 0;
		if (new File(fileNameWithPath1).exists()) {
			file1Time = new File(fileNameWithPath1).lastModified();
		}
		
		long file2Time = 0;
		if (new File(fileNameWithPath2).exists()) {
			file2Time = new File(fileNameWithPath2).lastModified();
		}
		
		// decide the order of files to check
		if (file2Time > file1Time) {
			filesInOrder.add(fileNameWithPath2);
			if (file1Time > 0) {
				filesInOrder.add(fileNameWithPath1);
			}
		}
		else {
			if (file1Time > 0) {
				filesInOrder.add(fileNameWithPath1);
			}
			if (file2Time > 0) {
				filesInOrder.add(fileNameWithPath2);
			}
		}
		
		// add the oldest one if exists
		if (new File(fileNameWithPathDotOld).exists()) {
			filesInOrder.add(fileNameWithPathDotOld);
		}
		return filesInOrder;
	}

	@Override
	void putData(T r, boolean renameToOld) {
		// renameToOld writes straight to the .old file and leaves the alternation unchanged.
		String fileName = renameToOld ? fileNameWithPathDotOld : (nextWriteFile1 ? fileNameWithPath1 : fileNameWithPath2);
		PrintWriter pw = null;
		try {
			pw = new PrintWriter(new FileOutputStream(fileName));
			putData(r, pw);
			// PrintWriter does not throw on a failed write, so its error flag is checked here.
			if (pw.checkError()) throw new IOException("write failed");

			// write success, alternate the write target
			if (!renameToOld) {
				// Toggled only when no IOException was thrown, so a failed write is retried on the
				// same file.
				nextWriteFile1 = !nextWriteFile1;
			}
		} catch (IOException e) {
			e.printStackTrace();
			tlog.logWarning("Can't write fallback file at %s, %s", fileName, e);
		}
		finally {
			if (pw != null) {
				pw.close();
			}
		}
	}

}
