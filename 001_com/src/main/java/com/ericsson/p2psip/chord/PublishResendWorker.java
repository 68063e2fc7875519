package com.ericsson.p2psip.chord;

/**
 * A thread class for recalling the doUserRegistration() method.
 *
 */
class PublishResendWorker extends Thread
{
   /** The ChordStateContext */
   private ChordStateContext context;

   /**
    * Kept for the thread's lifetime; run() itself does not use it.
    */
   final ChordState owner;
   
   /**
    * Creates a new instance.
    *
    * @param owner    the state which started this thread
    * @param context  the ChordStateContext
    */
   public PublishResendWorker(ChordState owner, ChordStateContext context)
   {
      this.owner = owner;
      
      this.context = context;
   }
   
   /**
    * Calls the doUserRegistration method to do the actual work.
    */
   @Override
   public void run()
   {
      context.log("Entering method ChordStateUserRegistration.PublishResendWorker.run().", 6);      
      
      try
      {
         // Sleep for some milliseconds
         sleep(ChordStateUserRegistration.PUBLISH_RESEND_WAIT_TIME);
         
         // Continue with user registration
         synchronized(context.getLock())
         {
            // Registration runs under the context lock so the worker does not race the
            // message-handling thread that also changes ChordData.
            ChordState.doUserRegistration(context);
         }
      }
      catch(Exception e)
      {
         context.log("ChordStateUserRegistration.PublishResendWorker.run(): WARNING: caught " +
            "an Exception: " + e.toString(), 2);         
         // Any exception, including an interrupt during the sleep, ends the retry; no further
         // resend is scheduled.
         e.printStackTrace();         
      }

      context.log("Exiting method ChordStateUserRegistration.PublishResendWorker.run().", 6);
   }
}
