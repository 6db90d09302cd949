/*
 * Runs executePerBeep repeatedly on a single scheduler thread created with the object.
 * startSchedule wraps each run so that an exception goes to handleException instead of cancelling
 * the fixed-rate task. shutdown cancels that task and stops the scheduler, so startSchedule must
 * have been called first.
 */
package com.mividor.adsvc.common.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public abstract class AbstractScheduleController
{
   private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
   private ScheduledFuture<?> beeperHandle;
   private long timeIntervalMillis;
   private TLogInterface tlog;

   public AbstractScheduleController(long timeIntervalMillis, final TLogInterface tlog)
   {
      this.timeIntervalMillis = timeIntervalMillis;
      this.tlog = tlog;
   }

   public abstract void executePerBeep();

   protected void handleException(Exception ex)
   {
      tlog.logCrit("Unexpected exception", ex);
   }

   public void startSchedule()
   {
      // The interval also serves as the first delay, so a 5000 ms interval first fires after 5000
      // ms.
      startSchedule(timeIntervalMillis);
   }

   public void startSchedule(long initialDelayMillis)
   {
      final Runnable runnableWrapper = new Runnable()
      {
         public void run()
         {
            try
            {
               executePerBeep();
            }
            catch (Exception ex)
            {
               handleException(ex);
            }
         }
      };

      // A non-positive interval falls back to running every 20 ms after a 20 ms delay and ignores
      // initialDelayMillis.
      if (timeIntervalMillis <= 0)
      {
         beeperHandle = scheduler.scheduleAtFixedRate(runnableWrapper, 20, 20,
            TimeUnit.MILLISECONDS);
      }
      else
      {
         beeperHandle = scheduler.scheduleAtFixedRate(runnableWrapper,
            initialDelayMillis, timeIntervalMillis, TimeUnit.MILLISECONDS);
      }
   }

   public void shutdown()
   {
      beeperHandle.cancel(true);
      scheduler.shutdown();
   }
}
