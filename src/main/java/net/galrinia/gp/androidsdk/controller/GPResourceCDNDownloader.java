/*
 * Fetches a CSV list of resource files, keeps the copies already in the external Resource folder
 * whose size and CRC32 match, and hands the rest to GPResDL_CDN once the user confirms in a
 * dialog. Control runs from resDownload, optionally through a light or high choice stored in the
 * "resmode" preferences, to getDownloadCSV. Its network callback saves the CSV and calls
 * downloadResources, which fills the two lists, sets the byte and KiB counters and picks the
 * storage or size dialog. All dialogs share the one _dialog field. endProgressBar writes
 * resourceVer to resver.dat, which isResDownload reads back to decide whether the folder is wiped.
 */
package net.galrinia.gp.androidsdk.controller;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.storage.StorageManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import javax.net.ssl.HttpsURLConnection;

import net.galrinia.gp.androidsdk.GPActivity;
import net.galrinia.gp.androidsdk.R;
import net.galrinia.gp.androidsdk.csres.GPResCSVInfo;
import net.galrinia.gp.androidsdk.csres.GPResDLErrorInfo;
import net.galrinia.gp.androidsdk.csres.GPResDL_CDN;
import net.galrinia.gp.androidsdk.csres.node;
import net.galrinia.gp.androidsdk.csres.unpack;
import net.galrinia.gp.androidsdk.material.GPCustomDialog;
import net.galrinia.gp.androidsdk.network.GPNetworkListenerIF;
import net.galrinia.gp.androidsdk.network.GPNetworkRequest;
import net.galrinia.gp.androidsdk.screen.GPDownloadScene;
import net.galrinia.gp.androidsdk.storage.GPInfoStorage;
import net.galrinia.gp.androidsdk.storage.GPPlayStorage;
import net.galrinia.gp.androidsdk.storage.GPSysStorage;
import net.galrinia.gp.androidsdk.storage.enums.GPPlayS;
import net.galrinia.gp.androidsdk.util.LogUtil;

/**
 * Implements GPDownloadIF so callers of that interface can read the byte and KiB counters kept
 * here. The url field holds the base given to resDownload plus "Resource/", and it is also what
 * parseResCSVFile passes into every GPResCSVInfo row.
 */
public class GPResourceCDNDownloader implements GPDownloadIF
{
	// ダウンロードするURL
	private String url = "";
	// ダウンロードするCSVパス
	private String csvFilePath = "";
	
	// ダイアログ
	private Dialog _dialog = null;
	
	// 最大のプログレスカウント
	private int _maxProgressCnt = 1;
	// 現在のプログレスカウント
	private int _nowProgressCnt;
	// 最大のダウンロードカウント
	private long _maxDownloadCnt = 1;
	// 現在のダウンロードカウント
	private long _nowDownloadCnt;
	// ダウンロードリソースバージョン
	private int resourceVer = 1;
	// リソースサイズ
	private long resourceSize = 0;
	// ダウンロード画面
	private GPDownloadScene _downLoadScene;
	
	// ダイアログ(リソース種別選択)
	private final int DIALOG_RESOURCESELECT	= 1;
	// ダイアログ アプリ終了
	private final int DIALOG_APPLICLOSE		= 2;
	// ダイアログ ダウンロード容量表示
	private final int DIALOG_DOWNLOADSIZE	= 3;
	// ダイアログ 空き容量不足
	private final int DIALOG_NOSTORAGE		= 4;
	// ダイアログ ダウンロード失敗
	private final int DIALOG_DOWNLOADFAILURE= 5;
	// ダイアログ 軽量版選択時 メッセージ表示
	private final int DIALOG_LIGHTRESOURCE	= 6;
	// ダイアログ ダウンロード中 メッセージ表示
	private final int DIALOG_NORMALRESOURCE	= 7;
	// ダイアログ エラー
	private final int DIALOG_ERROR		= 99;

	// ダウンロードエラー種別
	/**
		エラーなし
	 */
	private final int GP_RESDL_ERRTYPE_NOT_ERROR	= 0;
	/**
		破損
	 */
	private final int GP_RESDL_ERRTYPE_FILEBREAK	= 1;
	/**
		WRITE失敗
	 */
	private final int GP_RESDL_ERRTYPE_WRITE		= 2;
	/**
		READ失敗
	 */
	private final int GP_RESDL_ERRTYPE_READ			= 3;
	/**
		通信エラー
	 */
	private final int GP_RESDL_ERRTYPE_COMMUN		= 4;
	/**
		CSVエラー
	 */
	private final int GP_RESDL_ERRTYPE_CSV			= 5;
	/**
		空き容量不足
	 */
	private final int GP_RESDL_ERRTYPE_NO_SPACE		= 6;
	/**
		未定義エラー
	 */
	private final int GP_RESDL_ERRTYPE_UNKNOWN		= 7;
	/**
	 * リソースダウンロード失敗
	 */
	private final int GP_RESDL_ERRTYPE_TOHALL		= 8;

	// ダウンロードエラー種別
	/**
		エラーなし
	 */
	private final int GP_RESDL_ERRKIND_NO_KIND						= -1;
	/**
		破損-ファイルサイズエラー
	 */
	private final int GP_RESDL_ERRKIND_FILEBREAK_WRONG_FILE_SIZE	= 0;
	/**
		破損-ファイルCRCエラー
	 */
	private final int GP_RESDL_ERRKIND_FILEBREAK_WRONG_CRC			= 1;
	/**
		通信-不明エラー
	 */
	private final int GP_RESDL_ERRKIND_COMMUN_UNKNOWN				= 10;
	/**
		通信-ServerエラーがHTTPステータスコードとしてかえってきた
	 */
	private final int GP_RESDL_ERRKIND_COMMUN_HTTPSTAT_SERVER		= 11;
	/**
		通信-ServerエラーがHTTPステータスコードとしてかえってきて無い
	 */
	private final int GP_RESDL_ERRKIND_COMMUN_HTTPSTAT_NOT_SERVER	= 12;
	
	/**
		CSVフォーマット違反
	 */
	private final int GP_RESDL_ERRKIND_CSV_FORMAT					= 20;
	/**
		CSV重複モジュール名
	 */
	private final int GP_RESDL_ERRKIND_CSV_DOUBLE_RESNAME			= 21;
	/**
		CSVサーバエラー応答
	 */
	private final int GP_RESDL_ERRKIND_CSV_SERV_ERROR_RESP			= 22;
	
	/**
		ダイアログ遷移先
		初回実行
	 */
	private final int GP_RESDL_STATUS_FIRSTRUN						= 0;
	/**
		ダイアログ遷移先
		ダウンロード完了
	 */
	private final int GP_RESDL_STATUS_END							= 1;
	/**
		ダイアログ遷移先
		ダウンロード失敗(DLL)
	 */
	private final int GP_RESDL_STATUS_ERROR_DLL						= 2;
	/**
		ダイアログ遷移先
		ダウンロード失敗(OPEN)
	 */
	private final int GP_RESDL_STATUS_ERROR_OPEN					= 3;
	/**
		ダイアログ遷移先
		ダウンロード失敗(Resegmentation)
	 */
	private final int GP_RESDL_STATUS_ERROR_RESEGMENT				= 4;
	/**
		ダイアログ遷移先
		リトライ(INFO)
	 */
	private final int GP_RESDL_STATUS_RETRY_INFO					= 5;
	/**
		ダイアログ遷移先
		リトライ(DLL)
	 */
	private final int GP_RESDL_STATUS_RETRY_DLL						= 6;

	/**
	 * Supplies the storage folders, preferences, UI thread, window metrics and network controller;
	 * every dialog and file path in this class goes through it.
	 */
	private GPActivity	_activity;

	/**
	 * After prepareResourceDownload this is the very list parseResCSVFile returned: every CSV row
	 * in file order, csres.node.bin and already verified files included. The constructor's empty
	 * list is replaced, not filled.
	 */
	private ArrayList<GPResCSVInfo>							uniqueResourceList;
	/**
	 * Rows still to fetch. It starts as a copy of all rows, then loses a leading csres.node.bin,
	 * each row whose file verifies on disk, and in checkDownloadResource the rows ahead of the
	 * segment being written. GPResDL_CDN receives this same list object.
	 */
	private ArrayList<GPResCSVInfo>							remainDownloadList;
   
