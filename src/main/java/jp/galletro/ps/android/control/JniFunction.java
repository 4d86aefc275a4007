/*
 * Declares the Java entry points into the native library cproj, which the static initializer loads
 * the first time the class is used; every method is static native. The calls cover path setup and
 * app start, touch input, sleep control, game setting switches, state queries, save data transfer
 * and file logging. SimulatorView drives the pause cycle: EnterSleep, then polling GetIsSleep
 * until it returns 1 while calling NativeProcess if the context was lost, and ExitSleep on resume.
 */
package jp.galletro.ps.android.control;

/**
 * With JNI's default name-based binding, the native symbols are derived from this package, class
 * and method names, so renaming any of them breaks the link when the method is called.
 */
public class JniFunction {

	static {
		// If the library cannot be loaded, System.loadLibrary throws UnsatisfiedLinkError and the
		// class fails to initialise, so no native method here can be called.
		System.loadLibrary("cproj");
	}

	/**
	 * アプリ終了時
	 */
	public static native void TermApp();
    public static native void onGPEndApplication();
	/**
	 * 初期化に必要なsdcardのパスを設定する
	 */
	public static native void SetSdcardPath(String path);
	/**
	 * 初期化に必要なcpk_listなどのカレントのパス情報を設定する
	 */
	public static native void SetCurrentPath(String path);
	/**
	 * 初期化に必要なcpkファイルの格納先のパス情報を設定する
	 */
	public static native void SetCpkFilePath(String path1, String path2);
	/**
	 * アプリ初期化
	 */
	public static native int InitApp(int mode);
	/**
	 * タッチイベントを入力する
	 */
	public static native void TouchEvent(int type,int x,int y );
	// リサイズ
	public static native void SetResize(int width,int height);
	// ネイティブ処理
	public static native int NativeProcess();
	// 一時停止に入る
	public static native void EnterSleep();
	// 一時停止から解除する
	public static native void ExitSleep();
	// 現在解放して良いかどうかの状態を取得する
	public static native int GetIsSleep();
	public static native int GetToJavaReturnCode();
	public static native void SetFromJavaSettingCode(int removeType);
	public static native void SetSpDevice(int type);
	public static native void SetGPMorning(int type);
	public static native void SetGPMorning2(int type);
	public static native void SetGPMorning3(int type);
	public static native void SetGPEmperor(int type);
	public static native void SetGPTripleThree(int type);

	public static native void SetGPAwakening(int type);

	public static native void SetGPAutoPlay(int type);
	public static native void SetGPReachCut(int type);
	public static native void SetGPBonusCut(int type);
	public static native void SetGPChangeBonusCutType(int type);
	public static native void SetGPChangeReel(int type);
	public static native void SetGPSoundPackFlg(int type);
	public static native void SetGPChangeSetting(int type);
	public static native void SetGPChangeSound(int type);
	/**
	 * This is the only setter that takes a second value, a double, besides its int type.
	 */
	public static native void SetGPProbability(int type,double prob);
	public static native int GetUserPayBall();
	public static native int GetUserNewerSaveEntryFlg();
	public static native void SetUserTotalBall(int total);
	public static native void SetHandlePowerGRP(float power);
	public static native void SetCanHitBallGRP(boolean canHit);
	public static native void SetGameMainPause(int isPause);
	/**
	 * These is* queries return int rather than boolean, unlike the boolean setters
	 * SetCanHitBallGRP and SetGPIsZoomOn.
	 */
	public static native int isGPBonusState();
	public static native int isGPReelMove();
    public static native int isGPBonusWinning();
	public static native int isGPPlaying();
	public static native void SetControllerUserTotalNowRot(int data);
	public static native void SetIsNewSeat(int isNewSeat);
    public static native int  isGPBonusItemFlag(int type);
	public static native void SetGPIsZoomOn(boolean isOn);
	public static native void SetGPRandSeed(int randType, int seed);

	public static native int GetNowLoading();

	public static native void PushMenuButton();

	public static native void PushBackButton();


	public static native int GetUserUchidashi();

	public static native int GetGPCustomData(int index);

	/**
	 * Both save-data calls take a byte array supplied by the caller together with a game type.
	 */
	public static native void restoreSaveData(byte[] saveData, int gameType);

	public static native void storeSaveData(byte[] saveData, int gameType);

	/**
	 * SimulatorView treats any value above 0 as an error state and stops handling touches.
	 */
	public static native int GetAndroidErrorIdx();

	public static native void SetMediaData(int soundType, byte[] data, int pos);

	/**
	 * sdLogデバッグ初期化処理
	 */
	public static native void SdLogInitialize(String logFileName);
	/**
	 * sdLog終了処理
	 */
	public static native void SdLogTerminate();
	/**
	 * sdLogDデバッグ出力
	 */
	public static native void SaveSdLogD(String msg, String dir);
	/**
	 * sdLogEデバッグ出力
	 */
	public static native void SaveSdLogE(String msg, String dir);
	/**
	 * sdLogIデバッグ出力
	 */
	public static native void SaveSdLogI(String msg, String dir);
	/**
	 * sdLogWデバッグ出力
	 */
	public static native void SaveSdLogW(String msg, String dir);

	public static native void InitAtom();

}
