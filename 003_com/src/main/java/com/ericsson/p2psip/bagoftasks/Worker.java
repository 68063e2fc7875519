package com.ericsson.p2psip.bagoftasks;

import com.ericsson.p2psip.logger.P2pSipLogger;

/**
 * The WorkerThread is one of the threads in the thread pool.
 * It is created together with the creation of the bag associated to it.
 * When a task is placed on the bag, a worker is “awakened” and processes the
 * task by calling the processTask method in the Processor.
 *
 */
public class Worker implements Runnable {

  private ITaskProcessor processor;
  private BagOfTasks bag;
  /**
   * Never set to true here, so the loop runs for the life of the thread.
   */
  private boolean terminate;
  private P2pSipLogger logger;

  public Worker(ITaskProcessor tp, BagOfTasks bot) {

      processor = tp;
      bag = bot;

      terminate = false;

      logger = P2pSipLogger.getInstance("Worker");
  }

  /** Repeatedly:
   *
   * 1. get a task from the bag
   * 2. process the task
   *
   */
  public void run() {

        Task task;

        logger.log("Entering method Worker.run().",
                       6);

      // In an endless loop: get Task object from bag, ask the Processor
      // to process the Task object.
      // When the bag-object is empty, this thread will be blocked until
      // a task is put in the bag

       while(!terminate) {

          // Blocks until there is a task in the bag.
          task = bag.get();

          P2pSipLogger.getInstance().log("Worker.run( ): A task was fetched from the bag.",
              5);

          // Only Exception is caught; an Error thrown by processTask or by bag.get() ends this
          // worker thread.
          try {
              // Ask the processor to process the new task:

              processor.processTask(task);
          } catch(Exception e) {
           // Don't quit on exception, just show an error

           logger.error("Worker.run(): ERROR: An Exception was caught: " + e.toString());
           e.printStackTrace();

          }

      }

      P2pSipLogger.getInstance().log("Exiting method Worker.run().",
          6);

  }
}
