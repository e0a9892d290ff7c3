/*
 * Encrypts and decrypts strings with PBEWithMD5AndDES. The key string serves as the password and,
 * through its MD5 digest, as the salt source, and the ciphertext travels as Base64. Both methods
 * derive the same salt and use 100 iterations, so decryptBase64 undoes encryptBase64 only when
 * given the same key. Either returns an empty string when anything throws.
 */
package com.example.util;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class PBESecret
{
	public static String encryptBase64(String strKey, String strValue)
	{
		try
		{
			byte[] arrValue;
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(strKey.getBytes());
			byte[] md5Dig = md.digest();
			byte[] md5Val = new byte[8];
			// The 8-byte salt takes the even-indexed bytes 0, 2, …, 14 of the 16-byte MD5 digest.
			for (int i = 0; i < 8; i++)
			{
				md5Val[i] = md5Dig[i * 2];
			}

			PBEKeySpec pbeKeySpec = new PBEKeySpec(strKey.toCharArray());
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
			SecretKey seckey = keyFactory.generateSecret(pbeKeySpec);
			PBEParameterSpec paramSpec = new PBEParameterSpec(md5Val, 100);
			Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
			cipher.init(Cipher.ENCRYPT_MODE, seckey, paramSpec);
			// getBytes uses the platform default charset, so the decrypting side must decode with
			// the same charset.
			arrValue = cipher.doFinal(strValue.getBytes());

			// DEFAULT Base64 output contains line breaks, which decryptBase64's decode accepts.
			return new String(Base64.encode(arrValue, Base64.DEFAULT));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return "";
	}

	public static String decryptBase64(String strKey, String strValue)
	{
		try
		{
			byte[] arrSource = Base64.decode(strValue.getBytes(), Base64.DEFAULT);
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(strKey.getBytes());
			byte[] md5Dig = md.digest();
			byte[] md5Val = new byte[8];
			for (int i = 0; i < 8; i++)
			{
				md5Val[i] = md5Dig[i * 2];
			}

			PBEKeySpec pbeKeySpec = new PBEKeySpec(strKey.toCharArray());
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
			SecretKey seckey = keyFactory.generateSecret(pbeKeySpec);
			PBEParameterSpec paramSpec = new PBEParameterSpec(md5Val, 100);
			Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
			cipher.init(Cipher.DECRYPT_MODE, seckey, paramSpec);
			byte[] arrValue = cipher.doFinal(arrSource);

			return new String(arrValue);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return "";
	}
}
