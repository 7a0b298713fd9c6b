/*
 * Decodes bitmaps from app assets, from files or from byte arrays. Every variant except loadAsset
 * passes the bytes through XorInputStream to undo the single-byte XOR before BitmapFactory reads
 * them. Each method catches any exception, logs it under this class's name and returns null.
 * BitmapFactory also returns null for data it cannot decode, so callers must handle a null bitmap.
 */
package cn.com.callador.pocket_health.mobi.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

public class BitmapLoader {
	//装载应用内的位图资源
	public static Bitmap loadAsset(final Context context, String path) {
		Bitmap bitmap = null;
		try {
			InputStream stream;
			stream = context.getAssets().open(path);
			bitmap = BitmapFactory.decodeStream(stream);
			stream.close();
		}
		catch(Exception e) {
			Log.e(BitmapLoader.class.getName(), e.getMessage());
		}
		return bitmap;
	}
	
	//装载外部位图资源文件
	//文件内容经过异或加密,读取时进行解密
	public static Bitmap loadFile(String path) {
		Bitmap bitmap = null;
		try {
            FileInputStream stream = new FileInputStream(path);
            ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream ();
            // The whole file is buffered in memory in 1024-byte chunks before decoding, so memory
            // use grows with file size.
            while(true) {
                byte tempbytes[] = new byte[1024];
                int byteread = stream.read(tempbytes);
                if (byteread == -1) break;
                byteOutputStream.write(tempbytes, 0, byteread);
            }
            byte tempbytes[] = byteOutputStream.toByteArray();
            byteOutputStream.close();
            
            ByteArrayInputStream byteInputStream = new ByteArrayInputStream(tempbytes);
            InputStream xorInputStream = new XorInputStream(byteInputStream);
            
            bitmap = BitmapFactory.decodeStream(xorInputStream);
            // Closing the XOR wrapper would not release the file, because XorInputStream inherits
            // InputStream's no-op close, so the file stream is closed directly.
            stream.close();
            xorInputStream.close();
		}
		catch(Exception e) {
			Log.e(BitmapLoader.class.getName(), e.getMessage());
		}
		return bitmap;
	}
	
	//装载经过异或加密的位图数据
	public static Bitmap loadBytes(byte[] data) {
		Bitmap bitmap = null;
		try {
            ByteArrayInputStream byteInputStream = new ByteArrayInputStream(data);
            InputStream xorInputStream = new XorInputStream(byteInputStream);
            bitmap = BitmapFactory.decodeStream(xorInputStream);
            xorInputStream.close();
		}
		catch(Exception e) {
			Log.e(BitmapLoader.class.getName(), e.getMessage());
		}
		return bitmap;
	}
	
	//装载应用内的位图加密资源
	public static Bitmap loadEncryptedAsset(final Context context, String path) {
		Bitmap bitmap = null;
		try {
			InputStream stream = context.getAssets().open(path);
			// Decoding streams straight from the asset without buffering it first, unlike
			// loadFile.
			InputStream xorInputStream = new XorInputStream(stream);
			bitmap = BitmapFactory.decodeStream(xorInputStream);
			// The asset stream is closed on its own because closing xorInputStream does nothing to
			// its source.
			stream.close();
            xorInputStream.close();
		}
		catch(Exception e) {
			Log.e(BitmapLoader.class.getName(), e.getMessage());
		}
		return bitmap;
	}
}
