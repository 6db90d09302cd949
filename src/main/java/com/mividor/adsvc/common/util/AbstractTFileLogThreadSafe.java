package com.mividor.adsvc.common.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

import org.lwes.Event;
import org.lwes.journaller.util.EventHandlerUtil;

/**
 * This log class can emit to UDP (original functionality) or file
 *
 *
 */
public abstract class AbstractTFileLogThreadSafe extends TLogThreadSafe
{
   // Logging emit modes
   public enum EmitMode
   {
      LWES, FILE, BOTH
   };

   // rolling file name
   private String fileName = null;

   // output stream
   private OutputStream out = null;

   ReentrantLock lock = new ReentrantLock();

   // emit mode
   private EmitMode emitMode = EmitMode.LWES;

   /**
    * Defaults to LWES mode, where no file stream is opened.
    */
   public AbstractTFileLogThreadSafe(String progId,
                                     String mcastAddr,
                                     int port,
                                     int sendLvl,
                                     String fileName) throws IOException
   {
      this(progId, mcastAddr, port, sendLvl, fileName, EmitMode.LWES);
   }

   public AbstractTFileLogThreadSafe(String progId,
                                     String mcastAddr,
                                     int port,
                                     int sendLvl,
                                     String fileName,
                                     EmitMode emitMode) throws IOException
   {
      super(progId, mcastAddr, port, sendLvl);
      this.fileName = fileName;
      this.emitMode = emitMode;
      // The output stream exists only in FILE or BOTH mode, so file writes in LWES mode are
      // skipped.
      if (emitMode == EmitMode.FILE || emitMode == EmitMode.BOTH)
      {
         out = createOutputStream(fileName);
      }
   }

   /**
    * Called from the constructor, before subclass fields are initialised.
    */
   protected abstract OutputStream createOutputStream(String fileName) throws FileNotFoundException, IOException;

   /**
    * @return the fileName
    */
   public String getFileName()
   {
      return fileName;
   }

   /**
    * @param fileName
    *           the fileName to set
    */
   public void setFileName(String fileName)
   {
      // Only changes the stored name; an output stream that is already open is not reopened.
      this.fileName = fileName;
   }

   /**
    * Emits an event to UDP or file output stream depend on the emitMode
    * 
    * @param e
    *           the event to emit
    * @throws java.io.IOException
    *            can't emit
    */
   @Override
   void emitEvent(Event e) throws IOException
   {
      // In BOTH mode the UDP send happens first, so an IOException from it prevents the file
      // write.
      if (emitMode == EmitMode.LWES || emitMode == EmitMode.BOTH)
      {
         super.emitEvent(e);
      }

      if (emitMode == EmitMode.FILE || emitMode == EmitMode.BOTH)
      {
         emitFileEvent(e);
      }
   }

   /**
    * Writes the event to the output stream, preceded by a 22 byte
    * journaller header built with EventHandlerUtil.
    *
    * @param e the event to emit
    * @throws IOException can't write the event
    */
   void emitFileEvent(Event e) throws IOException
   {
      long ts = System.currentTimeMillis();
      byte[] buffer = e.serialize();
      // The 22-byte header is built outside the lock. The lock only guards the stream writes, so
      // one thread's header and body stay adjacent in the file.
      ByteBuffer b = ByteBuffer.allocate(22);
      EventHandlerUtil.writeHeader(buffer.length, ts, InetAddress.getLocalHost(), 9191, 0, b);
      lock.lock();
      try
      {
         if (out != null)
         {
            out.write(b.array(), 0, 22);
            out.write(e.serialize());
            out.flush();
         }
      }
      finally
      {
         lock.unlock();
      }

   }

   @Override
   public void close()
   {
      // Taken like emitFileEvent does, so a write in progress on another thread finishes first.
      lock.lock();
      try
      {
         // After close, out is null, so later file emits are dropped without error.
         if (out != null)
         {
            out.flush();
            out.close();
            out = null;
         }
      }
      catch (IOException ioe)
      {
         // what can we do
      }
      finally
      {
         lock.unlock();
      }
      super.close();
   }
}
