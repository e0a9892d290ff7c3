/*
 * Decodes an image file into a Bitmap, copies its ARGB pixels into an array, and wraps zxing's own
 * RGBLuminanceSource built from them. getRow and getMatrix delegate to that wrapped source, and
 * both sources share the bitmap's width and height.
 */
package com.example.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.LuminanceSource;

// 读取图片文件的亮度，供二维码识别；亮度由zxing按像素算出
public class RGBLuminanceSource extends LuminanceSource
{
	private LuminanceSource source = null;

	public RGBLuminanceSource(String strImgPath)
	{
		// BitmapFactory.decodeFile returns null when the file cannot be decoded. The private
		// constructor then throws NullPointerException at bitmap.getWidth.
		this(BitmapFactory.decodeFile(strImgPath));
	}

	private RGBLuminanceSource(Bitmap bitmap)
	{
		super(bitmap.getWidth(), bitmap.getHeight());
		int[] pixels = new int[getWidth() * getHeight()];
		// A stride equal to the width packs the rows back to back, so row y starts at index
		// y*width.
		bitmap.getPixels(pixels, 0, getWidth(), 0, 0, getWidth(), getHeight());
		source = new com.google.zxing.RGBLuminanceSource(getWidth(), getHeight(), pixels);
	}

	@Override
	public byte[] getRow(int y, byte[] row)
	{
		return source.getRow(y, row);
	}

	@Override
	public byte[] getMatrix()
	{
		return source.getMatrix();
	}
}
