/*
 * Builds an Android notification for a Unity app from a NotificationCompat.Builder that all
 * methods share through mBuilder. Both constructors go through initialize, which sets title and
 * text and picks the small icon by trying drawable names in order. The setters then change the
 * builder one property at a time. getNotification attaches an intent that reopens the current
 * Unity activity and builds the result. UnityPlayer.currentActivity is read again at construction,
 * in setLargeIcon and in getNotification, so an activity must exist each time.
 */
package com.evlalio.unity.plugins;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.unity3d.player.UnityPlayer;

public class UnityNotification {

	/**
	 * Created in initialize and changed by every setter, so constructors must finish before any
	 * setter runs.
	 */
	private NotificationCompat.Builder mBuilder;
	private int mIconResourceId;
	
	/**
	 * コンストラクタ
	 * 
	 * @param smallIconName 小アイコンのリソースIDの文字列表現
	 * @param contentTitle コンテンツタイトル
	 * @param contentText コンテンツテキスト
	 */
	public UnityNotification(String smallIconName, String contentTitle, String contentText) {
	
		// The caller's name is tried first; "icon" and "app_icon" are fallbacks.
		String[] smallIconNameArray = {smallIconName, "icon", "app_icon"};
		
		this.initialize(contentTitle, contentText, smallIconNameArray);
	}
	

	/**
	 * コンストラクタ
	 * 
	 * @param contentTitle コンテンツタイトル
	 * @param contentText コンテンツテキスト
	 */
	public UnityNotification(String contentTitle, String contentText) {
	
		String[] smallIconNameArray = {"icon", "app_icon"};
		
		this.initialize(contentTitle, contentText, smallIconNameArray);
	}

	
	/**
	 * 初期化
	 *
	 * @param contentTitle コンテンツタイトル
	 * @param contentText コンテンツテキスト
	 * @param smallIconNameArray 小アイコンのリソースIDの文字列表現配列
	 */
	private void initialize(String contentTitle, String contentText, String[] smallIconNameArray) {
		
		Context context = UnityPlayer.currentActivity;
		
		this.mBuilder = new NotificationCompat.Builder(context)
			.setContentTitle(contentTitle)
			.setContentText(contentText);
		
		// The do-while tries at least the first name and stops at the first non-zero id, since
		// getIdentifier returns 0 for a missing drawable. With {"foo","icon","app_icon"} and only
		// "icon" present, i=0 yields 0, i=1 yields its id, and the loop ends. If no name is found,
		// mIconResourceId stays 0.
		int i = 0;
		do {
			this.mIconResourceId = context.getResources().getIdentifier(smallIconNameArray[i], "drawable", context.getPackageName());
			i++;
		} while(this.mIconResourceId == 0 && i < smallIconNameArray.length);
		
		this.mBuilder = this.mBuilder.setSmallIcon(this.mIconResourceId);
	}
	
	
	/**
	 * 大きいアイコンの設定
	 * 
	 * @param colors ピクセルのint配列
	 * @param width 画像の横幅
	 * @param height 画像の高さ
	 */
	public void setLargeIcon(int[] colors, int width, int height) {
		
		// Bitmap.createBitmap reads width*height entries row by row, so colors must hold at least
		// that many pixels.
		Bitmap largeIcon = Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
		
		// On API 11 and later the bitmap is resized to the system's large-icon size; getDimension
		// gives float pixels, truncated by the cast, and filter false scales by nearest neighbour.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Resources resources = UnityPlayer.currentActivity.getResources();
			int iconHeight = (int)resources.getDimension(android.R.dimen.notification_large_icon_height);
			int iconWidth  = (int)resources.getDimension(android.R.dimen.notification_large_icon_width);
			largeIcon = Bitmap.createScaledBitmap(largeIcon, iconWidth, iconHeight, false);
		}
		
		this.setLargeIcon(largeIcon);
	}
	
	
	/**
	 * 大きいアイコンの設定
	 * 
	 * @param largeIcon Bitmapデータ
	 */
	private void setLargeIcon(Bitmap largeIcon) {
		this.mBuilder = this.mBuilder.setLargeIcon(largeIcon);
	}
	
	
	/**
	 * コンテンツ情報テキストの設定
	 * 
	 * @param contentInfo コンテンツテキスト
	 */
	public void setContentInfo(String contentInfo) {
		this.mBuilder = this.mBuilder.setContentInfo(contentInfo);
	}
	
	
	/**
	 * 数値表示の設定
	 * 
	 * @param number 数値
	 */
	public void setNumber(int number) {
		this.mBuilder = this.mBuilder.setNumber(number);
	}
	
	
	/**
	 * 通知の時刻の設定
	 * 
	 * @param when 時刻(millisec)
	 */
	public void setWhen(long when) {
		this.mBuilder = this.mBuilder.setWhen(when);
	}
	
	
	/**
	 * バイブレーションの設定
	 * 
	 * @param vibrate バイブレーションパターン(millisec)
	 */
	public void setVibrate(long[] vibrate) {
		this.mBuilder = this.mBuilder.setVibrate(vibrate);
	}
	
	
	/**
	 * LEDの設定
	 * 
	 * @param argb color
	 * @param onMs 点灯時間(millisec)
	 * @param offMs 消灯時間(millisec)
	 */
	public void setLights(int argb, int onMs, int offMs) {
		this.mBuilder = this.mBuilder.setLights(argb, onMs, offMs);
	}
	
	
	/**
	 * sticky属性
	 *
	 * @param sticky true: stickyにする
	 */
	public void setSticky(boolean sticky) {
		// true makes the notification ongoing and not removed on tap; false does the reverse.
		this.mBuilder.setAutoCancel(!sticky);
		this.mBuilder.setOngoing(sticky);
	}

	
	/**
	 * デフォルトのサウンドの設定
	 *
	 * @param enable true: サウンドを鳴らす
	 */
	public void enableSound(boolean enable) {
		// setDefaults replaces all default flags, so false clears any default, not just sound.
		this.mBuilder.setDefaults(enable ? Notification.DEFAULT_SOUND : 0);
	}

	
	/**
	 * 出来上がったNotificationを取得
	 * 
	 * @return Notification
	 */
	public Notification getNotification() {
	
		Context context = UnityPlayer.currentActivity;
		
		// FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of the activity forward and finishes
		// the activities above it.
		Intent resultIntent = new Intent(context, UnityPlayer.currentActivity.getClass());
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code and flags are both 0, so repeated calls for the same activity class resolve
		// to the same PendingIntent.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, 0);
		this.mBuilder.setContentIntent(resultPendingIntent);
		
		return this.mBuilder.build();
	}
}
