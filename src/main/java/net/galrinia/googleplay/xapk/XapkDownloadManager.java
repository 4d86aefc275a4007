/*
 * Downloads expansion (OBB) archives through the Play downloader library, unpacks them into a
 * storage directory, and shows progress in an optional ProgressDialog. initialize must run first:
 * it stores the activity, both listeners and the storage path, builds the dialog and creates the
 * client stub, which onStart and onStop then connect and disconnect. downLoadStart runs a
 * background check and starts the download service when files are missing. When the files are
 * already delivered, or the service reports STATE_COMPLETED, addTask hands over to
 * validateXAPKZipFiles, which extracts and CRC-checks every entry and then deletes the archives,
 * or only runs resCheckStart when downloadOnly is set. The dialog, listeners, activity and flags
 * are static, so every instance shares them, and each failure ends in a custom error dialog whose
 * button finishes the activity.
 */
package net.galrinia.googleplay.xapk;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Messenger;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;

/**
 * Receives service callbacks (onServiceConnected, onDownloadStateChanged, onDownloadProgress)
 * through the stub created in initialize, and calls back into the control listener as work moves
 * from check to download to extraction.
 */
public class XapkDownloadManager implements IDownloaderClient {

    /**
     * Created and set up again on every initialize; everything else here uses
     * XapkDownloaderService through static calls.
     */
    private static XapkDownloaderService DL_Service = null;
    /**
     * Result codes returned by the background tasks and turned into titles and messages by
     * showErrorDialog(int); SUCCESS and SUCCESS_NO_DOWNLOAD are the two non-error results.
     */
    public static final int ERROR_MSG = 99;
    public static final int ERROR_NETWORK = 4;
    public static final int ERROR_SDCARD = 5;
    public static final int ERROR_DATACLASH = 7;
    public static final int ERROR = 3;
    public static final int CANCEL = 2;
    public static final int SUCCESS_NO_DOWNLOAD = 1;
    public static final int SUCCESS = 0;

    public static final int ERROR_SDSPACE = 6;

    public static final int ERROR_UNZIP = 8;

    /**
     * Values stored in workStep and passed to evWorkStepUp; they are also returned by getWorkStep.
     */
    public static final int WORK_STEP_NONE = 0;
    public static final int WORK_STEP_DOWNLOAD = 1;
    public static final int WORK_STEP_UNZIP = 2;
    public static final int WORK_STEP_CHECK = 3;

    /**
     * Weight given to the newest rate sample in the extraction speed average, so a new sample
     * barely moves it: an old rate of 0.7 and a new rate of 1.0 give 0.995*0.7 + 0.005*1.0 =
     * 0.7015.
     */
    private static final float SMOOTHING_FACTOR = 0.005f;
    /**
     * Written by the download task's doInBackground and read in its onPostExecute to decide
     * whether extraction starts right away.
     */
    private static boolean obbExpansion = false;
    /**
     * Guard that lets only one download task run; onPostExecute clears it whatever the result.
     */
    private static boolean downloadTaskRunning = false;
    /**
     * Set once extraction has been started and cleared after a successful extraction or resource
     * check; UpdateProgress also reads it to choose the dialog title.
     */
    private static boolean unzipStarted = false;
    /**
     * Last status text, taken from the downloader's state string or set to the extraction label;
     * getMessage returns it and startXAPKZipFiles copies it into the dialog.
     */
    private static String svMessage = "";
    /**
     * Stays null when setProgressBar(false) was called before initialize, which is why every UI
     * update checks it first.
     */
    private static ProgressDialog dialog = null;
    private static XapkDownloadSpeed xapkDLSpeed = null;
    protected static XapkViewListener mViewListener = null;
    private static XapkControlListener mControlListener = null;
    private static IDownloaderService mRemoteService;
    private static IStub mDownloaderClientStub;
    private static Activity _activity;
    /**
     * True streams each entry through a 4096-byte buffer and writes each chunk as it is read;
     * false reads a whole entry into one array of its uncompressed length and writes it only after
     * the CRC matches.
     */
    public  static boolean bufferSwitch = true; //バッファのON/OFF
    /**
     * setDownloadOnly clears this.
     */
    public static boolean switchGauge = true; //ゲージ表示のON/OFF

    /**
     * Last state passed to onDownloadStateChanged.
     */
    private int mState;
    /**
     * Pause flag toggled by reqStatePaused: while it is true, the next reqStatePaused asks the
     * service to continue rather than pause.
     */
    private boolean mStatePaused;
    private int mProgressNowCnt = 0;
    private int mProgressMaxCnt = 0;
    /**
     * Value from getProgressNowForZip, added to the dialog progress by startXAPKZipFiles and again
     * after each extracted archive.
     */
    private int progressCount;
    /**
     * Set by onCancelButton and onDestroy; the extraction loop checks it after every chunk it
     * reads and ends with CANCEL.
     */
    private boolean mCancelValidation;
    /**
     * When true, validateXAPKZipFiles runs only resCheckStart and extracts nothing.
     */
    private boolean downloadOnly = false; // 展開せずリソースチェックのみ行う場合true

