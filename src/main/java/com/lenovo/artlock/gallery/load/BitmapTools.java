package com.lenovo.artlock.gallery.load;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapTools {
	
	/**
	 * Returns true only once the JPEG at quality 100 has been written and flushed. A null bitmap
	 * returns false and leaves dst untouched. Any existing file at dst is deleted first.
	 */
	public static boolean save(Bitmap bitmap, String dst) {
		if (bitmap == null) {
			return false;
		}
		File targetFile = new File(dst);
	    if (targetFile.exists()) {
	        targetFile.delete();
	    }
		FileOutputStream fos = null;
		try {
			// 保存
			targetFile.createNewFile();
			fos = new FileOutputStream(targetFile);
			boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
	        return compressed;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        return false;
	}
	
	/**
	 * Writes only when targetFile does not exist yet. Otherwise the stream is neither read nor
	 * closed. The stream is closed only after a complete copy; the file is closed in any case.
	 */
	public static void readInputStream(File targetFile, InputStream is) throws IOException {
        if(!targetFile.exists()){     
            try (FileOutputStream fos = new FileOutputStream(targetFile)) {
                byte[] buffer = new byte[4096];
                int len = -1;
                while ((len = is.read(buffer)) != -1){
                    fos.write(buffer, 0, len);
                }
                fos.flush();
            }
            is.close();     
        }
    }
	
	private static BitmapFactory.Options mOptions = new BitmapFactory.Options();
	
}
