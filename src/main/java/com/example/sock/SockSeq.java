/*
 * Hands out process-wide sequence numbers 1 to Integer.MAX_VALUE under one lock, then wraps to 0.
 */
package com.example.sock;

public class SockSeq
{
	private static int nLeq = 0;
	private static Object lock = new Object();
	
	public static int getSeq()
	{
		synchronized(lock)
		{
			if (Integer.MAX_VALUE > nLeq)
			{
				nLeq ++;
			}
			else
			{
				nLeq = 0;
			}
			
			return nLeq;
		}
	}
}