    /**
     * Read by createProgressBar during initialize, so setProgressBar must be called before
     * initialize to take effect.
     */
    private boolean _progressDialog = false; //進捗表示用ダイアログの表示ON/OFF

    private int workStep = WORK_STEP_NONE;
    /**
     * Root directory for extracted entries; every output path must resolve beneath it.
     */
    private String mStoragePath = "";
    DownloadProgressInfo progress = null;
    /**
     * Snapshot taken in downLoadStart; extraction uses it as the total when it reports progress.
     */
    long totalCompressedSize = 0;
    /**
     * Set after any error dialog is shown; showErrorDialog(int) then shows nothing for unmapped
     * codes, so a generic message does not stack on a specific one.
     */
    private boolean drawDialog = false;
    /**
     * Title and message used for ERROR_MSG, filled by setDialogMessage; empty values fall back to
     * default texts.
     */
    String m_title = "";
    String m_msg = "";

    /**
     * This can be reached both from the download task's result and from STATE_COMPLETED. The
     * unzipStarted guard lets only one extraction start until a successful finish clears the
     * flag. After a failure the flag stays set, so no further extraction starts here.
     */
    private final synchronized void addTask() {
        LogD("XAPK", "OBB展開の予約");
        //OBBファイル解凍処理の呼び出し
        workStep = WORK_STEP_UNZIP;
        // startXAPKZipFiles updates the dialog text first; validateXAPKZipFiles then launches the
        // async extraction and returns at once, so unzipStarted is set before any extraction work
        // has finished.
        if (unzipStarted == false) {
            svMessage = "展開中";
            mControlListener.evWorkStepUp(workStep);

            startXAPKZipFiles();
            validateXAPKZipFiles();

            unzipStarted = true;
        }
    }

    public static final XapkDownloadSpeed getXapkDLSpeed() {
        return xapkDLSpeed;
    }

    // 外部ストレージ(SDカード)の存在チェック
    public static boolean isExistExternalStorage() {
        // Compares the state string with "mounted" ignoring case, so any other state, including
        // read-only mounts, counts as no storage.
        return Environment.getExternalStorageState().equalsIgnoreCase("mounted");
    }

    public void LogD(String tagName, String logStr) {
        Log.d(tagName, logStr);
    }

    /**
     * Returns the dialog maximum minus the service's zip progress count, for example 100 - 30 =
     * 70, and 0 when there is no dialog.
     */
    private final int getProgressNowForZip() {
        int progressNow = 0;
        if (dialog != null) {
            progressNow = dialog.getMax() - XapkDownloaderService.getZipProgressCount();
        }
        return progressNow;
    }

    /**
     * Writes the field only when the state actually changes.
     */
    private void setState(int mState) {
        if (this.mState != mState) {
            this.mState = mState;
        }
    }

    /**
     * Shifting right by 10 converts bytes to KB so large totals fit an int gauge; for example
     * 5,242,880 bytes becomes 5120. Progress is set before the max on each call.
     */
    public void UpdateProgress(DownloadProgressInfo progress) {
        if (dialog != null) {
            //on the Gauge (KB単位)
            dialog.setProgress((int) (progress.mOverallProgress >> 10));
            dialog.setMax((int) (progress.mOverallTotal >> 10));

            if (xapkDLSpeed != null) {
                // Extraction reuses this path through onDownloadProgress, so the title switches to
                // the extraction label while unzipStarted is set.
                if (unzipStarted) {
                    dialog.setTitle("展開中");
                } else {
                    dialog.setTitle("速度" + xapkDLSpeed.toString());
                }
            }
        }
    }

