package com.unity3d.player;

import android.app.Activity;

/**
 * Unityエンジンの UnityPlayer の簡単な代役(stand-in)。エンジンは再現しない。
 * ゲーム実行中のActivityを保持する static フィールドだけを持ち、ビルドとテストのためにのみコンパイルされ、
 * プラグインのjarには含めない(ゲーム側のUnityクラスが提供する)。
 */
public class UnityPlayer {

	/** ゲームの実行中のActivity */
	public static Activity currentActivity;
}
