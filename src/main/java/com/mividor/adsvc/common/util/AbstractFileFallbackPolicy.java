/*
 * Saves a value of type T to a local file and reads it back later, with the file format left to
 * subclasses through getData and putData(T, PrintWriter). backup writes the main path and
 * backupToOld writes the same path with ".old" appended, both through putData(T, boolean), which
 * truncates the target, writes, and logs rather than throws on failure. retrieve reads only the
 * main path and returns null when the file is missing or cannot be parsed, so callers must handle
 * null.
 */
package com.mividor.adsvc.common.util;

import com.mividor.adsvc.common.exception.ExternalResponseFormatException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

public abstract class AbstractFileFallbackPolicy<T>
{
   private static final String OLD_FILE_END = ".old";
   protected String fileNameWithPath;
   protected String fileNameWithPathDotOld;
   protected TLogInterface tlog;

   public AbstractFileFallbackPolicy(String fileNameWithPath, TLogInterface tlog)
   {
      this.fileNameWithPath = fileNameWithPath;
      this.tlog = tlog;
      // Derived once here, so for "/data/cache.json" the old copy is "/data/cache.json.old";
      // assigning fileNameWithPath later does not update it.
      this.fileNameWithPathDotOld = fileNameWithPath + OLD_FILE_END;
   }

   protected abstract T getData(InputStream inputStream) throws ExternalResponseFormatException;

   protected abstract void putData(T t, PrintWriter out);

   public String getFileNameWithPath()
   {
      return fileNameWithPath;
   }

   public void backup(T t)
   {
      // A null value writes nothing, so any earlier file is left as it was.
      if (t != null)
      {
         long startTime = System.currentTimeMillis();

         // Timed and logged at debug level; backupToOld writes the same way but without timing.
         putData(t, false);

         tlog.logDebug("%s dumpCacheToFile() cost time = %d", fileNameWithPath, (System.currentTimeMillis() - startTime));
      }
   }

   public void backupToOld(T t)
   {
      if (t != null)
      {
         putData(t, true);
      }
   }

   public T retrieve()
   {
      T data = null;
      InputStream is = null;

      try
      {
         if ((new File(fileNameWithPath)).exists())
         {
            tlog.logInfo("Falling back to local file %s", fileNameWithPath);
            is = new FileInputStream(fileNameWithPath);
            // Any exception from opening or parsing lands in the catch below and leaves data null.
            data = getData(is);
         }
         else
         {
            tlog.logWarning("Cannot find local fallback file %s", fileNameWithPath);
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
         tlog.logCrit("Failed reading fallback file at: " + fileNameWithPath, e);
      }
      finally
      {
         if (is != null)
         {
            try
            {
               is.close();
            }
            catch (IOException e)
            {
               // ignore
            }
         }
      }

      return data;
   }

   /**
    * Opening with FileOutputStream truncates any existing file first. PrintWriter does not throw
    * IOException from its write methods, so its error flag is checked after writing.
    */
   void putData(T t, boolean old)
   {
      String useFilePath = old ? fileNameWithPathDotOld : fileNameWithPath;

      PrintWriter out = null;

      try
      {
         out = new PrintWriter(new FileOutputStream(useFilePath));

         putData(t, out);
         if (out.checkError()) throw new IOException("write failed");
      }
      catch (IOException e)
      {
         e.printStackTrace();
         tlog.logWarning("Can't write fallback file at %s, %s", useFilePath, e);
      }
      finally
      {
         if (out != null)
         {
            out.close();
         }
      }
   }
}
