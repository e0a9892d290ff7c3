/*
 * Gzips one file into another and restores it, copying in 1024-byte blocks. Both methods return 0
 * on success and -1 when any exception is caught, leaving whatever output was already written.
 */
package com.example.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class FileCompress
{
	public static int Compress(String strSrcPath, String strZipPath)
	{
		int nResult = -1;
		try (InputStream    inRead   = new FileInputStream(new File(strSrcPath));
			 OutputStream   outWrite = new FileOutputStream(new File(strZipPath)))
		{
			GZIPOutputStream gWrite = new GZIPOutputStream(outWrite);
			
			byte btRead[]   = new byte[1024];
			while (true)
			{
				int nReadLen = inRead.read(btRead, 0, 1024);
				
				if (nReadLen <= 0)
				{
					break;
				}
				
				gWrite.write(btRead, 0, nReadLen);
			}
			
			// finish writes the gzip trailer; without it the output would not be a complete gzip
			// stream.
			gWrite.finish();
			gWrite.flush();
			gWrite.close();
			inRead.close();
			
			nResult = 0;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return nResult;
	}

	public static int UnCompress(String strZipPath, String strSrcPath)
	{
		int nResult = -1;
		// The output file is opened first, so it is created or truncated even when the gzip file
		// is missing or unreadable.
		try (OutputStream   outWrite = new FileOutputStream(new File(strSrcPath));
			 InputStream    inRead   = new FileInputStream(new File(strZipPath)))
		{
			GZIPInputStream gRead   = new GZIPInputStream(inRead);
			
			byte btRead[]   = new byte[1024];
			while (true)
			{
				// Reads decompressed bytes; the loop stops when the gzip data is exhausted.
				int nReadLen = gRead.read(btRead, 0, 1024);
				
				if (nReadLen <= 0)
				{					
					break;
				}
				else
				{
					outWrite.write(btRead, 0, nReadLen);
				}
			}
			
			outWrite.flush();
			outWrite.close();
			gRead.close();

			nResult = 0;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return nResult;
	}
}
