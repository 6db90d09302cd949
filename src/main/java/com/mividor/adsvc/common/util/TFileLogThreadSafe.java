/*
 * Plain-file variant of the thread-safe log, supplying an uncompressed stream for the given file
 * name through createOutputStream; the constructor without an emit mode uses EmitMode.LWES.
 */
package com.mividor.adsvc.common.util;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class TFileLogThreadSafe extends AbstractTFileLogThreadSafe {

    public TFileLogThreadSafe(String progId, String mcastAddr, int port, int sendLvl,
            String fileName) throws IOException {
        super(progId, mcastAddr, port, sendLvl, fileName, EmitMode.LWES);
    }

    public TFileLogThreadSafe(String progId, String mcastAddr, int port, int sendLvl,
            String fileName, EmitMode emitMode) throws IOException {
        super(progId, mcastAddr, port, sendLvl, fileName, emitMode);
    }
    
    @Override
    protected OutputStream createOutputStream(String fileName) throws FileNotFoundException, IOException {
        // Append mode keeps whatever the file already holds instead of truncating it on open.
        return new FileOutputStream(fileName, true);
    }

}
