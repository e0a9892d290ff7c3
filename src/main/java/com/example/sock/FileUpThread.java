/*
 * Uploads one local file to a server over a TCP socket, exchanging CRLF-terminated JSON commands
 * in GBK text. run sends a begin command with the file's name, size, type and task id, then the
 * file as a series of value commands, then an end command. It waits after each for a reply whose
 * rst is 1 before going on. Progress and the final result reach the caller's Handler through
 * sendMessage, which writes into the JSON object given to the constructor. After a confirmed end
 * the local file is deleted.
 */
package com.example.sock;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import org.json.JSONObject;

import com.example.pinglundi.BroadcastMsg;

public class FileUpThread extends Thread
{
	public final static int CMD_FILEUPBEG = 1;
	public final static int CMD_FILEUPVAL = 2;
	public final static int CMD_FILEUPEND = 3;
	private static final String FLAG = "FileUpThread";
	private String strServerIp = "";
	private int nServerPort = 0;
	private Handler hndServer = null;
	private JSONObject jsnMessage = null;
	private int nUserId = 0;
	private int nType = 0;
	private int nTaskId = 0;
	
	public FileUpThread(String strIp, int nPort, int nUId, Handler hnd, 
			            JSONObject jsnMsg)
	{
		strServerIp    = strIp;
		nServerPort    = nPort;
		nUserId        = nUId;
		hndServer      = hnd;
		jsnMessage     = jsnMsg;
	}
	
