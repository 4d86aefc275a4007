/*
 * Checks, verifies and fetches item icon resource files for two sets: a common set under
 * Icon/common and an app-specific set under Icon/<appCode>. initialize compares each set's saved
 * resver.dat version with the requested one, clears a stale set's directory and records its base
 * URL. download then fetches the common download list and chains to the app-specific one, after
 * which downloadResources builds the remaining-file list, sets the progress counters and checks
 * free space before asking the user to confirm. Confirming runs downloadResource, which executes a
 * GPItemIconResourceDL task or ends at once, and endProgressBar writes the new versions back to
 * resver.dat.
 */
package net.galrinia.gp.androidsdk.controller;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.storage.StorageManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowMetrics;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import net.galrinia.gp.androidsdk.GPActivity;
import net.galrinia.gp.androidsdk.R;
import net.galrinia.gp.androidsdk.csres.GPResCSVInfo;
import net.galrinia.gp.androidsdk.csres.node;
import net.galrinia.gp.androidsdk.csres.unpack;
import net.galrinia.gp.androidsdk.material.GPCustomDialog;
import net.galrinia.gp.androidsdk.network.GPNetworkListenerIF;
import net.galrinia.gp.androidsdk.network.GPNetworkRequest;
import net.galrinia.gp.androidsdk.screen.GPDownloadScene;
import net.galrinia.gp.androidsdk.screen.GPItemIconDownloadScene;
import net.galrinia.gp.androidsdk.storage.GPInfoStorage;
import net.galrinia.gp.androidsdk.util.LogUtil;

/**
 * リソース モジュール
 */
public class GPResourceItemIconDownloader {
    /**
     * Scene taken from the activity in initialize; progress calls are forwarded to it and skipped
     * while it is null, so nothing is shown before initialize runs.
     */
    private GPItemIconDownloadScene _downLoadScene;

    /**
     * Entries still to fetch, without the two node files; prepareResourceDownload appends to it
     * and removes files already held and verified, and checkDownloadResource trims it further.
     */
    private ArrayList<GPResCSVInfo> remainDownloadList;
    /**
     * Every entry from both download lists, node files included, as merged by
     * prepareResourceDownload; passed with remainDownloadList to the download task.
     */
    private ArrayList<GPResCSVInfo> uniqueResourceList;
	
	/**
	 * Base URL of the common set. initialize sets it to null and gives it the passed URL only when
	 * the requested version is newer than the saved one, so a non-null value means the common set
	 * is to be fetched.
	 */
	private String regular_url = "";
	private int regular_ver = 0;
    /**
     * Local path of the saved common download list, set once the file exists after the response;
     * while null, prepareResourceDownload skips the common set and the task is told it is absent.
     */
    private String csvRegularFilePath;
    /**
     * Base URL of the app-specific set, with the same null meaning as regular_url.
     */
    private String unique_url = "";
    private int unique_ver = 0;
    /**
     * Local path of the saved app-specific download list; null leaves that set out in the same
     * way.
     */
    private String csvUniqueFilePath;

    /**
     * Path the pending list request writes to. The response callback reads this field, which works
     * because the app-specific request is only issued from inside the common request's callback,
     * after the common file is written.
     */
    private String csvFilePath;

    /**
     * Dialog currently shown; createDialog dismisses it before building a new one, and button
     * handlers dismiss whatever it holds.
     */
    private Dialog _dialog = null;
    private GPActivity _activity;

    /**
     * Progress in KiB, that is bytes shifted right by 10; the max starts at 1 until
     * downloadResources sets both from the list totals.
     */
    private int _nowProgressCnt = 0;
    private int _maxProgressCnt = 1;

    /**
     * Byte counts behind the progress values: the total size of every listed file, and the size
     * already present.
     */
    private long _nowDownloadCnt = 0;
    private long _maxDownloadCnt = 1;

    // ダウンロードモード
    private final int MODE_REGULAR = 0;
    /**
     * Selects which list path, base URL and app-code directory a call works on: MODE_REGULAR the
     * common set, MODE_UNIQUE the app-specific set.
     */
    private final int MODE_UNIQUE = 1;

    // ダイアログモード
	private final int DIALOG_APPLICLOSE = 1;
	/**
	 * Modes for createDialog; DIALOG_ERROR has no case of its own and falls into the default
	 * branch, as any other unlisted value would.
	 */
	private final int DIALOG_DOWNLOADSIZE = 2;
	private final int DIALOG_NOSTORAGE = 3;
	private final int DIALOG_DOWNLOADFAILURE = 4;
	private final int DIALOG_ERROR = 99;

    /**
     * Error types passed to createErrorDialog; this class passes GP_RESDL_ERRTYPE_WRITE,
     * GP_RESDL_ERRTYPE_CSV and GP_RESDL_ERRTYPE_URL.
     */
    private final int GP_RESDL_ERRTYPE_NOT_ERROR = 0;
    private final int GP_RESDL_ERRTYPE_FILEBREAK = 1;
    private final int GP_RESDL_ERRTYPE_WRITE = 2;
    private final int GP_RESDL_ERRTYPE_READ = 3;
    private final int GP_RESDL_ERRTYPE_COMMUN = 4;
	private final int GP_RESDL_ERRTYPE_CSV = 5;
	private final int GP_RESDL_ERRTYPE_NO_SPACE = 6;
    private final int GP_RESDL_ERRTYPE_UNKNOWN= 7;
	private final int GP_RESDL_ERRTYPE_TOHALL= 8;
	private final int GP_RESDL_ERRTYPE_URL= 9;

	/**
	 * コンストラクタ
	 */
	public GPResourceItemIconDownloader(GPActivity activity) {
		this._activity = activity;
		// Both lists start empty, so prepareResourceDownload can append to remainDownloadList and
		// downloadResource's size check works before any list is parsed.
		this.remainDownloadList = new ArrayList<>();
		this.uniqueResourceList = new ArrayList<>();
	}

	// ディレクトリの削除
	private boolean deleteDirectory(File path) {
		// Children are removed depth-first before the directory itself, since File.delete fails on
		// a non-empty directory. listFiles returns null for a plain file, which ends the
		// recursion. The result reflects only the top-level delete.
		File[] files_in_dir = path.listFiles();
		if (files_in_dir != null) {
			for (File file : files_in_dir) {
				deleteDirectory(file);
			}
		}
		return path.delete();
	}

