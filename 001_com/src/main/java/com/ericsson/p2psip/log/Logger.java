package com.ericsson.p2psip.log;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.Calendar;

/**
 * Singleton Logger class
 */
public class Logger 
{
  /**
   * Created lazily and without synchronization, so two threads calling getInstance at the same
   * time could each create an instance.
   */
  private static Logger instance = null;
  /* The level of logging (above which messages will be ignored) */
  private int level;
  /* The style of the logging */
  private int style;
  private int maxTagLength = 0;
  /* The name of the module (application) using this logger */
  private String moduleName;
  private BufferedWriter writer;
  /* Whether to suppress printing of log messages if no log-file has been set */
  private boolean suppressed;
  
  public static final int STYLE_BRIEF = 0;
  public static final int STYLE_COMPACT = 1;
  public static final int STYLE_FULL = 2;  
    
  /**
   * Get the singleton instance of the Logger class
   */
  public static Logger getInstance( ) 
  {
    if ( instance == null )
      instance = new Logger();
    return instance; 
  }

  /**
   * Constructor of class log - it is declared protected so that it cannot be actually created
   * outside of the class (singleton)
   */
  protected Logger( )
  {
    // Until initialize is called, every level passes the writeLogEntry filter and output goes to
    // standard out, since writer is null.
    level = Log.LEVEL_ALL;
    moduleName = "";
    writer = null;
    suppressed = false;
  }

  /**
   * Initialize the singleton Logger instance
   */
  public void initialize( int level, boolean logToFile, String logFileName, String moduleName, int style ) 
  {
    // A second initialize is ignored once a file is open, so level, style and module name keep
    // their first values. If no file was opened, later calls still take effect.
    if (writer!=null)
    {
      print("Log.initialize( ): Logger has already been initialized!", "Log", Log.LEVEL_DEBUG);
      return;
    }
    this.style = style;
    this.level = level;
    this.moduleName = moduleName;
    if ( logFileName==null )
      logFileName = moduleName + ".log";
    // FileWriter(name) truncates an existing file rather than appending to it.
    if (logToFile) 
    {
      try 
      {
        writer = new BufferedWriter(new FileWriter(logFileName));
      }
      catch (Exception ex) 
      {
        // If opening fails, writer stays null and entries fall back to standard out.
        System.err.println("Log.initialize( ): An exception was caught: " + ex.toString());
        ex.printStackTrace();
      }
    }
    else
      writer = null;     
  }

  /**
   * Set the module name for the logging
   */
  public void setModuleName( String moduleName ) 
  {
    this.moduleName = moduleName;
  }


  /**
   * Close the Logger
   */
  public synchronized void close( ) 
  {
    if ( writer!=null )
    {
      try 
      {
        // Flushing before close pushes buffered entries to disk. Without close, entries may stay
        // in the BufferedWriter and be lost.
        writer.flush();
        writer.close();
        writer = null;
      }
      catch (Exception ex) 
      {
        System.err.println("Log.close( ): An exception was caught: " + ex.toString());
        ex.printStackTrace();
      }
    }
  }

