/*
 * Installs a video lock-screen wallpaper on external storage and then announces it. The old files
 * in the customized and video directories are deleted, the high-resolution bitmap is written as a
 * JPEG, and the portrait video stream (plus an optional landscape one) is copied in. A broadcast
 * intent then tells a receiver that new files are in place. The deletion must come first because
 * the copy helper skips any target that already exists.
 */
package com.lenovo.artlock.gallery.load;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.InputStream;

public class LockScreenManager {
	
	/**
	 * Each path ends with a slash, so file names are appended directly, as in PATH_VIDEO +
	 * "wallpaper_port.mp4".
	 */
	private static final String PATH_CUSTOMIZED = Environment.getExternalStorageDirectory().getPath() + "/.keyguard/customized_lockscreen/";
	private static final String PATH_VIDEO = Environment.getExternalStorageDirectory().getPath() + "/.keyguard/video/";
	private static final String PATH_CUSTOMIZED_DESKTOP = Environment.getExternalStorageDirectory().getPath() + "/.desktop/customized_lockscreen/";
	private static final String PATH_VIDEO_DESKTOP = Environment.getExternalStorageDirectory().getPath() + "/.desktop/video/";
	private Context mContext;
	
	public LockScreenManager(Context context) {
		mContext = context;
	}
	
	/**
	 * A missing portrait stream or suffix returns quietly without touching any file. A null or
	 * unsaved bitmap throws. Video copy failures are only logged, so the broadcast is still sent.
	 * Example: videoPortSuffix "mp4" gives ".../video/wallpaper_port.mp4".
	 */
	public void setVideoWallpaper2(Bitmap small_icon, Bitmap icon, Bitmap bigicon, 
			InputStream videoPortIS, String videoPortSuffix, InputStream videoLandIS, String videoLandSuffix, int playType) throws Exception {
		if (videoPortIS == null || videoPortSuffix == null) {
			Log.i("lockscreen_manager", "videoSource illegal");
			return;
		}
		
		// 1、clear customized dir & video dir
		Log.i("lockscreen_manager", "step 1: clear customized dir & video dir");

		File customizedDir = new File(PATH_CUSTOMIZED);
		if (customizedDir.exists() && customizedDir.isDirectory()) {
			File[] customizedFiles = customizedDir.listFiles();
			for (File file : customizedFiles) {
				Log.i("lockscreen_manager", "clear file:" + file.getAbsolutePath());
				file.delete();
			}
		}
		
		File videoDir = new File(PATH_VIDEO);
		if (videoDir.exists() && videoDir.isDirectory()) {
			File[] videoFiles = videoDir.listFiles();
			for (File videoFile : videoFiles) {
				Log.i("lockscreen_manager", "clear video file:" + videoFile.getAbsolutePath());
				videoFile.delete();
			}
		}
		
		// 2、copy to customized dir & video dir
		Log.i("lockscreen_manager", "step 2: copy to customized dir & video dir");
		// This check runs after the directories are cleared, so a null bitmap leaves both
		// directories empty.
		if (bigicon == null) {
			Log.i("lockscreen_manager", "step 2: hd == null ");
			throw new Exception("bitmap 'hd' can not be null!");
		}
		
		
		// The image is saved under the name "wallpaper" with no extension, as a JPEG at quality
		// 100.
		if (!BitmapTools.save(bigicon, PATH_CUSTOMIZED + "wallpaper")) {
			throw new Exception("bitmap 'hd' can not be saved!");
		}
		try {
            Log.i("lockscreen_manager", "start copy video port:" + videoPortSuffix);
			BitmapTools.readInputStream(new File(PATH_VIDEO + "wallpaper_port." + videoPortSuffix), videoPortIS);
			// The landscape copy runs only when both its stream and its suffix are non-null.
			if (videoLandIS != null && videoLandSuffix != null) {
                Log.i("lockscreen_manager", "start copy video land:" + videoLandSuffix);
				BitmapTools.readInputStream(new File(PATH_VIDEO + "wallpaper_land." + videoLandSuffix), videoLandIS);
			}
		} catch (Exception e) {
			Log.i("lockscreen_manager", "copy video file error!!!" + e.getMessage());
			e.printStackTrace();
		}
		
		// 3、send broadcast
		Log.i("lockscreen_manager", "step 3: send broadcast");
		
		// The receiver is told the calling package, with type fixed at 3 and the caller's
		// playType. The text extras are sent empty.
		Intent intent = new Intent();
		intent.setAction("com.lenovo.keyguard.set_keyguard_wallpaper");
		intent.putExtra("call_package", mContext.getPackageName());
		intent.putExtra("title", "");
		intent.putExtra("content", "");
		intent.putExtra("url", "");
		intent.putExtra("type", 3);
		intent.putExtra("play_type", playType);
		mContext.sendBroadcast(intent);
	}
	
}
