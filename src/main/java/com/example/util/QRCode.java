/*
 * Image helpers. They write a QR code for a string to a PNG, read a QR code back from an image
 * file, download a URL to a file, ask the media scanner to index a file, delete an image through
 * MediaStore, choose storage directories, and stamp text onto a photo before saving a smaller JPEG
 * copy. Every method catches its own exceptions and reports failure as false or an empty string.
 */
package com.example.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class QRCode
{
	private static final String TAG = "QRCode";
	/**
	 * Requested QR size in pixels; the bitmap takes whatever size the returned matrix has.
	 */
	private static final int INT_WIDTH  = 296;
	private static final int INT_HEIGHT = 296;
	
	public static boolean encodeImage(String strValue, String strImgPath)
	{
		boolean bResult = false;
		
		try
		{
			Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
			// The UTF-8 hint lets non-ASCII text be encoded; decodeImage reads with the same
			// charset.
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8"); 
			QRCodeWriter writer = new QRCodeWriter();
			BitMatrix bitMatrix = writer.encode(strValue, BarcodeFormat.QR_CODE, INT_WIDTH, INT_HEIGHT, hints);			
			Bitmap bm = toBitmap(bitMatrix);
			FileOutputStream fos = new FileOutputStream(new File(strImgPath));
			// PNG is lossless, so the quality value 100 has no effect here.
			bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
			bResult = true;
		}
		catch(Exception e)
		{
			Log.e(TAG, "encodeImage error!");
			e.printStackTrace();
		}
		return bResult;
	}

	/**
	 * Returns the decoded text, or an empty string when the file cannot be read or holds no QR
	 * code, since reader.decode throws in that case.
	 */
	public static String decodeImage(String strImgPath)
	{
		String strValue = "";
		try
		{
			LuminanceSource source = new RGBLuminanceSource(strImgPath);
			BinaryBitmap bBitmap = new BinaryBitmap(new HybridBinarizer(source));
			
			Hashtable<DecodeHintType, String> hints = new Hashtable<DecodeHintType, String>();  
			hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
			QRCodeReader reader = new QRCodeReader();
			Result rst = reader.decode(bBitmap, hints);			
			strValue = rst.getText();
			System.out.println(strValue);
		}
		catch(Exception e)
		{
			Log.e(TAG, "decodeImage error!");
			e.printStackTrace();
		}
		return strValue;
	}
	
	/**
	 * Saves the body of an HTTP GET to strImgPath and returns true only after the whole body is
	 * copied. A non-200 status or a missing body returns false without creating the file; an error
	 * during the copy leaves a partial file.
	 */
	public static boolean downImage(String strUrl, String strImgPath)
	{
		boolean bResult = false;
		try
		{
	         HttpClient client = new DefaultHttpClient();
	         HttpResponse response = client.execute(new HttpGet(strUrl));
	         int nStatusCode = response.getStatusLine().getStatusCode();
	         if (HttpStatus.SC_OK == nStatusCode)
	         {
	        	 HttpEntity entity = response.getEntity();
	        	 if (null != entity)
	        	 {
	        		 InputStream ins = entity.getContent();
	        		 FileOutputStream fos = new FileOutputStream(new File(strImgPath));
	        		 byte[] buffer = new byte[1024];
	        		 while (true)
	        		 {
	        			 int length = ins.read(buffer);
	        			 if (0 < length)
	        			 {
	        				 fos.write(buffer, 0, length);
	        			 }
	        			 else
	        			 {
	        				 break;
	        			 }	        			 
	        		 }
	        		 
	        		 ins.close();
	        		 fos.close();
	        		 bResult = true;
	        	 }
	        	 else
		         {
		        	Log.e(TAG, "downImage entity is null!");
		         }
	         }
	         else
	         {
	        	 Log.e(TAG, "downImage error status code:" + nStatusCode);
	         }
	      }
	      catch (ClientProtocolException e)
	      {
	    	 Log.e(TAG, "downImage is clientprotocolexception!");
	         e.printStackTrace();
	      }
	      catch (Exception e)
	      {
	    	 Log.e(TAG, "downImage is exception!");
	         e.printStackTrace();
	      }
		
		return bResult;
	}
	
	/**
	 * Maps each set matrix cell to black and each clear one to white, filling a flat array where
	 * pixel (x, y) sits at y * width + x, then copies it into an ARGB_8888 bitmap.
	 */
	private static Bitmap toBitmap(BitMatrix bitMatrix)
	{
		int nWidth = bitMatrix.getWidth();
		int nHeight = bitMatrix.getHeight();
		int[] pixels = new int[nWidth * nHeight];
		for (int y = 0; y < nHeight; y++)
		{
			int offset = y * nWidth;
			for (int x = 0; x < nWidth; x++)
			{
				pixels[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		
		Bitmap bitmap = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, nWidth, 0, 0, nWidth, nHeight);
		
		return bitmap;
	}
	
	public static void flashGalleryImage(Context context, String strPath, String strName, String strDescription)
	{
		try
		{
			// The scan request uses a file URI built directly from strPath.
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + strPath)));
		}
		catch (Exception e)
		{
			Log.e(TAG,"saveImageToGallery error!");
			e.printStackTrace();
		}
	}
	
	/**
	 * Looks up the MediaStore image row whose DATA column equals strPath. If one exists it is
	 * deleted through its content URI, and true means exactly one row went away; otherwise the
	 * file itself is deleted and File.delete decides the result.
	 */
	public static boolean deleteGalleryImage(Context context, String strPath)
	{
		boolean bResult = false;
		try
		{
			ContentResolver resolver = context.getContentResolver();
			Cursor cursor = MediaStore.Images.Media.query(resolver, 
					                                      MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					                                      new String[] { MediaStore.Images.Media._ID }, 
					                                      MediaStore.Images.Media.DATA + "=?",
					                                      new String[] { strPath }, 
					                                      null);
			if (cursor.moveToFirst())
			{
				long nId = cursor.getLong(0);
				Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				Uri uri = ContentUris.withAppendedId(contentUri, nId);
				int nCount = context.getContentResolver().delete(uri, null, null);
				if (1 == nCount)
				{
					bResult = true;
				}
				else
				{
					bResult = false;
				}
			}
			else
			{
				File file = new File(strPath);
				bResult = file.delete();
			}			
			cursor.close();
		}
		catch (Exception e)
		{
			Log.e(TAG,"deleFile error!");
			e.printStackTrace();
		}
		
		return bResult;
	}
	
	/**
	 * When external storage is mounted, the path is a subfolder of it. Otherwise it is the app's
	 * files directory with the text files removed, e.g. /x/app/files becomes /x/app/. The folder
	 * is not created here.
	 */
	public static String getDDWeixinCodePath(Context context)
	{
		String strBasePath = "";		
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			strBasePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/pinglundi/DDWeixin";
		}
		else
		{
			strBasePath = context.getFilesDir().getAbsolutePath().replace("files", "");
		}
		return strBasePath;
	}
	
	/**
	 * Same fallback as getDDWeixinCodePath; only the external subfolder differs.
	 */
	public static String getBaseFilesPath(Context context)
	{
		String strBasePath = "";		
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			strBasePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/pinglundi/files";
		}
		else
		{
			strBasePath = context.getFilesDir().getAbsolutePath().replace("files", "");
		}
		return strBasePath;
	}
	
	/**
	 * When strWixiAcco is non-empty, the account text is repeated three times with a label and
	 * drawn light grey near the top, strFileTime is drawn red 80 px above the bottom, and the
	 * source file is rewritten at full quality. The destination is then written as JPEG at quality
	 * 60, scaled down to nDesWidth when wider, and its compress outcome is returned.
	 */
	public static boolean convertImage(String strSrcImgPath, String strWixiAcco, int nDesWidth, 
			                           String strDesImgPath, String strFileTime)
	{
		boolean bResult = false;
		try
		{			
			// copy yields a mutable bitmap the Canvas can draw on; an undecodable file makes
			// decodeFile return null, and the exception path returns false.
			Bitmap bmpSrc = BitmapFactory.decodeFile(strSrcImgPath).copy(Bitmap.Config.ARGB_8888, true);
			if (0 < strWixiAcco.length())
			{
				String strText = strWixiAcco + " 水印    " + strWixiAcco + " 水印" + 
						         strWixiAcco + " 水印";
				Canvas canvas = new Canvas(bmpSrc);
				Paint pDraw = new Paint();  
				pDraw.setTypeface(Typeface.create("Arial", Typeface.NORMAL));
				pDraw.setTextSize(40);				
				pDraw.setColor(Color.argb(255, 220, 220, 220)); 
				canvas.drawText(strText, 0, 80, pDraw);
				
				pDraw.setColor(Color.argb(255, 250, 0, 0)); 
				canvas.drawText(strFileTime, 0, bmpSrc.getHeight() - 80, pDraw);
				
				canvas.save(Canvas.ALL_SAVE_FLAG);  
			    canvas.restore(); 
			    
			    // Only .jpg, .jpeg and .png names, in all-lower or all-upper case, get the stamped
			    // image written back; the destination copy carries the stamp either way.
			    if (strSrcImgPath.endsWith(".jpg") || strSrcImgPath.endsWith(".JPG"))
			    {
					FileOutputStream fos = new FileOutputStream(new File(strSrcImgPath));
					bmpSrc.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					fos.close();
			    }
			    else if (strSrcImgPath.endsWith(".jpeg") || strSrcImgPath.endsWith(".JPEG"))
			    {
					FileOutputStream fos = new FileOutputStream(new File(strSrcImgPath));
					bmpSrc.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					fos.close();
			    }
			    else if (strSrcImgPath.endsWith(".png") || strSrcImgPath.endsWith(".PNG"))
			    {
			    	FileOutputStream fos = new FileOutputStream(new File(strSrcImgPath));
			    	bmpSrc.compress(Bitmap.CompressFormat.PNG, 100, fos);
			    	fos.close();
			    }
			}
			
			// Images no wider than nDesWidth are only recompressed, never enlarged.
			if (bmpSrc.getWidth() <= nDesWidth)
			{
				FileOutputStream fos = new FileOutputStream(new File(strDesImgPath));
				bResult = bmpSrc.compress(Bitmap.CompressFormat.JPEG, 60, fos);
				fos.close();
			}
			else
			{
				Matrix matrix = new Matrix();
				// One factor for both axes keeps the aspect ratio: a 1200x900 source with
				// nDesWidth 600 scales by 0.5 to 600x450.
				matrix.postScale((float)nDesWidth / bmpSrc.getWidth(), (float)nDesWidth / bmpSrc.getWidth());
				Bitmap bmpDes = Bitmap.createBitmap(bmpSrc, 0, 0, bmpSrc.getWidth(), bmpSrc.getHeight(), matrix, true);
				FileOutputStream fos = new FileOutputStream(new File(strDesImgPath));
				bResult = bmpDes.compress(Bitmap.CompressFormat.JPEG, 60, fos);
				fos.close();
			}
		}
		catch (Exception e)
		{
			bResult = false;
			Log.e(TAG, "convertImage error!");
			e.printStackTrace();
		}
		return bResult;
	}
}
