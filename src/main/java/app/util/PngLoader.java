/*
 * Rebuilds a PNG in memory from a palette asset (name.p) and a pixel asset (name.i), adding the
 * fixed headers and computing chunk CRCs with Crc32. If the palette asset cannot be read, the
 * pixel asset is loaded as an image on its own. Each load uses a new instance, whose fields carry
 * data from the reading step to the assembly step.
 */
package app.util;

import game.GameSettings;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class PngLoader
{
	public int dataLength;
	public byte[] imageBytes;
	public int imageFormat;
	public int paletteEntries;
	public byte ihdrBitDepth;
	public byte[] ihdrWidth;
	public byte[] ihdrHeight;
	public byte[] paletteData;
	public byte[] plteChunkType = { 
			80, 76, 84, 69 };
	public byte[] trnsChunk = { 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102 };
	public byte[] idatChunkType = { 73, 68, 65, 84 };
	
	/* 要保存到PNG中数据 */
	public static final byte ihdrChunkType[] = { 0, 0, 0, 13, 73, 72, 68, 82 };
	public int paletteLength;
	public static final byte pngSignature[] = { -119, 80, 78, 71, 13, 10, 26,
			10 };
	public static final byte iendChunk[] = { 
			0, 0, 0, 0, 73, 69, 78, 
			68, -82, 66, 96, -126 };
    public static final byte ihdrTail[] = { 3, 0, 0, 0 };
    public int ihdrCrc;
    public int paletteCrc;
    public boolean hasTransparency;
    public int idatCrc;

	/**
	 * Returns null after logging if building the image throws IOException.
	 */
	protected static Image loadImage(String fileName)
	{
		Image image;
		try
		{
			image = new PngLoader().buildPng(fileName + ".p", fileName + ".i");
		} catch (IOException e)
		{
			if (GameSettings.debugEnabled)
				System.out.println("error loading " + fileName);
			ErrorLog.report(e);
			image = null;
		}
		return image;
	}

	private Image buildPng(String paletteFileName, String imageFileName)
			throws IOException
	{
		DataInputStream input = GameUtil.openAsset(paletteFileName);

		// without a readable palette file the image is loaded directly
		boolean headerRead = true;
		try
		{
			// openAsset returns an empty stream for a missing file, so this read fails, and
			// imageFormat -1 sends control to Image.createImage(imageFileName).
			imageFormat = input.readByte();
		} catch (Exception ex)
		{
			imageFormat = -1;
			headerRead = false;
			input.close();
		}

		if (headerRead)
		{
			paletteEntries = input.readUnsignedByte();
			// A count byte of 0 means 256 entries; 16 entries give a paletteLength of 48.
			paletteEntries = (paletteEntries == 0) ? 256 : (paletteEntries);
			ihdrBitDepth = input.readByte();
			paletteLength = paletteEntries * 3;

			paletteData = new byte[paletteLength];
			input.read(paletteData);

			input.close();

			input = GameUtil.openAsset(imageFileName);
			ihdrWidth = new byte[4];
			input.read(ihdrWidth);
			ihdrHeight = new byte[4];
			input.read(ihdrHeight);
			hasTransparency = input.readBoolean();
			// Everything after the 9 header bytes counts as pixel data, as far as available()
			// reports, and its length becomes the IDAT length field.
			dataLength = input.available();
			imageBytes = new byte[dataLength];
			input.read(imageBytes);

			input.close();
		}
		Image image;

		if (imageFormat == -1)
		{
			image = Image.createImage(imageFileName);
		} else
		{
			ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(byteOutput);
			output.write(pngSignature);
			output.write(ihdrChunkType);
			output.write(ihdrWidth);
			output.write(ihdrHeight);
			output.writeByte(ihdrBitDepth);
			output.write(ihdrTail);
			// The IHDR CRC covers the 4 type bytes (ihdrChunkType from offset 4, past its length
			// prefix) plus 13 data bytes: width, height, bit depth and ihdrTail.
			byte[] crcData = new byte[4 + 13];
			System.arraycopy(ihdrChunkType, 4, crcData, 0, 4);
			System.arraycopy(ihdrWidth, 0, crcData, 4, 4);
			System.arraycopy(ihdrHeight, 0, crcData, 8, 4);
			crcData[12] = ihdrBitDepth;
			System.arraycopy(ihdrTail, 0, crcData, 13, 4);
			ihdrCrc = Crc32.checksum(crcData, 17);
			output.writeInt(ihdrCrc);

			output.writeInt(paletteLength);
			output.write(plteChunkType);
			output.write(paletteData);
			crcData = new byte[4 + paletteData.length];
			System.arraycopy(plteChunkType, 0, crcData, 0, 4);
			System.arraycopy(paletteData, 0, crcData, 4,
					paletteData.length);

			paletteCrc = Crc32.checksum(crcData, crcData.length);
			output.writeInt(paletteCrc);
			// trnsChunk and iendChunk are written exactly as stored; no CRC is computed for them.
			if (hasTransparency)
				output.write(trnsChunk);
			output.writeInt(dataLength);
			output.write(idatChunkType);
			output.write(imageBytes);
			crcData = new byte[4 + imageBytes.length];
			System.arraycopy(idatChunkType, 0, crcData, 0, 4);
			System.arraycopy(imageBytes, 0, crcData, 4, imageBytes.length);

			idatCrc = Crc32.checksum(crcData, crcData.length);
			output.writeInt(idatCrc);
			output.write(iendChunk);
			output.flush();
			byte[] pngBytes = byteOutput.toByteArray();
			image = Image.createImage(pngBytes, 0, pngBytes.length);
		}
		return image;
	}

	/**
	 * Same steps as loadImage; GameUtil.loadImageAuto calls this one.
	 */
	protected static Image loadImageFromPath(String fileName)
	{
		Image image;
		try
		{
			image = new PngLoader().buildPng(fileName + ".p", fileName
					+ ".i");
		} catch (IOException e)
		{
			if (GameSettings.debugEnabled)
				System.out.println("error loading " + fileName);
			ErrorLog.report(e);
			image = null;
		}
		return image;
	}
}
