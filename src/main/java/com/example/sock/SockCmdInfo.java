/*
 * Pairs a JSON command with the milliseconds when this holder was created.
 */
package com.example.sock;

import org.json.JSONObject;

public class SockCmdInfo
{
	public JSONObject jsnCmd = null;
	public long lTime = System.currentTimeMillis();
}
