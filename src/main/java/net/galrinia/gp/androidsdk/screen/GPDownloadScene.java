/*
 * Shows resource download progress. onInit sends a resource-info request through the controller
 * with this scene as the network listener, and onResponse then starts the download from the stored
 * RES_URL on the handler thread. A 100 ms timer posts status-text refreshes built from the
 * download interface's counters and the shared speed meter, while evNextStep, updateProgressBar,
 * endProgressBar and errProgressBar move the screen along. mHandler doubles as a liveness flag:
 * errDownload and onFree null it, and the ticks, retries and responses check it before acting.
 * endProgressBar switches to GPItemIconDownloadScene only when the activity is current and the
 * network shows no error.
 */
package net.galrinia.gp.androidsdk.screen;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import net.galrinia.googleplay.xapk.XapkViewListener;
import net.galrinia.gp.androidsdk.GPActivity;
import net.galrinia.gp.androidsdk.GPMyDialog;
import net.galrinia.gp.androidsdk.GPScene;
import net.galrinia.gp.androidsdk.R;
import net.galrinia.gp.androidsdk.controller.GPController;
import net.galrinia.gp.androidsdk.controller.GPDialogIF;
import net.galrinia.gp.androidsdk.controller.GPDownloadIF;
import net.galrinia.gp.androidsdk.material.GPCustomDialog;
import net.galrinia.gp.androidsdk.network.GPNetworkListenerIF;
import net.galrinia.gp.androidsdk.network.GPNetworkRequest;
import net.galrinia.gp.androidsdk.storage.GPInfoStorage;
import net.galrinia.gp.androidsdk.storage.GPPlayStorage;
import net.galrinia.gp.androidsdk.storage.GPSysStorage;
import net.galrinia.gp.androidsdk.storage.enums.GPPlayS;
import net.galrinia.gp.androidsdk.util.GPDownLoadSpeed;
import net.galrinia.gp.androidsdk.util.GPViewUtil;
import net.galrinia.gp.androidsdk.util.LogUtil;

/**
 * リソースダウンロード用の画面
 */