    /**
     * Returns null when progress display is off, and callers null-check the result. Otherwise it
     * builds a non-cancelable horizontal dialog whose negative button pauses the download and
     * finishes the activity.
     */
    public Dialog createProgressBar(Activity context) {
        ProgressDialog progressDialog = null;
        if (_progressDialog) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("ダウンロード");
            progressDialog.setMessage("");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(100);
            progressDialog.incrementProgressBy(0);
            progressDialog.setCancelable(false);

            //リスナーを追加
            progressDialog.setButton(Dialog.BUTTON_NEGATIVE, "キャンセル", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LogD("test", "BUTTON_CANCEL clicked");
                    onCancelButton(true);
                }
            });
            // Consumes only the search key. Other keys get default handling, but
            // setCancelable(false) stops back from closing the dialog.
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                        return true;
                    }
                    return false;
                }
            });
        } else {
            LogD("TIPS", "プログレスダイアログの表示設定");
        }
        return progressDialog;
    }

    /**
     * OBBファイルを削除する
     */
    public final void delObbFiles() {

        // Deletes only the direct children of the save path and ignores every delete result, so
        // the directory itself is removed only if it ended up empty.
        File dirFiles = new File(Helpers.getSaveFilePath(_activity));
        if (dirFiles.isDirectory()) {
            File[] files = dirFiles.listFiles();

            for (int i = 0; i < files.length; i++)
                files[i].delete();
            dirFiles.delete();
        }
    }

    /**
     * Does no setup; initialize must be called before any other method.
     */
    public XapkDownloadManager() {
        super();
    }

    /**
     * Only one download task runs at a time. Further calls return until onPostExecute clears
     * downloadTaskRunning.
     */
    public synchronized void downLoadStart() {

        LogD("XAPK", "ダウンロードの予約");
        // 外部ストレージがマウントされていない場合はエラー
        if (!isExistExternalStorage()) {
            showErrorDialog(ERROR_SDCARD);
            return;
        }

        // ＝＝ダウンロードタスク＝＝///
        if (downloadTaskRunning) {
            return;
        }
        downloadTaskRunning = true;
        // Clearing unzipStarted lets this new run trigger extraction again through addTask.
        unzipStarted = false;

        // A fresh speed tracker is created for each run; extraction's onPostExecute stops it.
        xapkDLSpeed = new XapkDownloadSpeed();
        xapkDLSpeed.start();
        totalCompressedSize = XapkDownloaderService.getTotalCompressedSize();
        workStep = WORK_STEP_DOWNLOAD;

        //最初にダウンロードダイアログを初期化
        initializeDownloadUI();
        new AsyncTask<Object, DownloadProgressInfo, Integer>() {
            @Override
            protected Integer doInBackground(Object... params) {
                //最初にダウンロードファイルの存在チェック
                if (mControlListener.evChkResourcesFile()) {

                    //すべてある場合はそのまま処理(NoDownLoad)
                    mControlListener.evXAPK_DownLoadFileEnd();
                    // onPostExecute treats SUCCESS_NO_DOWNLOAD as neither an extraction trigger
                    // nor a failure: it only closes the progress dialog.
                    return SUCCESS_NO_DOWNLOAD;
                }

                // Reset on every run because the flag is static and onPostExecute reads it later.
                obbExpansion = false;
                // ダウンロードが終わっているかのチェック
                if (XapkDownloaderService.expansionFilesDelivered(_activity)) {
                    //ダウンロード済みであれば終了後に展開処理を呼び出す
                    obbExpansion = true;
                } else {
                    LogD("XAPK", "ファイルがないのでダウンロードする");

                    mControlListener.evWorkStepUp(workStep);
                    // 端末の対応OBBファイルに既にダウンロードが済んでいる場合は再ダウンロードしない

                    try {
                        // Rebuilds an intent for this same activity with the current action and
                        // categories, plus the "XAPK" extra that onResume looks for. NEW_TASK with
                        // CLEAR_TOP targets an existing instance, UPDATE_CURRENT refreshes the
                        // extras of a pending intent with request code 0, and IMMUTABLE is
                        // required on newer Android releases.
                        final Intent currentIntent = _activity.getIntent();
                        Intent launchIntent = new Intent(_activity, _activity.getClass());
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        launchIntent.setAction(currentIntent.getAction());
                        if (currentIntent.getCategories() != null) {
                            for (String category : currentIntent.getCategories()) {
                                launchIntent.addCategory(category);
                            }
                        }
                        launchIntent.putExtra("XAPK", true);
                        PendingIntent pi = PendingIntent.getActivity(_activity, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        // Build PendingIntent used to open this activity when user
                        // taps the notification.
                        int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(
                                _activity, pi, XapkDownloaderService.class);
                        // Every outcome except the exception returns SUCCESS; only
                        // LVL_CHECK_REQUIRED is logged, and further progress arrives through the
                        // service callbacks once the stub is connected.
                        if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                            if (startResult == DownloaderClientMarshaller.LVL_CHECK_REQUIRED) {
                                Log.e("XAPK", "LVLが不正です");
                            }
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        // ERROR has no case of its own in showErrorDialog(int), so it shows the
                        // default communication error text unless an error dialog was already
                        // shown.
                        Log.e("LVLDownloader", "Cannot find own package! MAYDAY!");
                        e.printStackTrace();
                        return ERROR;
                    }

                }

                return SUCCESS;
            }

            @Override
            protected void onPostExecute(Integer result) {
                Log.d("XAPK", "(バックグラウンド処理完了):" + result);

                // On SUCCESS the dialog stays open, because either extraction starts here or the
                // service callbacks now drive it.
                if (result == SUCCESS) {
                    LogD("XAPK", "ダウンロード予約　成功");
                    if (obbExpansion) {
                        //展開処理のアドタスク
                        addTask();
                    }
                } else {
                    if (dialog != null) dialog.dismiss();
                    if (result != SUCCESS_NO_DOWNLOAD) {
                        LogD("XAPK", "ダウンロード予約　失敗");
                        showErrorDialog(result);
                    }
                }
                // Cleared on the main thread after all result handling, so downLoadStart can run
                // again.
                downloadTaskRunning = false;

                super.onPostExecute(result);
            }

            @Override
            protected void onProgressUpdate(DownloadProgressInfo... values) {
                LogD("XAPK", "(バックグラウンド処理中の更新)");
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPreExecute() {
                Log.d("XAPK", "ダウンロード(バッググラウンド処理の開始)");
                super.onPreExecute();
            }
        }.execute(new Object());

    }

    /**
     * Returns the pause flag that reqStatePaused toggles.
     */
    public final boolean getButtonPausedState() {
        return mStatePaused;
    }

    public final String getMessage() {
        return svMessage;
    }

    public final int getState() {
        return mState;
    }

    public final int getWorkStep() {
        return workStep;
    }

    /**
     * Must come first: it fills the static activity and listener fields that every other method
     * uses. The stub is only created here; onStart connects it.
     */
    public final void initialize(Activity activity, XapkControlListener controlListener, XapkViewListener viewListener, String storagePath) {
        _activity = activity;
        mControlListener = controlListener;
        mViewListener = viewListener;
        DL_Service = new XapkDownloaderService();
        DL_Service.setup();

        // Yields null unless setProgressBar(true) was called earlier.
        dialog = (ProgressDialog) createProgressBar(activity);
        mStoragePath = storagePath;

        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, XapkDownloaderService.class);
    }

    public final void initializeDownloadUI() {
        if (dialog != null) {
            LogD("XAPK", "ダイアログの表示");
            dialog.show();
        }
    }

    /**
     * Sets the cancel flag and cancels the dialog. It then clears the pause flag, so
     * reqStatePaused requests a pause and flips the flag to true. With closeSw set, the activity
     * finishes.
     */
    public final void onCancelButton(boolean closeSw) {
        mCancelValidation = true;
        // キャンセルボタン押下時処理
        if (dialog != null) {
            dialog.cancel();
        }
        setButtonPausedState(false);
        reqStatePaused();
        if (closeSw) {
            LogD("APP", "アプリ終了");

            _activity.finish();
        }
    }

    /**
     * The cancel flag stops a running extraction at its next chunk; the service is asked to pause
     * and the stub disconnects.
     */
    public void onDestroy() {
        // ダウンロードバックグランド処理中のキャンセルの為、スレッド処理を終了
        mCancelValidation = true;

        if (this.mRemoteService != null) {
            this.mRemoteService.requestPauseDownload();
        }

        if (this.mDownloaderClientStub != null)
            mDownloaderClientStub.disconnect(_activity);
    }

    /*
     * (非 Javadoc)
     * @see com.google.android.vending.expansion.downloader.IDownloaderClient#
     * onDownloadProgress
     * (com.google.android.vending.expansion.downloader.DownloadProgressInfo)
     */
    @Override
    public final void onDownloadProgress(DownloadProgressInfo progressInfo) {

        LogD("XAPK", "サービス処理(定期) T:" + progressInfo.mOverallTotal + " N:" + progressInfo.mOverallProgress);

        DownloadProgressInfo progress = new DownloadProgressInfo(
                progressInfo.mOverallTotal,
                progressInfo.mOverallProgress,
                progressInfo.mTimeRemaining,
                progressInfo.mCurrentSpeed);

        mControlListener.getStartDownloadCount();
        UpdateProgress(progress);
    }

    /*
     * (非 Javadoc)
     * @see
     * com.google.android.vending.expansion.downloader.IDownloaderClient#onDownloadStateChanged
     * (int)
     */
    @Override
    public final void onDownloadStateChanged(int newState) {
        setState(newState);
        boolean showDialog = false;
        boolean indeterminate;

        LogD("XAPK", "サービス処理(ステータス変更):" + newState);

        switch (newState) {
            case IDownloaderClient.STATE_IDLE:
                // STATE_IDLE means the service is listening, so it's
                // safe to start making calls via mRemoteService.
            case IDownloaderClient.STATE_CONNECTING:
            case IDownloaderClient.STATE_FETCHING_URL:
                indeterminate = true;
                break;

            // Active download and network loss both keep a determinate bar and raise no dialog.
            case IDownloaderClient.STATE_DOWNLOADING:
            case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE:
                indeterminate = false;
                break;

            // Failure states leave the bar determinate and mark the state for the exit button or
            // error dialog.
            case IDownloaderClient.STATE_FAILED_CANCELED:
            case IDownloaderClient.STATE_FAILED:
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                showDialog = true;
                indeterminate = false;
                break;

            // Waiting for cellular permission is treated like a failure for UI purposes.
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
                indeterminate = false;
                showDialog = true;
                break;

            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
            case IDownloaderClient.STATE_PAUSED_ROAMING:
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
                showDialog = true;
                indeterminate = false;
                break;

            case IDownloaderClient.STATE_COMPLETED:
                LogD("XAPK", "ダウンロードが終了");
                // Extraction starts only if the delivered files pass the service's check;
                // otherwise the method returns and leaves the dialog as it is.
                if (XapkDownloaderService.expansionFilesDelivered(_activity)) {
                    //展開処理のアドタスク
                    addTask();
                }
                return;
            // Unknown states get an indeterminate bar and are handled like failures.
            default:
                indeterminate = true;
                showDialog = true;
        }

        int stringResourceID = Helpers.getDownloaderStringResourceIDFromState(newState);

        String msg = _activity.getString(stringResourceID);
        svMessage = msg;

        if (dialog != null) {
            dialog.setMessage(msg);
            dialog.setIndeterminate(indeterminate);
            if (showDialog) {
                // getButton can return null if the dialog has not been shown, hence the check
                // before the button is relabelled to exit the app.
                TextView cancelButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);
                if (cancelButton != null) {
                    cancelButton.setText("アプリ終了");
                }
            }
        } else {
            // Without a progress dialog, failure and pause states go straight to the error dialog,
            // whose button finishes the activity.
            if (showDialog) {
                showErrorDialog("エラー発生", _activity.getString(Helpers
                        .getDownloaderStringResourceIDFromState(newState)));
            }
        }
        setButtonPausedState(showDialog);

    }

    public void onPause() {
    }

    // 通知から戻ってきたとき
    public void onResume() {
        // Only the notification's intent carries the extra.
        Intent intent = _activity.getIntent();
        boolean launchedFromNotification =
                (intent.getBooleanExtra("XAPK", false)
                );
        if (launchedFromNotification) {
            // 既存のActivityから戻ってきた時の処理
            LogD("インテント", "通知からの復帰");
            setButtonPausedState(true);
            reqStatePaused();
        }


    }

    /*
     * (非 Javadoc)
     * @see com.google.android.vending.expansion.downloader.IDownloaderClient#
     * onServiceConnected(android.os.Messenger)
     */
    @Override
    public final void onServiceConnected(Messenger m) {
        LogD("XAPK", "サービス処理(開始):" + mState);
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    /**
     * Pairs with onStop; connecting the stub is what eventually triggers onServiceConnected.
     */
    public void onStart() {
        if (mDownloaderClientStub != null)
            mDownloaderClientStub.connect(_activity);
    }

    public void onStop() {
        if (mDownloaderClientStub != null)
            mDownloaderClientStub.disconnect(_activity);
    }

    /**
     * Toggles the pause state: continue when paused, pause otherwise. The flag flips even when no
     * service is connected yet.
     */
    public final void reqStatePaused() {
        if (null != mRemoteService) {
            if (getButtonPausedState()) {
                mRemoteService.requestContinueDownload();
            } else {
                mRemoteService.requestPauseDownload();
            }
        }
        setButtonPausedState(!getButtonPausedState());
    }

    /**
     * Verifies resources without extracting. On success the bar is filled, the dialog closes,
     * unzipStarted is cleared and the end callback fires; on failure the listener's message from
     * setDialogMessage is shown through ERROR_MSG.
     */
    public synchronized void resCheckStart() {

        LogD("XAPK", "ダウンロードの予約");
        // 外部ストレージがマウントされていない場合はエラー
        if (!isExistExternalStorage()) {
            showErrorDialog(ERROR_SDCARD);
            return;
        }

        new AsyncTask<Object, DownloadProgressInfo, Integer>() {
            @Override
            protected Integer doInBackground(Object... params) {

                // Uses the same callback as the per-entry check in extraction, but with an empty
                // path and -1L in place of a file and its CRC.
                boolean resourcesOk = mControlListener.evChkDownLoadFile("", -1L);
                if (resourcesOk == false) {
                    return ERROR_MSG;
                }

                return SUCCESS;
            }

            @Override
            protected void onPostExecute(Integer result) {
                Log.d("XAPK", "(バックグラウンド処理完了):" + result);

                if (result == SUCCESS) {
                    LogD("XAPK", "リソースチェック　OK");

                    if (dialog != null) {
                        // Adding the maximum fills the bar, because ProgressBar clamps progress at
                        // its max.
                        dialog.incrementProgressBy(dialog.getMax());
                        dialog.dismiss();
                    }

                    unzipStarted = false;
                    mControlListener.evXAPK_DownLoadFileEnd();

                } else {
                    LogD("XAPK", "リソースチェック　NG:" + result);

                    if (dialog != null) dialog.dismiss();
                    if (result != CANCEL) { //キャンセル時以外
                        showErrorDialog(result);
                    }
                }

                super.onPostExecute(result);
            }

            @Override
            protected void onProgressUpdate(DownloadProgressInfo... values) {
                LogD("XAPK", "リソースチェック(バックグラウンド処理中の更新)");
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPreExecute() {
                Log.d("XAPK", "リソースチェック(バッググラウンド処理の開始)");
                // Reports the current workStep, which is WORK_STEP_CHECK when validateXAPKZipFiles
                // routed here.
                mControlListener.evWorkStepUp(workStep);
                super.onPreExecute();
            }
        }.execute(new Object());
    }

    public final void setButtonPausedState(boolean mStatePaused) {
        this.mStatePaused = mStatePaused;
    }

    /*
     * エラーダイアログのタイトルとメッセージの設定
     */
    public final void setDialogMessage(String title, String msg) {
        m_title = title;
        m_msg = msg;
    }

    /**
     * Makes extraction run only resCheckStart, and also clears switchGauge.
     */
    public final void setDownloadOnly(boolean onOff) {
        downloadOnly = onOff;
        switchGauge = false;
    }

    /**
     * Takes effect only if called before initialize, which builds the dialog.
     */
    public void setProgressBar(boolean onOff) {
        _progressDialog = onOff;
    }

    /**
     * Lays out a custom dialog for a 750-pixel-wide design and scales it to the screen. On a
     * 1080-pixel screen the scale is 1.44, giving a 535x97 logo, a 302x84 button, 43 pixels of
     * padding and a content width of 1080.
     */
    public void showErrorDialog(String title, String msg) {
        final Dialog dialog = new Dialog(_activity);

        /** 解像度取得 */
        DisplayMetrics displayMetrics = new DisplayMetrics();
        _activity.getWindowManager().getDefaultDisplay().getMetrics( displayMetrics );
        float scale	= displayMetrics.widthPixels / 750.0f;

        // タイトル部分
        LayoutInflater inflater =
                _activity.getLayoutInflater();
        View titleView = inflater.inflate(ResIdsGroupC.dialogLayoutResId, null);

        //タイトルロゴの設定
        ImageView imageLogo = (ImageView)titleView.findViewById(ResIdsGroupB.logoViewResId);
        imageLogo.setImageResource(ResIdsGroupA.logoResId);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( (int)(372.0f*scale), (int)(68.0f*scale) );
        params.gravity = Gravity.CENTER_HORIZONTAL;
        imageLogo.setLayoutParams( params );

        // メッセージを表示 ( タイトルの下 )
        TextView messageView = (TextView)titleView.findViewById(ResIdsGroupB.messageViewResId);

        // Title and message share one TextView, with a line break between them.
        messageView.setText(title + "\n" + msg);
        // Top LinearLayout
        LinearLayout topView = new LinearLayout(_activity);
        topView.setOrientation(LinearLayout.VERTICAL);
        topView.setBackgroundResource(ResIdsGroupA.backgroundResId);
        topView.addView(titleView);

        //ボタンの設定
        Button button = new Button(_activity);

        button.setBackgroundResource(ResIdsGroupA.buttonResId);
        params = new LinearLayout.LayoutParams( (int)(210.0f*scale),(int)(59.0f*scale) );
        params.gravity = Gravity.CENTER;
        button.setLayoutParams( params );
        // The button is the only control and it finishes the activity.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _activity.finish();
            }
        });


        topView.addView( button );

        //全体の表示設定
        int padding = (int)(30.0f*scale);
        topView.setPadding( padding, padding, padding, padding);

        //ダイアログの設定
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A fully transparent window background lets topView's own background show as the dialog's
        // frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        dialog.setContentView( topView, new LinearLayout.LayoutParams( (int)(750.0f*scale), LinearLayout.LayoutParams.WRAP_CONTENT ) );

        // Only the search key is consumed; back keeps default handling and the dialog keeps the
        // default cancelable setting.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    return true;
                }
                return false;
            }
        });
        dialog.show();

        drawDialog = true;
    }

    /**
     * エラーダイアログをダイアログ表示するのみ
     */
    public void showErrorDialog(int errorCode) {

        // 該当しないエラーコードは通信障害エラーとして扱う
        String title = "通信障害エラー";
        String msg = "通信に失敗しました。電波の良いところで再度実行していただけますようお願いいたします。";
        switch (errorCode) {
            case ERROR_SDCARD:
                title = "SDカードエラー";
                msg = "SDカードにアクセスできません。SDカードを確認してください。アプリを終了します。";
                break;
            case ERROR_NETWORK:
                title = "通信障害エラー";
                msg = "通信に失敗しました。電波の良いところで再度実行していただけますようお願いいたします。";
                break;
            case CANCEL:
                title = "キャンセル";
                msg = "通信がキャンセルされました。";
                break;
            case ERROR_SDSPACE:
                title = "容量不足エラー";
                msg = "データ保存に失敗しました。端末やSDカードの空き容量をご確認ください。";
                break;
            case ERROR_DATACLASH:
                title = "データ破損エラー";
                msg = "データが破損しています。再度ダウンロードしてください。";
                break;
            case ERROR_UNZIP:
                title = "展開中エラー";
                msg = "展開中にエラーが発生しました。";
                break;
            case ERROR_MSG:
                title = m_title;
                msg = m_msg;
                // Empty stored texts fall back to a generic title and message.
                if (title.equals("")) title = "エラー";
                if (msg.equals("")) msg = "エラーが発生しました。";
                break;
            default:
            	if(drawDialog == true )
            	{
            	    // 既にダイアログを表示済みなら表示しない
            	    title = "";
            	    msg = "";
        	    }
            	break;
        }

        // An empty title means the dialog is suppressed.
        if (!title.equals("")) {
            showErrorDialog(title, msg);
        }
    }

    /**
     * Adds progressCount to the bar and shows svMessage.
     */
    public void startXAPKZipFiles() {
        if (dialog != null) {
            dialog.incrementProgressBy(progressCount);
            dialog.setMessage(svMessage);
        }
    }

    /**
     * In downloadOnly mode this only runs the resource check. Otherwise it takes progressCount
     * from the dialog and extracts on a background thread in two passes: the first counts entries
     * across all archives, the second extracts and verifies each entry.
     */
    public final synchronized void validateXAPKZipFiles() {
        if (downloadOnly) {
            workStep = WORK_STEP_CHECK;
            resCheckStart();
            return;
        }
        Log.d("XAPK", "ZIP解凍");

        progressCount = getProgressNowForZip();
        new AsyncTask<Object, DownloadProgressInfo, Integer>() {
            @Override
            protected Integer doInBackground(Object... params) {

                LogD("XAPK", "ZIP解凍(バックグラウンド処理の実行)");
                // 全ファイルのエントリ数を数える
                long entryTotal = 0;
                String fileName = "";

                // Each non-null archive must exist with its expected size, or the task returns
                // ERROR. A failure to open an archive returns -1, which showErrorDialog(int)
                // handles through its default branch.
                for (XapkDownloaderService.XapkFile xf : XapkDownloaderService.getXapkFiles()) {
                    if (xf != null) {
                        fileName = xf.getFileName(_activity);
                        if (!Helpers.doesFileExist(_activity, fileName, xf.getFileSize(), false)) {
                            return ERROR;
                        }
                        fileName = Helpers.generateSaveFileName(_activity, fileName);

                        try {
                            ZipResourceFile vZipFile =
                                    new ZipResourceFile(fileName);
                            entryTotal = entryTotal + vZipFile.getAllEntries().length;
                        } catch (IOException e) {
                            Log.d("XAPK", "エラー:" + e.getMessage());
                            return -1;
                        } catch (Exception e) {
                            Log.d("XAPK", "エラー:" + e.getMessage());
                            return -1;
                        }

                    }
                }

                // Counting starts at 1, so progress is above zero from the first chunk. For
                // example, a total of 1,000,000 bytes with 50 entries, at entry 10, reports
                // 1,000,000 * 10 / 50 = 200,000.
                long entryCount = 1;
                for (XapkDownloaderService.XapkFile xf : XapkDownloaderService.getXapkFiles()) {
                    if (xf != null) {
                        fileName = xf.getFileName(_activity);
                        if (!Helpers.doesFileExist(_activity, fileName, xf.getFileSize(), false)) {
                            return ERROR;
                        }
                        fileName = Helpers.generateSaveFileName(_activity, fileName);


                        // Go through each entry in the zip file and confirm that it is right.
                        long entriesTimeNow;
                        long entriesTimePrev;

                        final int BUFFER = (bufferSwitch ? 4096 : 131072);
                        byte[] buf = new byte[BUFFER];

                        try {
                            // zipファイルインスタンス生成
                            ZipResourceFile vZipFile =
                                    new ZipResourceFile(fileName);

                            float new_rate = 0;
                            float old_rate = 0;
                            int readBytes = 0;
                            // zipファイル内のエントリを一つずつ処理
                            for (ZipResourceFile.ZipEntryRO entry : vZipFile.getAllEntries()) {

                                // 外部ストレージ接続確認
                                if( ! isExistExternalStorage() ) {
                                    return ERROR_SDCARD;
                                }

                                // CRC-32が無効なエントリは飛ばす
                                if (-1L == entry.mCRC32) {
                                    continue;
                                }
                                long bytesLeft = entry.mUncompressedLength;
                                CRC32 crc = new CRC32();

                                // 空のフォルダのエントリは展開しない
                                if (entry.mCompressedLength == 0 && entry.mCRC32 == 0) {
                                    entryCount++;
                                    continue;
                                }

                                DataInputStream dis = null;
                                FileOutputStream fos = null;
                                String fPath;

                                try {
                                    // バッファOFF時はエントリ全体を一度に読み込む
                                    if (!bufferSwitch) buf = new byte[(int) entry.mUncompressedLength];
                                    dis = new DataInputStream(vZipFile.getInputStream(entry.mFileName));

                                    // The canonical output path must start with the canonical base
                                    // plus a separator. An entry named "../x" under /data/out
                                    // resolves to /data/x, fails the check, and the IOException
                                    // becomes ERROR_UNZIP. The separator stops /data/outside from
                                    // matching /data/out.
                                    fPath = mStoragePath + "/" + entry.mFileName;
                                    File outFile = new File(fPath);
                                    String basePath = new File(mStoragePath + "/").getCanonicalPath();
                                    if (!basePath.endsWith(File.separator)) {
                                        basePath = basePath + File.separator;
                                    }
                                    if (!outFile.getCanonicalPath().startsWith(basePath)) {
                                        throw new IOException("Invalid entry name: " + entry.mFileName);
                                    }
                                    File parentPath = outFile.getParentFile();
                                    // The mkdirs result is ignored; if the directory is missing,
                                    // the FileOutputStream constructor throws and the entry fails
                                    // with ERROR_UNZIP.
                                    parentPath.mkdirs();

                                    fos = new FileOutputStream(fPath);
                                    entriesTimePrev = SystemClock.uptimeMillis();

                                    // Each read takes the smaller of bytesLeft and the buffer
                                    // length; a 10,000-byte entry with a 4096-byte buffer reads
                                    // 4096, 4096, then 1808. readFully throws EOFException on a
                                    // short stream, which ends as ERROR_UNZIP.
                                    while (bytesLeft > 0) {
                                        // number of bytes to read from current
                                        // position in InputStream
                                        readBytes = (int) (bytesLeft > buf.length ? buf.length : bytesLeft);
                                        dis.readFully(buf, 0, readBytes);
                                        crc.update(buf, 0, readBytes);
                                        bytesLeft = bytesLeft - readBytes;
                                        // A cancel returns right away; the finally block closes
                                        // both streams and the partly written file remains.
                                        if (mCancelValidation) {
                                            return CANCEL;
                                        }
                                        // In buffered mode write failures are reported as
                                        // ERROR_SDSPACE.
                                        if (bufferSwitch) {
                                            try {
                                                fos.write(buf, 0, readBytes);
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                                return ERROR_SDSPACE;
                                            }
                                        }

                                        // The rate is bytes per millisecond, smoothed against the
                                        // previous sample, and the remaining time is progressBytes
                                        // divided by that rate. publishProgress passes it to
                                        // onProgressUpdate, which updates the gauge on the main
                                        // thread.
                                        entriesTimeNow = SystemClock.uptimeMillis();
                                        long timeDelta =
                                                entriesTimeNow - entriesTimePrev;
                                        if (timeDelta > 0) {
                                            new_rate = (float) readBytes / timeDelta;
                                            if (0.0f != old_rate) {
                                                new_rate = ((1 - SMOOTHING_FACTOR) * old_rate) + (SMOOTHING_FACTOR * new_rate);
                                            }
                                            long progressBytes = totalCompressedSize * entryCount / entryTotal;
                                            publishProgress(new DownloadProgressInfo(
                                                    totalCompressedSize,
                                                    progressBytes,
                                                    (long) (progressBytes / new_rate),
                                                    new_rate));
                                            old_rate = new_rate;
                                        }
                                        entriesTimePrev = entriesTimeNow;

                                    }

                                    // The CRC is compared only after the whole entry is read. In
                                    // buffered mode the file is already written when a mismatch
                                    // returns ERROR_DATACLASH.
                                    if (crc.getValue() != entry.mCRC32) {
                                        Log.e("LVLDL",
                                                "CRC does not match for entry: "
                                                        + entry.mFileName);
                                        Log.e("LVLDL",
                                                "In file: " + entry.getZipFileName());
                                        return ERROR_DATACLASH;
                                    }

                                    try {
                                        // Unbuffered mode writes the whole array only after the
                                        // CRC has matched.
                                        if (!bufferSwitch) fos.write(buf);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        return ERROR_SDSPACE;
                                    }
                                    // Closing and nulling both streams here keeps the finally
                                    // block from closing them a second time.
                                    dis.close();
                                    dis = null;
                                    fos.close();
                                    fos = null;
                                    /* free not needed buffer */
                                    if (!bufferSwitch) buf = null;
                                } finally {
                                    if (dis != null) {
                                        dis.close();
                                    }
                                    if (fos != null) {
                                        fos.close();
                                    }
                                }

                                // Each written file and its CRC go to the control listener; a
                                // false answer stops extraction with ERROR_MSG and the listener's
                                // message.
                                entryCount++;
                                if (!mControlListener.evChkDownLoadFile(fPath, entry.mCRC32)) {
                                    return ERROR_MSG;
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            return ERROR_UNZIP;
                        }

                        // Adds to the bar after each archive; the postfix increment adds the
                        // current value and then raises it by one.
                        if (dialog != null) {
                            dialog.incrementProgressBy(progressCount++);
                        }
                    }

                }

                // OBBファイル解凍後は、一時保存ファイルを削除
                LogD("XAPK", "OBBファイルの削除:" + Helpers.getSaveFilePath(_activity));
                // Downloaded archives are deleted only after every archive has been extracted
                // without an early return.
                delObbFiles();

                return SUCCESS;
            }

            @Override
            protected void onPostExecute(Integer result) {
                Log.d("XAPK", "ZIP解凍(バックグラウンド処理完了):");
                // Success fills and closes the dialog, clears unzipStarted and fires the end
                // callback. Failure closes the dialog and shows an error unless the result is
                // CANCEL. The speed tracker stops in both cases.
                if (result == SUCCESS) {
                    LogD("XAPK", "ZIP解凍　成功");

                    if (dialog != null) {
                        dialog.incrementProgressBy(dialog.getMax());
                        dialog.dismiss();
                    }

                    unzipStarted = false;
                    mControlListener.evXAPK_DownLoadFileEnd();

                } else {
                    LogD("XAPK", "ZIP解凍　失敗:" + result);

                    if (dialog != null) dialog.dismiss();
                    if (result != CANCEL) { //キャンセル時以外
                        showErrorDialog(result);
                    }
                }
                if (xapkDLSpeed != null) {
                    xapkDLSpeed.stop();
                }
                super.onPostExecute(result);
            }

            @Override
            protected void onProgressUpdate(DownloadProgressInfo... values) {
                // Extraction progress reuses the download display path, and UpdateProgress shows
                // the extraction title because unzipStarted is set.
                onDownloadProgress(values[0]);
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPreExecute() {
                Log.d("XAPK", "ZIP解凍(バッググラウンド処理の開始)");

                super.onPreExecute();
            }
        }.execute(new Object());
    }


}
