/*
 * Simulates a node's sensors and actuators behind an interactive console, and sends CoAP requests
 * through CoAPClientServer when a sensor is triggered or a resource is queried. The constructor
 * starts a background thread that waits five seconds, then reads lines from standard input, splits
 * each into tokens with InputCommand and dispatches on the token count and first word. Public
 * methods add, remove and re-associate entries in the sensor and actuator lists, and that same
 * thread reads these lists. A sensor's association is its actuator node and actuator name, and a
 * null actuator name means none.
 */
package org.snmp4j.agent.test;

import coap.example.CoAPClientServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

public class SimulatedSensorActuator  {

    /**
     * Static, so every instance shares one reader, and each instance's console thread replaces it
     * when it starts.
     */
    protected static BufferedReader consoleReader;
    protected InputCommand parser;
    
    /**
     * A sensor whose actuator node and name are set can be triggered from the console, which sends
     * a PUT to that actuator.
     */
    private Vector<SensorSimulator> sensorList;
    private Vector<ActuatorSimulator> actuatorList;
    /**
     * Prompt printed before each command: for localNodeName "n1" it is "pn-n1> " when isProxy is
     * true and "wn-n1> " otherwise.
     */
    private String nodeType;
    private String localNodeName;

    /**
     * Returns at once; the console loop runs on its own thread until end of input or an exit
     * command, independent of the caller.
     */
    public SimulatedSensorActuator( String localNodeName, boolean isProxy ) {
        this.sensorList = new Vector<SensorSimulator>();
        this.actuatorList = new Vector<ActuatorSimulator>();
        this.localNodeName = localNodeName;

        if( isProxy ) {
            this.nodeType = "pn-" + localNodeName + "> ";
        }
        else {
            this.nodeType = "wn-" + localNodeName + "> ";
        }

        // run the console reader in a separate thread
        new Thread( new Runnable() {
            public void run() {
                int i;

                // The reader is built inside the thread, so consoleReader stays null until the
                // thread runs.
                consoleReader =
                new BufferedReader( new InputStreamReader( System.in ) );

                // Sleep a bit before showing the prompt
                try {
                    // An interrupt only prints a stack trace, and the prompt is then shown without
                    // the full delay.
                    Thread.sleep( 5000 );
                } catch ( InterruptedException e1 ) {
                    e1.printStackTrace();
                }

                System.out.println(
                "------------------------------------------------------------------------" );
                System.out.println("Simulator ready." );
                System.out.println(
                "------------------------------------------------------------------------" );

                // Stored in a field shared with the enclosing instance, and replaced each time
                // this thread starts.
                parser = new InputCommand( consoleReader );
                while ( true ) {
                    try {
                        System.out.print( nodeType );
                        System.out.flush();
                        String[] args = parser.getNextCommand();
                        // Null means standard input reached end of stream, which ends the console
                        // loop for good.
                        if ( args == null ) {
                            break;
                        }
    
                        // No arguments
                        if ( args.length == 0 ) {
                            // A blank line, or one with only spaces or tabs, yields no tokens and
                            // the prompt is shown again.
                            continue;
                        }
                        // Only one argument
                        else if ( args.length == 1 ) {
                            
                            // Both words end the loop and the thread; sensors and actuators stay
                            // registered.
                            if ( args[0].equals("exit") || args[0].equals("quit") ) {
                                break;
                            }
                            else if( args[0].equals("listcommands") || 
                                     args[0].equals("lsc") ||
                                     args[0].equals("l") ) {
                                
                                System.out.println("The list of commands is:");
                                System.out.println("  listcommands          (short form : lsc/l)");
                                System.out.println("  listresources         (short form : lsr)");
                                System.out.println("  listassociations      (short form : lsa)");
                                System.out.println("  trigger <sensor name> (short form : trig <sensor name>)");
                                System.out.println("  get <node> <sensor>   (short form : get <node> <sensor>)");
                                
                            }
                            else if( args[0].equals("listresources") || 
                                     args[0].equals("lsr")) {
                                
                                System.out.println("List of sensors:");
                                
                                // The loop counter i is declared once for the whole thread and
                                // reused by every listing and by the trigger search.
                                for( i=0; i<sensorList.size(); i++ ) {
                                    SensorSimulator s = sensorList.get(i);
                                    System.out.println("  - " + s.getSensorName());
                                }
                                System.out.println("");
                                System.out.println("List of actuators:");
                                
                                for( i=0; i<actuatorList.size(); i++ ) {
                                    ActuatorSimulator a = actuatorList.get(i);
                                    System.out.println("  - " + a.getActuatorName());
                                }
                                System.out.println("");
                            }    
                            else if( args[0].equals("listassociations")|| 
                                     args[0].equals("lsa") ) {
                                
                                System.out.println("List of sensor-actuator associations:");

                                for( i=0; i<sensorList.size(); i++ ) {
                                    SensorSimulator s = sensorList.get(i);
                                    
                                    // The test is on the actuator name, while the trigger command
                                    // tests the actuator node; both are set and cleared together
                                    // by SensorSimulator.
                                    if( s.getActuatorName() != null ) {
                                        System.out.println("  - sensor:" + s.getSensorName() +
                                                         " | actuator:" + s.getActuatorName() + 
                                                         "@" + s.getActuatorNode());
                                    }
                                    else {
                                        System.out.println("  - sensor:" + s.getSensorName() +
                                                         " | actuator:" + "(no assocaited actuators)");
                                    }
                                }
                                System.out.println("");
                            }
                            else {
                                System.out.println("Error in command!! Please try again.");
                            }
                        }
                        // Two arguments
                        else if ( args.length == 2 ) {
                            // TRIGGER SENSOR
                            if( args[0].equals("trigger") || args[0].equals("trig") ) {
                                // Stops at the first sensor with this name whose actuator node is
                                // non-empty, leaving i as its index; a matching sensor without an
                                // association prints an error and the search goes on.
                                for( i=0; i<sensorList.size(); i++ ) {
                                    SensorSimulator s = sensorList.get(i);
                                    
                                    if( s.getSensorName().equals(args[1]) ) {
                                        if( s.getActuatorNode() != null ) {
                                            if( s.getActuatorNode().equals("") ) {
                                               System.out.println("Error!! No actuator associated with sensor name "
                                                               + args[1] + ".");
                                            }
                                            else {
                                                break;
                                            }
                                        }
                                        else {
                                            System.out.println("Error!! No actuator associated with sensor name " 
                                                            + args[1] + ".");
                                        }
                                    }
                                }
                                // If nothing broke out of the loop, i equals the list size, so
                                // this check is how an unknown or unassociated sensor is found.
                                if( i==sensorList.size() ) {
                                    System.out.println("Error!! Incorrect sensor name \"" +
                                                        args[1] + "\". Please try again.");
                                }
                                else {
                                    String[] coapArgs = {"PUT", "coap://" + 
                                                                 sensorList.get(i).getActuatorNode() +
                                                                 ":5683/" +
                                                                 sensorList.get(i).getActuatorName() ,
                                                        "Motion Detected",
                                                        "\n" + nodeType
                                                        };
                                    CoAPClientServer.sendCoapMsg(coapArgs);
                                }
                            }
                        }
                        else if ( args.length == 3 && args[0].equals("get") ) { 
                            String[] coapArgs = {"GET", "coap://" + args[1] + 
                                                         ":5683/" +
                                                         args[2],
                                                "\n" + nodeType
                            };
                            CoAPClientServer.sendCoapMsg(coapArgs); 
                        }
                        else if ( args.length == 4 && args[0].equals("test") ) {
                                // The count is parsed again on each pass, and a non-numeric count
                                // throws NumberFormatException, which the outer catch turns into
                                // the command error message.
                                for (int j=0; j<Integer.parseInt(args[3]); j++) {
                                    String[] coapArgs = {"GET", "coap://" + args[1] + 
                                            ":5683/" +
                                            args[2],
                                               "\n" + nodeType
                                           };

                                   CoAPClientServer.sendCoapMsg(coapArgs);
                               
                                   // Pause 5 seconds between requests
                                   try {
                                       Thread.sleep(5000);
                                       } catch (InterruptedException e) {
                                       e.printStackTrace();
                                       }
                                }
                                   
                        }
                        else {
                            System.out.println("Error in command!! Please try again.");
                        }
                    }
                    catch (IOException e) {
                        // A read failure is only printed and the loop prompts again.
                        e.printStackTrace();
                    }
                    catch (NumberFormatException e) {
                        System.out.println("Error in command!! Please try again.");
                    }
                }
            }
        } ).start();
    }

    
    public void addSensor( String senName ) {
        // Names are not checked for uniqueness, and the name-based methods below act on the first
        // match only.
        sensorList.addElement( new SensorSimulator( senName ) );
    }
    
