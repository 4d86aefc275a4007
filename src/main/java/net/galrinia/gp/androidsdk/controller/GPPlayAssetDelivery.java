/*
 * Runs resource downloads through Play Asset Delivery for a GPActivity. It picks which on-demand
 * pack set to use, measures what is still missing, asks the user to confirm, fetches the packs and
 * reports byte progress to the current download scene. resDownload is the entry point: it may pass
 * through a light/high selection dialog, then reaches preDownload, which checks pack states and
 * storage; the confirm dialog's yes button calls doDownload. One state listener then updates the
 * shared counters and the _packStates map, which getPackBytes and isPackCompleted read. Every
 * outcome, errors included, is shown through createDialog.
 */
package net.galrinia.gp.androidsdk.controller;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.AssetPackStates;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import net.galrinia.gp.androidsdk.GPActivity;
import net.galrinia.gp.androidsdk.R;
import net.galrinia.gp.androidsdk.material.GPCustomDialog;
import net.galrinia.gp.androidsdk.screen.GPDownloadScene;
import net.galrinia.gp.androidsdk.storage.GPInfoStorage;
import net.galrinia.gp.androidsdk.storage.GPPlayStorage;
import net.galrinia.gp.androidsdk.storage.GPSysStorage;
import net.galrinia.gp.androidsdk.storage.enums.GPPlayS;
import net.galrinia.gp.androidsdk.util.LogUtil;

/**
 * Holds all download state for one instance: the fast-follow and on-demand pack name arrays, byte
 * counters per group and overall, KB progress values derived from them, and flags for group
 * completion, Wi-Fi confirmation and listener registration.
 */
public class GPPlayAssetDelivery implements GPDownloadIF {

	/**
	 * Activity
	 */
	private GPActivity _activity;
	
	/**
	 * ダウンロードシーン
	 */
	private GPDownloadScene _downLoadScene;
	
	/**
	 * ダイアログ
	 */
	private Dialog _dialog = null;

	/**
	 * ファイル破損
	 */
	private boolean _isResourceBreak = false;
	
	/**
	 * ダウンロード済みサイズ
	 */
	private long _nowDownloadCnt;

	/**
	 * 現在進捗値
	 */
	private int _nowProgressCnt;
	/**
	 * ダウンロードの最大バイト(kb)
	 */
	private int _maxProgressCnt = 1;
	
	/**
	 * ダウンロードの最大バイト
	 */
	private long _maxDownloadCnt = 1;

	/*** FastFollowデータをダウンロード済みかどうか */
	private boolean _isFFEnd = false;
	/*** FastFollowのダウンロード済みのバイト数 */
	private long _downloadFFCnt = 0;
	/*** OnDemandデータをダウンロード済みかどうか */
	private boolean _isODEnd = false;
	/*** OnDemandのダウンロード済みのバイト数 */
	private long _downloadODCnt = 0;
	
	/*** light total size */
	private long _lightTotalSize = 0;
	/*** high total size */
	private long _highTotalSize = 0;
	/*** lightAssets */
	private String[] _lightAssets = null;	
	/*** highAssets */
	private String[] _highAssets = null;
	/*** asset FastFollow Name */
	private String[] _assetFF = null;
	/*** asset OnDemand Name */
	private String[] _assetOD = null;
	
	/** wifi待ち */
	private boolean _isWaitWifi = false;
	/** リスナー登録済み(再試行で二重に登録しない) */
	private boolean _isListen = false;
	/** パック毎の最新の状態 */
	private final Map<String, AssetPackState> _packStates = new HashMap<String, AssetPackState>();

	/** 画像付きダイアログ */
	private final int DIALOG_RESOURCEBREAK = 1;			// ファイル破損時
	/**
	 * These are the type values createDialog switches on; any other value builds a dialog with no
	 * buttons whose text is a single newline.
	 */
	private final int DIALOG_NOSTORAGE = 2;				// 容量不足時
	private final int DIALOG_DOWNLOAD = 3;			// MB確認時
	private final int DIALOG_CONNECTERROR = 4;				// 通信エラー時
	private final int DIALOG_RESOURCESELECT = 5;			// リソース選択時
	private final int DIALOG_ERROR = 6;						// エラー時


	/**
	 * Only stores the activity; pack names arrive later through setHighAssets and setLightAssets,
	 * and the scene is picked up when resDownload runs.
	 */
	public GPPlayAssetDelivery(GPActivity activity) {
		_activity = activity;
	}
	
	/**
	 * リソースの削除
	 */
	private void deleteResource(){
		// Removes every fast-follow and on-demand pack still named, clears the broken flag and
		// restarts the whole flow through resDownload. It is reached only from the resource-break
		// dialog's yes button. The flag must be cleared first, or preDownload would show the
		// resource-break dialog again instead of measuring packs.
		LogUtil.d("GPPlayAssetDelivery", "deleteResource");
		AssetPackManager assetPackManager = AssetPackManagerFactory.getInstance(_activity.getApplicationContext());
		
		// fastfollow
		if(_assetFF != null){
			for (int i = 0; i < _assetFF.length; i++) {
				assetPackManager.removePack(_assetFF[i]);
			}
		}
		
		// OnDemnad
		if(_assetOD != null){
			for (int i = 0; i < _assetOD.length; i++) {
				assetPackManager.removePack(_assetOD[i]);
			}
		}
		
		// 再ダウンロード
		_isResourceBreak = false;

		// resDownload does not read its scene name argument, so an empty string is enough.
		resDownload("");
	}
	