	/**
	 * Writes the result and progress into jsnMessage, then posts its JSON text with nResult as
	 * arg1 and nType as arg2; until run has read the type field, arg2 is 0.
	 */
	private void sendMessage(int nMessage, int nResult, int nProg)
	{
		try
		{
			jsnMessage.put("rlst", nResult);
			jsnMessage.put("prog", nProg);
			Message hndMsg = Message.obtain();
			hndMsg.what    = nMessage;
			hndMsg.arg1    = nResult;
			hndMsg.arg2    = nType;
			hndMsg.obj     = jsnMessage.toString();
			hndServer.sendMessage(hndMsg);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * PrintWriter does not throw on I/O errors, so failure is detected through checkError after
	 * the flush.
	 */
	private boolean sendData(PrintWriter outWriter, String strData)
	{
		boolean bResult = true;
		try
		{
			outWriter.print(strData.toString());
			outWriter.flush();
			bResult = !outWriter.checkError();
		}
		catch (Exception e)
		{
			bResult = false;
			Log.e(FLAG, "sendData error!");
		}
		
		return bResult;
	}
	
	/**
	 * Reads up to 1024 characters at a time until the text holds a CRLF past its first character,
	 * and returns all text read, terminator included. End of stream or an error yields an empty
	 * string, which callers treat as no reply.
	 */
	private String recvData(Socket client, BufferedReader inReader)
	{
		char szReadBuff[] = new char[1024];		
		StringBuilder strBuff = new StringBuilder();
		
		try
		{
			while (true)
			{
				if (client.isClosed())
				{
					break;
				}
				
				int nReadLen = inReader.read(szReadBuff, 0, 1024);
				if (0 >= nReadLen)
				{
					strBuff.setLength(0);
					break;
				}
				
				strBuff.append(szReadBuff, 0, nReadLen);
				if (0 < (strBuff.indexOf("\r\n")))
				{
					break;
				}
			}
		}
		catch(Exception e)
		{
			strBuff.setLength(0);
			Log.e(FLAG, "recvData error!");
		}
		
		return strBuff.toString();
	}
	
	@Override
	public void run()
	{
		// nResult marks the stage reached, so the final message tells where the upload stopped: -1
		// reading the message, -6 no usable file, -2 connecting, -3 begin exchange, -4 sending
		// chunks, -5 end exchange, 1 success.
		int    nResult = -1;		
		try
		{
			String strName = jsnMessage.getString("filename");			
			String strPath = jsnMessage.getString("filepath");
			nType    = jsnMessage.getInt("type");
			nTaskId = jsnMessage.getInt("taskid");
			
			File fImage = new File(strPath);
			if (true == fImage.isFile() && true == fImage.exists() && 0 < fImage.length())
			{
				nResult = -2;
				SocketAddress sockAddr = new InetSocketAddress(strServerIp, nServerPort);
				Socket client = new Socket();
				client.connect(sockAddr, 2*1000);  //连接超时2秒钟
				
				boolean bUpOk = false;
				nResult       = -3;
				PrintWriter   outWriter  = new PrintWriter(new OutputStreamWriter(client.getOutputStream(), "GBK"), true);
				BufferedReader inReader = new BufferedReader(new InputStreamReader(client.getInputStream(), "GBK"));
				
				JSONObject jsnCmd  = new JSONObject();
				JSONObject jsnBeg = new JSONObject();
				
				jsnBeg.put("fltype"  , nType);
				jsnBeg.put("flname"  , strName);				
				jsnBeg.put("flsize"  , fImage.length());
				jsnBeg.put("taskid"  , nTaskId);
				jsnCmd.put("uid", nUserId);
				jsnCmd.put("cmd", CMD_FILEUPBEG);
				jsnCmd.put("ver", 37);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnBeg);				
				if (true == sendData(outWriter, jsnCmd.toString() + "\r\n"))
				{
					String strRecv = recvData(client, inReader);
					if (0 < strRecv.length())
					{					
						JSONObject jsnRet = new JSONObject(strRecv);
						if (true == jsnRet.has("rst") && 1 == jsnRet.getInt("rst"))
						{
							bUpOk   = true;
							nResult = 1;
							sendMessage(BroadcastMsg.MSG_FILEUPBEG, nResult, 0);
						}
					}
				}
				
				if (true == bUpOk)
				{
					bUpOk                 = false;
					nResult               = -4;
					int    nReadPos  = 0;
					int    nProg         = 0;
					// The file is read in 512-byte blocks; datapos is each block's file offset and
					// datalen its byte count, which is why nReadPos advances only after both are
					// set.
					byte   arrBuff[]  = new byte[512];
					InputStream inStream = new FileInputStream(fImage);
					while (true)
					{
						int nReadLen = inStream.read(arrBuff);
						if (0 >= nReadLen)
						{
							break;
						}
						
						JSONObject jsnVal = new JSONObject();
						jsnVal.put("datalen", nReadLen);
						jsnVal.put("datapos", nReadPos);
						jsnVal.put("dataval", FileValue.encodeValue(arrBuff));
						jsnCmd.put("cmd", CMD_FILEUPVAL);
						jsnCmd.put("seq", SockSeq.getSeq());
						jsnCmd.put("val", jsnVal);					
						nReadPos += nReadLen;
						
						if (false == sendData(outWriter, jsnCmd.toString() + "\r\n"))
						{
							bUpOk   = false;
							nResult = -4;
							break;
						}
						
						String strRecv = recvData(client, inReader);
						if (0 >= strRecv.length())
						{
							bUpOk   = false;
							nResult = -4;
							break;
						}
						
						JSONObject jsnRet = new JSONObject(strRecv);
						if (false == jsnRet.has("rst") || 1 != jsnRet.getInt("rst"))
						{
							bUpOk   = false;
							nResult = -4;
							break;
						}
						
						// The long cast keeps nReadPos * 100 from overflowing for large files;
						// 1024 of 4096 bytes gives 25. A progress message and 20 ms pause come
						// only when the whole percentage rises, and only there does bUpOk become
						// true, so the end command follows only if some chunk raised it and none
						// failed.
						int nNow = (int)((long)nReadPos * 100 / fImage.length());
						if (nNow > nProg)
						{
							bUpOk   = true;
							nResult = 1;
							nProg = nNow;
							sendMessage(BroadcastMsg.MSG_FILEUPVAL, nResult, nProg);
							Thread.sleep(20);
						}
					}
					
					inStream.close();
				}
				
				if (true == bUpOk)
				{
					nResult = -5;
					jsnCmd.put("cmd", CMD_FILEUPEND);
					jsnCmd.put("seq", SockSeq.getSeq());
					JSONObject jsnVal = new JSONObject();
					jsnCmd.put("val", jsnVal);
					if (true == sendData(outWriter, jsnCmd.toString() + "\r\n"))
					{
						String strRecv = recvData(client, inReader);
						if (0 < strRecv.length())
						{					
							JSONObject jsnRet = new JSONObject(strRecv);
							// The local file is deleted only after the server confirms the end
							// command.
							if (true == jsnRet.has("rst") && 1 == jsnRet.getInt("rst"))
							{
								nResult = 1;
								fImage.delete();
							}
						}
					}
				}
				
				client.close();
			}
			else
			{
				nResult = -6;
			}
		}
		catch(Exception e)
		{
			Log.e(FLAG, "上传线程出现例外退出了!");
			e.printStackTrace();
		}
		finally
		{
			// Runs on every path, exceptions included, so the Handler always receives one end
			// message with the last stage code and progress 100.
			sendMessage(BroadcastMsg.MSG_FILEUPEND, nResult, 100);
		}
	}
}