    /** 残ファイルリストと、ダウンロード済みのファイルを比較してDL済みファイルの分を削除しDLファイル数を変更する。
     */
    private void checkDownloadResource(String commonPath, String uniquePath) {
        node openNode;
        String openFile;
        long addDownloadCnt = 0;
        if(commonPath != null) {
            unpack unpackRes = new unpack();
            // If the common node file cannot be opened the whole method returns here, so the
            // app-specific pack is not trimmed either and no count is added.
            if( !unpackRes.open(commonPath)) {
                return;
            }
            // check takes the common set's directory and yields a node or null; with null nothing
            // is dropped for this set.
            openNode = unpackRes.check(_activity.getFilesDir().getAbsolutePath() + "/Icon/common");
            if(openNode != null) {
                // %05d zero-pads the segment number so that dropUnpacked's string comparison
                // follows numeric order.
                openFile = String.format("resC%05d.bin",openNode.segment_begin());
                LogUtil.d("csres", "checkDownloadResource:" + openFile);
                // For example, segment_begin() 12 gives "resC00012.bin", so resC00000.bin to
                // resC00011.bin are dropped; nothing is dropped when the common list is not being
                // fetched.
                addDownloadCnt = addDownloadCnt + dropUnpacked("resC", openFile);
                LogUtil.d("csres", "size:" + addDownloadCnt);
            }
        }
        if(uniquePath != null) {
            unpack unpackRes = new unpack();
            // Without the app-specific node file there is nothing to trim, but the common trim
            // above is still counted below.
            openNode = unpackRes.open(uniquePath) ? unpackRes.check(_activity.getFilesDir().getAbsolutePath() + "/Icon/" + GPInfoStorage.appCode) : null;
            if(openNode != null) {
                openFile = String.format("resU%05d.bin",openNode.segment_begin());
                LogUtil.d("csres", "checkDownloadResource:" + openFile);
                // Same trim for the app-specific pack; the common entries still in the list stay.
                addDownloadCnt = addDownloadCnt + dropUnpacked("resU", openFile);
                LogUtil.d("csres", "size:" + addDownloadCnt);
            }
        }
        // The dropped total is added to the bytes already held that downloadResources set, and
        // the KiB counter follows. With 6,291,456 bytes held and 3,145,728 dropped,
        // _nowProgressCnt becomes 9216.
        if(addDownloadCnt != 0) {
            _nowDownloadCnt = _nowDownloadCnt + addDownloadCnt;
            _nowProgressCnt = (int) (_nowDownloadCnt >> 10);
        }
    }

    /**
     * Drops from remainDownloadList the segments named with prefix that come before openFile, the
     * unpack state's first segment (those are unpacked in full); every other entry stays. Returns
     * the dropped sizes' total.
     */
    private long dropUnpacked(String prefix, String openFile) {
        long dropped = 0;
        // Walks backwards so that removing entry i does not shift the entries still to be visited.
        for(int i = remainDownloadList.size() - 1 ; i >= 0 ; i--) {
            // compareTo is lexicographic, and the five-digit padding makes it match numeric order:
            // resC00009.bin sorts before resC00012.bin, whereas an unpadded resC9.bin would sort
            // after resC12.bin. The prefix test keeps one set's trim from touching the other set's
            // entries.
            if(remainDownloadList.get(i)._resName.startsWith(prefix) && remainDownloadList.get(i)._resName.compareTo(openFile) < 0) {
                LogUtil.d("csres","remainDownloadList[" + i + "];" + remainDownloadList.get(i)._resName);
                dropped = dropped + remainDownloadList.get(i)._filesize;
                remainDownloadList.remove(i);
            }
        }
        return dropped;
    }