	/**
	 * コンストラクタ
	 * @param activity
	 */
	public GPResourceCDNDownloader(GPActivity activity)
	{
		_activity = activity;
		uniqueResourceList	= new ArrayList<GPResCSVInfo>();
		remainDownloadList	= new ArrayList<GPResCSVInfo>();
		// The flag is static in GPInfoStorage, so creating any instance sets it for the whole
		// process, not just for this object.
		GPInfoStorage.isCDNResourceMode	= true;
	}

	
	/**
	 * ダウンロードチェック
	 */
	private void checkDownloadResource( String fname ) {
		// Adjusts the counters for a resume. Open failure, a null node from check, or a segment
		// name absent from remainDownloadList each return early and leave the counters as
		// downloadResources set them from the CSV scan.
		unpack unpacker = new unpack();

		if( unpacker.open( fname ) == false ) {
			return;
		}
   
		/* 前処理 */
		node incomplete = unpacker.check( _activity.getExternalFilesDir("Resource").getAbsolutePath()  );
		if( incomplete == null ) {
			return;
		}
      
		/* DLL書き込み中の場合、続きから書き込むための処理することになるので、
		   まずは前回書き込み中のセグメントファイル名を取得 */
		String segmentName = String.format("res%05d.bin", incomplete.segment_begin());
		LogUtil.d("csres", "checkDownloadResource:"+segmentName);
	   
		// 書き込み中のセグメントが残りのリストに無い(検証済みで外れた)場合は、CSVの確認結果のまま
		boolean found = false;
		// The scan runs over the whole list without stopping early. found only has to guarantee
		// that the while loop below meets a matching head before the list runs out, so get(0) is
		// never called on an empty list.
		for (int i = 0; i < remainDownloadList.size(); i++) {
			found |= remainDownloadList.get(i)._resName.equals(segmentName);
		}
		if (!found) {
			return;
		}

		long  unpackedSize = 0;
		while ( true )
		{
			LogUtil.d("csres", "remainDownloadList[0];"+(remainDownloadList.get(0))._resName) ;

			// Leading entries are dropped until the first one named after the segment that was
			// being written. Their sizes add up to the bytes already unpacked. With res00000.bin
			// (2,048 bytes) and res00001.bin (3,072 bytes) ahead of res00002.bin, unpackedSize ends
			// at 5,120 and the list starts at res00002.bin.
			if (remainDownloadList.get(0)._resName.equals(segmentName))
			{
				LogUtil.d("csres", "checkDownloadResource check") ;
				for (int i = 0; i < remainDownloadList.size(); i++) {
					LogUtil.d("csres", "remainDownloadList["+i+"];"+(remainDownloadList.get(i))._resName) ;
				}
				// 続きからのダウンロードのため、既ダウンロード分を現在のカウントに加える
				LogUtil.d("csres", "size:"+(unpackedSize)) ;
				_nowDownloadCnt		+= unpackedSize;
				// Progress counts are kept in KiB, so the byte total is shifted right by 10.
				// 5,120 bytes of finished segments on top of 1,024 bytes held give 6.
				_nowProgressCnt		= (int)(_nowDownloadCnt >> 10);
				return;
			}
			// Dropped rows are counted by their CSV _filesize alone; their files on disk are not
			// checked again here.
			unpackedSize = unpackedSize + remainDownloadList.get(0)._filesize;
			remainDownloadList.remove(0);
		}
	}
	
