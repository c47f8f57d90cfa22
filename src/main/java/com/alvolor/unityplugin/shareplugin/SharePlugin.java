/*
 * Shares an image file from a Unity game to a chosen app. The two public share methods pass a
 * target package name to one helper, which checks storage write permission, copies the image into
 * the device's media store, and launches a send intent aimed only at that package. Every method
 * reads UnityPlayer.currentActivity, so that activity must be set before any call. The install
 * checks let the caller test for the target app before sharing.
 */
package com.alvolor.unityplugin.shareplugin;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.unity3d.player.UnityPlayer;

import java.io.File;

public class SharePlugin {
	private static final String TAG = "SharePlugin";
	private static final String INSTAGRAM_PACKAGE_NAME = "com.instagram.android";
	private static final String TWITTER_PACKAGE_NAME = "com.twitter.android";
	private static final int REQUEST_CODE = 9988;

	public static void shareWithInstagram(String filePath)
	{
		createIntentAndStartActivity(filePath, INSTAGRAM_PACKAGE_NAME);
	}

	public static void shareWithTwitter(String filePath) {		
		createIntentAndStartActivity(filePath, TWITTER_PACKAGE_NAME);
	}

	private static void createIntentAndStartActivity(String filePath,
			String packageName) {
		// Without permission nothing is shared: only the permission request is started, and the
		// caller must call the share method again once the user grants it.
		if (!isStoragePermissionGranted()) {
			requestPermission();
			return;
		}
		try {
			// insertImage copies the file into the media store and returns a content URI string,
			// and that URI is what the target app receives as the stream.
			String path = MediaStore.Images.Media.insertImage(UnityPlayer.currentActivity.getContentResolver(),
					filePath, "PetsRace", "");
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setPackage(packageName);
			shareIntent.setType("image/*");
			Uri pictureUri = Uri.parse(path);
			shareIntent
					.putExtra(
							Intent.EXTRA_TEXT,
							"New Record! Download https://share.example/download and join me in a race! #PetsRace");
			shareIntent.putExtra(Intent.EXTRA_STREAM, pictureUri);
			UnityPlayer.currentActivity.startActivity(shareIntent);
			
			// The source file is deleted right after the activity starts; the media store copy
			// stays.
			File file = new File(filePath);
			file.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean isStoragePermissionGranted() {
		return  ContextCompat.checkSelfPermission(UnityPlayer.currentActivity,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	public static void requestPermission() {
		// REQUEST_CODE identifies this request in the activity's permission result callback.
		ActivityCompat.requestPermissions(UnityPlayer.currentActivity,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				REQUEST_CODE);
	}

	public static boolean isInstagramInstalled() {
		return isAppInstalled(INSTAGRAM_PACKAGE_NAME);
	}

	public static boolean isTwitterInstalled() {
		return isAppInstalled(TWITTER_PACKAGE_NAME);
	}
	
	private static boolean isAppInstalled(String packageName) {
		PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
		boolean installed = false;

		// getPackageInfo throws NameNotFoundException when the package is absent, so reaching the
		// next line means it is installed.
		try {
			pm.getPackageInfo(packageName, 0);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
		}

		return installed;
	}
}