  /**
   * Get current time in string format
   */
  public String getTimeStamp( ) 
  {
    // Each field reads a separate Calendar instance, so a second boundary crossed between calls
    // can mix fields. Fields are zero-padded, for example 9:5:3.42 becomes "09:05:03.042".
    String hour = Integer.toString(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
    while ( hour.length()<2 )
      hour = "0"+hour;
    String minute = Integer.toString(Calendar.getInstance().get(Calendar.MINUTE));
    while ( minute.length()<2 )
      minute = "0"+minute;
    String second = Integer.toString(Calendar.getInstance().get(Calendar.SECOND));
    while ( second.length()<2 )
      second = "0"+second;
    String milliSecond = Integer.toString(Calendar.getInstance().get(Calendar.MILLISECOND));
    while ( milliSecond.length()<3 )
      milliSecond = "0"+milliSecond;
    return (hour + ":" + minute + ":" + second + "." + milliSecond);
  }
  
  /**
   * Get current time (only minutes:seconds) in string format
   */
  public String getShortTime( ) 
  {
    String minute = Integer.toString(Calendar.getInstance().get(Calendar.MINUTE));
    while ( minute.length()<2 )
      minute = "0"+minute;
    String second = Integer.toString(Calendar.getInstance().get(Calendar.SECOND));
    while ( second.length()<2 )
      second = "0"+second;
    return (minute + ":" + second);
  }
  
  /**
   * Always prints to standard out and never writes to the file. A null moduleName falls back to
   * the logger's own name.
   */
  public void printFormatted( String message, String tag, int level, String moduleName ) 
  {
    if ( moduleName==null )
      moduleName = this.moduleName;
    /* At the simulation level, messages above that level are not printed */
    if ( this.level==Log.LEVEL_SIMU && level>this.level )
      return;
    if ( style==STYLE_BRIEF )
    {
      // Tags are right-padded to the longest tag seen so far, so columns line up only after the
      // widest tag has appeared once. Example: after "[Overlay]" (9 chars), "[Log]" is padded to
      // 9.
      String fullTag = "[" + tag + "]";
      if ( fullTag.length()>maxTagLength )
        maxTagLength = fullTag.length();
      while ( fullTag.length()<maxTagLength )
        fullTag += " ";
      System.out.println( getShortTime() + " " + Log.getLevelLabel(level) + " " + fullTag + " " + message );
    }
    else if ( style==STYLE_COMPACT )
      System.out.println( Log.getLevelTag(level) + " " + message );
    else
    {
      // An empty module name is printed with no parentheses, leaving a double space in the line.
      if ( moduleName.length()>0 )
        moduleName = "(" + moduleName + ")";
      System.out.println( getTimeStamp() + " " + Log.getLevelLabel(level) + " " + moduleName + " [" + tag + "] " + message );
    }
  }

  /**
   * Write a message to printed-log
   * 
   * @param message       The message to be printed
   * @param tag           Tag usually indicating the source of the message
   * @param level         The logging level of the message
   */
  public void print( String message, String tag, int level ) 
  {
    printFormatted( message, tag, level, moduleName );
  }

  /**
   * Write a message to the log file
   * 
   * @param message       The message to be logged
   * @param tag           Tag usually indicating the source of the message
   * @param level         The logging level of the message
   */
  protected synchronized void writeLogEntry( String message, String tag, int level, String moduleName ) 
  {
    // Messages are kept when their level is at or below the logger level, and dropped when it is
    // numerically higher.
    if ( level>this.level )
      return;
    if ( moduleName==null )
      moduleName = this.moduleName;
    if ( moduleName.length()>0 )
      moduleName = "(" + moduleName + ")";
    if ( writer==null )
    {
      // Without a file, entries go to print unless suppressed. Print uses the logger's module
      // name, not the one passed in.
      if ( !suppressed )
        print( message, tag, level );
    }
    else
    {
      try 
      {
        // The file line format matches STYLE_FULL regardless of the style setting.
        writer.write( getTimeStamp() + " " + Log.getLevelLabel(level) + " " + moduleName + " [" + tag + "] " + message );
        writer.newLine();
      }
      catch (Exception ex)
      {
        System.err.println("Log.log( ): An exception was caught: " + ex.toString());
        ex.printStackTrace();
      }
    }
  }
  
  /**
   * Write a message to the log file
   * 
   * @param message       The message to be logged
   * @param tag           Tag usually indicating the source of the message
   * @param level         The logging level of the message
   */
  protected synchronized void writeLog( String message, String tag, int level ) 
  {
    writeLogEntry( message, tag, level, moduleName );
  }
  
  

  /**
   * Write a message to the log file without timestamp or any other additional information (raw message)
   *
   * @param message       The message to be logged
   * @param level         The logging level of the message
   */
  protected synchronized void writeRaw( String message, int level ) 
  {
    // Raw messages carry no timestamp or tag, and with no file open they go to standard out even
    // when suppressed is set.
    if (level>this.level) 
    {
      return;
    }
    if (writer==null)
    {
      System.out.println(message);
    }
    else
    {
      try 
      {
        writer.write(message);
        writer.newLine();
      }
      catch (Exception ex) 
      {
        System.err.println("Log.logWithoutTimeStamp( ): An exception was caught: " + ex.toString());
        ex.printStackTrace();
      }
    }
  }


  /** 
   * Get the current level of logging
   */
  public int getLevel( ) 
  {
    return level;
  }
  
  /** 
   * Set the current level of logging
   */
  public void setLevel( int level ) 
  {
    this.level = level;
  }
  
  /**
   * Suppression only affects writeLogEntry when no file is open.
   */
  public void setSuppressed( boolean suppressed )
  {
    this.suppressed = suppressed;
  }
  
  public boolean isOpen( )
  {
    return writer!=null;
  }
  
}
