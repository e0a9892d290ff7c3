/*
 * Thread subclass carrying download command codes 1, 2 and 3; its run body is empty.
 */
package com.example.sock;

public class FileDownThread extends Thread
{
	public final static int CMD_FILEDOWNBEG = 1;
	public final static int CMD_FILEDOWNVAL = 2;
	public final static int CMD_FILEDOWNEND = 3;
	private static final String FLAG = "FileDownThread";	
	
	@Override
	public void run()
	{
		
	}
}