public class GPDownloadScene extends GPScene implements GPNetworkListenerIF
		,GPDialogIF
		,XapkViewListener{

	private GPActivity _activity = null;
	/**
	 * Values for _strType, chosen through setProgressTitle; the refresh tick maps DOWNLOAD, CHECK
	 * and UN_ZIP to a label, while NONE shows neither a label nor the animated dots.
	 */
	public static final int GPSDK_PROGRESS_TITLE_NONE = 0;
	public static final int GPSDK_PROGRESS_TITLE_DOWNLOAD = 1;
	public static final int GPSDK_PROGRESS_TITLE_CHECK = 2;
	public static final int GPSDK_PROGRESS_TITLE_UN_ZIP = 3;

	/**
	 * Starts at 0, which equals GPSDK_PROGRESS_TITLE_NONE, so the status line stays blank until
	 * evNextStep or setProgressTitle runs.
	 */
	private int _strType ;

	/**
	 * Time base for the 10-second gate on the estimate; set by onInit and again by onResume.
	 */
	private long m_startTime = 0;
	/**
	 * Time the download estimate was last rebuilt, which limits rebuilding to once per second.
	 */
	private long m_resetTime = 0;
	/**
	 * Last estimate text, repeated on the ticks between rebuilds.
	 */
	private String m_oldText = "";
	/**
	 * Refresh timer started by onInit and cancelled by errDownload and onFree.
	 */
	private Timer mTimer = null;


	public GPDownloadScene(GPActivity activity) {
		super(activity);
		_activity = activity;

		mHandler = GPActivity.getHandlerInstance();

		// dlSpeed is static, so each new scene replaces the meter that any earlier instance was
		// using.
		dlSpeed = new GPDownLoadSpeed();
	}

	/**
	 * パーセント文字列の追加
	 */
	public void addPercentStr(StringBuffer buf){
		GPDownloadIF downloadIF = GPInfoStorage.downloadIF;
		int sizeNow = downloadIF.getNowProgressCount();
		int sizeAll = downloadIF.getMaxProgressCount();
		// Uses progress counts, not bytes, and truncates: 3 of 8 gives 37.5, appended as 37%.
		float progressPercent = (((float)sizeNow / (float)sizeAll) * 100);
		buf.append(String.valueOf((int)progressPercent));
		buf.append("%");
	}

	private static GPDownLoadSpeed dlSpeed;

	/**
	 * Null after errDownload or onFree; the posted runnables treat null as the scene having ended.
	 */
	Handler mHandler;

	/**
	 * 終了処理を行う
	 *
	 */
	public void endProgressBar() {
		if(_activity == null){
			return;
		}
		// While _activity.isCurrent() is false, the call re-posts itself to the handler and checks
		// again on each run, so the switch waits until it returns true.
		if(!_activity.isCurrent()
				){
			// 別スレッドから呼ばれるので、onFreeがmHandlerを消しても使えるよう一度だけ読む
			Handler handler = mHandler;
			if(handler ==null){
				return;
			}
			//この後AD画面が来る場合は、処理を予約する
			handler.post(new Runnable() {

				public synchronized void run() {
					LogUtil.d("MyHandler","予約 AD画面遷移");
					endProgressBar();
				}

			});
			return;
		}

		// The meter is stopped before the network checks, so it stops measuring even when the
		// switch is put off.
		if(dlSpeed != null){
			dlSpeed.stop();
		}

		// With no live network the call just ends: no retry is scheduled and the scene stays.
		if(!_activity.getController().isNetworkAlive()){
			return;
		}

		if(_activity.getController().isNetworkError()){
			LogUtil.d(getClass().getSimpleName(), "ネットワークエラー解消待ち");

			// The check repeats every second until isNetworkError is false. Each retry's timer
			// stops after its one run, and no retry follows once errDownload or onFree has
			// cleared the handler.
			final Timer retryTimer = new Timer(true);
			retryTimer.schedule(new TimerTask()
			{
				public synchronized void run()
				{
					retryTimer.cancel();
					if(mHandler != null){
						endProgressBar();
					}
				}
			}, 1000);
			return;
		}

		// The next scene is set first, and endDownload is called only after the switch.
		_activity.setScene(new GPItemIconDownloadScene(_activity));

		GPDownloadIF downloadIF = GPInfoStorage.downloadIF;
		if(downloadIF != null){
			downloadIF.endDownload();
		}

	}


	/**
	 * 終了処理を行う
	 *
	 */
	public void errDownload() {

		// Unlike onFree, the image view is left alone; only the refresh timer and the
		// handler-based follow-ups stop.
		if(mTimer != null){
			mTimer.cancel();
			mTimer = null;
		}
		mHandler = null;
	}

	public void errProgressBar(int errorId) {
		// Requests the error dialog with this scene as its GPDialogIF, then stops progress
		// updates.
		GPMyDialog.onSetDialog(errorId, this);
		errDownload();
	}
	/**
	 * 次のステップに応じて進捗タイトルを切り替える
	 */
	public void evNextStep(int step) {
		// Only steps 1 and 3 are handled; step 1 also shows the large-transfer toast, and any
		// other step leaves the label unchanged.
		switch(step){
		case 1:
			setProgressTitle(GPDownloadScene.GPSDK_PROGRESS_TITLE_DOWNLOAD, true);
			break;
			case 3:
				setProgressTitle(GPDownloadScene.GPSDK_PROGRESS_TITLE_CHECK, false);
				break;
		}
	}

	@Override
	public boolean existLayoutResource() {
		return true;
	}

	@Override
	public int getLayoutResource() {
		return R.layout.gpsdk_download_screen;
	}

	@Override
	public boolean onBackKeyDown() {
		return false;
	}

	@Override
	public boolean onBackKeyUp() {
		return false;
	}

	@Override
	public Dialog onCreateDialogIF(GPActivity activity, int id) {
		//ダイアログ表示、各シーンで定義

		String title = "";
		String mes = "";
		// Ids 7 and 18 to 21 have fixed texts, and 22 uses the texts from setDialogMessage. Any
		// other id leaves title empty.
		switch (id) {
		case 7:
			title = "通信障害エラー";
			mes = "通信に失敗しました。電波の良いところで再度実行していただけますようお願いいたします。";
			break;
		case 19:
			title = "データ破損エラー";
			mes = "データが破損しています。再度ダウンロードしてください。";
			break;
		case 18:
			title = "ダウンロードエラー";
			mes = "ダウンロード中にエラーが発生しました。";
			break;
		case 20:
			title = "SDカードエラー";
			mes = "SDカードにアクセスできません。SDカードを確認してください。アプリを終了します。";
			break;
		case 21:
			title = "容量不足エラー";
			mes = "データ保存に失敗しました。端末やSDカードの空き容量をご確認ください。";
			break;
		case 22:
			title = mDialogTitle;
			mes = mDialogMsg;
			break;

		default:
			break;
		}

		Dialog dialog = null;
		// When title is empty no dialog is built and null is returned: for an unknown id, or for
		// 22 before setDialogMessage gave a title.
		if(!title.equals("")){

			//画面サイズ取得
			DisplayMetrics metrics = new DisplayMetrics();
			_activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			//画面幅を基準にする
			float scale = metrics.widthPixels / 750.0f;


			dialog = new GPCustomDialog(_activity);
			View titleView = activity.getLayoutInflater().inflate(
					R.layout.gpsdk_titleimage_dialog_view, null);
			ImageView iv = (ImageView)titleView.findViewById(R.id.dialog_image_title);
			iv.setImageResource(R.drawable.gpsdk_14_215);
			iv.setLayoutParams(new LinearLayout.LayoutParams((int) (372*scale), (int) (68*scale)));
			TextView tv = (TextView)titleView.findViewById(R.id.dialog_image_msg);
			tv.setText(title + "\n" + mes);

			LinearLayout ll = new LinearLayout(activity);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setBackgroundResource(R.drawable.gpsdk_14_000);
			ll.addView(titleView);

			Button closeButton = new Button(activity);
			closeButton.setBackgroundResource(R.drawable.gpsdk_14_002);
			// This second drawable is decoded only to read its size, which sets the button's
			// scaled width and height.
			Bitmap buttonImage = BitmapFactory.decodeResource(_activity.getResources(), R.drawable.gpsdk_14_002a);
			LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams((int) (buttonImage.getWidth()*scale), (int) (buttonImage.getHeight()*scale));
			buttonParams.gravity = Gravity.CENTER;
			closeButton.setLayoutParams(buttonParams);
			closeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Closing any of these dialogs ends the activity; the dialog offers no retry.
					_activity.finish();
				}
			});
			ll.addView(closeButton);

			int p = (int) (scale*30);
			ll.setPadding(p, p, p, p);
			// The no-title feature is requested before setContentView, as Android requires window
			// features to be set before content is added.
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.setContentView(ll, new LinearLayout.LayoutParams((int)(750*scale), LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		return dialog;
	}

	public void onDismissDialogIF(int id) {

	}

	public View getView(Context context) {
		return null;
	}

	/**
	 * Animation step for the trailing dots, advanced once per refresh tick.
	 */
	private int count;
	@Override
	public void onFree() {
		LogUtil.d("onFree", "GPDownloadScene");
		// Detaches the ad bitmap and drawable so the view no longer refers to them once the scene
		// is freed.
		if(iv != null){
			iv.setImageBitmap(null);
			iv.destroyDrawingCache();
			iv.removeCallbacks(null);
			iv.setImageDrawable(null);
			iv = null;
		}
		if(mTimer != null){
			mTimer.cancel();
			mTimer = null;
		}
		mHandler = null;
	}

	ImageView iv = null;
	public void onInit() {
		GPDownloadIF downloadIF = GPInfoStorage.downloadIF;
		// Without a download interface, or when it reports no resource download, the scene ends at
		// once and no request or timer is started.
		if(downloadIF == null){
			endProgressBar();
			return;
		}

		if(!downloadIF.isResDownload()){
			endProgressBar();
			return;
		}

		m_startTime = System.currentTimeMillis();

		_activity.getController().onDownloadScene();
		// isCDNResourceMode picks which resource-info request is sent; either way this scene is
		// passed as the listener.
		if(!GPInfoStorage.isCDNResourceMode){
			_activity.getController().requestTransGetResource(this);
		}else{
			_activity.getController().requestTransGetCDNResource(this);
		}

		// Any view kept from an earlier onInit goes to cleanupView before iv is looked up again.
		GPActivity.cleanupView(iv);
		iv = (ImageView) _activity.findViewById(R.id.startingad_ad);
		if(GPSysStorage.ad_bitmap != null){
			iv.setImageBitmap(GPSysStorage.ad_bitmap);
		}

		TextView tv1 = (TextView) _activity.findViewById(R.id.startingad_copyright);
		tv1.setText(GPInfoStorage.copyright);
		TextView tv2 = (TextView) _activity.findViewById(R.id.startingad_status);
		tv2.setText("");

		ProgressBar progressBar = (ProgressBar) _activity.findViewById(R.id.startingad_progress);
		// Placeholder maximum until updateProgressBar(dlCount, maxCount) sets the real one.
		progressBar.setMax(2);

		GPViewUtil.drawDebugText(_activity, R.id.startingad_layout);
		if(dlSpeed != null){
			dlSpeed.start();
		}
		//ダウンロードパーセントを随時表示
		mTimer = new Timer(true);
		mTimer.schedule(new TimerTask()
		{
			public synchronized void run(){
				// Once errDownload or onFree has cleared the handler, a tick still running does
				// nothing. The handler is read once, as they clear it on another thread.
				Handler handler = mHandler;
				if(handler == null){
					return;
				}
				handler.post(new Runnable()
				{
					public synchronized void run()
					{
						// A refresh posted just before onFree finds the next screen's views
						if(mHandler == null){
							return;
						}
						StringBuffer buf = new StringBuffer();
						switch (_strType) {
						case GPDownloadScene.GPSDK_PROGRESS_TITLE_DOWNLOAD:
							buf.append("ダウンロード中");
							break;
						case GPDownloadScene.GPSDK_PROGRESS_TITLE_CHECK:
							buf.append("チェック中");
							break;
						case GPDownloadScene.GPSDK_PROGRESS_TITLE_UN_ZIP:
							buf.append("展開中");
							break;
						default:
							break;
						}
						TextView tv2 = (TextView) _activity.findViewById(R.id.startingad_status);
						// count runs 1, 2, 3, 0 and repeats, so the label gets ".  ", ".. ", "..."
						// and "   " on successive ticks, 100 ms apart.
						count++;
						if(count > 3){
							count = 0;
						}
						if(_strType != GPDownloadScene.GPSDK_PROGRESS_TITLE_NONE){
							//３つまで
								for(int i = 0;i < 3;i++){
									if(count > i){
										buf.append(".");
									}else{
										buf.append(" ");
									}
								}
						}
						// The download text is the speed, a newline, then the estimate; the
						// estimate is rebuilt at most once per second and m_oldText fills the
						// ticks between.
						if(_strType == GPDownloadScene.GPSDK_PROGRESS_TITLE_DOWNLOAD){
							boolean isTime = false;//残り時間計測可
							long nowTime = System.currentTimeMillis();
							buf.append(dlSpeed.toString());
							buf.append("\n");
							if(nowTime - m_resetTime > 1000){
								StringBuffer buf2 = new StringBuffer();
								m_resetTime = nowTime;
								GPDownloadIF downloadIF = GPInfoStorage.downloadIF;
								int sizeNow = downloadIF.getNowProgressCount();
								int sizeAll = downloadIF.getMaxProgressCount();
								int startSize = downloadIF.getStartDownloadCount();

								// The estimate waits for 10 s since m_startTime and a progress
								// count at least one above getStartDownloadCount. For example, at
								// 12 s with start 5 and now 6 it is shown, while at 9 s 残り時間計測中
								// appears instead.
								long dTime = nowTime - m_startTime;
								//(DLから１０秒以上経っている場合の処理
								if(dTime / 1000 >= 10 && sizeNow - startSize >= 1){
									//デバッグモードはダウンロードの残り数を表示
									if(LogUtil.isDebugMode){
										buf2.append(String.valueOf(sizeNow));
										buf2.append("/");
										buf2.append(String.valueOf(sizeAll));
										buf2.append(" ");
									}

									// Remaining bytes divided by bytes per second. For example,
									// 30,000,000 left at 500,000 per second gives 60 s, shown as
									// 残り約1分0秒. If either value is not positive, remainSec stays 0.
									long remainSize = downloadIF.getMaxDownloadCount() - downloadIF.getNowDownloadCount();
									long speed = dlSpeed.bytePerSec();
									long remainSec = 0;
									if(remainSize > 0 && speed > 0){
										remainSec = remainSize / speed;
									}
									addPercentStr(buf2);
									buf2.append(" ");
									buf2.append("残り約");
									if(remainSec / 60 > 0){
										buf2.append("" + remainSec / 60);
										buf2.append("分");
									}
									buf2.append("" + remainSec % 60);
									buf2.append("秒");
									isTime = true;
								}
								// Shown both before the gate opens and whenever the speed or
								// remaining size gives no estimate yet.
								if(!isTime){
									buf2.append("残り時間計測中");
								}
								m_oldText = buf2.toString();
							}
							buf.append(m_oldText);
						}else if(_strType == GPDownloadScene.GPSDK_PROGRESS_TITLE_UN_ZIP){
							// Unzip shows only the percentage (plus counts in debug mode) on the
							// label's line, rebuilt on every tick behind the same 10 s and
							// progress gate; before that nothing follows the dots.
							long nowTime = System.currentTimeMillis();
							StringBuffer buf2 = new StringBuffer();
							m_resetTime = nowTime;
							GPDownloadIF downloadIF = GPInfoStorage.downloadIF;
							int sizeNow = downloadIF.getNowProgressCount();
							int sizeAll = downloadIF.getMaxProgressCount();
							int startSize = downloadIF.getStartDownloadCount();

							long dTime = nowTime - m_startTime;
							//(DLから１０秒以上経っている場合の処理
							if(dTime / 1000 >= 10 && sizeNow - startSize >= 1){
								//デバッグモードはダウンロードの残り数を表示
								if(LogUtil.isDebugMode){
									buf2.append(String.valueOf(sizeNow));
									buf2.append("/");
									buf2.append(String.valueOf(sizeAll));
									buf2.append(" ");
								}

								addPercentStr(buf2);
							}
							m_oldText = buf2.toString();
							buf.append(m_oldText);
						}
						tv2.setText(buf.toString());
					}
				});
			}
		}, 100, 100);

	}

	public void updateProgressBar(int dlCount,int maxCount) {
		// Sets the maximum on every call, replacing the placeholder 2 from onInit.
		ProgressBar progressBar = (ProgressBar) _activity.findViewById(R.id.startingad_progress);
		progressBar.setMax(maxCount);
		progressBar.setProgress(dlCount);
	}


	public void updateProgressBar(int dlCount) {
		ProgressBar progressBar = (ProgressBar) _activity.findViewById(R.id.startingad_progress);
		progressBar.setProgress(dlCount);
	}

	public boolean onMenuKeyDown() {
		return false;
	}

	public boolean onMenuKeyUp() {
		return false;
	}

	public void onPopupDisable() {

	}

	public void onPopupVisible() {
	}

	@Override
	public void onPause() {

	}

	String mDialogTitle = "";
	String mDialogMsg = "";

	/**
	 * Texts used by dialog id 22, so they must be set before that dialog is created.
	 */
	public void setDialogMessage(String title,String msg) {
		mDialogTitle = title;
		mDialogMsg = msg;
	}


	/**
	 * Only the label type is stored; isDownload adds the large-transfer toast when a controller
	 * exists.
	 */
	public void setProgressTitle(int strType,boolean isDownload) {
		_strType = strType ;
		if(isDownload){
			GPController controller = _activity.getController();
			if(controller != null){
				controller.doToast("大容量通信を行ないます。\n通信速度制限にご注意ください。", Toast.LENGTH_SHORT);
			}

		}
	}

	@Override
	public void onPrepareDialogIF(int id, Dialog dialog) {
	}

	/**
	 * 通信応答時に呼び出されるメソッド
	 *
	 */
	public boolean onResponse(GPNetworkRequest request) {
		LogUtil.d(getClass().getSimpleName(), "onResponse:" + request.getIfId());
		// The download is started on the handler's thread, and only when RES_URL has been stored.
		// A screen already freed (onFree cleared the handler) starts nothing.
		if(mHandler == null){
			return true;
		}
		mHandler.post(new Runnable() {
			public synchronized void run() {

				GPDownloadIF downloadIF = GPInfoStorage.downloadIF;

				String res_url = GPPlayStorage.getIns().getStr(GPPlayS.RES_URL);
				if(res_url != null){
					LogUtil.d("##debug##", "res_url:" + GPPlayStorage.getIns().getStr(GPPlayS.RES_URL));

					downloadIF.resDownload(res_url);
				}else{
					LogUtil.d("GP_TIPS","リソースダウンロードを行うには、リソース情報取得通信(15001)を先に実行してください。");
				}
			}
		});
		// Returns true whether or not the download was started.
		return true;
	}

	@Override
	public void onResume() {
		// Restarts the 10-second window, so after a resume the remaining-time estimate is held
		// back again.
		m_startTime = System.currentTimeMillis() -1 ;

	}
}
