/*
 * Wraps an sms URL: newMessage stamps each message with the connection's URL, and send splits that
 * address into a number and a port for SmsManager. close has nothing to release.
 */
package com.nordanex.impl;

import android.telephony.SmsManager;

import javax.microedition.io.Connection;

/**
 * An "sms://number[:port]" connection that sends binary messages as Android data SMS.
 */
public class AndroidMessageConnection implements Connection
{
	private String url;

	public AndroidMessageConnection(String url)
	{
		this.url = url;
	}

	public AndroidBinaryMessage newMessage()
	{
		AndroidBinaryMessage message = new AndroidBinaryMessage();
		message.setAddress(url);
		return message;
	}

	/** Sends to the message's address, e.g. "sms://10086:5000"; without a port it goes to port 0. */
	public void send(AndroidBinaryMessage message)
	{
		String address = message.getAddress().substring("sms:".length());
		if (address.startsWith("//"))
			address = address.substring(2);
		short port = 0;
		int colon = address.indexOf(':');
		if (colon >= 0)
		{
			// The port text is parsed as an int and narrowed to the short that sendDataMessage
			// takes; a non-numeric port throws NumberFormatException before anything is sent.
			port = (short) Integer.parseInt(address.substring(colon + 1));
			address = address.substring(0, colon);
		}
		// The service centre and both intents are null, so no sent or delivery result comes back.
		SmsManager.getDefault().sendDataMessage(address, null, port, message.getPayloadData(), null, null);
	}

	public void close()
	{
	}
}