	/**
	 * 公式resファイルのインストール
	 */
	private void checkResource( String fname ) {
		// Opens fname with the unpacker and, when check on the Resource folder returns a node,
		// calls resegmentation on res00000.bin through res00003.bin from the external files root
		// into the Resource folder. It then runs the same free-space test as downloadResources and
		// shows the no-storage or download-size dialog; with a null node it finishes through
		// endProgressBar.
		unpack unpacker = new unpack();

		unpacker.open( fname );
   
		/* 前処理 */
		node incomplete = unpacker.check( _activity.getExternalFilesDir("Resource").getAbsolutePath() );
   
		if( incomplete != null ) {
			String.format("res%05d.bin", incomplete.segment_begin());
			 
			unpacker.resegmentation(
				_activity.getExternalFilesDir(null)+"/res00000.bin", _activity.getExternalFilesDir("Resource").getAbsolutePath(), false);
			unpacker.resegmentation(
				_activity.getExternalFilesDir(null)+"/res00001.bin", _activity.getExternalFilesDir("Resource").getAbsolutePath(), false);
			unpacker.resegmentation(
				_activity.getExternalFilesDir(null)+"/res00002.bin", _activity.getExternalFilesDir("Resource").getAbsolutePath(), false);
			unpacker.resegmentation(
				_activity.getExternalFilesDir(null)+"/res00003.bin", _activity.getExternalFilesDir("Resource").getAbsolutePath(), false);
	         	  
			// 空き容量チェック
			long fremain;
			// From Android Q on, the volume is found from getFilesDir and asked for allocatable
			// bytes; below that, the free space of the external files root is used. Any exception
			// sets fremain to 0, which picks the no-storage dialog whenever the remaining bytes
			// are zero or more.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
				try{
					StorageManager storageManager = _activity.getApplicationContext().getSystemService(StorageManager.class);
					fremain = storageManager.getAllocatableBytes(storageManager.getUuidForPath(_activity.getFilesDir()));
				}catch(Exception e){
					fremain = 0;
				}
			}else{
				fremain = _activity.getExternalFilesDir(null).getFreeSpace();
			}
			// 空き容量 > ダウンロードサイズ
			LogUtil.d("GPResourceCDNDownloader", "remain:"+fremain+" download:"+(_maxDownloadCnt-_nowDownloadCnt));
			// The test is <=, so equal figures count as too little: 500 bytes free with 500 bytes
			// left to fetch shows the no-storage dialog.
			if(fremain <= (_maxDownloadCnt-_nowDownloadCnt))
			{
				// 空き容量不足
				_activity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						createDialog(_activity,DIALOG_NOSTORAGE);
					}
				});
			}else
			{
					
				_activity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						createDialog(_activity,DIALOG_DOWNLOADSIZE);
					}
				});
			}
		} else {
			endProgressBar();
		}
	}
	
	/**
	 * フォルダを再帰的に削除する
	 */
	private boolean deleteDirectory(File dir) {
		// listFiles returns null for a plain file or an unreadable folder, which ends the
		// recursion. Children go first because File.delete removes only empty folders; their
		// results are ignored, so the return value reports only whether dir itself went.
		File[] files = dir.listFiles();
		if (files!=null) {
			for (File f : files) {
				deleteDirectory(f);
			}
		}
		return dir.delete();
	}
	
	/**
	*	ダウンロード完了
	*
	*	\param[in]	bSuccess	true:成功 false:失敗
	*	\param[in]	resDLErr	アプリ側でダイアログが表示するために必要な情報
	*	\param[in]	csvErrLine	CSVに関するエラーからの場合、エラーになった行の情報が入る
	*/
	private void downloadCompletion(boolean bSuccess, GPResDLErrorInfo resDLErr, ArrayList<GPResCSVInfo> csvErrLine)
	{
		// Success closes out through endProgressBar, which writes resver.dat; failure shows the
		// error dialog for resDLErr with no retry button.
		if(bSuccess)
			endProgressBar();
		else
			showErrorDialogWithCSVInfo(null, resDLErr, false);
	}
	
	/**
	 * ダウンロードリソース
	 */
	private void downloadResource(boolean bReTry)
	{
		// Called with false from the download-size dialog and with true from the retry buttons;
		// the flag is only passed on to GPResDL_CDN.
		if (remainDownloadList == null)
		{
			_activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					createDialog(_activity, DIALOG_ERROR);
				}
			});
			return;
		}
		// The in-progress dialog is posted before the list is checked. When this runs from a
		// dialog button on the UI thread, runOnUiThread executes it at once, so with an empty list
		// endProgressBar below dismisses it straight away.
		_activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				createDialog(_activity, DIALOG_NORMALRESOURCE);
			}
	    });
		
		if (remainDownloadList.size() > 0)
		{
			setProgressTitle(GPDownloadScene.GPSDK_PROGRESS_TITLE_DOWNLOAD, true);
			
			// GPResDL_CDN gets this object together with both lists as the same instances held
			// here, so any change either side makes to a list is seen by the other.
			GPResDL_CDN resDownloader = new GPResDL_CDN(_activity,this,uniqueResourceList, remainDownloadList,bReTry);
			
			resDownloader.execute();
		}
		else
		{
			endProgressBar();
		}
	}
	
	/**
	 * With reload true nothing happens; only false, as the CSV callback passes, runs the scan, the
	 * counter setup and the storage dialog.
	 */
	private void downloadResources( boolean reload )
	{
		if( !reload )
		{
			// ダウンロード対象と空き容量を確認してダイアログを表示する
			long [] dlState=new long[4];

			// Every path in prepareResourceDownload and parseResCSVFile that returns false first
			// sets its own type and kind here, and the error dialog reads them.
			GPResDLErrorInfo resDLErr = new GPResDLErrorInfo(GP_RESDL_ERRTYPE_UNKNOWN,GP_RESDL_ERRKIND_NO_KIND);
			if (!prepareResourceDownload(csvFilePath, dlState, resDLErr))
			{
				downloadCompletion(false,resDLErr,null);
				return;
			}
			
			long unique_size	= dlState[0];
			long dl_size		= dlState[1];
			long max_size		= dlState[2];
			long total_size		= dlState[3];
			LogUtil.d("GPResourceCDNDownloader", "dlState["+unique_size+","+dl_size+","+max_size+","+total_size+"]");
			for (int i = 0; i < uniqueResourceList.size() ; i++) {
				LogUtil.d("GPResourceCDNDownloader", "uniqueResourceList["+i+"] name:"+uniqueResourceList.get(i)._resName+" size:"+uniqueResourceList.get(i)._filesize);
			}
			for (int i = 0; i < remainDownloadList.size() ; i++) {
				LogUtil.d("GPResourceCDNDownloader", "remainDownloadList["+i+"] name:"+remainDownloadList.get(i)._resName+" size:"+remainDownloadList.get(i)._filesize);
			}
			
			// Bytes are kept as long, progress in KiB. With CSV sizes 1,000, 2,000 and 3,000 and
			// only the 2,000-byte file intact, max is 6,000, now is 2,000, the progress maximum is
			// 5 (6,000 >> 10) and current progress is 1.
			_maxDownloadCnt = max_size;
			_nowDownloadCnt = max_size - total_size;
			_maxProgressCnt = (int)(max_size >> 10);
			_nowProgressCnt = (int)((max_size - total_size) >> 10);
			
			// This runs after the counts are set from the CSV scan and adds the segments already
			// unpacked when a segment was being written. The free-space check below therefore uses
			// the resumed figures.
			checkDownloadResource(_activity.getExternalFilesDir("Resource") + "/csres.node.bin" );
	
			// 空き容量チェック
			long fremain = 0;
			// The same free-space measure as in checkResource, but the allocatable-bytes query is
			// used from Android P on; an exception again sets fremain to 0.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				try {
					StorageManager storageManager = _activity.getApplicationContext().getSystemService(StorageManager.class);
					fremain = storageManager.getAllocatableBytes(storageManager.getUuidForPath(_activity.getFilesDir()));
				} catch (Exception e) {
					fremain = 0;
				}
			} else {
				fremain = _activity.getExternalFilesDir(null).getFreeSpace();
			}
			LogUtil.d("GPResourceCDNDownloader", "remain:"+fremain+" download:"+(_maxDownloadCnt-_nowDownloadCnt));
			if( fremain <= (_maxDownloadCnt-_nowDownloadCnt))
			{
				// 空き容量不足
				_activity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						createDialog(_activity,DIALOG_NOSTORAGE);
					}
				});
			}else
			{
				_activity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						createDialog(_activity,DIALOG_DOWNLOADSIZE);
					}
				});
			}
		}
	}
	
	/**
	 * ダウンロードリストCSVを取得する
	 */
	private void getDownloadCSV( String url )
	{
		// Set before the url check, so even the error path leaves it pointing at downloadlist.csv
		// in the Resource folder, the path downloadResources later parses.
		csvFilePath = _activity.getExternalFilesDir("Resource").getPath() + "/downloadlist.csv";
		
		// A null or empty url shows the UNKNOWN error dialog without retry and sends no request.
		if( url==null || url.length()<=0 )
		{
			showErrorDialogWithErrorType(GP_RESDL_ERRTYPE_UNKNOWN,GP_RESDL_ERRKIND_NO_KIND);
		}
		else
		{
			// Any non-empty response body is written unchanged to csvFilePath, whatever its
			// content. A null or empty body shows the UNKNOWN error. onResponse returns true on
			// every path.
			GPNetworkListenerIF callBack = new GPNetworkListenerIF() {
				@Override
				public boolean onResponse(GPNetworkRequest request) {
					byte[]	data	= request.getResponseData();
					if (data != null && data.length > 0){
						FileOutputStream fileOut= null;
						BufferedOutputStream bos = null;
						try {
							fileOut= new FileOutputStream(csvFilePath);
							bos = new BufferedOutputStream(fileOut);
							
							bos.write(data);						
							bos.flush();
			
						} catch (Exception e) {
							// 保存失敗
							showErrorDialogWithErrorType(GP_RESDL_ERRTYPE_WRITE,GP_RESDL_ERRKIND_NO_KIND);
							return true;
						} finally {
							// bos.flush has already pushed the bytes, so the file is complete
							// before either close; exceptions from the closes are swallowed.
							try{
								if ( fileOut!= null){fileOut.close(); }
								if ( bos != null) { bos.close(); }
							} catch (Exception e){}
						}

						// A failed write has stopped above with its own dialog, so only a fully
						// written file is parsed.
						File file = new File(csvFilePath);
						if(file.exists()){
							// ファイルがある場合
							downloadResources(false);
						} else {
							// ファイルの保存に失敗した
							showErrorDialogWithErrorType(GP_RESDL_ERRTYPE_UNKNOWN, GP_RESDL_ERRKIND_NO_KIND);
						}
					}else{
						// WEB上のCSVがない
						showErrorDialogWithErrorType(GP_RESDL_ERRTYPE_UNKNOWN, GP_RESDL_ERRKIND_NO_KIND);
					} 
					return true;
				}
			};				
			// The request uses the parameter url, which shadows the url field; the field is not
			// changed here.
			_activity.getController().requestTransUriGet(callBack, url);
		}
	}
	/**
	*	CSVファイルを解析して、配列に入れる
	*
	*	\param[in]	path	CSVファイルのパス
	*	\param[in]	resDLErr	エラー情報
	*	\return		成功時は配列を返し、失敗時はnullを返す
	*/
	private ArrayList<GPResCSVInfo> parseResCSVFile( String path, GPResDLErrorInfo resDLErr )
	{
		// Reads the file as UTF-8 line by line into one buffer, each line ended by "\n". Any read
		// or open failure sets READ and returns null.
		StringBuffer	content_buffer	= new StringBuffer();
		FileInputStream file_input		= null;
		BufferedReader buffered_reader	= null;
		
		try{
			file_input		= new FileInputStream(new File(path));
			buffered_reader	= new BufferedReader(new InputStreamReader(file_input,"UTF-8"));
			String line;
			while((line=buffered_reader.readLine()) != null){
				content_buffer.append(line + "\n");
			}
			
		}catch(Exception ex){
			resDLErr.set(GP_RESDL_ERRTYPE_READ,GP_RESDL_ERRKIND_NO_KIND);
			return null;
		}finally{
			try{
				if (file_input != null) {file_input.close();}
				if (buffered_reader != null) {buffered_reader.close();}
			}catch(Exception ex2){}
		}
		
		// split drops trailing empty strings, so a final newline adds no row, but a blank line
		// between rows becomes a row of its own. An empty file yields one empty-string element, so
		// result_dat then holds one row, not none.
		String lines[]						= content_buffer.toString().split("\n");
		ArrayList<GPResCSVInfo> result_dat	= new ArrayList<GPResCSVInfo>();
		for (int i = 0; i < lines.length; i++)
		{
			// 行番号は1始まり
			int line_number = i + 1;
			LogUtil.d("csres", "line "+line_number+" "+lines[i]);
			result_dat.add(new GPResCSVInfo(url,lines[i],line_number));
		}
		
		if( result_dat.isEmpty() )
		{
			resDLErr.set(GP_RESDL_ERRTYPE_CSV,GP_RESDL_ERRKIND_CSV_FORMAT);
			return null;
		}
		
		return result_dat;
	}
	
	/**
	*	DL対象かチェックする
	*
		\param[in]		CSVパス
		\param[out]		0 -> ユニークモジュール数
						1 -> 残モジュール数
						2 -> DL対象の最大サイズ合計
						3 -> 未ダウンロード分のサイズ合計
		\param[in]		エラー情報
	*	\return		true:DL続行可能 false:致命的なエラー
	*/
	private boolean prepareResourceDownload(String file_path, long [] dl_state, GPResDLErrorInfo resDLErr)
	{
		// Fills dl_state and both lists. It fails on a parse error or a repeated resource name.
		// Otherwise it checks every row's file in the Resource folder, deletes mismatches and
		// drops matches from the list still to fetch.
		ArrayList<GPResCSVInfo> parseResult = parseResCSVFile(file_path,resDLErr);
		if( parseResult==null )
		{
			return(false);
		}
		
		//|---重複チェック
		long sum_file_size = 0;
		// The map is keyed by row index and searched by value, so each name is compared with every
		// earlier one, about n²/2 comparisons for n rows. Names match exactly, case included: rows
		// a, b, a fail at the third with DOUBLE_RESNAME.
		Map<Integer,String>	dupliCheckMap = new HashMap<Integer,String>();
		for (int i = 0; i < parseResult.size(); i++)
		{
			GPResCSVInfo test_res = parseResult.get(i);
			
			if( dupliCheckMap.containsValue(test_res._resName))
			{
				//モジュール名重複エラー
				resDLErr.set(GP_RESDL_ERRTYPE_CSV,GP_RESDL_ERRKIND_CSV_DOUBLE_RESNAME);
				return(false);
			}
			else
			{
				dupliCheckMap.put(i, test_res._resName);
			}
			sum_file_size += test_res._filesize;
		}
		// uniqueResourceList becomes the parsed list itself, so it still holds every row,
		// csres.node.bin and verified files included.
		uniqueResourceList = parseResult;

		// Rows are appended to whatever remainDownloadList already holds; the constructor leaves
		// it empty.
		for (int i = 0; i < parseResult.size(); i++) {
			remainDownloadList.add(parseResult.get(i));
		}
		
		//|---先頭のcsres.node.binはダウンロード対象から外す
		GPResCSVInfo resCsInfoFirstElement = remainDownloadList.get(0);
		// Only a csres.node.bin in the first row is taken out; the same name further down would
		// stay. Its size still counts in sum_file_size, and in total_size unless its file verifies
		// below.
		if (resCsInfoFirstElement._resName.equals("csres.node.bin"))
		{
			remainDownloadList.remove(resCsInfoFirstElement);
		}
		
		long total_size = sum_file_size;
		
		if( parseResult.size() > 0)
		{
			for (int i = 0; i < parseResult.size(); i++)
			{
				boolean mismatch = false;
				int nError		= 0;
				GPResCSVInfo fi	= parseResult.get(i);
				
				// Each CSV row is looked up by name directly under the Resource folder; a missing
				// file leaves the row in remainDownloadList and its size in total_size.
				String f_path =	_activity.getExternalFilesDir("Resource").getPath() + "/" + fi._resName;
				File file	= new File(f_path);
				if (file.exists())
				{
					// サイズのチェック
					long length = file.length();
					// A size mismatch skips the CRC read. nError is 1 for size, and 2 for a CRC
					// mismatch or a read failure; it only appears in the log line.
					if (length != fi._filesize) { mismatch = true; nError = 1 ;}
					
					// ファイルCRCとCSV CRCを比較
					if (mismatch == false)
					{
						InputStream is					= null;
						CheckedInputStream check		= null;
						try
						{
							is		= new FileInputStream(file);
							check	= new CheckedInputStream(is, new CRC32());
							byte[]	tmp		= new byte[1024];
							// Reads 1,024-byte chunks until read returns -1. CheckedInputStream
							// feeds every byte read into the CRC32, so getValue covers the whole
							// file as an unsigned 32-bit value held in a long, compared with _crc.
							int		len		= tmp.length;
							while (0 <= check.read(tmp, 0, len));
							if (check.getChecksum().getValue() != fi._crc)
							{
								mismatch = true; nError=2;
							}
						}
						catch (Exception ex) { mismatch = true; nError=2; }
						finally { if (check != null) {try { check.close(); }catch (Exception ex2) { }} }
					}
					
					if (mismatch)
					{
						// A mismatched file is deleted but its row stays in remainDownloadList, so
						// it is fetched again. A failed delete is only logged.
						boolean removed = file.delete();
						LogUtil.d("csres", "remove old resource. "+fi._resName+" chk="+nError+" remove="+removed);
					}
					else
					{
						// 保存済みリソースは除いていく
						total_size = total_size - length;
						
						// total_size drops by the on-disk length, which equals _filesize after the
						// size test. remove matches by equals; for a csres.node.bin already taken
						// out above it removes nothing.
						remainDownloadList.remove(fi);
						LogUtil.d("csres", "remove to downloadlist "+fi._resName+"("+fi._filesize+","+f_path+")");
					}
				}
			}
		}
		
		// With three rows, one of them verified: [3, 2, sum of all sizes, sum of the two
		// unverified sizes]. The count in [1] is taken before checkDownloadResource drops any
		// leading rows.
		dl_state[0] = uniqueResourceList.size();
		dl_state[1] = remainDownloadList.size();
		dl_state[2] = sum_file_size;
		dl_state[3] = total_size;
		return(true);
	}
		
	/**
	*	ダイアログを表示が必要なエラーがある場合に使用する。
	*	
	*
	*	\param[in]	csvInfo	CSVに関するエラーの時、場所の特定が必要なのでこのパラメータがいる
	*	\param[in]	resDLErr	エラーダイアログ出すのに必要な情報が詰まっている
	*	\param[in]	canRetry	リトライ可能時にTRUE
	*/
	private void showErrorDialogWithCSVInfo(GPResCSVInfo csvInfo,GPResDLErrorInfo resDLErr,boolean canRetry)
	{
		// The dialog is built inside runOnUiThread, so this may be called from any thread; the
		// three arguments are captured as they are at call time.
		_activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				createDialog(_activity, csvInfo, resDLErr, canRetry);
			}
	    });
	}
	
	/**
	 * ↑のラッパ
	 * @param errorType
	 * @param errorKind
	 */
	private void showErrorDialogWithErrorType(int errorType, int errorKind)
	{
		// Builds a fresh error info with no CSV row and no retry button.
		showErrorDialogWithCSVInfo(null,new GPResDLErrorInfo(errorType,errorKind),false);
	}
	
	public void setProgressTitle(int mode, boolean isDLL)
	{
		// _downLoadScene is set only in resDownload, so before that this does nothing.
		if (_downLoadScene != null)
		{
			_downLoadScene.setProgressTitle(mode, isDLL);
		}
	}
		
	/**
	 * ダイアログ生成(リソースダウンロード種別)
	 * @param activity
	 * @param mode
	 */
	public void createDialog(GPActivity activity,int mode)
	{
		// すでに出ているダイアログを片づける
		if( _dialog != null )
		{
			_dialog.dismiss();
		}
		
		// Only one dialog lives in _dialog. Button handlers and endProgressBar dismiss whatever it
		// holds when they run, which after this line is the new dialog.
		_dialog = new GPCustomDialog(activity);
	

		String strTitle = "";
		String strMsg;
		
	
		//画面サイズを取得
		int width;
		// From Android R the current window bounds give the width; earlier versions read the
		// default display's metrics.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
			width = _activity.getWindowManager().getCurrentWindowMetrics().getBounds().width();
		}else{
			DisplayMetrics dm = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			width = dm.widthPixels;
	    }
	
		// Sizes are designed for a 750-pixel-wide screen and scaled by rate. At 1,080 pixels rate
		// is 1.44, so the 15-pixel margin becomes 21 and a 300-pixel-wide image 432.
		float rate			= width / 750f;
		// This bitmap is decoded only to size the title image; the picture actually shown is set
		// in each case below.
		Bitmap bmp			= BitmapFactory.decodeResource(activity.getResources(), R.drawable.gpsdk_14_203);
		LinearLayout.LayoutParams pm= new LinearLayout.LayoutParams((int)(bmp.getWidth()*rate), (int)(bmp.getHeight()*rate));
		pm.gravity = Gravity.CENTER;
		pm.topMargin = (int)(15*rate);
	
		View view = activity.getLayoutInflater().inflate(R.layout.gpsdk_titleimage_dialog_view, null);
	
		ImageView tImage = view.findViewById(R.id.dialog_image_title);
		tImage.setLayoutParams(pm);
	
		TextView text = view.findViewById(R.id.dialog_image_msg);
	
	
		text.setPadding( (int)(10*rate),(int)(30*rate),(int)(10*rate),(int)(30*rate));
	
		
		// レイアウト丸ごとさし替え
		LinearLayout rootLayout= new LinearLayout(activity);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.setBackgroundResource(R.drawable.gpsdk_14_000);
		rootLayout.addView(view);
	
		//ボタンをタイトルの下に配置
		LinearLayout buttonLayout = new LinearLayout(activity);
		ViewGroup.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonLayout.setLayoutParams(param);
	
	
	
		// Each case sets strTitle and strMsg and fills buttonLayout; DIALOG_ERROR and any mode
		// without its own case use the error layout.
		switch(mode)	// ダイアログ切り替え
		{
			case DIALOG_RESOURCESELECT:
			{
				// リソース種別選択

				tImage.setImageResource(R.drawable.gpsdk_14_209);
			
				strTitle = "";
				strMsg = "高画質版でプレイするためには追加ダウンロードが必要です。";
			
				buttonLayout.setOrientation(LinearLayout.VERTICAL);
				Button light_button = new Button(activity);
			
				light_button.setBackgroundResource(R.drawable.gpsdk_17_001);
			
				light_button.setOnClickListener(new OnClickListener(){
			
					@Override
					public void onClick(View v) {
						_dialog.dismiss();
			
						// 軽量版
						SharedPreferences preference = _activity.getSharedPreferences("resmode", GPActivity.MODE_PRIVATE);
						Editor editor = preference.edit();
						editor.putInt("mode", 2);
						editor.commit();
			
						// The count request is fire-and-forget. Its response code and exceptions
						// are only logged, and the flow goes on to the light-resource dialog
						// without waiting for it.
						ExecutorService countExecutor = Executors.newSingleThreadExecutor();
						countExecutor.submit( new Runnable(){
			
							@Override
							public void run() {
								HttpURLConnection connection = null;
			
								try {
									String urlName = GPPlayStorage.getIns().getStr( GPPlayS.SITE_URL );
									urlName = urlName + "exapi/dl/count/";
			
									URL url = new URL(urlName + GPInfoStorage.appID + "/low/");
									// The cast throws for a SITE_URL that is not https; the catch
									// below logs it like any other failure.
									connection = (HttpsURLConnection) url.openConnection();
			
									// リクエストに必要な設定を行う
									connection.setRequestMethod("GET");
									connection.setRequestProperty("User-Agent", GPSysStorage.userAgent);
									connection.setConnectTimeout(60000);
									connection.setReadTimeout(60000);
			
									// 接続
									connection.connect();
									int responseCode = connection.getResponseCode();
									if ( responseCode != HttpURLConnection.HTTP_OK) {
			
										LogUtil.e("GPResourceCDNDownloader", "connect error["+responseCode+"]") ;
										return;
									}
									LogUtil.d("GPResourceCDNDownloader", "connect ok!") ;
			
								}
								catch (Exception ex) {
									LogUtil.e("GPResourceCDNDownloader", ex.toString()) ;
								}
								finally {
									if (connection != null) {
										connection.disconnect();
									}
								}
							}
						});
						// 送信が終われば待機スレッドを残さない
						countExecutor.shutdown();
			
			
						// The light-resource dialog's only button calls endProgressBar, which
						// writes resver.dat, so choosing light finishes the resource step with no
						// download.
						_activity.runOnUiThread( new Runnable(){
							@Override
							public void run() {
								createDialog(_activity, DIALOG_LIGHTRESOURCE);
							}
						});
					}
				});
			
			
				bmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.gpsdk_17_001);
			
				LinearLayout.LayoutParams p2	= new LinearLayout.LayoutParams((int)(bmp.getWidth()*rate), (int)(bmp.getHeight()*rate));
				p2.setMargins((int)(15*rate), 0, (int)(15*rate), 0);
				light_button.setLayoutParams(p2);
				buttonLayout.addView(light_button);
			
			
				FrameLayout fLayout = new FrameLayout(_activity);
				Button high_button = new Button(activity);
			
				high_button.setBackgroundResource(R.drawable.gpsdk_17_002);
			
				high_button.setOnClickListener(new OnClickListener(){
			
					@Override
					public void onClick(View v) {
						_dialog.dismiss();
			
						// 高画質版
						SharedPreferences preference = _activity.getSharedPreferences("resmode", GPActivity.MODE_PRIVATE);
						Editor editor = preference.edit();
						// Stores 1, which resDownload later treats like any unknown value: it
						// fetches the CSV directly.
						editor.putInt("mode", 1);
						editor.commit();
			
						ExecutorService countExecutor = Executors.newSingleThreadExecutor();
						countExecutor.submit( new Runnable(){
			
							@Override
							public void run() {
								HttpURLConnection connection = null;
			
								try {
									String urlName = GPPlayStorage.getIns().getStr( GPPlayS.SITE_URL );
									urlName = urlName + "exapi/dl/count/";
			
									URL url = new URL(urlName + GPInfoStorage.appID + "/high/");
									connection = (HttpsURLConnection) url.openConnection();
			
									// リクエストに必要な設定を行う
									connection.setRequestMethod("GET");
									connection.setRequestProperty("User-Agent", GPSysStorage.userAgent);
									connection.setConnectTimeout(60000);
									connection.setReadTimeout(60000);
			
									// 接続
									connection.connect();
									int responseCode = connection.getResponseCode();
									if ( responseCode != HttpURLConnection.HTTP_OK) {
			
										LogUtil.e("GPResourceCDNDownloader", "connect error["+responseCode+"]") ;
										return;
									}
									LogUtil.d("GPResourceCDNDownloader", "connect ok!") ;
			
								}
								catch (Exception ex) {
									LogUtil.e("GPResourceCDNDownloader", ex.getMessage()) ;
								}
								finally {
									if (connection != null) {
										connection.disconnect();
									}
								}
							}
						});
						// 送信が終われば待機スレッドを残さない
						countExecutor.shutdown();
			
						// url here is the field, the base plus "Resource/", so this builds the
						// same CSV path resDownload builds for mode 1; with resourceVer 2 it ends
						// in "/2/normal/downloadlist.csv".
						getDownloadCSV(url + GPInfoStorage.appCode + "/" + resourceVer + "/normal/downloadlist.csv");
					}
				});
				bmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.gpsdk_17_002);
				high_button.setLayoutParams(new FrameLayout.LayoutParams((int)(bmp.getWidth()*rate), (int)(bmp.getHeight()*rate)));
			
			
				fLayout.addView(high_button);
			
				// resourceSize is a byte count from setResourceSize, shown in GiB with two
				// decimals: 1,610,612,736 bytes read "1.50GB". Unless the setter ran it stays 0
				// and reads "0.00GB".
				double resourceSizeGigabyte = resourceSize / 1024f / 1024f / 1024f;
				TextView textDownSize = new TextView(_activity);
				textDownSize.setText(String.format("%3.2f",(resourceSizeGigabyte)) + "GB");
				textDownSize.setTextColor(Color.WHITE);
				textDownSize.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
				textDownSize.setPadding( 0,0,0, (int)(55*rate));
				// The size is truncated to a whole number of dip, unlike the note text below: at
				// rate 1.44 it is 17 dip rather than 17.28.
				textDownSize.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(int)(12*rate));
				// The label gets the button's size inside the same FrameLayout, so it lies over
				// the button; bottom gravity plus the 55*rate bottom padding place it near the
				// button's lower edge.
				FrameLayout.LayoutParams textSizeParam = new FrameLayout.LayoutParams((int)(bmp.getWidth()*rate) , (int)(bmp.getHeight()*rate));
				textDownSize.setLayoutParams(textSizeParam);
			
				fLayout.addView(textDownSize);
			
				LinearLayout.LayoutParams p3 = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				p3.topMargin = ((int)(15*rate));
				p3.gravity = Gravity.CENTER;
			
				fLayout.setLayoutParams(p3);
				buttonLayout.addView(fLayout);
			
			
				// 注意書きのテキスト
			
				TextView noteText = new TextView(activity);
			
				noteText.setText("※軽量版、高画質版どちらを選んでも演出数や演出内容に違いはありません");
				noteText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12*rate);
				noteText.setTextColor(Color.WHITE);
				noteText.setPadding( (int)(10*rate), (int)(30*rate), (int)(10*rate), (int)(30*rate));
				buttonLayout.addView(noteText);
				
				buttonLayout.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
				break;
			}
			case DIALOG_APPLICLOSE:			// アプリ終了
				strTitle = "アプリ終了";
				strMsg	 = "問題が発生したのアプリケーションを終了します。";
			
			
				tImage.setImageResource(R.drawable.gpsdk_14_209);
				buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
				Button btn = new Button(activity);
				btn.setBackgroundResource(R.drawable.gpsdk_14_002);
				btn.setOnClickListener(new OnClickListener(){
			
					@Override
					public void onClick(View v) {
						// 閉じる
						_dialog.dismiss();
						_activity.finish();
					}
			
				});
				bmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.gpsdk_14_002a);
				LinearLayout.LayoutParams p2	= new LinearLayout.LayoutParams((int)(bmp.getWidth()*rate), (int)(bmp.getHeight()*rate));
				p2.setMargins((int)(15*rate), 0, (int)(15*rate), 0);
				btn.setLayoutParams(p2);
				buttonLayout.addView(btn);
				buttonLayout.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
				 
				break;
			case DIALOG_DOWNLOADSIZE:		// ダウンロード容量表示
				double remainSizeGigabyte;
				
				// Shows the bytes still to fetch, max minus now, in GiB: 2,147,483,648 remaining
				// bytes read "2.00GB".
				remainSizeGigabyte = (double)((_maxDownloadCnt-_nowDownloadCnt) / 1024f / 1024f / 1024f);
				strMsg = String.format("%3.2f",(remainSizeGigabyte)) + "GB";
				strMsg += "のリソースファイルをダウンロードしますか？";
				strMsg += "\n(大容量通信を行うためWi-Fiへの接続をお奨めします)";
				strTitle = "ダウンロード";
			
				tImage.setImageResource(R.drawable.gpsdk_14_209);
				buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
				btn = new Button(activity);
				btn.setBackgroundResource(R.drawable.gpsdk_14_005);
				btn.setOnClickListener(new OnClickListener(){
			
					@Override
					public void onClick(View v) {
						_dialog.dismiss();
						// Confirming starts the transfer without the retry flag; the second button
						// below finishes the activity instead.
						downloadResource(false);
					}
			
				});
				bmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.gpsdk_14_005a);
				p2	= new LinearLayout.LayoutParams((int)(bmp.getWidth()*rate), (int)(bmp.getHeight()*rate));
				p2.setMargins((int)(15*rate), 0, (int)(15*rate), 0);
				btn.setLayoutParams(p2);
				buttonLayout.addView(btn);
			
				btn = new Button(activity);
				btn.setBackgroundResource(R.drawable.gpsdk_14_006);
				btn.setOnClickListener(new OnClickListener(){
			
					@Override
					public void onClick(View v) {
						// 閉じる
						_dialog.dismiss();
						_activity.finish();
					}
			
				});
				bmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.gpsdk_14_006a);
				p2	= new LinearLayout.LayoutParams((int)(bmp.getWidth()*rate), (int)(bmp.getHeight()*rate));
				p2.setMargins((int)(15*rate), 0, (int)(15*rate), 0);
				btn.setLayoutParams(p2);
				buttonLayout.addView(btn);
			
				buttonLayout.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
			
				break;
			case DIALOG_NOSTORAGE:			// 空き容量不足
			{
				// The first figure is the whole CSV total and the second, shown as the shortfall,
				// is max minus now. With 3 GiB in total and 1 GiB verified it reads 3.00GB and
				// 2.00GB; free space itself does not enter the message.
				long totalSize =  _maxDownloadCnt;
				remainSizeGigabyte = (double)((totalSize - _nowDownloadCnt) / 1024f / 1024f / 1024f);
				strMsg = String.format("%3.2f",(totalSize / 1024f / 1024f / 1024f)) + "GBのファイルをダウンロードするのに";
				strMsg += "端末の空き容量が" + String.format("%3.2f",(remainSizeGigabyte)) + "GB不足しています。\n";
			
				strMsg += "不要なアプリやデータを削除してから再度起動してください。";
				strTitle = "空き容量エラー";
			
				tImage.setImageResource(R.drawable.gpsdk_14_209);
				buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
				btn = new Button(activity);
				btn.setBackgroundResource(R.drawable.gpsdk_14_002);
				btn.setOnClickListener(new OnClickListener(){
			
					@Override
					public void onClick(View v) {
						// 閉じる
						_dialog.dismiss();
						_activity.finish();
					}
				});
				bmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.gpsdk_14_002a);
				p2	= new LinearLayout.LayoutParams((int)(bmp.getWidth()*rate), (int)(bmp.getHeight()*rate));
				p2.setMargins((int)(15*rate), 0, (int)(15*rate), 0);
				btn.setLayoutParams(p2);
				
				buttonLayout.addView(btn);
				buttonLayout.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);

				break;
			}
			case DIALOG_DOWNLOADFAILURE:	// ダウンロード失敗
				strTitle = "ダウンロード失敗";
				strMsg = "ファイルのダウンロードに失敗しました。ファイルを再ダウンロードしますか？";
			
				tImage.setImageResource(R.drawable.gpsdk_14_209);
				buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
				btn = new Button(activity);
				btn.setBackgroundResource(R.drawable.gpsdk_14_005);
				btn.setOnClickListener(new OnClickListener(){
			
					@Override
					public void onClick(View v) {
						// 閉じる
						_dialog.dismiss();
						// Retry passes true, and downloadResource restarts with remainDownloadList
						// as it stands.
						downloadResource(true);
					}
			
				});
				bmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.gpsdk_14_005a);
				p2	= new LinearLayout.LayoutParams((int)(bmp.getWidth()*rate), (int)(bmp.getHeight()*rate));
				p2.setMargins((int)(15*rate), 0, (int)(15*rate), 0);
				btn.setLayoutParams(p2);
				buttonLayout.addView(btn);
			
				btn = new Button(activity);
				btn.setBackgroundResource(R.drawable.gpsdk_14_002);
				btn.setOnClickListener(new OnClickListener(){
			
					@Override
					public void onClick(View v) {
						// 閉じる
						_dialog.dismiss();
						_activity.finish();
					}
			
				});
				bmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.gpsdk_14_006a);
				p2	= new LinearLayout.LayoutParams((int)(bmp.getWidth()*rate), (int)(bmp.getHeight()*rate));
				p2.setMargins((int)(15*rate), 0, (int)(15*rate), 0);
				btn.setLayoutParams(p2);
				buttonLayout.addView(btn);
			
				buttonLayout.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
			
				break;
			case DIALOG_LIGHTRESOURCE:			// 軽量版選択時
				strTitle = "";
				strMsg = "高画質版に切り替える場合には一度アプリを削除した上で高画質版データをダウンロードしてください";
			
				tImage.setImageResource(R.drawable.gpsdk_14_209);
				buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
				btn = new Button(activity);
				btn.setBackgroundResource(R.drawable.gpsdk_14_028);
				btn.setOnClickListener(new OnClickListener(){
			
					@Override
					public void onClick(View v) {
						_dialog.dismiss();
						// Closing this message ends the resource step through endProgressBar
						// without any download.
						endProgressBar();
					}
				});
				bmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.gpsdk_14_028);
				p2	= new LinearLayout.LayoutParams((int)(bmp.getWidth()*rate), (int)(bmp.getHeight()*rate));
				p2.setMargins((int)(15*rate), 0, (int)(15*rate), 0);
				btn.setLayoutParams(p2);
				buttonLayout.addView(btn);
				buttonLayout.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
			
				break;
			case DIALOG_NORMALRESOURCE:			// ダウンロード中
				strTitle = "";
				strMsg = "追加データをダウンロード中です";
				 
				// The static isLight flag, set through setIsLight, chooses the longer message.
				if( GPInfoStorage.isLight ){
					strMsg = "高画質版の追加データをダウンロード中です\n\n";
					strMsg += "軽量版に切り替える場合には一度アプリを削除し再ダウンロードしてください";
				}

				tImage.setImageResource(R.drawable.gpsdk_14_209);
				buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
				// No button is added, so this dialog stays until another createDialog call or
				// endProgressBar dismisses it.
				buttonLayout.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
			
				break;
			case DIALOG_ERROR:
			default:
				strTitle = "エラー";
				strMsg = "アプリ内でエラーが発生しました。アプリを終了します。";
			
				tImage.setImageResource(R.drawable.gpsdk_14_209);
				buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
				btn = new Button(activity);
				btn.setBackgroundResource(R.drawable.gpsdk_14_002);
				btn.setOnClickListener(new OnClickListener(){
			
					@Override
					public void onClick(View v) {
						// 閉じる
						_dialog.dismiss();
						_activity.finish();
					}
				});
				bmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.gpsdk_14_002a);
				p2	= new LinearLayout.LayoutParams((int)(bmp.getWidth()*rate), (int)(bmp.getHeight()*rate));
				p2.setMargins((int)(15*rate), 0, (int)(15*rate), 0);
				btn.setLayoutParams(p2);
				buttonLayout.addView(btn);
				buttonLayout.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
				break;
			};
	
		// Title and message share one TextView; an empty title leaves a leading blank line.
		text.setText(strTitle + "\n" + strMsg);
	
		// 余白追加
		rootLayout.addView(buttonLayout);
		rootLayout.setPadding((int)(30*rate),(int)(30*rate),(int)(30*rate),(int)(30*rate));
		rootLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	
	
		// requestFeature must come before setContentView, or Android throws. The transparent
		// window background lets rootLayout's drawable and padding form the visible frame.
		_dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	
		_dialog.getWindow().setBackgroundDrawable(  new ColorDrawable(0x00000000));
	
		_dialog.setContentView(rootLayout);
		_dialog.show();
	 }
		
	
   // ダイアログ生成(ダウンロードエラー)
   
	public void createDialog(GPActivity activity, GPResCSVInfo csvInfo,GPResDLErrorInfo resDLErr,boolean canRetry)
	{
		// すでに出ているダイアログ(ダウンロード中など)を片づける
		if( _dialog != null ) _dialog.dismiss();
		_dialog = new GPCustomDialog(activity);
		
		
		String strTitle = "";
		String strMsg;
	
		//画面サイズを取得
		int width;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
			width = _activity.getWindowManager().getCurrentWindowMetrics().getBounds().width();
		}else{
			DisplayMetrics dm = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			width = dm.widthPixels;
	    }
	
		float rate			= width / 750f;
		Bitmap bmp			= BitmapFactory.decodeResource(activity.getResources(), R.drawable.gpsdk_14_203);
		LinearLayout.LayoutParams pm= new LinearLayout.LayoutParams((int)(bmp.getWidth()*rate), (int)(bmp.getHeight()*rate));
		pm.gravity = Gravity.CENTER;
		
		View view = activity.getLayoutInflater().inflate(R.layout.gpsdk_titleimage_dialog_view, null);
	
		ImageView tImage = view.findViewById(R.id.dialog_image_title);
		tImage.setLayoutParams(pm);
	
		TextView text = view.findViewById(R.id.dialog_image_msg);
	
	
		text.setPadding( (int)(10*rate),(int)(30*rate),(int)(10*rate),(int)(30*rate));
		
		
		// レイアウト丸ごとさし替え
		LinearLayout rootLayout= new LinearLayout(activity);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.setBackgroundResource(R.drawable.gpsdk_14_000);
		rootLayout.addView(view);
	
		//ボタンをタイトルの下に配置
		LinearLayout buttonLayout = new LinearLayout(activity);
		ViewGroup.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonLayout.setLayoutParams(param);

		// エラー内容
		int errorType = ((resDLErr!=null) ? resDLErr.errorType : GP_RESDL_ERRTYPE_UNKNOWN);
		String errorCode = null;
		// CSV errors and UNKNOWN fall to the default branch with code 999. READ, WRITE, FILEBREAK,
		// NO_SPACE and TOHALL show no code, and COMMUN gets 402 or 403.
		switch(errorType)
		{
		case GP_RESDL_ERRTYPE_FILEBREAK:
			strMsg = "データが破損しています。再度ダウンロードしてください。";
			break;
		case GP_RESDL_ERRTYPE_WRITE:
			strMsg = "保存先への書き込みに失敗しました。\nアプリを終了して、不要なアプリを削除してから再度、プレイをしてください。";
			break;
		case GP_RESDL_ERRTYPE_READ:
			strMsg = "データの読み込みに失敗しました。";
			break;
		case GP_RESDL_ERRTYPE_COMMUN:
			// canRetry picks the code: 402 when the retry button is offered, 403 when it is not.
			errorCode = canRetry ? "402" : "403";
			
			strMsg = "通信に失敗しました。電波の良いところで再度実行していただけますようお願いいたします。";
			break;
		case GP_RESDL_ERRTYPE_NO_SPACE:
			strMsg = "データの保存に失敗しました。\nホールアプリのファイル管理画面にて不要なグリパチファイルを削除するか、アプリを終了して、不要なアプリを削除してから再度、プレイをしてください。";
			break;
		case GP_RESDL_ERRTYPE_TOHALL:
			strMsg = "リソースダウンロードに失敗しました。電波の良いところで再度実行していただけますようお願いいたします。";
			break;
		default:
			errorCode = "999";
			strMsg = "アプリ内で想定外のエラーが発生しました。";
			break;
		};
		
		String markError = "";
		if( csvInfo!=null && csvInfo._lineNum>0 )
		{
			StringBuilder sb = new StringBuilder();
			
			sb.append(""+csvInfo._lineNum);
			if( resDLErr.errorType == GP_RESDL_ERRTYPE_FILEBREAK )
			{
				sb.append(String.format("%s,%d", sb.toString(), resDLErr.errorKind ));
			}
			
			markError = sb.toString();
		}
		
		// A code becomes a prefixed label placed directly after the empty title; without one the
		// label is an empty string.
		if( (errorCode != null) )
			errorCode =  "エラーコード：" + errorCode;
		else
			errorCode = "";
		
		// With canRetry the first button calls downloadResource(true), which reopens the
		// in-progress dialog and resumes with the remaining list; the second finishes the
		// activity.
		if( canRetry )
		{
			tImage.setImageResource(R.drawable.gpsdk_14_209);
			buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
			Button btn = new Button(activity);
			btn.setBackgroundResource(R.drawable.gpsdk_14_005);
			btn.setOnClickListener(new OnClickListener(){
	
				@Override
				public void onClick(View v) {
					// 閉じる
					_dialog.dismiss();
					downloadResource(true);
				}
	
			});
			bmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.gpsdk_14_005a);
			LinearLayout.LayoutParams p2	= new LinearLayout.LayoutParams((int)(bmp.getWidth()*rate), (int)(bmp.getHeight()*rate));
			p2.setMargins((int)(15*rate), 0, (int)(15*rate), 0);
			btn.setLayoutParams(p2);
			buttonLayout.addView(btn);
	
			btn = new Button(activity);
			btn.setBackgroundResource(R.drawable.gpsdk_14_006);
			btn.setOnClickListener(new OnClickListener(){
	
				@Override
				public void onClick(View v) {
					// 閉じる
					_dialog.dismiss();
					_activity.finish();
				}
	
			});
			bmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.gpsdk_14_006a);
			p2	= new LinearLayout.LayoutParams((int)(bmp.getWidth()*rate), (int)(bmp.getHeight()*rate));
			p2.setMargins((int)(15*rate), 0, (int)(15*rate), 0);
			btn.setLayoutParams(p2);
			buttonLayout.addView(btn);
	
			buttonLayout.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
	
		}
		else
		{
			tImage.setImageResource(R.drawable.gpsdk_14_209);
			buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
			Button btn = new Button(activity);
			btn.setBackgroundResource(R.drawable.gpsdk_14_002);
			btn.setOnClickListener(new OnClickListener(){
	
				@Override
				public void onClick(View v) {
					// 閉じる
					_dialog.dismiss();
					_activity.finish();
				}
	
			});
			bmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.gpsdk_14_002a);
			LinearLayout.LayoutParams p2	= new LinearLayout.LayoutParams((int)(bmp.getWidth()*rate), (int)(bmp.getHeight()*rate));
			p2.setMargins((int)(rate*15), 0, (int)(rate*15), 0);
			btn.setLayoutParams(p2);
			buttonLayout.addView(btn);
			buttonLayout.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
	
		}
	
		// The code label, when present, shares the first line; the message follows on the next.
		text.setText(strTitle + errorCode + "\n" + strMsg);
		// 余白追加
		rootLayout.addView(buttonLayout);
		rootLayout.setPadding((int)(30*rate),(int)(30*rate),(int)(30*rate),(int)(30*rate));
		rootLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	
	
		_dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	
		_dialog.getWindow().setBackgroundDrawable(  new ColorDrawable(0x00000000));
	
		_dialog.setContentView(rootLayout);
		_dialog.show();
	
	}



	// プログレスを終了する
   public void endProgressBar()
   {
	   // Marks the resource step done by writing resver.dat, then lets the scene end its progress
	   // bar. It is reached on a completed download, an empty remaining list, the light choice,
	   // and a saved mode of 2.
	   FileOutputStream fileOut = null;
	   OutputStreamWriter writer = null; 
       BufferedWriter bw = null;
       
       String resver_filename = "";
       resver_filename = _activity.getExternalFilesDir("Resource") + "/resver.dat";
       LogUtil.d("endProgressBar","filename:"+resver_filename);
       
       // The current dialog, such as the in-progress one, is closed before the file is written.
       if (_dialog != null) {_dialog.dismiss();} 
       try
       {
    	   // リソース完了ファイルを作成／更新
    	   fileOut = new FileOutputStream(resver_filename);
    	   writer = new OutputStreamWriter(fileOut,"UTF-8");
    	   bw = new BufferedWriter(writer);
    	   // The file holds resourceVer as decimal text with no newline, which isResDownload reads
    	   // back with readLine and parseInt: resourceVer 3 writes "3". A failed write is
    	   // swallowed, so the scene still ends and the next isResDownload treats the resources as
    	   // outdated.
    	   bw.write(""+resourceVer);
    	   bw.flush();
           
       }catch(Exception e){}
       finally{ 
           try{
               if (fileOut != null) { fileOut.close(); }
               if (bw != null) {bw.close();}
           }catch(Exception e){}
       }
       
	   
       if( _downLoadScene != null ){
    	   _downLoadScene.endProgressBar();
	   }
   }
   
   public void updateProgressBar()
   {
	   // Sends the KiB counters exactly as they stand; they change only through downloadResources,
	   // checkDownloadResource and the two setters.
	   if( _downLoadScene != null ){
   _downLoadScene.updateProgressBar(getNowProgressCount(), getMaxProgressCount());
   }
   }
   
   ////////////////////////////////////////////////////////////////////////////////
   // GPDownloadIF実装
   
   // ダウンロードを終了する
	@Override
	public void endDownload()
	{
		// Only resets the title to the check stage; it neither ends the progress bar nor writes
		// resver.dat.
		setProgressTitle(GPDownloadScene.GPSDK_PROGRESS_TITLE_CHECK,false);		
	}

	// 最大ダウンロードカウント
	@Override
	public long getMaxDownloadCount()
	{
		return _maxDownloadCnt;
	}

	// 最大プログレスカウント
	@Override
	public int getMaxProgressCount()
	{
		return _maxProgressCnt;
	}

	// 現在のダウンロードカウント
	@Override
	public long getNowDownloadCount()
	{
		return _nowDownloadCnt;
	}

	// 現在のプログレスカウント
	@Override
	public int getNowProgressCount()
	{
		return _nowProgressCnt;
	}

	@Override
	public int getStartDownloadCount()
	{
		// Always 0, so callers see every count measured from zero.
		return 0;
	}
	
	// リソースダウンロード依頼
	@Override
	public void resDownload(String url)
	{
		// The base is joined as given: a base ending in a slash gives base + "Resource/", one
		// without a slash is joined with none between them.
		this.url = url + "Resource/";
		
		// The scene is cast to GPDownloadScene here, so a scene of any other class throws
		// ClassCastException.
		_downLoadScene = (GPDownloadScene) _activity.getScene();
		setProgressTitle(GPDownloadScene.GPSDK_PROGRESS_TITLE_CHECK,false); 
		if( GPInfoStorage.isLight ){
			// 軽量版ありの場合は選択済みのモードに従う
			SharedPreferences preference = _activity.getSharedPreferences("resmode", _activity.MODE_PRIVATE);
			// 0 means the light or high choice was never saved, which opens the selection dialog.
			int mode = preference.getInt("mode", 0);
			
		   // Any value other than 0 or 2 fetches the CSV, the same as 1.
		   switch(mode)
		   {
		   case 0:	//	軽量版/高画質版が未選択
			   
			   _activity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						createDialog(_activity,DIALOG_RESOURCESELECT);
					}
			   });
			   break;
			   
		   case 2:	//	軽量版選択
			   endProgressBar();
			   break;

		   case 1:	//	高画質版選択
		   default:
		   			getDownloadCSV(this.url + GPInfoStorage.appCode + "/" + resourceVer + "/normal/downloadlist.csv");
			break;
		   }
		}else{
			getDownloadCSV(this.url + GPInfoStorage.appCode + "/" + resourceVer + "/normal/downloadlist.csv");
		}
	}

	/**
	 * Returns the same field as getNowDownloadCount.
	 */
	public long get_nowDownloadCnt() {
		return _nowDownloadCnt;
	}


	public int get_nowProgressCnt() {
		return _nowProgressCnt;
	}

	/**
	 * リソースの更新が必要か判定（必要な場合は古いリソースを削除する）
	 */
	@Override
	public boolean isResDownload() {
		// Returns true and wipes the Resource folder when resver.dat is missing or unreadable or
		// holds a lower version than resourceVer; otherwise returns false and leaves the folder
		// alone.
		boolean version_up = false;
		FileInputStream fileIn = null;
		BufferedReader reader = null;
		int version = 0;
		String resver_filename;
		resver_filename = _activity.getExternalFilesDir("Resource") + "/resver.dat";
		LogUtil.d("endProgressBar","filename:"+resver_filename);

		try{
			// リソース完了ファイルを読み込む
			fileIn = new FileInputStream(new File(resver_filename));
			reader = new BufferedReader(new InputStreamReader(fileIn,"UTF-8"));	
			// An empty file makes readLine return null, so parseInt throws and the catch treats
			// the resources as outdated; text such as "3" parses to 3.
			version = Integer.parseInt(reader.readLine());
	   
		}catch(Exception e){
			version = 0;
			// 読み込めない場合は更新扱い
			version_up = true;
		}finally{ 
	        try{
	            if (fileIn != null) {fileIn.close();}
	            if (reader != null) {reader.close();}
	        }catch(Exception e){}
		}
		
		// The comparison uses resourceVer as it is now, 1 unless setResourceVer ran first.
		// resver.dat holding 3 with resourceVer 4 returns true; holding 4 returns false.
		if( version_up || resourceVer > version ){
			
			version_up = true;
			// 更新できる場合は前のバージョンリソースを削除
			File dir = _activity.getExternalFilesDir("Resource").getAbsoluteFile();
			// 存在チェック
			if (dir.exists()) {
				// Everything under the folder goes, resver.dat, downloadlist.csv, csres.node.bin
				// and the segment files included, so the next scan finds nothing on disk to keep.
				deleteDirectory(dir);
			}
		}
		return version_up;
	}
	
	public void setIsLight(boolean isLight) {
		// Writes the static GPInfoStorage flag, which resDownload and the in-progress dialog read;
		// it is shared by every instance.
		GPInfoStorage.isLight = isLight;
	}
	
	public void setResourceSize(long resourceSize) {
		// Used only for the size label on the high-quality button.
		this.resourceSize = resourceSize;
	}
	
	public void setResourceVer(int resourceVer){
		// resourceVer feeds the CSV path, resver.dat and isResDownload's comparison, so it should
		// be set before any of them runs.
		this.resourceVer = resourceVer;
	}

	public void set_nowDownloadCnt(long _nowDownloadCnt) {
		// The KiB progress count is not derived from this value; set_nowProgressCnt must be called
		// as well, for example 3,145,728 bytes with 3,072.
		this._nowDownloadCnt = _nowDownloadCnt;
	}


	public void set_nowProgressCnt(int _nowProgressCnt) {
		// Stored as given, without checking it against the byte count or the maximum.
		this._nowProgressCnt = _nowProgressCnt;
	}	

}