    public void addSensor( String senName, String actNode, String actName ) {
        // The node and name are copied with new String, so neither may be null.
        sensorList.addElement( new SensorSimulator( senName, actNode, actName ) );
    }
    
    /**
     * Removes only the first sensor with this name; returns false and prints a message if none
     * matches.
     */
    public boolean rmSensor( String senName ) {
        for( int i=0; i<sensorList.size(); i++ ) {
            SensorSimulator s = sensorList.get(i);
            
            if( s.getSensorName().equals( senName ) ) {
                sensorList.remove( i );
                return true;
            }
        }
        System.out.println("Error in removing sensor resource from simulated resources. \""
                        + senName + "\" Sensor not found");
        return false;
    }

    /**
     * Goes on past a same-named sensor without an association, so any duplicate with one makes the
     * result true.
     */
    public boolean isAssociationPresent( String senName ) {
        for( int i=0; i<sensorList.size(); i++ ) {
            SensorSimulator s = sensorList.get(i);
            
            if( s.getSensorName().equals( senName ) ) {
                if( s.getActuatorName() != null ) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Replaces an existing association on the first matching sensor; nulls for actNode or actName
     * throw from the String copy.
     */
    public boolean setSensorActuatorAssociation( String senName, String actNode, String actName ) {
        for( int i=0; i<sensorList.size(); i++ ) {
            SensorSimulator s = sensorList.get(i);

            if( s.getSensorName().equals( senName ) ) {
                s.setactuatorNodeName( actNode, actName );
                return true;
            }
        }
        System.out.println("Error in setting sensor-actuator association. Sensor with name \"" + senName
                        + "\" is not found on this Node");
        return false;
    }
    
    /**
     * Clears both actuator fields, after which listassociations shows no actuator and trigger
     * reports an error for this sensor.
     */
    public boolean resetSensorActuatorAssociation( String senName ) {
        for( int i=0; i<sensorList.size(); i++ ) {
            SensorSimulator s = sensorList.get(i);

            if( s.getSensorName().equals( senName ) ) {
                s.resetactuatorNodeName();
                return true;
            }
        }
        System.out.println("Error in resetting sensor-actuator association. \""
                        + senName + "\" Sensor not found");
        return false;
    }

    
    public void addActuator( String actName ) {
        actuatorList.addElement( new ActuatorSimulator( actName ) );
    }

    /**
     * Same first-match removal and false-with-message result as rmSensor.
     */
    public boolean rmActuator( String actName ) {
      for( int i=0; i<actuatorList.size(); i++ ) {
          ActuatorSimulator a = actuatorList.get(i);
          
          if( a.getActuatorName().equals( actName ) ) {
              actuatorList.remove( i );
              return true;
          }
      }
      System.out.println("Error in removing actuator resource from simulated resources. \""
                      + actName + "\" Actuator not found");
      return false;
    }
    
    /**
     * Uses a new unnamed actuator, so the payload is printed whatever actuators are registered and
     * actuatorList is neither read nor changed.
     */
    public void actuate( String payload ) {
        ActuatorSimulator actuator = new ActuatorSimulator();
        actuator.actuate(payload);
    }
    
    
    /**
     * Inner class holding one sensor's name and its optional association; the two association
     * fields are always set or cleared together.
     */
    private class SensorSimulator {
        String sensorName;
        String actuatorNode;
        String actuatorName;
        
        SensorSimulator(String senName) {
            // new String throws NullPointerException for a null name, so every sensor has a
            // non-null name, which the lookups' equals calls rely on.
            this.sensorName = new String( senName );
            this.actuatorNode = null;
            this.actuatorName = null;
        }
        
        SensorSimulator(String senName, String actNode, String actName) {
            this.sensorName = new String( senName );
            this.actuatorNode = new String( actNode );
            this.actuatorName = new String( actName );
        }
        
        void setactuatorNodeName( String actNode, String actName ) {
            this.actuatorNode = new String( actNode );
            this.actuatorName = new String( actName );
        }
        
        /**
         * Back to the state the one-argument constructor gives, so callers see no association.
         */
        void resetactuatorNodeName() {
            this.actuatorNode = null;
            this.actuatorName = null;
        }
        
        String getSensorName() {
            return this.sensorName;
        }
        
        String getActuatorNode() {
            return this.actuatorNode;
        }
        
        String getActuatorName() {
            return this.actuatorName;
        }
    }

    /**
     * Only the name is stored; actuate prints the payload and does not depend on the name.
     */
    private class ActuatorSimulator {
        String actuatorName;
        
        ActuatorSimulator( String actName) {
            this.actuatorName = new String( actName );
        }
        
        /**
         * Leaves the name null; this form is used only for the one-off printing in the outer
         * actuate.
         */
        ActuatorSimulator() {
            this.actuatorName = null;
        }
        
        String getActuatorName() {
            return this.actuatorName;
        }

        void actuate( String payload ) {
            System.out.println("Information to actuator :" + payload);
        }
    }
    
   
    /**
     * Splits one console line into words, treating any run of spaces or tabs as a single
     * separator.
     */
    private class InputCommand {
        protected BufferedReader inputBuffer;
        
        // Constructor for command class
        public InputCommand( BufferedReader inputBuffer ) {
            this.inputBuffer = inputBuffer;
        }
        
        /**
         * Returns null at end of input, otherwise the tokens of the next line, with a zero-length
         * array when it holds no characters.
         */
        public String[] getNextCommand() throws IOException {
            int pos, flag;
            String inputLine;
            char inputChar;
            Vector tokenVector = new Vector();
            StringBuffer tokenVectorElement = new StringBuffer();
                        
            // flag = 0: not currently inside a run of spaces
            flag = 0;
            
            // Blocks the console thread until a whole line is typed.
            inputLine = this.inputBuffer.readLine();
            if( inputLine == null ) {
                // Dropping the reader means a later call would throw NullPointerException, but the
                // console loop stops on the first null anyway.
                this.inputBuffer = null;
                return null;
            }
            
            // Split the input command line into its args
            for( pos=0; pos < inputLine.length(); pos++ ) {
                inputChar = inputLine.charAt(pos);

                // The first space or tab after a word ends it; for "get n1 temp" the space after
                // "get" stores "get" and starts an empty buffer.
                if( flag==0 && (inputChar == ' ' || inputChar == '\t') ) {

                    // Add the argument inside the output vector
                    tokenVector.addElement( tokenVectorElement.toString() );

                    // Start a new buffer for the next argument
                    tokenVectorElement = new StringBuffer(); 
                    
                    // Set flag because I'm parsing a space
                    flag = 1;
                }
                else if( flag==1 && ( inputChar == ' ' || inputChar=='\t' ) ) {
                    // I'm parsing another space ... so don't append to buffer
                    continue;
                }
                else {
                    // You're parsing another char (maybe for the first time)
                    // so append to the buffer
                    tokenVectorElement.append( inputChar );
                
                    // Set flag because I'm not parsing a space
                    flag = 0;
                }
            }

            // Add the last parsed element inside the output vector
            if( tokenVectorElement.length() > 0 ) {
                // A line ending in spaces leaves the buffer empty here, so trailing whitespace
                // adds no token: "lsc  " gives just ["lsc"].
                tokenVector.addElement( tokenVectorElement.toString() );
            }
            
            // Copied into an array because the console dispatches on args.length and indexes args
            // directly.
            String[] tokenString = new String[ tokenVector.size() ];
            for( int i=0; i<tokenVector.size(); i++ ) {
                tokenString[i] = (String)tokenVector.elementAt(i) ;
            }
            
            return tokenString;
        }
        
    }
    

}
