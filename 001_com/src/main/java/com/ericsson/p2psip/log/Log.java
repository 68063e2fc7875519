package com.ericsson.p2psip.log;

/**
 * Log specific for a certain module 
 */
public class Log 
{
  
  private Logger logger;
  private String moduleName;
  private String context;
  
  /* Log-levels */
  public static final int LEVEL_NONE    = 0;   // logging is disabled
  public static final int LEVEL_ERROR   = 1;   // only error messages are logged
  public static final int LEVEL_WARNING = 2;   // errors and warnings are logged
  public static final int LEVEL_SIMU    = 3;   // logging of several simulation relevant logging activated
  public static final int LEVEL_INFO    = 4;   // errors, warnings and informational messaged are logged
  public static final int LEVEL_DEBUG   = 5;   // logging level which is normally suitable for debugging
  public static final int LEVEL_DEV     = 6;   // for development and evaluation
  public static final int LEVEL_ALL     = 7;   // logging at all levels
  
  /**
   * Create an instance of class Log. The constructor is protected, so that the
   * object can only be created using Log.create(), Log.createWithContext() and Log.createDefault().
   */
  protected Log( String moduleName, String context ) 
  {
    // All Log instances share the one Logger, so level and file settings are global.
    this.logger = Logger.getInstance();
    this.moduleName = moduleName;
    this.context = context;
  }
 
  /**
   * Create and return a new Log instance with moduleName set to "Unknown".
   */
  public static Log createDefault( ) 
  {
    return new Log( "Unknown", null );
  }
  
  /**
   * Create and return a new Log instance with the given moduleName.
   */
  public static Log create( String moduleName ) 
  {
    return new Log( moduleName, null );
  }
 
  /**
   * Create and return a new Log instance with the given moduleName and logging context .
   */
  public static Log createWithContext( String moduleName, String context ) 
  {
    return new Log( moduleName, context );
  }
 
 /**
  * Check whether logging is enabled at the given level.
  * 
  * @param level  Log level to check.
  * @return true if logging at the given level is enabled.
  */
 private boolean isEnabled( int level ) 
 {
   // This reads the global logger level on every call.
   if ( level<=logger.getLevel() )
     return true;
   return false;
 }

  /**
   * Print a message at the given log-level.
   *
   * @param message A message to be printed to the log message
   */
  public void log( String message, int msgLevel ) 
  {
    // The module name is passed as the tag and the context as the module name. Neither is checked
    // against the level here; only printFormatted's SIMU rule applies.
    logger.printFormatted( message, moduleName, msgLevel, context );
  }
  
  /**
   * Print a message at the given log-level, using the given tag instead of the module name.
   *
   * @param message A message to be printed to the log message
   */
  public void logWithContext( String message, int msgLevel, String context )
  {
    // The given context becomes the tag, while this Log's own context stays the module name.
    logger.printFormatted( message, context, msgLevel, this.context );
  }
  
  public void logRaw( String message, int msgLevel )
  {
    if ( !isEnabled(msgLevel) )
      return;
    logger.writeRaw( message, msgLevel );
  }
  
  public void logMessage( String message, int msgLevel )
  {
    /*  Check logging level and return immediately if not enabled */
    if ( !isEnabled( msgLevel ) )
      return;
    // Checking here avoids building file entries for disabled levels. writeLogEntry repeats the
    // check.
    logger.writeLogEntry( message, moduleName, msgLevel, context );
  }
  
  public void dev( String message )
  {
    /* Check logging level and return immediately if not enabled */
    if ( !isEnabled( LEVEL_DEV ) )
      return;
    logger.writeLogEntry( message, moduleName, LEVEL_DEV, context );
  }
  
  public void debug( String message )
  {
    /* Check logging level and return immediately if not enabled */
    if ( !isEnabled( LEVEL_DEBUG ) )
      return;
    logger.writeLogEntry( message, moduleName, LEVEL_DEBUG, context );
  }

  public void info( String message )
  {
    if ( !isEnabled( LEVEL_INFO ) )
      return;
    logger.writeLogEntry( message, moduleName, LEVEL_INFO, context );
  }

  public void simu( String message ) 
  {
    if ( !isEnabled(LEVEL_SIMU) )
      return;
    logger.writeLogEntry( message, moduleName, LEVEL_SIMU, context );
  }

  public void warning( String message ) 
  {
    /* Check logging level and return immediately if not enabled */
    if ( !isEnabled( LEVEL_WARNING ) )
      return;
    logger.writeLogEntry( message, moduleName, LEVEL_WARNING, context );
  }

  public void error( String message )
  {
    /* Check logging level and return immediately if not enabled */
    if ( !isEnabled(LEVEL_ERROR) )
      return;
    logger.writeLogEntry( message, moduleName, LEVEL_ERROR, context );
  }

  public void logMethodEntry( String method ) 
  { 
    /* This should only be used for dev logs (simple program trace messages) */
    if ( !isEnabled( Log.LEVEL_DEV ) ) 
      return;
    logger.writeLogEntry( "Entering method " + method, moduleName, LEVEL_DEV, context );
  }
  
  public void logMethodExit( String method )  
  { 
    /* This should only be used for dev logs (simple program trace messages) */
    if ( !isEnabled( Log.LEVEL_DEV ) ) 
      return;
    logger.writeLogEntry( "Exiting method " + method, moduleName, LEVEL_DEV, context );
  }

  /**
   * Get a (printable) string of the given log level
   * 
   * @param msgLevel   The level of the given log
   * @return A string of the given log level
   */
  public static String getLevelLabel( int msgLevel ) 
  {
    String levelStr;
    switch ( msgLevel )
    {
    case LEVEL_NONE:    levelStr = "NONE   "; break;
    case LEVEL_ERROR:   levelStr = "ERROR  "; break;
    case LEVEL_WARNING: levelStr = "WARNING"; break;
    // Unlike the other labels, this one is not padded to 7 chars, so SIMU lines are shorter.
    case LEVEL_SIMU:   levelStr = "SIMU"; break;
    case LEVEL_INFO:    levelStr = "INFO   "; break;
    case LEVEL_DEBUG:   levelStr = "DEBUG  "; break;
    case LEVEL_DEV:     levelStr = "DEV    "; break;
    case LEVEL_ALL:     levelStr = "ALL    "; break;
    default:            levelStr = "UNKNOWN"; break;
    }
    return levelStr;
  }
  
  /**
   * Four-character tags, used by STYLE_COMPACT.
   */
  public static String getLevelTag( int msgLevel ) 
  {
    String levelTag;
    switch ( msgLevel )
    {
    case LEVEL_NONE:    levelTag = "NONE"; break;
    case LEVEL_ERROR:   levelTag = "ERR "; break;
    case LEVEL_WARNING: levelTag = "WARN"; break;
    case LEVEL_SIMU:    levelTag = "SIMU"; break;
    case LEVEL_INFO:    levelTag = "INFO"; break;
    case LEVEL_DEBUG:   levelTag = "DBG "; break;
    case LEVEL_DEV:     levelTag = "DEV "; break;
    case LEVEL_ALL:     levelTag = "ALL "; break;
    default:            levelTag = "UNKN"; break;
    }
    return levelTag;
  }
  
  
  public void setContext( String context )
  {
    this.context = context;
  }
  
  public int getLevel( )
  {
    return logger.getLevel();
  }

  public String getTimeStamp( )
  {
    return logger.getTimeStamp();
  }
  
}
