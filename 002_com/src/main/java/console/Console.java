/*
 * Text console over an M3TorleLia client, built and started in the constructor. run prints a
 * prompt and reads one line. InputCommand splits that line into tokens, and the token count picks
 * which group of command words to check before calling the client. The loop ends on end of input
 * or on exit/quit.
 */
package console;

import torleLia.M3TorleLia;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Interactive console over an M3TorleLia. It reads commands from stdin and dispatches them by
 * token count.
 */
public class Console {
	
	/**
	 * The field is static, yet each new Console replaces it with a reader over System.in.
	 */
	protected static BufferedReader consoleReader;
	protected InputCommand parser;
	
	private M3TorleLia m3Client;
	
	/**
	 * Main method to start the console program.
	 */
	public static void main(String[] args) {
		Console console;
		try {
			console = new Console();
			console.run();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * The client is constructed and its run method is called before the prompt loop starts, so
	 * commands reach a client that has already run.
	 */
	public Console() {		
		consoleReader = new BufferedReader(new InputStreamReader(System.in));	
		m3Client = new M3TorleLia();
		m3Client.run();
	}
	
	protected void run() throws InterruptedException {
		// The parser reads from the reader opened in the constructor, so run must follow
		// construction.
		parser = new InputCommand(consoleReader);
		
		System.out.println("------------------------------------------------------------------------.");
		System.out.println("Smart-M3 Client Ready");
		System.out.println("------------------------------------------------------------------------.");
		
		String input[];
		while(true) {
			try {
				System.out.print("m3> ");
				System.out.flush();
				input = parser.getNextCommand();
				// A null result means stdin reached end of input, and the loop stops instead of
				// reading again.
				if (input == null) {					
					break;
				}
				// A blank or whitespace-only line yields zero tokens and simply re-prompts.
				if(input.length == 0) {
					continue;
				} else if(input.length == 1) {
					if(input[0].equals("exit") || input[0].equals("quit")) {
						System.exit(0);
					} else if(input[0].equals("list") || input[0].equals("l")) {
						printHelp();
					} else if(input[0].equals("listresources") || input[0].equals("lsr")) {
						m3Client.listResources();
					} else {
						System.out.println("Error in command, please try again.");
					}
				} else if(input.length == 2) {
					if(input[0].equals("getValue") || input[0].equals("getv")) {
						m3Client.getValueOfResource(input[1]);
					} else if(input[0].equals("observe") || input[0].equals("obs")) {
						// With two tokens, observe acts like "observe start <resource>", passing
						// true to subscribe.
						m3Client.subscribeForResourceForFuture(input[1], true);
					} else {
						System.out.println("Error in command, please try again.");
					}
				} else if (input.length == 3) {
					// Three tokens are accepted only as observe/obs followed by start or stop;
					// stop passes false for the same resource.
					if((input[0].equals("observe") || input[0].equals("obs")) && (input[1].equals("start") || input[1].equals("stop"))) {
						if (input[1].equals("start")) {
							m3Client.subscribeForResourceForFuture(input[2], true);
						} else {
							m3Client.subscribeForResourceForFuture(input[2], false);
						}
					} else {
						System.out.println("Error in command, please try again.");
					}
				} else {
					System.out.println("Error in command, please try again.");
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
			
	private static void printHelp() {
		System.out.println("List of available commands is:");
		System.out.println(" -list          | l        List the available commands" );
		System.out.println(" -listresources | lsr      List the resouces in smart space" );
		System.out.println(" -getValue      | getv     Get the value of a resouce" );
		System.out.println("       <resource>                Name of resource" );
		System.out.println(" -observe       | obs      Subscribe for a resouce value" );
		System.out.println("       <resource>                Name of resource" );

		System.out.println("                            " );
	}	
	
	/**
	 * Class to parse input text and return a small array of strings representing a command. 
	 */
	private class InputCommand {
		
		protected BufferedReader inputBuffer;

		public InputCommand(BufferedReader inputBuffer) {
			this.inputBuffer = inputBuffer;
		}

		/**
		 * Method to calculate the next command of text from the input stream
		 * <br>
		 * This method splits the user input at spaces and tabs
		 * 
		 * @return The array of string representing the next command.
		 */
		public String[] getNextCommand() throws IOException {
			// A one-bit state machine: flag 0 means inside a token, and flag 1 means after a
			// separator, so runs of spaces or tabs collapse into one split. Leading whitespace
			// gives an empty first token: " lsr" becomes ["", "lsr"], which run rejects as an
			// unknown two-token command. Trailing whitespace adds nothing: "lsr " becomes ["lsr"].
			Vector tokenVector = new Vector();  
			StringBuffer tokenVectorElement = new StringBuffer();
			int flag = 0;

			String inputLine = inputBuffer.readLine();
			if(inputLine == null) {
				// Once end of input is reached the buffer is dropped; run breaks on this null, so
				// no later call reads it.
				inputBuffer = null;
				return null;
			}

			for (int pos = 0; pos < inputLine.length(); pos++) {
				char inputChar = inputLine.charAt(pos);
				if (flag == 0 && (inputChar == ' ' || inputChar == '\t')) {
					tokenVector.addElement(tokenVectorElement.toString());
					tokenVectorElement = new StringBuffer();
					flag = 1;
				} else if (flag == 1 && (inputChar == ' ' || inputChar == '\t')) {
					continue;					
				} else {
					tokenVectorElement.append(inputChar);
					flag = 0;					
				}
			}
			// This flushes the last token when the line does not end in whitespace.
			if (tokenVectorElement.length() > 0) {   
				tokenVector.addElement(tokenVectorElement.toString());
			}
			String tokenString[] = new String[tokenVector.size()];
			for (int i = 0; i < tokenVector.size(); i++) {
				tokenString[i] = (String)tokenVector.elementAt(i);
			}
			return tokenString;
		}
	}
}
