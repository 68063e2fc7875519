package com.ericsson.p2psip.util;

/**
 * This class includes the information that is needed to send a message to a
 * client handler.
 */
public class MessageInfo
{
	private IPEndpoint endpoint;
	private int type;
	private boolean reliable;
	private String description;
	private boolean processed;
	private int attempts;
	
	private String tag;
	private byte[] payload;
	private byte[] header;
	private byte[] footer;
	
	private int sequence;

	public MessageInfo()
	{
	  endpoint = null;
	  type = -1;
	  reliable = true;
	  description = null;
	  processed = false;
	  // -1 marks attempts as not yet counted.
	  attempts = -1;
	  payload = null;
	  header = null;
	  sequence = -1;
	}

	public MessageInfo( IPEndpoint endpoint,
    	                int type,
            	        boolean reliable,
            	        byte[] payload,
            	        int sequence )

	{
		// This calls the Object constructor, not the no-argument constructor above, so every field
		// is set here explicitly.
		super();

		this.endpoint = endpoint;
		this.type = type;
		this.reliable = reliable;
		
		// Description left empty
		this.description = null;
		this.processed = false;
		// Attempts left unset
		this.attempts = -1;
		
		// The given bytes are stored as the header; the sequence argument is not used.
		this.payload = null;
		// The bytes passed as "payload" end up in header, and getPayload returns null until
		// setPayload is called. The sequence field keeps its default of 0, not -1.
		this.header = payload;
	}
	
	public IPEndpoint getEndpoint()
	{
		return endpoint;
	}

	public void setEndpoint( IPEndpoint endpoint )
	{
		this.endpoint = endpoint;
	}

	public int getType()
	{
		return type;
	}

	public boolean isReliable()
	{
		return reliable;
	}

	public void setTypeAndReliable( int type, boolean reliable )
	{
	  this.type = type;
	  this.reliable = reliable;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public void setProcessed( boolean b )
	{
		this.processed = b;
	}

	public boolean isProcessed()
	{
		return this.processed;
	}

  public void setAttempts(int attempts)
  {
    this.attempts = attempts;
  }

  public int getAttempts()
  {
    return attempts;
  }


	public String toString()
	{
		// The type is turned into a name by DHTEvent. A type of -1 from the default constructor
		// is passed as is.
		String temp = DHTEvent.eventToString( type );
		
		if( description != null )
			temp += ": "+ description;
		return temp;
	}

	
	/**
	 * Set the message tag.
	 */
	public void setTag(String tag) {
		this.tag = tag;
	}
	
	
	/**
	 * Returns the associated message tag.
	 * 
	 * @return
	 */
	public String getTag() {
		
		return tag;
		
	}
	
	public byte[] getPayload()
    {
        return payload;
    }

    public void setPayload(byte[] serializedPayload)
    {
        this.payload = serializedPayload;
    }
    
	public byte[] getHeader()
	{
		return header;
	}
	
	public void setHeader(byte[] header)
	{
		this.header = header;
	}
	
	
	public void setFooter(byte[] footer)
	{
		this.footer = footer;
	}
	
	public byte[] getFooter()
	{
		return footer;
	}
	
	
	
	public void setSequence(int sequence)
	{
		this.sequence = sequence;
	}
	
	public int getSequence()
	{
		return sequence;
	}
	
}//end class MessageInfo
