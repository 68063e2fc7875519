package com.ericsson.p2psip.presence;

import com.ericsson.p2psip.log.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

//
// class Deserializer
//
/// A Deserializer (de-marshaller?) reads a byte array and returns objects
/// which implement the Serializable2-interface. A Deserializer is created from
/// that byte array, then the user can get the objects via the readXXX( )
/// methods.

public class Deserializer implements ObjectReader{

	private ByteArrayInputStream byteInput = null;
	private DataInputStream dataInput = null;
	private byte[] buffer = null;

	public Deserializer(byte[] bytes)
	{
		byteInput = new ByteArrayInputStream(bytes);
		dataInput = new DataInputStream(byteInput);
		buffer = bytes;
	}

	//
	// readInt
	//
	public int readInt() throws IOException
	{
		return dataInput.readInt();
	}

	//
	// readString
	//
	public String readString() throws IOException
	{
		String retMe = null;
		// A nonzero flag means a modified-UTF-8 string follows.
		byte flag = dataInput.readByte();
		if (flag != 0)
		{
			retMe = dataInput.readUTF();
		}

		return retMe;
	}

	//
	// readSerializable
	//
	public Serializable2 readSerializable() throws IOException
	{
		byte flag = dataInput.readByte();

		if (flag==0)
		{
			return null;
		}

		// Get the name of the class
		String className = readString();
		Log.createDefault().debug("Deserializer.readSerializable(): class name: " + className );

		try
		{
			// Only classes implementing Serializable2 are instantiated.
			Class remoteClass = Class.forName(className, false, Deserializer.class.getClassLoader());
			// The class is checked before it is instantiated, so no other class's constructor
			// runs. It needs a public no-argument constructor.
			if (!Serializable2.class.isAssignableFrom(remoteClass))
			{
				return null;
			}
			Object remoteObj = remoteClass.newInstance();

			if (!(remoteObj instanceof Serializable2))
			{
				return null;
			}

			Serializable2 retMe = (Serializable2)(remoteObj);
			retMe.deserialize(this);

			return retMe;
		}
		catch (Exception e)
		{
			// Something went wrong.
			Log.createDefault().warning("Deserializer.readSerializable(): An exception was caught: " + e.toString());
			e.printStackTrace();
			// The stream is left at an undefined position, so the failure is passed to the caller.
			if (e instanceof IOException)
			{
				throw (IOException) e;
			}
			throw new IOException("Deserializer.readSerializable(): " + e.toString());
		}
	}
}
