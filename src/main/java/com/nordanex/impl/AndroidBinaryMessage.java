/*
 * Plain mutable holder of an address and a payload; the byte array is stored and returned by
 * reference, and getTimestamp gives the current time on each call.
 */
package com.nordanex.impl;

import java.util.Date;

import javax.wireless.messaging.BinaryMessage;

public class AndroidBinaryMessage implements BinaryMessage
{

	private String addr;
	private byte data[];

	@Override
	public String getAddress()
	{
		return addr;
	}

	@Override
	public byte[] getPayloadData()
	{
		return data;
	}

	@Override
	public Date getTimestamp()
	{
		return new Date();
	}

	@Override
	public void setAddress(String addr)
	{
		this.addr = addr;
	}

	@Override
	public void setPayloadData(byte[] data)
	{
		this.data = data;
	}

}