	/**
	 * ダウンロードをする
	 */
	private void doDownload() {
		// Registers the state listener once per instance, then asks Play to fetch every non-empty
		// fast-follow and on-demand pack name. It runs from the download-confirm yes button and
		// from the retry button of the connection-error dialog. The _isListen guard keeps a retry
		// from adding a second listener that would handle each update twice.
		final AssetPackManager assetPackManager = AssetPackManagerFactory.getInstance(_activity.getApplicationContext());

		if(!_isListen) assetPackManager.registerListener(new AssetPackStateUpdateListener() {
			@Override
			public void onStateUpdate(AssetPackState assetPackState) {
				// The latest state is recorded first, so getPackBytes and isPackCompleted below
				// see this update together with the last known state of every other pack.
				_packStates.put(assetPackState.name(), assetPackState);
				switch (assetPackState.status()) {
					case AssetPackStatus.DOWNLOADING:
						// A pack counts as fast-follow only if its name appears in _assetFF; any
						// other name is handled as on-demand.
						boolean isFastFollowPack = false;
						
						if(_assetFF != null){
							for (int i = 0; i < _assetFF.length; i++) {
								if(assetPackState.name().equals(_assetFF[i])){
									isFastFollowPack = true;
								}
							}
						}
						
						if(isFastFollowPack){
							// The whole group is recomputed from _packStates instead of adding a
							// delta, which keeps the counter right when updates for different
							// packs arrive interleaved.
							_downloadFFCnt = getPackBytes(_assetFF);
						}else{
							_downloadODCnt = getPackBytes(_assetOD);
						}

						// Each group counter is the sum of the latest byte counts of its packs,
						// and the shown progress is the two groups added together.
						_nowDownloadCnt = _downloadFFCnt + _downloadODCnt;

						// Shifting right by 10 divides by 1024 and drops the remainder, so
						// 5,000,000 bytes show as 4882 KB, the same unit as _maxProgressCnt.
						_nowProgressCnt = (int)(_nowDownloadCnt >> 10); // KB化
						
						updateProgressBar();

						break;
					case AssetPackStatus.COMPLETED:
						boolean isCompletedFastFollowPack = false;
						
						if(_assetFF != null){
							for (int i = 0; i < _assetFF.length; i++) {
								if(assetPackState.name().equals(_assetFF[i])){
									isCompletedFastFollowPack = true;
								}
							}
						}
						
						// データ取得完了
						if(isCompletedFastFollowPack){
							// A completed pack counts its total size, so it reaches full size even
							// if its last DOWNLOADING update was lower. A group is done only when
							// all of its packs are completed.
							_downloadFFCnt = getPackBytes(_assetFF);
							_isFFEnd = isPackCompleted(_assetFF);
						}else {
							_downloadODCnt = getPackBytes(_assetOD);
							_isODEnd = isPackCompleted(_assetOD);
						}
						
						// Both flags must be true. preDownload sets a flag ahead of time when its
						// group needed nothing, so with only on-demand packs outstanding the last
						// on-demand completion ends the bar. The counters are set to the maxima
						// first so the final reported values are full.
						if(_isFFEnd && _isODEnd){
							_nowDownloadCnt = _maxDownloadCnt;
							_nowProgressCnt = _maxProgressCnt;
							endProgressBar();
						}
						
						break;
					// A failed or canceled pack shows the connection-error dialog; its yes button
					// calls doDownload again, which refetches every name still held in the two
					// arrays. The dialog builds views, so it is posted to the UI thread.
					case AssetPackStatus.FAILED:
					case AssetPackStatus.CANCELED:
						_activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								createDialog(_activity, DIALOG_CONNECTERROR);
							}
						});
						
						break;
					case AssetPackStatus.WAITING_FOR_WIFI:
						// The cellular-data confirmation is shown at most once per instance,
						// because _isWaitWifi is never cleared; later WAITING_FOR_WIFI updates are
						// ignored.
						if(!_isWaitWifi){
							Task<Integer> task = assetPackManager.showCellularDataConfirmation(_activity);
							task.addOnSuccessListener(new OnSuccessListener<Integer>() {
								@Override
								public void onSuccess(Integer result) {
									// On acceptance nothing is done here and progress keeps
									// arriving through this listener; declining shows the generic
									// error dialog, whose only button finishes the activity.
									if (result == Activity.RESULT_OK) {
										// ダイアログで同意するが選択された場合
									} else if (result == Activity.RESULT_CANCELED) {
										_activity.runOnUiThread(new Runnable() {
											
											@Override
											public void run() {
												createDialog(_activity, DIALOG_ERROR);
											}
										});
									}
								}
							});
							_isWaitWifi = true;
						}
						break;
				}
			}
		});
		// Set after registration so every later doDownload skips it.
		_isListen = true;

		// ダウンロード開始処理
		// AssetPackアップデート用
		List<String> fetchList = new ArrayList<String>();
		
		// FastFollow
		if(_assetFF != null){
			for (int i = 0; i < _assetFF.length; i++) {
				// Empty names are skipped so the fetch list holds only real pack names; a null
				// entry would throw on isEmpty.
				if(!_assetFF[i].isEmpty()){
					fetchList.add(_assetFF[i]);
				}
			}
		}

		// OnDemand
		if(_assetOD != null){
			for (int i = 0; i < _assetOD.length; i++) {
				if(!_assetOD[i].isEmpty()) {
					fetchList.add(_assetOD[i]);
				}
			}
		}
		
		// The returned task is not observed; progress, completion and failure all come back
		// through the listener registered above.
		assetPackManager.fetch(fetchList);
	}
	
	/**
	 * AssetPackBundleのサイズをダウンロード前に確認
	 */
	private void preDownload(){
		// Runs once a pack set has been chosen. A set resource-break flag goes straight to that
		// dialog. Otherwise it queries every fast-follow and on-demand pack, seeds the counters
		// and _packStates, and drops groups already fully downloaded. It then ends the bar,
		// reports missing storage or asks the user to confirm the size.
		if(_isResourceBreak) {
			_activity.runOnUiThread(() -> createDialog(_activity, DIALOG_RESOURCEBREAK));
		}else{
			// Asset側のトータルサイズを取得
			List<String> localPackList = new ArrayList<String>();
			
			// FastFollow
			if(_assetFF != null){
				for (int i = 0; i < _assetFF.length; i++) {
					if(!_assetFF[i].isEmpty()){
						localPackList.add(_assetFF[i]);
					}
				}
			}

			// OnDemand
			if(_assetOD != null){
				for (int i = 0; i < _assetOD.length; i++) {
					if(!_assetOD[i].isEmpty()) {
						localPackList.add(_assetOD[i]);
					}
				}
			}
			
			AssetPackManager assetPackManager = AssetPackManagerFactory.getInstance(_activity.getApplicationContext());
			
			// コンプリート時点で空き容量確認
			assetPackManager.getPackStates(localPackList)
					.addOnCompleteListener(new OnCompleteListener<AssetPackStates>() {
				@Override
				public void onComplete(Task<AssetPackStates> task) {
					try { 
				        // getResult throws when the query failed. That exception, and any thrown
				        // while reading states below (for example a name missing from the result,
				        // whose state is null), reaches the catch that shows the error dialog.
				        AssetPackStates assetPackStates = task.getResult();
				        // コンプリートが来るのは一部ダウンロードが完了してるアセットもあるので
				        // AssetPackStated毎のダウンロード済み確認を行う
				        long packTotalFastFollow = 0;
				        long packTotalOnDemand = 0;
				        // FastFollow
				        if(_assetFF != null){
					        for (int i = 0; i < _assetFF.length; i++) {
						        // Each pack adds its full size to the overall maximum and its
						        // group total, and its downloaded bytes to the overall and group
						        // counters. A 100 MB pack with 30 MB present therefore adds 100 MB
						        // needed and 30 MB done.
						        AssetPackState assetPackState = assetPackStates.packStates().get(_assetFF[i]);
						        _packStates.put(_assetFF[i], assetPackState);
						        
					        	// _maxDownloadCnt starts at 1 and these sizes are added on top of
					        	// it, so two packs of 100 and 50 bytes give 151.
					        	_maxDownloadCnt += assetPackState.totalBytesToDownload();
					        	packTotalFastFollow += assetPackState.totalBytesToDownload();
					        	
					        	_nowDownloadCnt += assetPackState.bytesDownloaded();
					        	_downloadFFCnt += assetPackState.bytesDownloaded();
					        }
					    }
				        
				        // OnDemand
				        if(_assetOD != null){
					        for (int i = 0; i < _assetOD.length; i++) {
					        	  AssetPackState assetPackState = assetPackStates.packStates().get(_assetOD[i]);
					        	  _packStates.put(_assetOD[i], assetPackState);
					        	  
					        	_maxDownloadCnt += assetPackState.totalBytesToDownload();
					        	packTotalOnDemand += assetPackState.totalBytesToDownload(); 
					        	  
					        	_nowDownloadCnt += assetPackState.bytesDownloaded();
					        	_downloadODCnt += assetPackState.bytesDownloaded();
					        }
				        }
				        
				        // 初期設定
				        
				        	// KB表現に変換
				    		_maxProgressCnt = (int)(_maxDownloadCnt >> 10);
				    		// Both progress values are in whole KB, matching the listener's
				    		// conversion; a maximum of 2,097,153 bytes gives 2048.
				    		_nowProgressCnt = (int)(_nowDownloadCnt >> 10);
				        
				        // FFのpackを取ってきて最大のサイズが現在のダウンロードされたサイズなら取得しない
				        if(packTotalFastFollow == _downloadFFCnt){
				        	// A group whose downloaded bytes already equal its total is set to
				        	// null, so doDownload will not fetch it, and its end flag is set for
				        	// the listener's both-done check. A null group also lands here because
				        	// both of its sums stay 0.
				        	_assetFF = null;
				        	_isFFEnd = true;
					    }
				        
				        // ODのpackを取ってきて最大のサイズが現在のダウンロードされたサイズなら取得しない
				        if(packTotalOnDemand == _downloadODCnt){
				        	_assetOD = null;
				        	_isODEnd = true;
					    }

				        // すべてのアセットのダウンロードが完了していたら終了処理
				        if(_assetFF == null && _assetOD == null){
							// Nothing is left to fetch, so the bar ends and the storage check and
							// dialogs are skipped.
							endProgressBar();
							return;
				        }
						
						//現在の空き容量計算
				        long remainStorage = 0;
				        
				        //空き容量を積算
				        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				        	// From Android Q the free space is the allocatable bytes of the volume
				        	// holding the app's files directory. If that lookup throws,
				        	// remainStorage stays 0, which is at or below any positive need, so
				        	// the no-storage dialog follows.
				        	try{
				        		StorageManager manager = _activity.getApplicationContext().getSystemService(StorageManager.class);
				        		remainStorage += manager.getAllocatableBytes(manager.getUuidForPath(_activity.getFilesDir()));
				        	}catch(Exception ex) {
				        	}
				        }else{
			   				// API29未満
			               	File sdcard = Environment.getExternalStorageDirectory();
			               	// Older versions use the free space of the external storage directory
			               	// instead.
			               	remainStorage += sdcard.getFreeSpace();
				        }
			        
				        LogUtil.d("GPPlayAssetStorage", "remain:" + remainStorage + " download:" + (_maxDownloadCnt - _nowDownloadCnt));
				        
				        //空き容量が不足している場合
						if(remainStorage <= (_maxDownloadCnt - _nowDownloadCnt)){
							// Equal space also counts as too little: with 50,000,000 bytes free
							// and exactly 50,000,000 still needed, this branch is taken.
							_activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									createDialog(_activity, DIALOG_NOSTORAGE);
								}
							});
						}else{
							// ダウンロード開始メッセージ(データダウンロードのみ)
							setProgressTitle(1, true);
							
							// The confirm dialog shows the same remaining bytes in MB, and its yes
							// button starts doDownload.
							_activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									createDialog(_activity, DIALOG_DOWNLOAD);
								}
							});
						}
					} catch (Exception e) { 
					  LogUtil.e("GPPlayAssetDelivery",e.getMessage());
					  
					  _activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								createDialog(_activity, DIALOG_ERROR);
							}
						});
				    } ;
		        }
	      });
		}
	}
	
	/**
	 * パック群のダウンロード済みバイト数(完了したパックは全体サイズ)
	 */
	private long getPackBytes(String[] names){
		// Sums the latest known bytes of the named packs from _packStates and skips names with no
		// state yet. If pack A is downloading with 40 of 100 bytes and pack B is completed with 60
		// total, the result is 100.
		long cnt = 0;
		for (int i = 0; i < names.length; i++) {
			AssetPackState state = _packStates.get(names[i]);
			if(state != null){
				cnt += state.status() == AssetPackStatus.COMPLETED ? state.totalBytesToDownload() : state.bytesDownloaded();
			}
		}
		return cnt;
	}
	
	/**
	 * パック群がすべて完了したかどうか
	 */
	private boolean isPackCompleted(String[] names){
		// Returns true only when every named pack has a recorded COMPLETED state. One unknown or
		// unfinished pack gives false, and an empty array gives true.
		for (int i = 0; i < names.length; i++) {
			AssetPackState state = _packStates.get(names[i]);
			if(state == null || state.status() != AssetPackStatus.COMPLETED){
				return false;
			}
		}
		return true;
	}

	private void setAssetFastFollowName(int num, String name){
		_assetFF[num] = name;
	}
	
	private void setAssetFastFollowSize(int size){
		_assetFF = new String[size];
	}
	
	private void setAssetOnDemandName(int num, String name){
		_assetOD[num] = name;
	}
	
	private void setAssetOnDemandSize(int size){
		_assetOD = new String[size];
	}

	/**
	 * ダイアログの生成
	 */
	public void createDialog(GPActivity activity, int type){
		// Builds and shows a custom dialog for one type code: a title image and message text from
		// an inflated layout, then a button row that depends on the type. Sizes scale with screen
		// width against 750 pixels. The new dialog replaces _dialog, and each button handler
		// dismisses whatever _dialog holds when it is clicked. Most callers post this through
		// runOnUiThread because it creates and shows views.
		_dialog = new GPCustomDialog(activity);
		
		// レイアウト
		LinearLayout.LayoutParams layoutparams;

		// 共通
		int margin;

		// タイトル画像
		ImageView imageDialogTitle;
		// メッセージ
		TextView textDialogMessage;


		// 画像のサイズ取得のため
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// 基準となる数値
		float standard = (float)metrics.widthPixels / 750;

		Bitmap image;


		// ***** タイトルレイアウト設定 *****
		image = BitmapFactory.decodeResource(activity.getResources(), R.drawable.gpsdk_14_203);
		// Bitmaps are decoded only to read their pixel size, and each element is sized at that
		// size times standard. On a 1080-pixel-wide screen (standard 1.44), a 200 by 100 image
		// becomes 288 by 144.
		layoutparams = new LinearLayout.LayoutParams((int)(image.getWidth() * standard), (int)(image.getHeight() * standard));

		// 左右の位置を中央に
		layoutparams.gravity = Gravity.CENTER;

		// Inflated with no parent, it supplies the title image and the message view used below.
		View viewTitle = activity.getLayoutInflater().inflate(R.layout.gpsdk_titleimage_dialog_view, null);
		imageDialogTitle = viewTitle.findViewById(R.id.dialog_image_title);
		imageDialogTitle.setLayoutParams(layoutparams);

		// メッセージ設定
		textDialogMessage = viewTitle.findViewById(R.id.dialog_image_msg);
		// The selection dialog's note text reuses the margin and verticalMargin set here; the
		// other cases overwrite margin for their buttons.
		margin = (int)(10 * standard);
		int verticalMargin = (int)(30 * standard);
		textDialogMessage.setPadding(margin, verticalMargin, margin, verticalMargin);


		// ***** レイアウトの設定 *****
		LinearLayout layoutMain = new LinearLayout(activity);
		layoutMain.setOrientation(LinearLayout.VERTICAL);
		layoutMain.setBackgroundResource(R.drawable.gpsdk_14_000);		// ダイアログ背景
		layoutMain.addView(viewTitle);


		// ボタンなどを入れるレイアウト
		LinearLayout layoutButton = new LinearLayout(activity);
		layoutButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		// Title and message start empty, so a type without its own values still yields text.
		String title = "";
		String message = "";

		// ***** タイプ別に作成 *****
		switch(type){
			case DIALOG_RESOURCEBREAK:		// リソース破損
				title = "\u30d5\u30a1\u30a4\u30eb\u30a8\u30e9\u30fc";
				message = "\u30ea\u30bd\u30fc\u30b9\u30d5\u30a1\u30a4\u30eb\u304c\u7834\u640d\u3057\u3066\u3044\u307e\u3059\u3002\n\u518d\u30c0\u30a6\u30f3\u30ed\u30fc\u30c9\u3057\u307e\u3059\u304b\uff1f";

				imageDialogTitle.setImageResource(R.drawable.gpsdk_14_209);		// 確認バー

				layoutButton.setOrientation(LinearLayout.HORIZONTAL);

				// 再ダウンロードボタン
				Button buttonYes = new Button(activity);

				// 背景画像
				buttonYes.setBackgroundResource(R.drawable.gpsdk_14_005);		// はい

				buttonYes.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The dialog is dismissed before deleteResource, which restarts the flow
						// and may create the next dialog.
						_dialog.dismiss();
						// 既存リソースの削除
						deleteResource();
					}
				});

				// 画像のセット
				image = BitmapFactory.decodeResource(activity.getResources(), R.drawable.gpsdk_14_005a);
				layoutparams = new LinearLayout.LayoutParams((int)(image.getWidth() * standard), (int)(image.getHeight() * standard));
				margin = (int)(15 * standard);
				layoutparams.setMargins(margin, 0, margin, 0);
				buttonYes.setLayoutParams(layoutparams);

				layoutButton.addView(buttonYes);

				// 終了ボタン
				Button buttonNo = new Button(activity);

				// 背景画像
				buttonNo.setBackgroundResource(R.drawable.gpsdk_14_006);		// いいえ

				buttonNo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						_dialog.dismiss();
						// アプリを終了させる
						_activity.finish();
					}
				});

				// 画像のセット
				image = BitmapFactory.decodeResource(activity.getResources(), R.drawable.gpsdk_14_006a);
				layoutparams = new LinearLayout.LayoutParams((int)(image.getWidth() * standard), (int)(image.getHeight() * standard));
				margin = (int)(15 * standard);
				layoutparams.setMargins(margin, 0, margin, 0);
				buttonNo.setLayoutParams(layoutparams);
				layoutButton.addView(buttonNo);

				// 両方下に
				layoutButton.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

				break;
			case DIALOG_NOSTORAGE:			// 空き容量不足
				title = "\u7a7a\u304d\u5bb9\u91cf\u30a8\u30e9\u30fc";

				// The remaining need is shown in whole MB, rounded down: 300,000,000 bytes still
				// needed shows as 286.
				long remain = (_maxDownloadCnt - _nowDownloadCnt) / 1024 / 1024 ;
				message = "\u30b9\u30c8\u30ec\u30fc\u30b8\u306e\u7a7a\u304d\u5bb9\u91cf\u304c\u4e0d\u8db3\u3057\u3066\u3044\u307e\u3059\u3002\n" +
						remain + "MB\u4ee5\u4e0a\u306e\u7a7a\u304d\u304c\u5fc5\u8981\u3067\u3059\u3002" +
						"\n\u4e0d\u8981\u306a\u30a2\u30d7\u30ea\u3084\u30c7\u30fc\u30bf\u3092\u524a\u9664\u3057\u3066\u304b\u3089\u518d\u5ea6\u8d77\u52d5\u3057\u3066\u304f\u3060\u3055\u3044\u3002";

				imageDialogTitle.setImageResource(R.drawable.gpsdk_14_209);		// 確認バー

				layoutButton.setOrientation(LinearLayout.HORIZONTAL);

				// OKボタン
				Button buttonOk = new Button(activity);

				// 背景画像
				buttonOk.setBackgroundResource(R.drawable.gpsdk_14_002);		// OK

				buttonOk.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						_dialog.dismiss();
						// アプリを終了させる
						_activity.finish();
					}
				});

				// 画像のセット
				image = BitmapFactory.decodeResource(activity.getResources(), R.drawable.gpsdk_14_002a);
				layoutparams = new LinearLayout.LayoutParams((int)(image.getWidth() * standard), (int)(image.getHeight() * standard));
				margin = (int)(15 * standard);
				layoutparams.setMargins(margin, 0, margin, 0);
				buttonOk.setLayoutParams(layoutparams);

				layoutButton.addView(buttonOk);

				// 下中央に
				layoutButton.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

				break;
			case DIALOG_DOWNLOAD:		// ダウンロード時MB確認

				// Same calculation as the storage dialog, using the counters preDownload has just
				// filled.
				long remainDL = (_maxDownloadCnt - _nowDownloadCnt) / 1024 / 1024;
				message = remainDL + "MB\u306e\u30ea\u30bd\u30fc\u30b9\u30d5\u30a1\u30a4\u30eb\u3092\u30c0\u30a6\u30f3\u30ed\u30fc\u30c9\u3057\u307e\u3059\u304b\uff1f\n" +
						"(\u5927\u5bb9\u91cf\u901a\u4fe1\u3092\u884c\u3046\u305f\u3081Wi-Fi\u3078\u306e\u63a5\u7d9a\u3092\u304a\u5968\u3081\u3057\u307e\u3059)";

				imageDialogTitle.setImageResource(R.drawable.gpsdk_14_209);		// 確認バー

				layoutButton.setOrientation(LinearLayout.HORIZONTAL);

				// はいボタン
				Button buttonDownloadYes = new Button(activity);

				// 背景画像
				buttonDownloadYes.setBackgroundResource(R.drawable.gpsdk_14_005);		// はい

				buttonDownloadYes.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						_dialog.dismiss();
						doDownload();
					}
				});

				// 画像のセット
				image = BitmapFactory.decodeResource(activity.getResources(), R.drawable.gpsdk_14_005a);
				layoutparams = new LinearLayout.LayoutParams((int)(image.getWidth() * standard), (int)(image.getHeight() * standard));
				margin = (int)(15 * standard);
				layoutparams.setMargins(margin, 0, margin, 0);
				buttonDownloadYes.setLayoutParams(layoutparams);

				layoutButton.addView(buttonDownloadYes);

				// いいえボタン
				Button buttonDownloadNo = new Button(activity);

				// 背景画像
				buttonDownloadNo.setBackgroundResource(R.drawable.gpsdk_14_006);		// いいえ

				buttonDownloadNo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						_dialog.dismiss();
						// アプリを終了させる
						_activity.finish();
					}
				});

				// 画像のセット
				image = BitmapFactory.decodeResource(activity.getResources(), R.drawable.gpsdk_14_006a);
				layoutparams = new LinearLayout.LayoutParams((int)(image.getWidth() * standard), (int)(image.getHeight() * standard));
				margin = (int)(15 * standard);
				layoutparams.setMargins(margin, 0, margin, 0);
				buttonDownloadNo.setLayoutParams(layoutparams);

				layoutButton.addView(buttonDownloadNo);

				// 両方下に
				layoutButton.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

				title = "\u30c0\u30a6\u30f3\u30ed\u30fc\u30c9\u78ba\u8a8d";

				break;
			case DIALOG_CONNECTERROR:		// ダウンロード時の通信エラー

				title = "\u901a\u4fe1\u30a8\u30e9\u30fc";
				message = "\u901a\u4fe1\u30a8\u30e9\u30fc\u306b\u3088\u308a\u4e2d\u65ad\u3055\u308c\u307e\u3057\u305f\u3002\n" +
						"\u518d\u5ea6\u30c0\u30a6\u30f3\u30ed\u30fc\u30c9\u3057\u307e\u3059\u304b\uff1f" +
						"\n(\u96fb\u6ce2\u72b6\u6cc1\u306e\u826f\u3044\u5834\u6240\u3067\u30c0\u30a6\u30f3\u30ed\u30fc\u30c9\u3057\u3066\u304f\u3060\u3055\u3044)";

				imageDialogTitle.setImageResource(R.drawable.gpsdk_14_215);		// 通信エラー

				layoutButton.setOrientation(LinearLayout.HORIZONTAL);

				// はいボタン
				Button buttonRetry = new Button(activity);

				// 背景画像
				buttonRetry.setBackgroundResource(R.drawable.gpsdk_14_005);		// はい

				buttonRetry.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						_dialog.dismiss();
						// Retry calls doDownload directly and skips the size and storage checks;
						// the listener is not registered again.
						doDownload();
					}
				});

				// 画像のセット
				image = BitmapFactory.decodeResource(activity.getResources(), R.drawable.gpsdk_14_005a);
				layoutparams = new LinearLayout.LayoutParams((int)(image.getWidth() * standard), (int)(image.getHeight() * standard));
				margin = (int)(15 * standard);
				layoutparams.setMargins(margin, 0, margin, 0);
				buttonRetry.setLayoutParams(layoutparams);

				layoutButton.addView(buttonRetry);

				// いいえボタン
				Button buttonRetryNo = new Button(activity);

				// 背景画像
				buttonRetryNo.setBackgroundResource(R.drawable.gpsdk_14_006);		// いいえ

				buttonRetryNo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						_dialog.dismiss();
						// アプリを終了させる
						_activity.finish();
					}
				});

				// 画像のセット
				image = BitmapFactory.decodeResource(activity.getResources(), R.drawable.gpsdk_14_006a);
				layoutparams = new LinearLayout.LayoutParams((int)(image.getWidth() * standard), (int)(image.getHeight() * standard));
				margin = (int)(15 * standard);
				layoutparams.setMargins(margin, 0, margin, 0);
				buttonRetryNo.setLayoutParams(layoutparams);

				layoutButton.addView(buttonRetryNo);

				// 両方下に
				layoutButton.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);


				break;
			case DIALOG_RESOURCESELECT:		// リソース(ライト)選択
				title = "";
				message = "\u30d7\u30ec\u30a4\u3059\u308b\u305f\u3081\u306b\u306f\u8ffd\u52a0\u30c0\u30a6\u30f3\u30ed\u30fc\u30c9\u304c\u5fc5\u8981\u3067\u3059\u3002";

				imageDialogTitle.setImageResource(R.drawable.gpsdk_14_209);		// 確認バー

				// The orientation is vertical here so the light button, the high button and the
				// note stack from top to bottom.
				layoutButton.setOrientation(LinearLayout.VERTICAL);

				// 軽量版ボタン
				FrameLayout frameLayoutLight = new FrameLayout(_activity);
				Button buttonLight = new Button(activity);

				// 背景画像
				buttonLight.setBackgroundResource(R.drawable.gpsdk_17_001);

				// Saves mode 2 so later runs go straight to the light set. It then sends a count
				// request for the light choice on a worker thread, and afterwards switches the
				// on-demand set to the light packs and runs preDownload.
				buttonLight.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						_dialog.dismiss();
						SharedPreferences resmode = _activity.getSharedPreferences("resmode", Context.MODE_PRIVATE);
						
						SharedPreferences.Editor editor;
						editor = resmode.edit();
						editor.putInt("mode", 2);
						// commit writes synchronously, so the choice is stored before the request
						// thread starts.
						editor.commit();

						// Each click makes a new single-thread executor; calling shutdown right
						// after submit lets the task finish and then releases the thread.
						ExecutorService executor = Executors.newSingleThreadExecutor();
						executor.submit(new Runnable(){
							public void run(){
								HttpsURLConnection myConnection = null;
								try {
									// 通信
									String strUrl = GPPlayStorage.getIns().getStr(GPPlayS.SITE_URL) + "exapi/dl/count/";
									// The request URL is the stored site URL, the count path, the
									// app ID and a low segment; only that segment differs from the
									// high button's request.
									String tmpStrUrl = strUrl + GPInfoStorage.appID + "/low/";
									myConnection = (HttpsURLConnection)(new URL(tmpStrUrl).openConnection());
									myConnection.setRequestMethod("GET");
									myConnection.setRequestProperty("User-Agent", GPSysStorage.userAgent);
									myConnection.setConnectTimeout(60000);
									myConnection.setReadTimeout(60000);
									myConnection.connect();
									// The response code only decides what is logged; neither
									// success nor failure changes which packs are downloaded.
									if(myConnection.getResponseCode() == HttpsURLConnection.HTTP_OK){
										LogUtil.d("GPPlayAssetDelivery","connect ok!");
										
									}else{
										LogUtil.e("GPPlayAssetDelivery","connect error["+myConnection.getResponseCode()+"]");
									}	
								} catch (Exception e) {
									LogUtil.e("GPPlayAssetDelivery",e.toString());
								}finally{
									if(myConnection != null){
										myConnection.disconnect();
									}
								}

								// These two steps run after the request finishes or fails, so the
								// download may wait up to the 60-second connect and read timeouts
								// first.
								_assetOD = _lightAssets;
								preDownload();
								
							}
						});
						// 送信後にスレッドを終了させる
						executor.shutdown();
					}
				});

				// 画像のセット
				image = BitmapFactory.decodeResource(activity.getResources(), R.drawable.gpsdk_17_001);
				buttonLight.setLayoutParams(new FrameLayout.LayoutParams((int)(image.getWidth() * standard), (int)(image.getHeight() * standard)));
				frameLayoutLight.addView(buttonLight);
				
				// Float division turns the bytes into GB shown with two decimals: 1,610,612,736
				// bytes gives the label "1.50GB".
				double sizeGb = _lightTotalSize / 1024F / 1024F / 1024F;
				TextView textLightSize = new TextView(_activity);
				textLightSize.setText(String.format("%3.2f", sizeGb) + "GB");
				textLightSize.setTextColor(Color.WHITE);
				textLightSize.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
				// The label has the same scaled size as the button, so inside the FrameLayout it
				// overlays the button; the bottom padding lifts the text above the image's lower
				// edge.
				textLightSize.setPadding(0, 0, 0 , (int)(75 * standard));
				// The size is cast to int, so standard 1.44 gives 17 dip.
				textLightSize.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int)(12 * standard));
				textLightSize.setLayoutParams(new FrameLayout.LayoutParams((int)(image.getWidth() * standard), (int)(image.getHeight() * standard)));
				
				frameLayoutLight.addView(textLightSize);
				
				layoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutparams.topMargin = (int)(15 * standard);
				layoutparams.gravity = Gravity.CENTER;
				frameLayoutLight.setLayoutParams(layoutparams);
				
				layoutButton.addView(frameLayoutLight);

				// 高画質版ボタン
				FrameLayout frameLayoutHigh = new FrameLayout(_activity);
				
				Button buttonHigh = new Button(activity);

				// 背景画像
				buttonHigh.setBackgroundResource(R.drawable.gpsdk_17_002);

				// The high button mirrors the light one, with mode 1, the high count path and the
				// high pack set.
				buttonHigh.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						_dialog.dismiss();
						
						SharedPreferences resmode = _activity.getSharedPreferences("resmode", Context.MODE_PRIVATE);
						
						SharedPreferences.Editor editor;
						editor = resmode.edit();
						editor.putInt("mode", 1);
						editor.commit();

						ExecutorService executor = Executors.newSingleThreadExecutor();
						executor.submit(new Runnable(){
							public void run(){
								HttpsURLConnection myConnection = null;
								try {
									// 通信
									String strUrl = GPPlayStorage.getIns().getStr(GPPlayS.SITE_URL) + "exapi/dl/count/";
									String tmpStrUrl = strUrl + GPInfoStorage.appID + "/high/";
									myConnection = (HttpsURLConnection)(new URL(tmpStrUrl).openConnection());
									myConnection.setRequestMethod("GET");
									myConnection.setRequestProperty("User-Agent", GPSysStorage.userAgent);
									myConnection.setConnectTimeout(60000);
									myConnection.setReadTimeout(60000);
									myConnection.connect();
									if(myConnection.getResponseCode() == HttpsURLConnection.HTTP_OK){
										LogUtil.d("GPPlayAssetDelivery","connect ok!");
									}else{
										LogUtil.e("GPPlayAssetDelivery","connect error["+myConnection.getResponseCode()+"]");
									}	
								} catch (Exception e) {
									LogUtil.e("GPPlayAssetDelivery",e.toString());
								}finally{
									if(myConnection != null){
										myConnection.disconnect();
									}
								}
								
								_assetOD = _highAssets;
								preDownload();
								
							}
						});
						// 送信後にスレッドを終了させる
						executor.shutdown();
					}
				});

				// 画像のセット
				image = BitmapFactory.decodeResource(activity.getResources(), R.drawable.gpsdk_17_002);
				buttonHigh.setLayoutParams(new FrameLayout.LayoutParams((int)(image.getWidth() * standard), (int)(image.getHeight() * standard)));
				frameLayoutHigh.addView(buttonHigh);
				
				// Reuses sizeGb from the light button. The high total is calculated the same way.
				sizeGb = _highTotalSize / 1024F / 1024F / 1024F;
				TextView textHighSize = new TextView(_activity);
				textHighSize.setText(String.format("%3.2f", sizeGb) + "GB");
				textHighSize.setTextColor(Color.WHITE);
				textHighSize.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
				textHighSize.setPadding(0, 0, 0 , (int)(75 * standard));
				textHighSize.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int)(12 * standard));
				textHighSize.setLayoutParams(new FrameLayout.LayoutParams((int)(image.getWidth() * standard), (int)(image.getHeight() * standard)));
				
				frameLayoutHigh.addView(textHighSize);
				
				layoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutparams.topMargin = (int)(15 * standard);
				layoutparams.gravity = Gravity.CENTER;
				frameLayoutHigh.setLayoutParams(layoutparams);
				
				layoutButton.addView(frameLayoutHigh);
				
				// 注釈
				TextView textMemo = new TextView(activity);
				textMemo.setText("\u203b\u8efd\u91cf\u7248\u3001\u9ad8\u753b\u8cea\u7248\u3069\u3061\u3089\u3092\u9078\u3093\u3067\u3082\u6f14\u51fa\u6570\u3084\u6f14\u51fa\u5185\u5bb9\u306b\u9055\u3044\u306f\u3042\u308a\u307e\u305b\u3093");

				// No cast here, so standard 1.44 gives 17.28 dip.
				textMemo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * standard);

				textMemo.setTextColor(Color.WHITE);
				// margin still holds the 10 times standard value from the title setup, because
				// this case does not reassign it.
				textMemo.setPadding(margin, verticalMargin, margin, verticalMargin);
				layoutButton.addView(textMemo);
				
				// 両方下に
				layoutButton.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

				break;

			case DIALOG_ERROR:
				// 画像のセット
				imageDialogTitle.setImageResource(R.drawable.gpsdk_14_209);

				layoutButton.setOrientation(LinearLayout.HORIZONTAL);

				// OKボタン
				Button buttonErrorOk = new Button(activity);

				// 背景画像
				buttonErrorOk.setBackgroundResource(R.drawable.gpsdk_14_002);		// OK

				buttonErrorOk.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						_dialog.dismiss();
						// アプリを終了させる
						_activity.finish();
					}
				});

				// 画像のセット
				image = BitmapFactory.decodeResource(activity.getResources(), R.drawable.gpsdk_14_002a);
				layoutparams = new LinearLayout.LayoutParams((int)(image.getWidth() * standard), (int)(image.getHeight() * standard));
				margin = (int)(15 * standard);
				layoutparams.setMargins(margin, 0, margin, 0);
				buttonErrorOk.setLayoutParams(layoutparams);

				layoutButton.addView(buttonErrorOk);

				// 下中央に
				layoutButton.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

				title = "\u30a8\u30e9\u30fc";
				message = "\u30a2\u30d7\u30ea\u5185\u3067\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002\u30a2\u30d7\u30ea\u3092\u7d42\u4e86\u3057\u307e\u3059\u3002";

				break;
		}
		// Title and message are joined by one newline; the selection dialog's empty title makes
		// its text begin with a blank line.
		textDialogMessage.setText(title + "\n" + message);

		// レイアウトにボタン追加
		layoutMain.addView(layoutButton);



		// フレーム設定
		margin = (int)(30 * standard);
		// margin is reset to 30 times standard for the outer padding, after the cases changed it.
		layoutMain.setPadding(margin, margin, margin, margin);

		layoutMain.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));

		// requestFeature has to come before setContentView, so it is called before the content is
		// set.
		_dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		_dialog.setContentView(layoutMain);

		// ダイアログを表示
		_dialog.show();

	}
	
	/**
	 * Switches the scene title to type 2 without the flag; preDownload uses type 1 with the flag
	 * before the confirm dialog.
	 */
	@Override
	public void endDownload() {
		setProgressTitle(2, false);
	}
	
	/**
	   *　最後のダウンロードが終了した時に呼ばれる
	   */
	  public void endProgressBar(){
			// Does nothing until resDownload has stored a scene.
			if(_downLoadScene != null){
				_downLoadScene.endProgressBar();
			}
		}
	
	@Override
	public long getMaxDownloadCount() {
		return _maxDownloadCnt;
	}
	
	@Override
	public int getMaxProgressCount() {
		return _maxProgressCnt;
	}
	
	@Override
	public long getNowDownloadCount() {
		return _nowDownloadCnt;
	}
	
	@Override
	public int getNowProgressCount() {
		return _nowProgressCnt;
	}
	
	@Override
	public int getStartDownloadCount() {
		return 0;
	}
	
	/**
	 * Decides whether a download is needed and, as a side effect, points _assetOD at the stored
	 * choice. On a light-capable build with no stored choice, the result is true. Otherwise it is
	 * true when any fast-follow or chosen on-demand pack has no location, which Play reports for
	 * packs not yet available on the device.
	 */
	@Override
	public boolean isResDownload() {
		AssetPackManager assetPackManager = AssetPackManagerFactory.getInstance(_activity.getApplicationContext());
		
		boolean isDL = false;
		
		// 軽量版から選択リソース
		if(GPInfoStorage.isLight){
			SharedPreferences shp = _activity.getSharedPreferences("resmode", Context.MODE_PRIVATE);
			
			int mode = shp.getInt("mode", 0);
			
			if(mode == 0){
				isDL = true;
			}else{
				// Any stored mode other than 2, including 1, selects the high set, the same rule
				// resDownload uses.
				if(mode != 2){
					_assetOD = _highAssets;
				}else{
					_assetOD = _lightAssets;
				}
			}
		}else{
			_assetOD = _highAssets;
		}
		
		// fastfollow
		if(_assetFF != null){
			for (int i = 0; i < _assetFF.length; i++) {
				if(assetPackManager.getPackLocation(_assetFF[i]) == null){
					isDL = true;
				}
			}
		}
		
		// OnDemnad
		if(_assetOD != null){
			for (int i = 0; i < _assetOD.length; i++) {
				if(assetPackManager.getPackLocation(_assetOD[i]) == null){
					isDL = true;
				}
			}
		}
		
		return isDL;
	}
	
	/**
	 * The entry point. It stores the activity's current scene, which the cast requires to be a
	 * GPDownloadScene, and then picks the pack set. On a light-capable build with no stored
	 * choice, it measures both sets and shows the selection dialog. A stored 2 uses the light set
	 * and any other value the high set; builds without light assets always use the high set. Every
	 * branch except the first goes straight to preDownload.
	 */
	@Override
	public void resDownload(String sceneName) {
		//今のシーンをDLシーンに設定する
		_downLoadScene = (GPDownloadScene)_activity.getScene();
		//タイトルを設定する
		setProgressTitle(2, false);

		// 軽量版から選択リソース
		if(GPInfoStorage.isLight){
			SharedPreferences shp = _activity.getSharedPreferences("resmode", Context.MODE_PRIVATE);
			
			int mode = shp.getInt("mode", 0);

			if(mode == 0){
				// The state query starts on the UI thread, and its completion builds the selection
				// dialog.
				_activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Asset側のトータルサイズを取得
						List<String> localPackList = new ArrayList<String>();

						// Light
						if(_lightAssets != null){
							for (int i = 0; i < _lightAssets.length; i++) {
								if(!_lightAssets[i].isEmpty()){
									localPackList.add(_lightAssets[i]);
								}
							}
						}

						// High
						if(_highAssets != null){
							for (int i = 0; i < _highAssets.length; i++) {
								if(!_highAssets[i].isEmpty()) {
									localPackList.add(_highAssets[i]);
								}
							}
						}
						
						AssetPackManager assetPackManager = AssetPackManagerFactory.getInstance(_activity.getApplicationContext());
						
						// コンプリート時点でサイズを集計
						assetPackManager.getPackStates(localPackList)
								.addOnCompleteListener(new OnCompleteListener<AssetPackStates>() {
							@Override
							public void onComplete(@NonNull Task<AssetPackStates> task) { 
						        AssetPackStates assetPackStates;
						        // If the states cannot be read, the error dialog is shown and no
						        // totals or selection dialog follow.
						        try {
						        	assetPackStates = task.getResult();
						        } catch (Exception e) {
						        	// 状態の取得に失敗(通信不可など)
						        	LogUtil.e("GPPlayAssetDelivery",e.toString());
						        	createDialog(_activity, DIALOG_ERROR);
						        	return;
						        }

						        // Light
						        if(_lightAssets != null){
							        for (int i = 0; i < _lightAssets.length; i++) {
							        	  AssetPackState assetPackState = assetPackStates.packStates().get(_lightAssets[i]);
							        	  
							        	  // Packs missing from the result are skipped, so the
							        	  // sizes shown on the buttons cover only packs Play
							        	  // reported.
							        	  if(assetPackState != null){
								        	_lightTotalSize += assetPackState.totalBytesToDownload();
							        	  }
							        }
						        }
						        
						        // High
						        if(_highAssets != null){
							        for (int i = 0; i < _highAssets.length; i++) {
							        	  AssetPackState assetPackState = assetPackStates.packStates().get(_highAssets[i]);
							        	  
							        	  if(assetPackState != null){
								        	_highTotalSize += assetPackState.totalBytesToDownload();
							        	  }
							        }
								}
						        
						        createDialog(_activity, DIALOG_RESOURCESELECT);
							}
						});
					}
				});
			}else if(mode == 2){
				_assetOD = _lightAssets;
				preDownload();
			}else{	
				_assetOD = _highAssets;	
				preDownload();
			}
		}else{
			_assetOD = _highAssets;
			preDownload();
		}
	}
	
	/**
	 * Copies the given names one by one into a new array; a null array throws on names.length.
	 */
	public void setHighAssets(String[] names){
		_highAssets = new String[names.length];
		
		for(int i = 0; i < names.length; i++ ){
			_highAssets[i] = names[i];
		}
	}
	
	/**
	 * Calling this marks the build as light-capable through the static GPInfoStorage.isLight,
	 * which switches resDownload and isResDownload to the stored-choice logic.
	 */
	public void setLightAssets(String[] names){
		GPInfoStorage.isLight = true;
		_lightAssets = new String[names.length];
		
		for(int i = 0; i < names.length; i++ ){
			_lightAssets[i] = names[i];
		}
	}
	
	/**
	 * リソースダウンロードタイトルの切り替え
	 * @param type
	 */
	public void setProgressTitle(int type ,boolean flg) {
		// Forwards to the scene once resDownload has set it; earlier calls are dropped.
		if(_downLoadScene != null){
			_downLoadScene.setProgressTitle(type, flg);
		}
	}
	
	/**
	 * Must be set before resDownload so that preDownload shows the resource-break dialog instead
	 * of measuring packs.
	 */
	public void set_isResourceBreak(boolean flg){
		_isResourceBreak = flg;
	}
	
	/**
	 * progressBarの更新
	 */
	public void updateProgressBar() {
		// Passes KB progress values, not bytes, to the scene.
		if(_downLoadScene != null){
			_downLoadScene.updateProgressBar(getNowProgressCount(), getMaxProgressCount());
		}
	}
}