    /** ダウンロード開始
     */
	private void downloadResources(boolean isRestart) {
	    // With isRestart true nothing happens. A false result from prepareResourceDownload, caused
	    // by an unreadable list or a duplicate name, also ends the method silently, with no
	    // dialog.
	    if(!isRestart) {        //既にDL開始済ではないか？
            long[] dlState = new long[4];

            // Either path may be null; prepareResourceDownload skips a null one, so only sets
            // whose list was saved are counted.
            if (prepareResourceDownload(csvRegularFilePath, csvUniqueFilePath,dlState)) {
                // dlState holds the entry count, remaining entry count, total bytes and remaining
                // bytes, so heldSize is the byte count already on disk. A total of 10,485,760
                // with 4,194,304 remaining gives 6,291,456 here, and progress 6144 of 10240 KiB.
                long heldSize = dlState[2] - dlState[3];
                LogUtil.d("GPResourceItemIconDownloader","dlState[" + dlState[0] + "," + dlState[1] + "," + dlState[2] + "," + dlState[3] +  "]");
                for(int i = 0 ; i < uniqueResourceList.size() ; i++) {
                    LogUtil.d("GPResourceItemIconDownloader","uniqueResourceList[" + i + "] name:" + uniqueResourceList.get(i)._resName + " size:" + uniqueResourceList.get(i)._filesize);
                }
                for(int i = 0 ; i < remainDownloadList.size() ; i++) {
                    LogUtil.d("GPResourceItemIconDownloader","remainDownloadList[" + i + "] name:" + remainDownloadList.get(i)._resName + " size:" + remainDownloadList.get(i)._filesize);
                }
                // Counters are set before checkDownloadResource, which adds the bytes of the
                // segments it drops to _nowDownloadCnt and recomputes the KiB value.
                _maxDownloadCnt = dlState[2];
                _nowDownloadCnt = heldSize;
                _maxProgressCnt = (int) (dlState[2] >> 10);
                _nowProgressCnt = (int) (heldSize >> 10);
                // Node file paths for each set; the app-specific one uses the app code as its
                // directory name.
                checkDownloadResource(_activity.getFilesDir() + "/Icon/common/csresC.node.bin" , _activity.getFilesDir() + "/Icon/" + GPInfoStorage.appCode + "/csresU.node.bin");

                //ダウンロードするための容量確認。
                long availableBytes = 0;
                // On P and later, the allocatable bytes of the volume holding the files directory
                // are used, and any exception leaves 0, which fails the check below and shows the
                // storage dialog. Earlier versions read the free space of the external files
                // directory.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    try {
                        StorageManager storageManager = _activity.getApplicationContext().getSystemService(StorageManager.class);
                        availableBytes = storageManager.getAllocatableBytes(storageManager.getUuidForPath(_activity.getFilesDir()));
                    } catch (Exception e) {
                        availableBytes = 0;
                    }
                } else {
                    availableBytes = _activity.getExternalFilesDir(null).getFreeSpace();
                }
                LogUtil.d("GPResourceItemIconDownloader","remain:" + availableBytes + " download:" +  (_maxDownloadCnt - _nowDownloadCnt));
                // オーバーするか、ギリギリでもエラーにしてしまう。
                if (availableBytes <= _maxDownloadCnt - _nowDownloadCnt) {
                    // Dialogs are posted to the UI thread, since this method is reached from the
                    // list response callback.
                    _activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            createDialog(_activity, DIALOG_NOSTORAGE);
                        }
                    });
                    return;
                }
                // In this prompt one button starts downloadResource(false) and the other finishes
                // the activity.
                _activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        createDialog(_activity, DIALOG_DOWNLOADSIZE);
                    }
                });
            }
        }
	}

    /** ダウンロードリスト(CSV)のダウンロード要求発行
     */
	private void getDownloadCSV(String baseUrl, int mode) {
        LogUtil.d(this.getClass().getSimpleName(), "getDownloadCSV url:" + baseUrl);

        // The list is saved in its set's own directory, the one initialize clears when that set's
        // version changes.
        csvFilePath = _activity.getFilesDir().getPath() + "/Icon";
        if(mode == MODE_REGULAR) {
            csvFilePath = csvFilePath + "/common/downloadlist.csv";
        } else {
            csvFilePath = csvFilePath + "/" + GPInfoStorage.appCode + "/downloadlist.csv";
        }
        // A null or empty URL makes no request and shows the URL error dialog instead.
        if(baseUrl != null && baseUrl.length() > 0) {
            // requestTransUriGet sends the GET for baseUrl, and the listener below handles the
            // response, returning true.
            _activity.getController().requestTransUriGet(new GPNetworkListenerIF() {
                @Override
                public boolean onResponse(GPNetworkRequest request) {
                    byte resultData[] = request.getResponseData();
                    LogUtil.d(this.getClass().getSimpleName(), resultData != null ? new String(resultData) : "null");
                    File file = new File(csvFilePath);
                    // The set directory may not exist yet on a first run, and FileOutputStream
                    // does not create parent directories.
                    File dir = file.getParentFile();
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    //ディレクトリ作成をここで行う。
                    if (resultData != null && resultData.length > 0) {
                        FileOutputStream fos = null;
                        BufferedOutputStream bos = null;

                        try {
                            fos = new FileOutputStream(csvFilePath);
                            bos = new BufferedOutputStream(fos);
                            bos.write(resultData);
                            bos.flush();
                        } catch (Exception e) {
                            _activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    createErrorDialog(_activity, GP_RESDL_ERRTYPE_WRITE, false);
                                }
                            });
                        } finally {
                            try {
                                if (fos != null) {
                                    fos.close();
                                }
                                if (bos != null) {
                                    bos.close();
                                }
                            } catch (Exception e) {
                            }
                        }
                        file = new File(csvFilePath);
                        if (file.exists()) {
                            // The common list comes first. With an app-specific URL set, the chain
                            // continues to that list, and downloadResources runs only after the
                            // last list is saved.
                            if (mode == MODE_REGULAR) {
                                csvRegularFilePath = csvFilePath;
                                if(unique_url != null) {         //ユニークがあった場合一応リスト取得
                                    // The app-specific list path adds the app code, the version
                                    // and an Android segment; for appCode X and version 3 the tail
                                    // is X/3/Android/downloadlist.csv.
                                    getDownloadCSV(unique_url + GPInfoStorage.appCode + "/" + unique_ver + "/Android/downloadlist.csv", MODE_UNIQUE);
                                } else {
                                    downloadResources(false);
                                }
                            } else {
                                csvUniqueFilePath = csvFilePath;
                                // DL画面表示、DL開始
                                downloadResources(false);
                            }
                        } else {
                            // DLリストがない場合でもDLしない
                            if (mode == MODE_REGULAR) {
                                csvRegularFilePath = null;
                            } else {
                                csvUniqueFilePath = null;
                            }
                        }
                    } else {
                        _activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                createErrorDialog(_activity, GP_RESDL_ERRTYPE_CSV, false);
                            }
                        });
                    }
                    return true;
                }
            }, baseUrl);
        } else {
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    createErrorDialog(_activity, GP_RESDL_ERRTYPE_URL, false);
                }
            });
        }
	}

	/**
	 * Starts with the common list when its URL is set, otherwise with the app-specific list; if
	 * initialize left both URLs null, nothing is requested. With regular_ver 5 the request goes to
	 * regular_url followed by common/5/downloadlist.csv.
	 */
	public void download() {
        if(regular_url != null) {
            getDownloadCSV(regular_url + "common/" + regular_ver + "/downloadlist.csv", MODE_REGULAR);
        } else if(unique_url != null) {         // ユニークしかない場合
            getDownloadCSV(unique_url + GPInfoStorage.appCode + "/" + unique_ver + "/Android/downloadlist.csv", MODE_UNIQUE);
        }
	}

	// get_maxDownloadCnt
	public long get_maxDownloadCnt() {
		return _maxDownloadCnt;
	}

	// get_maxProgressCnt
	public int get_maxProgressCnt() {
		return _maxProgressCnt;
	}

	// get_nowDownloadCnt
	public long get_nowDownloadCnt() {
		return _nowDownloadCnt;
	}

	// get_nowProgressCnt
	public int get_nowProgressCnt() {
		return _nowProgressCnt;
	}

	/**
	 * 初期化
	 */
	public boolean initialize(String url_regular, int ver_regular, String url_unique, int ver_unique) {
		// Both URLs start null so that download skips a set whose saved version is current; only
		// the version checks below set them.
		this.regular_url = null;
		this.regular_ver = ver_regular;
		this.unique_url = null;
        this.unique_ver = ver_unique;

        boolean isDownload = false;

		// The cast requires the activity's current scene to be a GPItemIconDownloadScene, or it
		// throws ClassCastException.
		this._downLoadScene = (GPItemIconDownloadScene)_activity.getScene();

        int commonResVer = 0;           //共通側解析用
        int uniqueResVer = 0;           //アプリ側解析用
        //////////////////////////////////////////////////////////////////////////
        //////////////////////////////////////////////////////////////////////////
        //共通側のバージョンも見る
        setProgressTitle(GPDownloadScene.GPSDK_PROGRESS_TITLE_CHECK, false);
        FileInputStream fis = null;
        BufferedReader br = null;

        try {
            String filename = _activity.getFilesDir() + "/Icon/common" + "/resver.dat";
            LogUtil.d("initialize", "filename:" + filename);
            fis = new FileInputStream(new File(filename));
            InputStreamReader inputStreamReader = new InputStreamReader(fis, "UTF-8");

            br = new BufferedReader(inputStreamReader);

            // A missing file, an empty file (readLine gives null) or a non-numeric first line all
            // throw, leaving commonResVer at 0 and isDownload true.
            String ver = br.readLine();
            commonResVer = Integer.parseInt(ver);
        } catch (Exception e) {
            isDownload = true; // ファイルがない場合
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (br != null) {
                    br.close();
                }
            } catch (Exception e) {
            }
        }
        //////////////////////////////////////////////////////////////////////////
        //////////////////////////////////////////////////////////////////////////
        //アプリ側のバージョンを見る
        try {
            String filename = _activity.getFilesDir() + "/Icon/" + GPInfoStorage.appCode + "/resver.dat";
            LogUtil.d("initialize", "filename:" + filename);
            fis = new FileInputStream(new File(filename));
            InputStreamReader inputStreamReader = new InputStreamReader(fis, "UTF-8");

            br = new BufferedReader(inputStreamReader);

            String ver = br.readLine();
            // Same handling for the app-specific resver.dat: any failure leaves uniqueResVer at 0.
            uniqueResVer = Integer.parseInt(ver);
        } catch (Exception e) {
            isDownload = true; // ファイルがない場合
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (br != null) {
                    br.close();
                }
            } catch (Exception e) {
            }
        }

		// A saved version equal to or above the requested one skips the set. A saved 4 with a
		// requested 5 records the URL and clears Icon/common, and a missing resver.dat counts as
		// 0, so any requested version above 0 triggers a download.
		if(regular_ver > commonResVer) {
            this.regular_url = url_regular;
            isDownload = true;

            //ディレクトリを消す
            File dir_common = new File(_activity.getFilesDir().getAbsolutePath() + "/Icon/common");
            // The directory is only recreated when it already existed; otherwise getDownloadCSV
            // creates it when saving the list.
            if(dir_common.exists()) {
                deleteDirectory(dir_common);
                dir_common.mkdirs();
            }
		}

		// Same rule for the app-specific set, clearing Icon/<appCode>.
		if(unique_ver > uniqueResVer) {
            this.unique_url = url_unique;
            isDownload = true;

            //ディレクトリを消す
            File dir_unique = new File(_activity.getFilesDir().getAbsolutePath() + "/Icon/" + GPInfoStorage.appCode);
            if(dir_unique.exists()) {
                deleteDirectory(dir_unique);
                dir_unique.mkdirs();
            }
		}
		// Also true when a resver.dat was unreadable even though neither requested version is
		// newer; both URLs then stay null and download requests nothing.
		return isDownload;
	}

	/*
	 * CSVファイルにあるリソースファイルの情報をリストに格納
	 */
	private ArrayList<GPResCSVInfo> parseResCSVFile(String filepath, int mode) {
		FileInputStream fis = null;
		BufferedReader br = null;
		String line;
		StringBuffer buf = new StringBuffer();
		String[] resCSVLines;
		ArrayList<GPResCSVInfo> resCSVInfoList = new ArrayList<GPResCSVInfo>();

		try {
			fis = new FileInputStream(new File(filepath));
			InputStreamReader inputStreamReader = new InputStreamReader(fis,
					"UTF-8");

			br = new BufferedReader(inputStreamReader);

			// Lines are rejoined with \n and split again below; String.split drops trailing empty
			// strings, so blank lines at the end of the file produce no entries, but blank lines
			// in the middle do.
			while ((line = br.readLine()) != null) {
				buf.append(line + "\n");
			}
		} catch (Exception e) {
			// Any read failure, a missing file included, returns null, which makes
			// prepareResourceDownload fail.
			return null;
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
				if (br != null) {
					br.close();
				}
			} catch (Exception e) {
			}
		}

		resCSVLines = buf.toString().split("\n");
		for (int idx = 0; idx < resCSVLines.length; idx++) {
			LogUtil.d("csres", "line " + (idx+1) + " " + resCSVLines[idx]);
			GPResCSVInfo info;
			// Each entry gets its set's base URL and its one-based line number, and the raw line
			// is handed to GPResCSVInfo.
			if(mode == MODE_REGULAR) {             //common ?
				info = new GPResCSVInfo(regular_url, resCSVLines[idx], idx + 1);
			} else {
				info = new GPResCSVInfo(unique_url, resCSVLines[idx], idx + 1);
			}

			resCSVInfoList.add(info);
		}
		if(resCSVInfoList.isEmpty()) {
			return null;
		}
		return resCSVInfoList;
	}


	/**
	 * Merges both lists, rejects duplicate names, fills uniqueResourceList and remainDownloadList,
	 * and reports counts and sizes in dlState. Any parse failure, an empty merge or a duplicate
	 * returns false with dlState untouched.
	 */
	private boolean prepareResourceDownload(String commonCSVFile, String uniqueCSVFile, long[] dlState) {
		ArrayList<GPResCSVInfo> workResList = new ArrayList<GPResCSVInfo>();
		ArrayList<GPResCSVInfo> resList;
		String localPath;

        long allDownloadSize = 0;
        long remainDownloadSize = 0;

        allDownloadSize = 0;
        //commonあるかチェック
        if(commonCSVFile != null) {
            resList = parseResCSVFile(commonCSVFile,MODE_REGULAR);
            if (resList == null) {
                return false;
            }
            workResList.addAll(resList);
        }

        //uniqueあるかチェック
        if(uniqueCSVFile != null) {
            resList = parseResCSVFile(uniqueCSVFile,MODE_UNIQUE);
			if (resList == null) {
				return false;
			}
			workResList.addAll(resList);
        }

		if(workResList.isEmpty()) {
			return false;
		}

		// Maps index to name. containsValue scans every value, so the check takes time quadratic
		// in the entry count. One repeated name across both lists together fails the whole
		// preparation.
		HashMap<Integer,String> checkArray = new HashMap<>();

		//重複を確認する(本来はない)
        for (int idx = 0; idx < workResList.size(); idx++) {
            GPResCSVInfo csvInfo = workResList.get(idx);
            if (checkArray.containsValue(csvInfo._resName)) {
                return false;
            }
            checkArray.put(idx,csvInfo._resName);
            allDownloadSize += csvInfo._filesize;
        }
        // uniqueResourceList is replaced by the merged list, node files included.
        uniqueResourceList = workResList;

        for (int idx = 0; idx < workResList.size(); idx++) {
            // Node files are left out of the remaining list, but their sizes stay in the byte
            // total.
            if(!workResList.get(idx)._resName.equals("csresC.node.bin") && !workResList.get(idx)._resName.equals("csresU.node.bin")) {
                remainDownloadList.add(workResList.get(idx));
            }
        }

        //ダウンロードリストからダウンロード済みを削除
        if(workResList.size() > 0) {
            remainDownloadSize = allDownloadSize;
            for (int idx = 0; idx < workResList.size(); idx++) {
                GPResCSVInfo csvInfo = workResList.get(idx);
                // Each file is looked up at Icon/ followed by its listed name.
                localPath = _activity.getFilesDir().getPath() + "/Icon/" + csvInfo._resName;
                File file = new File(localPath);
                if (file.exists()) {
                    int chk = 0;
                    long localSize = file.length();
                    // Size is checked first, so a file of the wrong size is marked broken without
                    // being read.
                    if (localSize != csvInfo._filesize) {
                        chk = 1; // ファイルサイズが不一致
                    }

                    if (chk == 0) {
                        InputStream is = null;
                        CheckedInputStream cis = null;
                        try {
                            is = new FileInputStream(file);
                            cis = new CheckedInputStream(is, new CRC32());

                            // チェックしたデータは捨てる (使わないため)
                            byte[] tmpBytes = new byte[1024];
                            // The loop reads to the end only to feed the CRC32; read returns -1 at
                            // end of file.
                            while (cis.read(tmpBytes) >= 0) {
                            }

                            // A file of the right size whose CRC32 differs from the listed value,
                            // or that fails to read, is also marked broken.
                            if (cis.getChecksum().getValue() != csvInfo._crc) {
                                chk = 2; // CRCが不一致
                            }
                        } catch (Exception e) {
                            chk = 2;
                        } finally {
                            try {
                                if (is != null) {
                                    is.close();
                                }
                            } catch (Exception e) {
                            }
                            try {
                                if (cis != null) {
                                    cis.close();
                                }
                            } catch (Exception e) {
                            }
                        }
                    }

                    // エラーの場合は古いファイルを削除
                    if (chk != 0) {
                        // Broken files are deleted and stay in the remaining list, so they are
                        // fetched again.
                        boolean remove = file.delete();
                        LogUtil.d("csres", "remove old resource. " + csvInfo._resName + " chk=" + chk + " remove=" + remove);
                    } else {
                        // A verified file leaves both the remaining list and the remaining byte
                        // total. For a node file the remove finds nothing, since node files were
                        // never added to the list.
                        remainDownloadSize -= localSize;
                        remainDownloadList.remove(csvInfo);
                        LogUtil.d("csres", "remove to downloadlist " + csvInfo._resName + "(" + csvInfo._filesize + "," + localPath + ")");
                    }
                }
            }
        }

		dlState[0] = uniqueResourceList.size();
		dlState[1] = remainDownloadList.size();
		dlState[2] = allDownloadSize;
		dlState[3] = remainDownloadSize;

		return true;
	}

	/**
	 * リソースのダウンロードを一部リトライ
	 */
	private void downloadResource(boolean isRetry) {
		// Starts the download task for the files still missing, or finishes at once when none are
		// left.
		if(remainDownloadList == null) {
	    	_activity.runOnUiThread(new Runnable() { 
	    	   @Override public void run() {
	    		   createDialog(_activity, DIALOG_ERROR);
	    	   }
	    	});
			return;
		}
		if(remainDownloadList.size() > 0) {
			setProgressTitle(GPDownloadScene.GPSDK_PROGRESS_TITLE_DOWNLOAD, true);

			// The task receives both lists plus a flag per set telling whether that set's list was
			// saved.
			GPItemIconResourceDL resourceDL = new GPItemIconResourceDL(_activity, this,
					uniqueResourceList,
					remainDownloadList, false
					, csvRegularFilePath != null ? true : false
					,csvUniqueFilePath != null ? true : false);

			resourceDL.execute();
		} else {
			// When every file is already held, endProgressBar records the versions without
			// downloading anything.
			endProgressBar();
		}
	}

	public void setProgressTitle(int mode, boolean isDownload) {
        if(_downLoadScene != null){
            _downLoadScene.setProgressTitle(mode, isDownload);
        }
	}

    /**
     * プログレスバーの更新
     */
    public void updateProgressBar() {
        // Sends the current KiB counters to the scene, if initialize found one.
        if(_downLoadScene != null){
            _downLoadScene.updateProgressBar(_nowProgressCnt, _maxProgressCnt);
        }
    }

	/**
	 * プログレスバーの更新を停止
	 */
	public void endProgressBar() {
		String filename_common = _activity.getFilesDir() + "/Icon/common" + "/resver.dat";
		String filename_unique = _activity.getFilesDir() + "/Icon/" + GPInfoStorage.appCode + "/resver.dat";
		LogUtil.d("endProgressBar", "filename_common:" + filename_common + " filename_unique:" + filename_unique);

		//一応落ちるバージョンを保存する
        setProgressTitle(GPDownloadScene.GPSDK_PROGRESS_TITLE_CHECK, false);
        FileOutputStream fos = null;
        BufferedWriter bw = null;

        try {
            // Overwrites resver.dat with the requested version so that the next initialize sees
            // the set as current; any write error, such as a missing directory, is ignored.
            fos = new FileOutputStream(filename_common, false);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fos,"UTF-8");

            bw = new BufferedWriter(outputStreamWriter);

            bw.write("" + regular_ver);
            bw.flush();
        } catch (Exception e) {
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
                if (bw != null) {
                    bw.close();
                }
            } catch (Exception e) {
            }
        }

        try {
            // Same for the app-specific set. Both files are written even when only one set was
            // fetched, each with the version passed to initialize.
            fos = new FileOutputStream(filename_unique, false);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fos,"UTF-8");

            bw = new BufferedWriter(outputStreamWriter);

            bw.write("" + unique_ver);
            bw.flush();
        } catch (Exception e) {
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
                if (bw != null) {
                    bw.close();
                }
            } catch (Exception e) {
            }
        }
        if(_downLoadScene != null) {
            _downLoadScene.endProgressBar();
        }
	}

	// set_nowDownloadCnt
	public void set_nowDownloadCnt(long _nowDownloadCnt) {
		this._nowDownloadCnt = _nowDownloadCnt;
	}

	// set_nowProgressCnt
	public void set_nowProgressCnt(int _nowProgressCnt) {
		this._nowProgressCnt = _nowProgressCnt;
	}

	/**
	 * ダイアログの作成
	 */
	public void createDialog(GPActivity activity, int mode) {
		// Only one dialog is kept: an open one is dismissed before the new one is built.
		if(_dialog != null) {
			_dialog.dismiss();
		}
		_dialog = new GPCustomDialog(activity);
		
	    DisplayMetrics metrics = new DisplayMetrics();
	    // On R and later the width comes from the current window bounds, while earlier versions
	    // fill the metrics from the default display; only widthPixels is used below.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
	        WindowMetrics windowMetrics = _activity.getWindowManager().getCurrentWindowMetrics();
	        Rect bounds = windowMetrics.getBounds();
	        int displayWidth = bounds.width();
	        metrics.widthPixels = displayWidth;
	    } else {
	    	activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    }
		// Sizes are scaled from a 750 px reference width. On a 1080 px screen ratio is 1.44, so a
		// 200 px image becomes 288 px wide and the 15 px margin becomes 21 px.
		float ratio = (float) metrics.widthPixels / (float) 750;
		String message_title = "";
		String message = "";
		
		// The title image is sized from this bitmap's pixel size times ratio, and each button
		// below is sized from its own bitmap in the same way.
		Bitmap bmp = BitmapFactory.decodeResource(
				activity.getResources(), R.drawable.gpsdk_14_203);
		LayoutParams lp;
		lp = new LayoutParams(
				(int) ((float) bmp.getWidth() * ratio),
				(int) ((float) bmp.getHeight() * ratio));
		lp.gravity = Gravity.CENTER;
		lp.topMargin = (int) (15.0f * ratio);
		
		LayoutInflater inflater = activity.getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.gpsdk_titleimage_dialog_view, null);
		ImageView dialog_image_title = (ImageView) dialogView.findViewById(R.id.dialog_image_title);
		dialog_image_title.setLayoutParams(lp);
		TextView dialog_image_msg = (TextView)dialogView.findViewById(R.id.dialog_image_msg);
		dialog_image_msg.setPadding(
				(int) (10.0f * ratio),
				(int) (30.0f * ratio),
				(int) (10.0f * ratio),
				(int) (30.0f * ratio));

		//////////////////////////////////////////////////
		LinearLayout ll_dialog = new LinearLayout(activity);
		ll_dialog.setOrientation(LinearLayout.VERTICAL);
		ll_dialog.setBackgroundResource(R.drawable.gpsdk_14_000);
		ll_dialog.addView(dialogView);

		LinearLayout ll_button = new LinearLayout(activity);
		ll_button.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		
		// ダイアログ内容を設定
		switch(mode) {
		// アプリ終了
		case DIALOG_APPLICLOSE:
			message_title = "アプリ終了";
			message = "問題が発生したのアプリケーションを終了します。";
			dialog_image_title.setImageResource(R.drawable.gpsdk_14_209);
			ll_button.setOrientation(LinearLayout.HORIZONTAL);
			// ＯＫボタンを生成 
			Button btn_ok = new Button(activity); 
			btn_ok.setBackgroundResource(R.drawable.gpsdk_14_002);
			btn_ok.setOnClickListener(new OnClickListener() { 
				public void onClick(View v) {
					_dialog.dismiss();
					_activity.finish();
				} 
			});
			bmp = BitmapFactory.decodeResource(
					activity.getResources(), R.drawable.gpsdk_14_002a);
			lp = new LayoutParams(
					(int) ((float) bmp.getWidth() * ratio),
					(int) ((float) bmp.getHeight() * ratio));
			lp.setMargins((int) (15.0f * ratio), 0, (int) (15.0f * ratio), 0);
			btn_ok.setLayoutParams(lp);
			ll_button.addView(btn_ok); 
			ll_button.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			break;

			case DIALOG_DOWNLOADSIZE:
				// Remaining bytes shown in MiB with two decimals: 4,194,304 bytes gives 4.00.
				float size = (float) (_maxDownloadCnt - _nowDownloadCnt);
			size /= 1024.0f;	// KB単位
			size /= 1024.0f;	// MB単位
			message_title = "ダウンロード";
			message =  String.format("%3.2f",size)+"MBのリソースファイルをダウンロードしますか？" + "\n" + "(大容量通信を行うためWi-Fiへの接続をお勧めします)";
			dialog_image_title.setImageResource(R.drawable.gpsdk_14_209);
			ll_button.setOrientation(LinearLayout.HORIZONTAL);

			// リトライボタンを生成 
			Button btn_retry = new Button(activity); 
			btn_retry.setBackgroundResource(R.drawable.gpsdk_14_005);
			btn_retry.setOnClickListener(new OnClickListener() { 
				public void onClick(View v) {
					_dialog.dismiss();
					// Starts the download of the files still in the remaining list.
					downloadResource(false);
				} 
			});
			bmp = BitmapFactory.decodeResource(
					activity.getResources(), R.drawable.gpsdk_14_005a);
			lp = new LayoutParams(
					(int) ((float) bmp.getWidth() * ratio),
					(int) ((float) bmp.getHeight() * ratio));
			lp.setMargins((int) (15.0f * ratio), 0, (int) (15.0f * ratio), 0);
			btn_retry.setLayoutParams(lp);
			ll_button.addView(btn_retry); 

			//止めるボタン
			Button btn_nodown = new Button(activity);
			btn_nodown.setBackgroundResource(R.drawable.gpsdk_14_006);
			btn_nodown.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					_dialog.dismiss();
					// Declining the download closes the activity.
					_activity.finish();
				}
			});
			bmp = BitmapFactory.decodeResource(
					activity.getResources(), R.drawable.gpsdk_14_006a);
			lp = new LayoutParams(
					(int) ((float) bmp.getWidth() * ratio),
					(int) ((float) bmp.getHeight() * ratio));
			lp.setMargins((int) (15.0f * ratio), 0, (int) (15.0f * ratio), 0);
			btn_nodown.setLayoutParams(lp);
			ll_button.addView(btn_nodown);
			ll_button.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			break;
		case DIALOG_NOSTORAGE:
			//容量不足ダイアログ
			float needStorage = (float)(_maxDownloadCnt - _nowDownloadCnt);
			float divideNum = 1024 * 1024;
			float needGauge = needStorage/divideNum;
			float allDownload = (float)(_maxDownloadCnt);
			allDownload = allDownload/divideNum;
			message_title = "空き容量エラー";
			message = String.format("%3.2f",allDownload)+"MBのファイルをダウンロードするのに端末の空き容量が"+ String.format("%3.2f",needGauge)+"MB不足しています。"+"\n"+"不要なアプリやデータを削除してから再度起動してください。";
			//ウィンドウのタイトル画像を変更
			dialog_image_title.setImageResource(R.drawable.gpsdk_14_209);
			ll_button.setOrientation(LinearLayout.HORIZONTAL);
			Button btn_ok2 = new Button(activity);
			btn_ok2.setBackgroundResource(R.drawable.gpsdk_14_002);
			btn_ok2.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					_dialog.dismiss();
					_activity.finish();
				}
			});
			bmp = BitmapFactory.decodeResource(
					activity.getResources(), R.drawable.gpsdk_14_002a);
			lp = new LayoutParams(
					(int) ((float) bmp.getWidth() * ratio),
					(int) ((float) bmp.getHeight() * ratio));
			lp.setMargins((int) (15.0f * ratio), 0, (int) (15.0f * ratio), 0);
			btn_ok2.setLayoutParams(lp);
			ll_button.addView(btn_ok2);
			ll_button.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			break;
			// ダウンロード失敗
	    case DIALOG_DOWNLOADFAILURE:
			message_title = "ダウンロード失敗";
			message = "ファイルのダウンロードに失敗しました。ファイルを再ダウンロードしますか？";
			dialog_image_title.setImageResource(R.drawable.gpsdk_14_209);
			ll_button.setOrientation(LinearLayout.HORIZONTAL);

			// リトライボタンを生成 
			Button btn_retry3 = new Button(activity); 
			btn_retry3.setBackgroundResource(R.drawable.gpsdk_14_005);
			btn_retry3.setOnClickListener(new OnClickListener() { 
				public void onClick(View v) {
					_dialog.dismiss();
					// Retries through downloadResource with what is left in the remaining list.
					downloadResource(true);
				} 
			});
			bmp = BitmapFactory.decodeResource(
					activity.getResources(), R.drawable.gpsdk_14_005a);
			lp = new LayoutParams(
					(int) ((float) bmp.getWidth() * ratio),
					(int) ((float) bmp.getHeight() * ratio));
			lp.setMargins((int) (15.0f * ratio), 0, (int) (15.0f * ratio), 0);
			btn_retry3.setLayoutParams(lp);
			ll_button.addView(btn_retry3); 

			// 閉じるボタンを生成 
			Button btn_close = new Button(activity); 
			btn_close.setBackgroundResource(R.drawable.gpsdk_14_002);
			btn_close.setOnClickListener(new OnClickListener() { 
				public void onClick(View v) {
					_dialog.dismiss();
					_activity.finish();
				} 
			});
			bmp = BitmapFactory.decodeResource(
					activity.getResources(), R.drawable.gpsdk_14_006a);
			lp = new LayoutParams(
					(int) ((float) bmp.getWidth() * ratio),
					(int) ((float) bmp.getHeight() * ratio));
			lp.setMargins((int) (15.0f * ratio), 0, (int) (15.0f * ratio), 0);
			btn_close.setLayoutParams(lp);
			ll_button.addView(btn_close);
			ll_button.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			break;
			// エラー
		default:
			message_title = "エラー";
			message = "アプリ内でエラーが発生しました。アプリを終了します。";
			dialog_image_title.setImageResource(R.drawable.gpsdk_14_209);
			ll_button.setOrientation(LinearLayout.HORIZONTAL);
			// ＯＫボタンを生成 
			btn_ok = new Button(activity); 
			btn_ok.setBackgroundResource(R.drawable.gpsdk_14_002);
			btn_ok.setOnClickListener(new OnClickListener() { 
				public void onClick(View v) {
					_dialog.dismiss();
					_activity.finish();
				} 
			});
			bmp = BitmapFactory.decodeResource(
					activity.getResources(), R.drawable.gpsdk_14_002a);
			lp = new LayoutParams(
					(int) ((float) bmp.getWidth() * ratio),
					(int) ((float) bmp.getHeight() * ratio));
			lp.setMargins((int) (15.0f * ratio), 0, (int) (15.0f * ratio), 0);
			btn_ok.setLayoutParams(lp);
			ll_button.addView(btn_ok); 
			ll_button.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			break;
		}
		dialog_image_msg.setText(message_title + "\n" + message);
		
		ll_dialog.addView(ll_button);
		ll_dialog.setPadding(
				(int) (30.0f * ratio),
				(int) (30.0f * ratio),
				(int) (30.0f * ratio),
				(int) (30.0f * ratio));
		ll_dialog.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		// requestFeature has to come before setContentView, because a window rejects feature
		// requests once content is set.
		_dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// A transparent window background lets only the layout's own background image show.
		_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		_dialog.setContentView(ll_dialog);
		_dialog.show();
	}
	
	/**
	 * ダイアログの作成
	 */
	public void createErrorDialog(GPActivity activity, int errtype, boolean canRetry) {
	    // Unlike createDialog, an open dialog is left showing, and _dialog now refers to this new
	    // one.
	    _dialog = new GPCustomDialog(activity);
		
	    DisplayMetrics metrics = new DisplayMetrics();
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
	        WindowMetrics windowMetrics = _activity.getWindowManager().getCurrentWindowMetrics();
	        Rect bounds = windowMetrics.getBounds();
	        int displayWidth = bounds.width();
	        metrics.widthPixels = displayWidth;
	    } else {
	    	activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    }
		float ratio = (float) metrics.widthPixels / (float) 750;
		
		Bitmap bmp = BitmapFactory.decodeResource(
				activity.getResources(), R.drawable.gpsdk_14_203);
		LayoutParams lp;
		lp = new LayoutParams(
				(int) ((float) bmp.getWidth() * ratio),
				(int) ((float) bmp.getHeight() * ratio));
		lp.gravity = Gravity.CENTER;
		
		LayoutInflater inflater = activity.getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.gpsdk_titleimage_dialog_view, null);
		ImageView dialog_image_title = (ImageView) dialogView.findViewById(R.id.dialog_image_title);
		dialog_image_title.setLayoutParams(lp);
		TextView dialog_image_msg = (TextView)dialogView.findViewById(R.id.dialog_image_msg);
		dialog_image_msg.setPadding(
				(int) (10.0f * ratio),
				(int) (30.0f * ratio),
				(int) (10.0f * ratio),
				(int) (30.0f * ratio));

		//////////////////////////////////////////////////
		LinearLayout ll_dialog = new LinearLayout(activity);
		ll_dialog.setOrientation(LinearLayout.VERTICAL);
		ll_dialog.setBackgroundResource(R.drawable.gpsdk_14_000);
		ll_dialog.addView(dialogView);

		LinearLayout ll_button = new LinearLayout(activity);
		ll_button.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		
		// ダイアログ内容を設定
		String message_type = "エラーコード：" + "999";
		// Without retry there is a single button that finishes the activity; with retry, one
		// button calls downloadResource(true) and the other finishes the activity.
		if(!canRetry) {
			dialog_image_title.setImageResource(R.drawable.gpsdk_14_209);
			ll_button.setOrientation(LinearLayout.HORIZONTAL);
			// ＯＫボタンを生成 
			Button btn_ok = new Button(activity); 
			btn_ok.setBackgroundResource(R.drawable.gpsdk_14_002);
			btn_ok.setOnClickListener(new OnClickListener() { 
				public void onClick(View v) {
					_dialog.dismiss();
					_activity.finish();
				} 
			});
			bmp = BitmapFactory.decodeResource(
					activity.getResources(), R.drawable.gpsdk_14_002a);
			lp = new LayoutParams(
					(int) ((float) bmp.getWidth() * ratio),
					(int) ((float) bmp.getHeight() * ratio));
			lp.setMargins((int) (15.0f * ratio), 0, (int) (15.0f * ratio), 0);
			btn_ok.setLayoutParams(lp);
			ll_button.addView(btn_ok); 
			ll_button.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		} else {
			dialog_image_title.setImageResource(R.drawable.gpsdk_14_209);
			ll_button.setOrientation(LinearLayout.HORIZONTAL);

			// リトライボタンを生成 
			Button btn_retry = new Button(activity);
			btn_retry.setBackgroundResource(R.drawable.gpsdk_14_005);
			btn_retry.setOnClickListener(new OnClickListener() { 
				public void onClick(View v) {
					_dialog.dismiss();
					downloadResource(true);
				} 
			});
			bmp = BitmapFactory.decodeResource(
					activity.getResources(), R.drawable.gpsdk_14_005a);
			lp = new LayoutParams(
					(int) ((float) bmp.getWidth() * ratio),
					(int) ((float) bmp.getHeight() * ratio));
			lp.setMargins((int) (15.0f * ratio), 0, (int) (15.0f * ratio), 0);
			btn_retry.setLayoutParams(lp);
			ll_button.addView(btn_retry);

			// 閉じるボタンを生成 
			Button btn_close = new Button(activity); 
			btn_close.setBackgroundResource(R.drawable.gpsdk_14_006);
			btn_close.setOnClickListener(new OnClickListener() { 
				public void onClick(View v) {
					_dialog.dismiss();
					_activity.finish();
				} 
			});
			bmp = BitmapFactory.decodeResource(
					activity.getResources(), R.drawable.gpsdk_14_006a);
			lp = new LayoutParams(
					(int) ((float) bmp.getWidth() * ratio),
					(int) ((float) bmp.getHeight() * ratio));
			lp.setMargins((int) (15.0f * ratio), 0, (int) (15.0f * ratio), 0);
			btn_close.setLayoutParams(lp);
			ll_button.addView(btn_close);
			ll_button.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		}
		dialog_image_msg.setText(message_type + "\n" + "アプリ内で想定外のエラーが発生しました。");
		
		ll_dialog.addView(ll_button);
		ll_dialog.setPadding(
				(int) (30.0f * ratio),
				(int) (30.0f * ratio),
				(int) (30.0f * ratio),
				(int) (30.0f * ratio));
		ll_dialog.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		_dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		_dialog.setContentView(ll_dialog);
		_dialog.show();
	}
}
