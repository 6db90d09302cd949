/*
 * Compressed counterpart of TFileLogThreadSafe, with the same constructors and LWES default, but
 * createOutputStream wraps the appending file stream in GZIP.
 */
package com.mividor.adsvc.common.util;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public class TGzipFileLogThreadSafe extends AbstractTFileLogThreadSafe {

    public TGzipFileLogThreadSafe(String progId, String mcastAddr, int port, int sendLvl,
            String fileName) throws IOException {
        super(progId, mcastAddr, port, sendLvl, fileName, EmitMode.LWES);
    }

    public TGzipFileLogThreadSafe(String progId, String mcastAddr, int port, int sendLvl,
            String fileName, EmitMode emitMode) throws IOException {
        super(progId, mcastAddr, port, sendLvl, fileName, emitMode);
    }
    
    @Override
    protected OutputStream createOutputStream(String fileName) throws FileNotFoundException, IOException {
        // Appending to an existing file starts a new gzip member after the old data; the gzip
        // format allows concatenated members, and GZIPInputStream reads them in turn. The trailer
        // is written only when the stream is finished or closed.
        return new GZIPOutputStream(new FileOutputStream(fileName, true));
    }
    
}
