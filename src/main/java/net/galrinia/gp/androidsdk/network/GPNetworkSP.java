/*
 * Turns each server interface id into a request object, then runs queued requests by id through a
 * handler. The handler transmits the request, keeps the raw reply on it, parses the key/value
 * payload and writes the fields into the shared GPPlayStorage singleton and a few static
 * GPInfoStorage flags. Every cre* factory builds the matching GPNetworkRequestSP subclass from the
 * listener, the controller and positional params, then stamps it with the ReqType that getReqType
 * derives from the id; executeRequest later switches on the same ids. Outgoing bodies are
 * encrypted and replies decrypted with GPNetworkCrypt, and server 5 sends HTTP through the
 * activity's local handler. Purchases and item use run in two steps: the reservation handler
 * copies the server's seq_stat onto the request's GPSequence, and the fix factories take a
 * GPSequence argument.
 */
package net.galrinia.gp.androidsdk.network;

import android.util.Pair;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import net.galrinia.gp.androidsdk.controller.GPController;
import net.galrinia.gp.androidsdk.controller.GPDataStorage;
import net.galrinia.gp.androidsdk.controller.GPItem;
import net.galrinia.gp.androidsdk.controller.GPItemComparator;
import net.galrinia.gp.androidsdk.controller.GPMarqueeMessage;
import net.galrinia.gp.androidsdk.controller.GPMorningParam;
import net.galrinia.gp.androidsdk.controller.GPMyreco;
import net.galrinia.gp.androidsdk.controller.GPOuenMessage;
import net.galrinia.gp.androidsdk.controller.GPSequence;
import net.galrinia.gp.androidsdk.controller.enums.GPBonusCutView;
import net.galrinia.gp.androidsdk.storage.GPInfoStorage;
import net.galrinia.gp.androidsdk.storage.GPIniStorage;
import net.galrinia.gp.androidsdk.storage.GPPlayStorage;
import net.galrinia.gp.androidsdk.storage.enums.GPPlayI;
import net.galrinia.gp.androidsdk.storage.enums.GPPlayS;
import net.galrinia.gp.androidsdk.util.GPDateUtil;
import net.galrinia.gp.androidsdk.util.GPSharedPrefUtil;
import net.galrinia.gp.androidsdk.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * SP通信クラス.
 * 通信に関する一連の処理を行う。
 */
public final class GPNetworkSP extends GPNetwork {

    //-------------------------------------------------------------------------------------- 定数

    /** 認証通信 */
    public static final int IFID_SP_CERT = 11000;
    /** レジューム */
    public static final int IFID_SP_RESUME = 12002;
    /** プレイ中 */
    public static final int IFID_SP_PLAYING = 12003;
    /** 離席 */
    public static final int IFID_SP_SHUTDOWN = 12000;
    /** 購入予約 */
    public static final int IFID_SP_BUY_RESV = 13000;
    /** 購入確定 */
    public static final int IFID_SP_BUY_FIX = 13001;
    /** リソース */
    public static final int IFID_SP_GET_RESOURCE = 15001;
    /** 広告 */
    public static final int IFID_SP_ADV_DATA = 15000;
    /** 台情報 */
    public static final int IFID_SP_GET_CASE_INFO = 12001;
    /** CDNリソース */
    public static final int IFID_SP_GET_CDNRESOURCE = 15004;
    /** アイテムアイコンリソース */
    public static final int IFID_SP_GET_ITEM_ICON_RESOURCE = 15005;
    /** アバター */
    public static final int IFID_SP_GET_AVATAR = 15002;
    /** アイテムリスト 所持 */
    public static final int IFID_SP_GET_CARRY_ITEM_LIST = 13100;
    /** アイテムリスト 使用 */
    public static final int IFID_SP_GET_USING_ITEM_LIST = 13101;
    /** アイテム使用準備 */
    public static final int IFID_SP_USE_ITEM_RESV = 13200;
    /** アイテム使用確定 */
    public static final int IFID_SP_USE_ITEM_FIX = 13201;
    /** アイテム使用終了 */
    public static final int IFID_SP_USE_ITEM_END = 13202;
    /** マイベスト情報 */
    public static final int IFID_SP_GET_MYRECO = 16000;

    //------------------------------------------------------------------------ 生成メソッド(SP共用)
    /**
     * 認証通信生成処理.
     *
     * @param listener 呼び出し元のリスナーIF
     * @param params パラメータ
     * @return 引数に応じた準備済み通信情報
     */
    @Override
    public GPNetworkRequest creCertReq(GPNetworkListenerIF listener, String[] params) {
        // params is not read here. The type is set after construction because getReqType switches
        // on the id that the built request reports, so it cannot be computed before the object
        // exists.
        GPNetworkRequest req = new GPNetworkRequestSP11000(listener, _controller);
        req.setReqType(getReqType(req));
        return req;
    }

    /**
     * Same shape as the cert factory: params is ignored. If the built request reports an id that
     * getReqType does not list, the stored type is null.
     */
    @Override
    public GPNetworkRequest creGetAdvDataReq(GPNetworkListenerIF listener, String[] params) {
        GPNetworkRequest req = new GPNetworkRequestSP15000(listener, _controller);
        req.setReqType(getReqType(req));
        return req;
    }

    /**
     * Builds the request whose reply _getMyreco parses into the GPMyreco list. params is unused.
     */
    @Override
    public GPNetworkRequest creGetMyrecoReq(GPNetworkListenerIF listener, String[] params) {
        GPNetworkRequest req = new GPNetworkRequestSP16000(listener, _controller);
        req.setReqType(getReqType(req));
        return req;
    }
    /**
     * The reply to this request is handled by _caseInfo, which also attaches a new GPSequence to
     * the request. So the request must be a GPNetworkRequestSP for that cast to succeed.
     */
    @Override
    public GPNetworkRequest creGetCaseInfoReq(GPNetworkListenerIF listener, String[] params) {
        GPNetworkRequest req = new GPNetworkRequestSP12001(listener, _controller);
        req.setReqType(getReqType(req));
        return req;
    }

    /**
     * Resume takes no params; _resume later refreshes Gドル, hall and bring-flag values from the
     * reply.
     */
    @Override
    public GPNetworkRequest creResumeReq(GPNetworkListenerIF listener, String[] params) {
        GPNetworkRequest req = new GPNetworkRequestSP12002(listener, _controller);
        req.setReqType(getReqType(req));
        return req;
    }

    @Override
    public GPNetworkRequest creShutdownReq(GPNetworkListenerIF listener, String[] params) {
        // params must hold at least two entries: index 0 is passed as total and index 1 as time. A
        // shorter array throws ArrayIndexOutOfBoundsException before any request is built.
        String total = params[0];
        String time = params[1];
        GPNetworkRequest req = new GPNetworkRequestSP12000(listener, _controller, total, time);
        req.setReqType(getReqType(req));
        return req;
    }

    @Override
    public GPNetworkRequest creGetResourceReq(GPNetworkListenerIF listener, String[] params) {
        GPNetworkRequest req = new GPNetworkRequestSP15001(listener, _controller);
        req.setReqType(getReqType(req));
        return req;
    }

    @Override
    public GPNetworkRequest crePlayingReq(GPNetworkListenerIF listener, String[] params) {
        // params is positional and needs at least six entries, in the order bb, rb, at, coin sum,
        // stock and auto flag. Index 5 is read as is_auto, so a five-element array fails here.
        String ply_bb = params[0];
        String ply_rb = params[1];
        String ply_at = params[2];
        String sum_coin = params[3];
        String stock = params[4];

        String is_auto = params[5];

        GPNetworkRequest req
                = new GPNetworkRequestSP12003(listener, _controller, ply_bb, ply_rb, ply_at, sum_coin, stock, is_auto);
        // For this id getReqType asks the request whether it is a break. The same factory can
        // therefore yield a request typed BREAK or PLAYING depending on how
        // GPNetworkRequestSP12003 was built.
        req.setReqType(getReqType(req));
        return req;
    }

    @Override
    public GPNetworkRequest creBuyReq(GPNetworkListenerIF listener, String[] params) {
        // params[0] is the lot and params[1] the reservation lot id; both go into a fresh
        // buy-reservation sequence instead of into the request directly.
        String lot = params[0];
        String resv_lot_id = params[1];

        GPSequence seq = GPSequence.createBuyResvSeq(lot, resv_lot_id);
        LogUtil.d(GPNetworkSP.class.getSimpleName(), "購入予約シーケンス :" + seq.toString());

        // The reservation request carries the sequence. _buy later overwrites that sequence's
        // status with the server's seq_stat, so the same object reflects the server state after
        // the call.
        GPNetworkRequest req = new GPNetworkRequestSP13000(listener, _controller, seq);

        req.setReqType(getReqType(req));
        return req;
    }

    @Override
    public GPNetworkRequest creBuyFixReq(GPNetworkListenerIF listener, String[] params,
            GPSequence seq) {
        // Unlike the reservation factory, this one does not build a sequence from params. It takes
        // the GPSequence the caller passes, normally the one updated by the buy reservation step.
        GPNetworkRequest req = new GPNetworkRequestSP13001(listener, _controller, seq);
        req.setReqType(getReqType(req));

        return req;
    }

    @Override
    public GPNetworkRequest creGetCDNResourceReq(GPNetworkListenerIF listener, String[] params) {
        // The handler for this id writes res_url into the same RES_URL slot as the plain resource
        // request, so whichever of the two replies is handled last decides the stored URL.
        GPNetworkRequest req = new GPNetworkRequestSP15004(listener, _controller);
        req.setReqType(getReqType(req));
        return req;
    }

    @Override
    public GPNetworkRequest creGetItemIconResourceReq(GPNetworkListenerIF listener, String[] params) {
        // Its reply supplies the icon URL and two version strings that _getItemIconResource
        // stores.
        GPNetworkRequest req = new GPNetworkRequestSP15005(listener, _controller);
        req.setReqType(getReqType(req));
        return req;
    }

    @Override
    public GPNetworkRequest creGetAvatarReq(GPNetworkListenerIF listener, String[] params) {
        // Its reply fills the three avatar slots and the avatar attributes in storage.
        GPNetworkRequest req = new GPNetworkRequestSP15002(listener, _controller);
        req.setReqType(getReqType(req));
        return req;
    }

    @Override
    public GPNetworkRequest creGetCarryItemListReq(GPNetworkListenerIF listener, String[] params) {
        // Its reply becomes the carried-item list, from which _getItem drops entries with a zero
        // carry count.
        GPNetworkRequest req = new GPNetworkRequestSP13100(listener, _controller);
        req.setReqType(getReqType(req));
        return req;
    }

    @Override
    public GPNetworkRequest creGetUsingItemListReq(GPNetworkListenerIF listener, String[] params) {
        // Its reply becomes the in-use item list, which _getUseItem sorts before storing.
        GPNetworkRequest req = new GPNetworkRequestSP13101(listener, _controller);
        req.setReqType(getReqType(req));
        return req;
    }

    @Override
    public GPNetworkRequest creUseItemReq(GPNetworkListenerIF listener, String[] params) {
        // params[0] is the item id and params[1] the item code; they seed the use-item reservation
        // sequence that _useItem later updates with seq_stat.
        String id = params[0];
        String code = params[1];

        GPSequence seq = GPSequence.createUseItemResvSeq(id, code);
        LogUtil.d(GPNetworkSP.class.getSimpleName(), "アイテム使用予約シーケンス :" + seq.toString());

        GPNetworkRequest req = new GPNetworkRequestSP13200(listener, _controller, seq);

        req.setReqType(getReqType(req));
        return req;
    }

    @Override
    public GPNetworkRequest creUseItemFixReq(GPNetworkListenerIF listener, String[] params,
            GPSequence seq) {
        // Takes the sequence from the reservation step; _useItemFix updates its status and, when
        // myreco is in use, bumps the local counter.
        GPNetworkRequest req = new GPNetworkRequestSP13201(listener, _controller, seq);
        req.setReqType(getReqType(req));

        return req;
    }

    @Override
    public GPNetworkRequest creUseItemEndReq(GPNetworkListenerIF listener, String[] params) {
        // Only params[0] is read, as the notice flag; _useItemEnd checks nothing but the transport
        // result.
        String is_notice = params[0];
        GPNetworkRequest req = new GPNetworkRequestSP13202(listener, _controller, is_notice);
        req.setReqType(getReqType(req));
        return req;
    }

    /**
     * リクエスト結果に応じて処理を振り分け.
     *
     * @param request リクエスト情報
     * @return 成功の場合true
     */
    @Override
    boolean executeRequest(GPNetworkRequest request) {
        // リクエスト情報からI/F-IDを取り出す
        int ifid = request.getIfId();
        // 取り出したI/F-IDと一致するメソッドで応答データに基づく処理を実行
        boolean success = false;
        // Every case returns its handler's result. A failed transmit, a parse failure caught in a
        // handler, or an unknown id all leave success false.
        switch (ifid) {
            case IFID_SP_GET_AVATAR:
                success = _getAvatar(request);
                break;
            case IFID_SP_ADV_DATA:
                success = _adv(request);
                break;
            case IFID_SP_GET_RESOURCE:
                success = _getResource(request);
                break;

            case IFID_SP_CERT:
                success = _applicheck(request);
                break;
            case IFID_SP_GET_MYRECO:
                success = _getMyreco(request);
                break;
            case IFID_SP_RESUME:
                success = _resume(request);
                break;
            case IFID_SP_BUY_RESV:
                success = _buy(request);
                break;
            case IFID_SP_BUY_FIX:
                success = _buyFix(request);
                break;
            case IFID_SP_GET_CASE_INFO:
                success = _caseInfo(request);
                break;
            // URI取得
            case IFID_CTL_URI_GET:
                // The URI-get id is handled by the shared URI fetch in the
                // base class.
                success = exeReqUriGet(request);
                break;

            case IFID_SP_PLAYING:
                success = _regular(request);
                break;
            case IFID_SP_SHUTDOWN:
                success = _shutdown(request);
                break;
            case IFID_SP_GET_CDNRESOURCE:
                success = _getCDNResource(request);
                break;
            case IFID_SP_GET_ITEM_ICON_RESOURCE:
                success = _getItemIconResource(request);
                break;
            case IFID_SP_GET_CARRY_ITEM_LIST:
                success = _getItem(request);
                break;
            case IFID_SP_GET_USING_ITEM_LIST:
                success = _getUseItem(request);
                break;
            case IFID_SP_USE_ITEM_RESV:
                success = _useItem(request);
                break;
            case IFID_SP_USE_ITEM_FIX:
                success = _useItemFix(request);
                break;
            case IFID_SP_USE_ITEM_END:
                success = _useItemEnd(request);
                break;
            default:
                // Ids without a case are logged with the request and reported as failure; no
                // transmit takes place.
                LogUtil.e(GPNetworkSP.class.getSimpleName(), "不明なリクエスト " + request);
                break;
        }

        return success;
    }

    /**
     * HTTP通信実行処理.
     */
    @Override
    protected byte[] executeHTTP(String url, String method, byte[] postData, String fileName, Pair<String, String>[] headers) {
        // 試験サーバ時はローカル通信を使用する
        if (_targetServer == 5) {
            // Server 5 is routed to the activity's local network handler. Both branches pass null
            // in place of fileName.
            return _controller.getActivity().getNetworkLocal().executeHTTP(url, method, postData, null, headers);
        } else {
            // _targetServer is the base-class field tested here, while _regular decides its file
            // logging from a fresh GPIniStorage, so the two server-5 checks read different
            // sources.
            return super.executeHTTP(url, method, postData, null, headers);
        }

    }

    /**
     * Maps an interface id to its ReqType; every cre* factory calls it once after construction.
     * The id is read from the request, not passed in, so a subclass that reports a different id
     * gets a different type. Ids not listed here map to null.
     */
    @Override
    ReqType getReqType(GPNetworkRequest request) {
        // リクエストタイプの判定
        ReqType reqType;
        switch (request.getIfId()) {
            case IFID_SP_GET_AVATAR:
                reqType = ReqType.GET_AVATAR;
                break;
            case IFID_SP_ADV_DATA:
                reqType = ReqType.GET_ADV_DATA;
                break;
            case IFID_SP_GET_RESOURCE:
                reqType = ReqType.GET_RESOURCE;
                break;
            case IFID_SP_CERT:
                reqType = ReqType.CERTIFICATE;
                break;
            case IFID_SP_GET_MYRECO:
                reqType = ReqType.GET_MYRECO;
                break;

            case IFID_SP_RESUME:
                reqType = ReqType.RESUME;
                break;
            case IFID_SP_BUY_FIX:
                reqType = ReqType.BUY_FIX;
                break;
            case IFID_SP_BUY_RESV:
                reqType = ReqType.BUY;
                break;
            case IFID_SP_GET_CASE_INFO:
                reqType = ReqType.GET_CASE_INFO;
                break;
            // URI取得
            case IFID_CTL_URI_GET:
                reqType = ReqType.URI_GET;
                break;

            case IFID_SP_PLAYING:
                // The cast requires any request reporting the playing id to be a
                // GPNetworkRequestSP12003; any other class here would throw ClassCastException.
                // isBreak true gives BREAK, false gives PLAYING.
                boolean isBreak = ((GPNetworkRequestSP12003) request).isBreak();
                reqType = (isBreak ? ReqType.BREAK : ReqType.PLAYING);
                break;
            case IFID_SP_SHUTDOWN:
                reqType = ReqType.SHUTDOWN;
                break;
            case IFID_SP_GET_CDNRESOURCE:
                reqType = ReqType.GET_CDNRESOURCE;
                break;
            case IFID_SP_GET_ITEM_ICON_RESOURCE:
                reqType = ReqType.GET_ITEM_ICON_RESOURCE;
                break;
            case IFID_SP_GET_CARRY_ITEM_LIST:
                reqType = ReqType.GET_CARRY_ITEM_LIST;
                break;
            case IFID_SP_GET_USING_ITEM_LIST:
                reqType = ReqType.GET_USING_ITEM_LIST;
                break;

            case IFID_SP_USE_ITEM_RESV:
                reqType = ReqType.USE_ITEM;
                break;
            case IFID_SP_USE_ITEM_FIX:
                reqType = ReqType.USE_ITEM_FIX;
                break;
            case IFID_SP_USE_ITEM_END:
                reqType = ReqType.USE_ITEM_END;
                break;

            default:
                // A null type is returned rather than an exception, so callers get a request with
                // no type for unlisted ids.
                reqType = null;
                break;
        }

        return reqType;
    }

    @Override
    String filterAtRecv(byte[] recvdata) {
        // Received bytes are decrypted as a whole into a string before any key/value parsing in
        // the handlers.
        return GPNetworkCrypt.decrypt(recvdata);
    }

    @Override
    byte[] filterAtSend(String requestData) {
        // Request bodies are encrypted here as the last step before sending; the handlers pass
        // only plain strings from getPostData.
        return GPNetworkCrypt.encrypt(requestData);
    }

    @Override
    public boolean setRequest(GPNetworkRequest request) {
        // Requests of the SP family and of GPNetworkRequestGet both reach the base queue. Any
        // other class is logged and refused with false, without being queued.
        if ( !(request instanceof GPNetworkRequestSP) && !(request instanceof GPNetworkRequestGet)) {
            LogUtil.e(GPNetworkSP.class.getSimpleName(), "プロトコルエラー :" +request);
            return false;
        }

        return super.setRequest(request);
    }

    //-------------------------------------------------------------------------------------- メソッド
    /**
     * コンストラクタ.
     * @param controller コントローラ
     */
    public GPNetworkSP(GPController controller) { super(controller); }

//-------------------------------------------------------------------------------------- 認証通信
    /**
     * 認証通信.
     * @param request リクエスト情報
     * @return 実行結果
     */
    private boolean _applicheck(GPNetworkRequest request) {
        // Every handler follows the same order. It transmits, stores the raw bytes on the request
        // before checking them so the reply is kept even on failure, stops with false if
        // isIfResultOk rejects it, and only then parses and writes storage.
        LogUtil.i(GPNetworkSP.class.getSimpleName(), "認証通信開始");

        // 通信要求
        byte[] result = transmit(request.getUrl(), request.getPostData());

        // 結果情報を通信情報に格納
        request.setResponseData(result);

        // 通信失敗の場合
        if (!isIfResultOk(result)) {
            // On failure nothing in storage is changed, so the previous session URLs and server
            // time stay in place.
            return false;
        }


        // 返信データ解析処理
        HashMap<String, String> map = getKVmapFromSrvRespdata(result);

        // 保存先ストレージ
        GPPlayStorage storage = GPPlayStorage.getIns();

        // 受信項目保存
        storage.setStr(GPPlayS.SITE_URL, map.get("site_url"));
        // Keys missing from the reply come back from the HashMap as null and are handed to setStr
        // unchanged.
        storage.setStr(GPPlayS.SYS_URL, map.get("sys_url"));

        storage.setStr(GPPlayS.HALL_APPLI_URL, map.get("hall_appli_url"));
        storage.setStr(GPPlayS.SIM_APPLI_URL, map.get("sim_appli_url"));

        storage.setStr(GPPlayS.APP_SPEC , map.get("app_spec"));
        storage.setStr(GPPlayS.BEGINNER_F, map.get("beginner_f"));
        storage.setStr(GPPlayS.NEWS_MSG, map.get("news_msg"));
        storage.setStr(GPPlayS.NEWS_TITLE, map.get("news_title"));
        // SERVER_DT must be written before the correction time is computed from it below; reading
        // it first would correct against the previous server time.
        storage.setStr(GPPlayS.SERVER_DT, map.get("server_dt"));
        storage.setStr(GPPlayS.SOUND_PACK, map.get("sound_pack"));

        // After a successful cert the shared-preference flag INITIAL_START_FLAG is cleared, so
        // later reads of it see the first start as done.
        GPSharedPrefUtil.setBoolean("INITIAL_START_FLAG", false, _controller.getActivity());

        // サーバ時刻とクライアント時刻補正
        storage.setCorrectionTime(calcCorrectTime(storage.getStr(GPPlayS.SERVER_DT)));

        return true;
    }

//-------------------------------------------------------------------------------------- 広告通信
    /**
     * 広告通信.
     * @param request リクエスト情報
     * @return 実行結果
     */
    private boolean _adv(GPNetworkRequest request) {
        // Only ad_image_url is taken from the reply; the rest of the payload is ignored.
        LogUtil.i(GPNetworkSP.class.getSimpleName(), "広告データ取得通信開始");

        // 通信要求
        byte[] result = transmit(request.getUrl(), request.getPostData());

        // 結果情報を通信情報に格納
        request.setResponseData(result);

        // 通信失敗の場合
        if (!isIfResultOk(result)) {
            return false;
        }

        // 返信データ解析処理
        HashMap<String, String> map = getKVmapFromSrvRespdata(result);

        // 保存先ストレージ
        GPPlayStorage storage = GPPlayStorage.getIns();

        // 広告画像URL適用
        storage.setStr(GPPlayS.AD_IMAGE_URL, map.get("ad_image_url"));

        return true;
    }

    /**
     * マイベスト実行
     * @param request リクエスト情報
     * @return 実行結果
     */
    private boolean _getMyreco(GPNetworkRequest request) {
        // The reply holds a declared count, myreco_list_len, and a JSON array, myreco, whose
        // elements are each parsed again as key/value data.
        LogUtil.i(GPNetworkSP.class.getSimpleName(), "アバター情報取得通信開始");

        // 通信要求
        byte[] result = transmit(request.getUrl(), request.getPostData());

        // 結果情報を通信情報に格納
        request.setResponseData(result);

        // 通信失敗の場合
        if (!isIfResultOk(result)) {
            return false;
        }

        GPPlayStorage storage = GPPlayStorage.getIns();

        // 返信データ解析処理
        try {
            // The list is built locally and only handed to storage after every entry parses, so a
            // failure partway leaves the previously stored myreco list untouched.
            ArrayList<GPMyreco> recos = new ArrayList<GPMyreco>();
            HashMap<String, String> map = getKVmapFromSrvRespdata(result);
            int listlen = Integer.parseInt(map.get("myreco_list_len"));

            // The loop runs to the declared length, not array.length(). If the count says 3 but
            // the array has 2 elements, get(2) throws JSONException and the method returns false.
            JSONArray array = new JSONArray(map.get("myreco"));
            for (int i = 0; i < listlen; i++) {
                // 取り出したJSONArrayの要素をさらにHashMapとして分割
                HashMap<String, String> eachlist_map = getKVmapFromSrvRespdata(array.get(i).toString().getBytes());
                int no = Integer.parseInt(eachlist_map.get("no"));
                String title = eachlist_map.get("title");
                String detail = eachlist_map.get("detail");
                int kind = Integer.parseInt(eachlist_map.get("kind"));
                int check1 = Integer.parseInt(eachlist_map.get("check1"));
                int check2 = Integer.parseInt(eachlist_map.get("check2"));
                int condition1 = Integer.parseInt(eachlist_map.get("condition1"));
                int condition2 = Integer.parseInt(eachlist_map.get("condition2"));
                int hidden = Integer.parseInt(eachlist_map.get("hidden"));
                String rank = eachlist_map.get("rank");
                String reward = eachlist_map.get("reward");
                int num = Integer.parseInt(eachlist_map.get("num"));
                int clear = Integer.parseInt(eachlist_map.get("clear"));

                // order is the 1-based position in the reply: the element at index 0 gets order 1
                // and index 4 gets order 5.
                int order = i + 1;

                GPMyreco reco = new GPMyreco(no, title, detail, kind, check1, check2, condition1, condition2, hidden, rank, reward, num, clear, order);
                recos.add(reco);
            }

            // マイベスト一覧設定
            storage.setMyrecoList(recos);
        } catch(NullPointerException e) {
            LogUtil.e(GPNetworkSP.class.getSimpleName(), "受信データ解析エラー発生", e);
            return false;
        } catch (JSONException e) {
            LogUtil.e(GPNetworkSP.class.getSimpleName(), "受信データ解析エラー発生", e);
            return false;
        }

        return true;
    }

//-------------------------------------------------------------------------------------- 台情報通信
    /**
     * 台情報実行
     * @param request リクエスト情報
     * @return 実行結果
     */
    private boolean _caseInfo(GPNetworkRequest request) {
        // Loads the full table and user state for a case. Unlike the list handlers, no try block
        // surrounds the parsing here, so a missing or non-numeric integer field raises
        // NumberFormatException out of this method.
        LogUtil.i(GPNetworkSP.class.getSimpleName(), "台情報取得通信開始");

        // 通信要求
        byte[] result = transmit(request.getUrl(), request.getPostData());

        // 結果情報を通信情報に格納
        request.setResponseData(result);

        // 通信失敗の場合
        if (!isIfResultOk(result)) {
            return false;
        }

        // 返信データ解析処理
        HashMap<String, String> map = getKVmapFromSrvRespdata(result);

        // 保存先ストレージ
        GPPlayStorage storage = GPPlayStorage.getIns();

        // app_data is stored as the initial case app data; string fields are stored as received,
        // nulls included.
        storage.setStr(GPPlayS.INIT_CASE_APP_DATA, map.get("app_data"));
        storage.setStr(GPPlayS.CLOSE_LIMIT, map.get("close_limit"));
        storage.setStr(GPPlayS.DAI_BNS_HISTORY_TMP, map.get("dai_bns_history_tmp"));
        storage.setStr(GPPlayS.DAI_BNS_HISTORYS, map.get("dai_bns_historys"));
        storage.setInt(GPPlayI.DAI_BNS_ROT, Integer.parseInt(map.get("dai_bns_rot")));
        storage.setInt(GPPlayI.DAI_DAY_AT, Integer.parseInt(map.get("dai_day_at")));
        storage.setInt(GPPlayI.DAI_DAY_BB, Integer.parseInt(map.get("dai_day_bb")));
        storage.setInt(GPPlayI.DAI_DAY_IN, Integer.parseInt(map.get("dai_day_in")));
        storage.setInt(GPPlayI.DAI_DAY_OUT, Integer.parseInt(map.get("dai_day_out")));
        storage.setInt(GPPlayI.DAI_DAY_RB, Integer.parseInt(map.get("dai_day_rb")));
        storage.setInt(GPPlayI.DAI_DAY_ROT, Integer.parseInt(map.get("dai_day_rot")));
        storage.setStr(GPPlayS.DAI_MORNING, map.get("morning"));
        storage.setInt(GPPlayI.SETTING, Integer.parseInt(map.get("setting_n")));
        storage.setStr(GPPlayS.SLUMP_DATAS, map.get("slump_datas"));
        storage.setStr(GPPlayS.AREA_NAME, map.get("area_name"));
        storage.setStr(GPPlayS.HALL_NAME, map.get("hall_name"));
        storage.setStr(GPPlayS.HALL_TIME, map.get("hall_time"));
        storage.setStr(GPPlayS.HALL_RATE, map.get("hall_rate"));

        // ボーナスクイック種別判定
        switch(Integer.parseInt(map.get("bonusquick_use"))) {
            // 設定なし
            case 0:
                // 0, 1 and 2 select NONE, ONOFF and BUTTON3. Any other value leaves the static
                // bonusCutViewType as it was from an earlier call.
                GPInfoStorage.bonusCutViewType = GPBonusCutView.NONE;
                break;
            // 標準-ON/OFF切替
            case 1:
                GPInfoStorage.bonusCutViewType = GPBonusCutView.ONOFF;
                break;
            // ON/OFF-3択
            case 2:
                GPInfoStorage.bonusCutViewType = GPBonusCutView.BUTTON3;
                break;
            default:
                break;
        }

        // チャット使用可否
        String param_op = map.get("param_op");
        // Only the first comma-separated field of param_op controls chat. For "1,0" useChat
        // becomes true; for "0,1" or "2" it becomes false. A value with no comma still yields one
        // element.
        String[] paramArray = param_op.split(",");
        if (paramArray[0].equals("1"))
            GPInfoStorage.useChat = true;
        else {
            GPInfoStorage.useChat = false;
        }
        /*
        * -- ユーザ情報＆履歴
        */
        storage.setInt(GPPlayI.USR_COIN, Integer.parseInt(map.get("usr_coin")));
        storage.setInt(GPPlayI.USR_PLY_AT, Integer.parseInt(map.get("usr_ply_at")));
        storage.setInt(GPPlayI.USR_PLY_BB, Integer.parseInt(map.get("usr_ply_bb")));
        storage.setInt(GPPlayI.USR_PLY_BNS_ROT, Integer.parseInt(map.get("usr_ply_bns_rot")));
        storage.setInt(GPPlayI.USR_PLY_COIN, Integer.parseInt(map.get("usr_ply_coin")));
        storage.setInt(GPPlayI.USR_PLY_RB, Integer.parseInt(map.get("usr_ply_rb")));
        storage.setInt(GPPlayI.USR_PLY_ROT, Integer.parseInt(map.get("usr_ply_rot")));
        storage.setInt(GPPlayI.USR_SUM_AT, Integer.parseInt(map.get("usr_sum_at")));
        storage.setInt(GPPlayI.USR_SUM_BB, Integer.parseInt(map.get("usr_sum_bb")));
        storage.setInt(GPPlayI.USR_SUM_RB, Integer.parseInt(map.get("usr_sum_rb")));
        storage.setInt(GPPlayI.USR_SUM_COIN, Integer.parseInt(map.get("usr_sum_coin")));
        storage.setInt(GPPlayI.USR_SUM_ROT, Integer.parseInt(map.get("usr_sum_rot")));

        // A non-empty usr_custom_data such as "3,0,5" becomes [3, 0, 5]. A missing or empty value
        // becomes the single-element list [0], so index 0 exists for the counter that _useItemFix
        // increments.
        if (map.get("usr_custom_data") != null && !map.get("usr_custom_data").equals("")) {
            String[] customSrc = map.get("usr_custom_data").split(",");
            ArrayList<Integer> customList = new ArrayList<Integer>();

            for (int i = 0; i < customSrc.length; i++) {
                customList.add(Integer.parseInt(customSrc[i]));
            }

            storage.setCustomList(customList);

        } else {
            // リストが無ければ、リスト作っておく
            storage.setCustomList(new ArrayList<Integer>());
            // Seeds index 0 so later get(0) and set(0) on the custom list do not fail.
            storage.getCustomList().add(0);
        }
        storage.setStr(GPPlayS.USR_MYRECO, map.get("usr_myreco"));
        storage.setInt(GPPlayI.BRING_FLG, Integer.parseInt(map.get("bring_flg")));

        /*
        * -- 共通プレー関係
        */
        storage.setInt(GPPlayI.GDOL, Integer.parseInt(map.get("gdol")));
        storage.setInt(GPPlayI.HALL_ID, Integer.parseInt(map.get("hall_id")));
        storage.setInt(GPPlayI.HALL_POS, Integer.parseInt(map.get("hall_pos")));
        storage.setStr(GPPlayS.RANKING_URL, map.get("ranking_url"));
        storage.setStr(GPPlayS.PARAM_AREA, map.get("param_area"));
        // The value under the chatuse key is stored as CHATKEY.
        storage.setStr(GPPlayS.CHATKEY, map.get("chatuse"));
        storage.setInt(GPPlayI.ADFREE_NUM, Integer.parseInt(map.get("adfree_num")));

         // 最初のシーケンスをストレージにセット
        storage.setStr(GPPlayS.SEQ_CODE, map.get("seq_code"));
        // The four seq_* values are both stored and used to build the GPSequence attached to the
        // request below, so storage and request start with the same sequence.
        storage.setStr(GPPlayS.SEQ_TYPE, map.get("seq_type"));
        storage.setStr(GPPlayS.SEQ_VALUE, map.get("seq_value"));
        storage.setStr(GPPlayS.SEQ_STAT, map.get("seq_stat"));

        // シーケンスオブジェクト作成
        GPSequence seq = new GPSequence(
                map.get("seq_code"),
                map.get("seq_type"),
                map.get("seq_value"),
                map.get("seq_stat")
        );
        // リクエストにシーケンスをセット
        ((GPNetworkRequestSP) request).setSequence(seq);
        // The request cast above requires case-info requests to be GPNetworkRequestSP; the
        // attached sequence carries the four seq_* values just stored.
        LogUtil.d(GPNetworkSP.class.getSimpleName(), "シーケンス取得： " + seq.toString());

        return true;
    }

//-------------------------------------------------------------------------------------- 定期通信
    /**
     * 定期通信実行処理.
     * @param request リクエスト情報
     * @return 実行結果
     */
    private boolean _regular(GPNetworkRequest request) {
        // The periodic poll. It transmits the playing state, refreshes the bring flag, marquee and
        // ouen messages and the server time, then acts on bring-flag commands from the case and
        // refreshes the stock display.
        LogUtil.i(GPNetworkSP.class.getSimpleName(), "プレイ中通信開始");

        // 試験サーバ時はリクエストをファイルに保存
        if (new GPIniStorage().getServer() == 5) {

            // アプリ用外部ストレージ領域のパスを取得
            String docs_path = _controller.getActivity().getApplicationContext().getExternalFilesDir("Documents").toString();
            // Only when GPIniStorage reports server 5 is the request body written to playlog.txt
            // under the app's external Documents directory.
            File log_file = new File(docs_path + "/" + "playlog.txt");
            try {
                // FileOutputStream without an append flag truncates the file, so playlog.txt holds
                // only the most recent request body. Any write error is swallowed and the poll
                // continues.
                FileOutputStream fos = new FileOutputStream(log_file);
                OutputStreamWriter sout = new OutputStreamWriter(fos,"UTF-8");
                BufferedWriter bw = new BufferedWriter(sout);
                bw.write(request.getPostData());
                bw.flush();
                bw.close();

            } catch (Exception e) {
                // 書き込み失敗は無視する
            }
        }


        // 通信要求
        byte[] result = transmit(request.getUrl(), request.getPostData());

        // 結果情報を通信情報に格納
        request.setResponseData(result);

        // 通信失敗の場合
        if (!isIfResultOk(result)) {
            return false;
        }

        // 保存先ストレージ
        GPPlayStorage storage = GPPlayStorage.getIns();

        // NullPointerException and JSONException from the parse below make the poll return false.
        // Values already written to storage by then, such as BRING_FLG, stay written.
        try {

            HashMap<String, String> map = getKVmapFromSrvRespdata(result);

            // 持ち込みフラグ保存
            storage.setInt(GPPlayI.BRING_FLG, Integer.parseInt(map.get("bring_flg")));

            //----- マーキーメッセージ配列の作成
            if (map.get("marquee_msgs") != null) {
                // Marquee data is replaced only when marquee_msgs is present. Without the key,
                // MARQUEE_LEN and the stored marquees keep their previous values.
                JSONArray array = new JSONArray(map.get("marquee_msgs"));

                int marquee_len = array.length();
                storage.setInt(GPPlayI.MARQUEE_LEN, marquee_len);
                String[] messages = new String[marquee_len];
                GPMarqueeMessage marquees[] = new GPMarqueeMessage[marquee_len];
                for (int i = 0; i < marquee_len; i++) {
                    messages[i] = array.getString(i);
                    marquees[i] = new GPMarqueeMessage();
                    // The static size is reset only inside the loop, so an empty marquee array
                    // stores a zero length but leaves the previous size value in place.
                    if (i == 0)
                        GPMarqueeMessage.setAllSize(0);
                    // Each message is laid out with the sim view width plus 10.
                    marquees[i].setMsg(messages[i], GPInfoStorage.simViewWidth + 10, 188);
                }

                // マーキーメッセージセット
                storage.setMarqueeMsg(marquees);
                if (marquee_len > 0) {
                    // Only the first marquee is started here.
                    marquees[0].start();
                }
            }

            String color = map.get("color");
            String name = map.get("name");
            String size = map.get("size");
            String text = map.get("text");

            // --[応援メッセージ配列の作成]
            int ouen_len = 0;
            // At most one ouen message is produced, and only when both name and text are
            // non-empty; color and size may be null. For example, name "A" with empty text gives
            // ouen_len 0.
            if (name != null && !name.equals("") && text != null && !text.equals(""))
                ouen_len = 1;

            // When there is no message a zero-length array is still stored, so an old ouen message
            // does not stay in storage.
            GPOuenMessage[] ouens = new GPOuenMessage[ouen_len];
            if (ouen_len > 0) {
                ouens[0] = new GPOuenMessage(name, text, color, size);
            }

            // 応援メッセージセット
            storage.setOuenMessage(ouens);
            if (ouen_len > 0) {
                ouens[0].start();
            }

            // サーバ時刻保存
            storage.setStr(GPPlayS.SERVER_DT, map.get("server_dt"));

        } catch (NullPointerException e) {
            // On parse failure the correction time and bring-flag handling below are skipped
            // entirely.
            LogUtil.e(GPNetworkSP.class.getSimpleName(), "受信データ解析エラー発生", e);
            return false;
        } catch (JSONException e) {
            LogUtil.e(GPNetworkSP.class.getSimpleName(), "受信データ解析エラー発生", e);
            return false;
        }

        // サーバ時刻とクライアント時刻補正
        storage.setCorrectionTime(calcCorrectTime(storage.getStr(GPPlayS.SERVER_DT)));

        /**
         * 台からコマンドが送信されたときの処理
         */
        if (storage.getInt(GPPlayI.BRING_FLG) > 5) {
            // For flags above 5, work is done only when the flag differs from the last recorded
            // BRING_FLG_BACK. Repeating the same flag on later polls does nothing.
            if (storage.getInt(GPPlayI.BRING_FLG) != storage.getInt(GPPlayI.BRING_FLG_BACK)) {

                // 前回のコマンドが初期値以外で、通常設定へ戻すコマンドだった時は設定変更を通知
                if ((storage.getInt(GPPlayI.BRING_FLG_BACK) != 0) &&
                        ((storage.getInt(GPPlayI.BRING_FLG_BACK) <= 5) ||
                        (storage.getInt(GPPlayI.BRING_FLG_BACK) == 8 && GPInfoStorage.closeEmperor))) {
                    // A setting change is announced only if the previous flag was non-zero and was
                    // a normal flag (5 or less), or was 8 while closeEmperor is set. From an
                    // initial back value of 0, a first command 7 requests item 105 without any
                    // notification.
                    _controller.getListenerInstance().onGPChangeSetting(storage.getSettingNow());
                    GPDataStorage.getIns()._setting = storage.getSettingNow();
                }

                // 台からのコマンドに従って、アイテム使用リクエストを呼ぶ
                int itemID = 0;
                String itemName = null;
                String itemDetail = null;

                // Flags 6, 7, 8 and 9 map to item ids 106, 105, 109 and 108. Any other value above
                // 5 leaves itemID 0.
                switch (storage.getInt(GPPlayI.BRING_FLG)) {
                    // ボーナスカット
                    case 7:
                        itemID = 105;
                        itemName = "ボーナスカット[∞]";
                        itemDetail = "【連れ打ち効果】ボーナス･大当たりを省略します｡(パチスロの場合､アプリのオプションメニューからJACゲームのみカットの設定も行なえます)";
                        break;
                    // ノンストップオート
                    case 6:
                        itemID = 106;
                        itemName = "ノンストップオート[∞]";
                        itemDetail = "【連れ打ち効果】ボーナス･大当たりが成立してもオートプレイがストップしません｡";
                        break;
                    // 確率破壊
                    case 9:
                        itemID = 108;
                        itemName = "確率破壊カード[∞]";
                        itemDetail = "【連れ打ち効果】ボーナス･大当り確率超絶アップ･レア小役確率超絶アップなど確率を破壊するグリパチ最強アイテム! ※効果は機種によって異なります";
                        break;
                    // エンペラータイム
                    case 8:
                        // With closeEmperor set, flag 8 exits the switch with itemID still 0, so
                        // no item is requested for it.
                        if (GPInfoStorage.closeEmperor)
                            break;
                        itemID = 109;
                        itemName = "エンペラータイム券[∞]";
                        itemDetail = "【連れ打ち効果】設定6を超えるエクストラ設定が発動…!!";
                        break;
                    case 0:
                    default:
                        break;
                }
                if (itemID != 0) {
                    // BRING_FLG_BACK is updated only when an item was chosen. With flag 10 it
                    // stays unchanged, so each later poll re-enters this branch and may notify
                    // again.
                    storage.setInt(GPPlayI.BRING_FLG_BACK, storage.getInt(GPPlayI.BRING_FLG));
                    GPItem item
                            = new GPItem(
                                    itemID, itemName, itemDetail, itemID,
                                    0 ,null,
                                    1,
                                    1,
                                    1,
                                    new GPMorningParam(0),
                                    null,
                                    0,
                                    "0",
                                    true,
                                    false,
                                    false
                                    );
                    // The synthetic item is handed to the controller's use-item request path,
                    // which goes through the use-item request flow built by this class.
                    _controller.requestUseItem(item);
                }
            }

        } else if (storage.getInt(GPPlayI.BRING_FLG) > 5 && (storage.getInt(GPPlayI.BRING_FLG) != 8 || !GPInfoStorage.closeEmperor)) {
            if (storage.getInt(GPPlayI.BRING_FLG) == 0) {
                if (storage.getInt(GPPlayI.BRING_FLG) != storage.getInt(GPPlayI.BRING_FLG_BACK)) {
                    if ((storage.getInt(GPPlayI.BRING_FLG_BACK) <= 5) ||
                            (storage.getInt(GPPlayI.BRING_FLG_BACK) == 8 && GPInfoStorage.closeEmperor)) {
                        _controller.getListenerInstance().onGPChangeSetting(storage.getSettingNow());
                        GPDataStorage.getIns()._setting = storage.getSettingNow();
                    }

                    // 今回のコマンド種別を保存しておく
                    storage.setInt(GPPlayI.BRING_FLG_BACK, storage.getInt(GPPlayI.BRING_FLG));
                }
            }

        } else {
            // Reached for flags of 5 or less. Any change from the recorded flag notifies the
            // listener, updates GPDataStorage._setting and records the new flag. Example: back 7
            // and flag 3 notify once and set back to 3.
            if (storage.getInt(GPPlayI.BRING_FLG) != storage.getInt(GPPlayI.BRING_FLG_BACK)) {
                _controller.getListenerInstance().onGPChangeSetting(storage.getSettingNow());
                GPDataStorage.getIns()._setting = storage.getSettingNow();

                storage.setInt(GPPlayI.BRING_FLG_BACK, storage.getInt(GPPlayI.BRING_FLG));
            }
        }

        // The stock display is refreshed after every successful poll, whichever bring-flag branch
        // ran.
        _controller.showStock();

        return true;
    }

//-------------------------------------------------------------------------------------- レジューム通信
    /**
     * レジューム実行処理.
     * @param request リクエスト情報
     * @return 実行結果
     */
    private boolean _resume(GPNetworkRequest request) {
        // Restores session values after a resume. BRING_FLG is stored here but its command
        // handling runs only in _regular.
        LogUtil.i(GPNetworkSP.class.getSimpleName(), "レジューム通信開始");

        // 通信要求
        byte[] result = transmit(request.getUrl(), request.getPostData());

        // 結果情報を通信情報に格納
        request.setResponseData(result);

        // 通信失敗の場合
        if (!isIfResultOk(result)) {
            return false;
        }

        // 返信データ解析処理
        HashMap<String, String> map = getKVmapFromSrvRespdata(result);

        // 保存先ストレージ
        GPPlayStorage storage = GPPlayStorage.getIns();

        // Parsing is not guarded, so a missing integer field throws NumberFormatException out of
        // this handler instead of returning false.
        storage.setInt(GPPlayI.GDOL, Integer.parseInt(map.get("gdol")));
        storage.setInt(GPPlayI.BRING_FLG, Integer.parseInt(map.get("bring_flg")));
        storage.setInt(GPPlayI.HALL_ID, Integer.parseInt(map.get("hall_id")));
        storage.setInt(GPPlayI.HALL_POS, Integer.parseInt(map.get("hall_pos")));
        storage.setStr(GPPlayS.SERVER_DT, map.get("server_dt"));
        // The correction time is recomputed from the server_dt just stored.
        storage.setCorrectionTime(calcCorrectTime(storage.getStr(GPPlayS.SERVER_DT)));

        return true;
    }

//-------------------------------------------------------------------------------------- 離席
    /**
     * 離席実行処理.
     * @param request リクエスト情報
     * @return 実行結果
     */
    private boolean _shutdown(GPNetworkRequest request) {
        // Success depends only on the transport result; no storage field is written for this
        // request.
        LogUtil.i(GPNetworkSP.class.getSimpleName(), "離席通信開始");

        // 通信要求
        byte[] result = transmit(request.getUrl(), request.getPostData());

        // 結果情報を通信情報に格納
        request.setResponseData(result);

        // 通信失敗の場合
        if (!isIfResultOk(result)) {
            return false;
        }

        // 返信データ解析処理（結果は使用しない）
        getKVmapFromSrvRespdata(result);

        // 保存先ストレージ
        GPPlayStorage.getIns();

        return true;
    }

//-------------------------------------------------------------------------------------- 購入通信
    /**
     * 購入実行処理.
     * @param request リクエスト情報
     * @return 実行結果
     */
    private boolean _buy(GPNetworkRequest request) {
        // Buy reservation: on success the server sequence is mirrored into storage and the
        // balances are refreshed.
        LogUtil.i(GPNetworkSP.class.getSimpleName(), "購入予約通信開始");

        // 通信要求
        byte[] result = transmit(request.getUrl(), request.getPostData());

        // 結果情報を通信情報に格納
        request.setResponseData(result);

        // 通信失敗の場合
        if (!isIfResultOk(result)) {
            return false;
        }

        // 返信データ解析処理
        HashMap<String, String> map = getKVmapFromSrvRespdata(result);

        // 保存先ストレージ
        GPPlayStorage storage = GPPlayStorage.getIns();

        storage.setStr(GPPlayS.SEQ_CODE, map.get("seq_code"));
        storage.setStr(GPPlayS.SEQ_TYPE, map.get("seq_type"));
        storage.setStr(GPPlayS.SEQ_VALUE, map.get("seq_value"));
        // All four seq_* values go to storage, but only seq_stat is copied onto the request's
        // sequence below; its code, type and value stay as built in the factory.
        storage.setStr(GPPlayS.SEQ_STAT, map.get("seq_stat"));
        // リクエストのシーケンスも更新する
        GPSequence seq = ((GPNetworkRequestSP) request).getSequence();
        // The cast requires a GPNetworkRequestSP, and getSequence must return a sequence for
        // setStat to succeed.
        seq.setStat(map.get("seq_stat"));

        // 所持Gドル・コイン数を更新
        storage.setInt(GPPlayI.GDOL, Integer.parseInt(map.get("gdol")));
        storage.setInt(GPPlayI.USR_COIN, Integer.parseInt(map.get("usr_coin")));
        storage.setInt(GPPlayI.USR_PLY_COIN, Integer.parseInt(map.get("usr_ply_coin")));

        return true;
    }

//-------------------------------------------------------------------------------------- リソース
    /**
     * リソース情報取得処理.
     * @param request リクエスト情報
     * @return 実行結果
     */
    private boolean _getResource(GPNetworkRequest request) {
        // The reply's res_url is stored in RES_URL, the same slot that the CDN resource handler
        // writes.
        LogUtil.i(GPNetworkSP.class.getSimpleName(), "リソース情報取得通信開始");

        // 通信要求
        byte[] result = transmit(request.getUrl(), request.getPostData());

        // 結果情報を通信情報に格納
        request.setResponseData(result);

        // 通信失敗の場合
        if (!isIfResultOk(result)) {
            return false;
        }

        // 返信データ解析処理
        HashMap<String, String> map = getKVmapFromSrvRespdata(result);

        // 保存先ストレージ
        GPPlayStorage storage = GPPlayStorage.getIns();

        // リソースURL保存
        storage.setStr(GPPlayS.RES_URL, map.get("res_url"));

        return true;
    }

//-------------------------------------------------------------------------------------- CDNリソース
    /**
     * CDNリソース情報取得処理.
     * @param request リクエスト情報
     * @return 実行結果
     */
    private boolean _getCDNResource(GPNetworkRequest request) {
        // Writes the same RES_URL slot as _getResource, so the later of the two replies wins.
        LogUtil.i(GPNetworkSP.class.getSimpleName(), "CDNリソース情報取得通信開始");

        // 通信要求
        byte[] result = transmit(request.getUrl(), request.getPostData());

        // 結果情報を通信情報に格納
        request.setResponseData(result);

        // 通信失敗の場合
        if (!isIfResultOk(result)) {
            return false;
        }

        // 返信データ解析処理
        HashMap<String, String> map = getKVmapFromSrvRespdata(result);

        // 保存先ストレージ
        GPPlayStorage storage = GPPlayStorage.getIns();

        // リソースURL保存
        storage.setStr(GPPlayS.RES_URL, map.get("res_url"));

        return true;
    }


//-------------------------------------------------------------------------------------- アイテムアイコンリソース
    /**
     * アイテムアイコンリソース情報取得処理.
     * @param request リクエスト情報
     * @return 実行結果
     */
    private boolean _getItemIconResource(GPNetworkRequest request) {
        // Stores the icon base URL with the regular and unique version strings exactly as
        // received.
        LogUtil.i(GPNetworkSP.class.getSimpleName(), "アイテムアイコンリソース情報取得通信");

        // 通信要求
        byte[] result = transmit(request.getUrl(), request.getPostData());

        // 結果情報を通信情報に格納
        request.setResponseData(result);

        // 通信失敗の場合
        if (!isIfResultOk(result)) {
            return false;
        }

        // 返信データ解析処理
        HashMap<String, String> map = getKVmapFromSrvRespdata(result);

        // 保存先ストレージ
        GPPlayStorage storage = GPPlayStorage.getIns();

        // アイコンURLとバージョン保存
        storage.setStr(GPPlayS.ICON_URL, map.get("icon_url"));
        storage.setStr(GPPlayS.REGULAR_VER, map.get("regular_ver"));
        storage.setStr(GPPlayS.UNIQUE_VER, map.get("unique_ver"));



        return true;
    }

//-------------------------------------------------------------------------------------- アバター
    /**
     * アバター情報取得処理.
     * @param request リクエスト情報
     * @return 実行結果
     */
    private boolean _getAvatar(GPNetworkRequest request) {
        // Three avatar slots and four avatar attributes are copied as strings; missing keys are
        // stored as null.
        LogUtil.i(GPNetworkSP.class.getSimpleName(), "アバター情報取得通信開始");

        // 通信要求
        byte[] result = transmit(request.getUrl(), request.getPostData());

        // 結果情報を通信情報に格納
        request.setResponseData(result);

        // 通信失敗の場合
        if (!isIfResultOk(result)) {
            return false;
        }

        // 返信データ解析処理
        HashMap<String, String> map = getKVmapFromSrvRespdata(result);

        // 保存先ストレージ
        GPPlayStorage storage = GPPlayStorage.getIns();

        // アバター情報保存
        storage.setStr(GPPlayS.AVATAR1, map.get("avatar1"));
        storage.setStr(GPPlayS.AVATAR2, map.get("avatar2"));
        storage.setStr(GPPlayS.AVATAR3, map.get("avatar3"));

        storage.setStr(GPPlayS.AVATAR_TYPEID, map.get("typeid"));
        storage.setStr(GPPlayS.AVATAR_HAVEEFFECT, map.get("haveeffect"));
        storage.setStr(GPPlayS.AVATAR_LEVEL, map.get("level"));
        storage.setStr(GPPlayS.AVATAR_RARITY, map.get("rarity"));

        return true;
    }

//-------------------------------------------------------------------------------------- 購入確定
    /**
     * 購入確定実行処理.
     * @param request リクエスト情報
     * @return 実行結果
     */
    private boolean _buyFix(GPNetworkRequest request) {
        // Same sequence handling as the buy reservation, but balances are not refreshed here.
        LogUtil.i(GPNetworkSP.class.getSimpleName(), "購入確定通信開始");

        // 通信要求
        byte[] result = transmit(request.getUrl(), request.getPostData());

        // 結果情報を通信情報に格納
        request.setResponseData(result);

        // 通信失敗の場合
        if (!isIfResultOk(result)) {
            return false;
        }

        // 返信データ解析処理
        HashMap<String, String> map = getKVmapFromSrvRespdata(result);

        // 保存先ストレージ
        GPPlayStorage storage = GPPlayStorage.getIns();

        storage.setStr(GPPlayS.SEQ_CODE, map.get("seq_code"));
        storage.setStr(GPPlayS.SEQ_TYPE, map.get("seq_type"));
        storage.setStr(GPPlayS.SEQ_VALUE, map.get("seq_value"));
        storage.setStr(GPPlayS.SEQ_STAT, map.get("seq_stat"));
        // リクエストのシーケンスも更新する
        GPSequence seq = ((GPNetworkRequestSP) request).getSequence();
        // Only the status on the request's sequence changes; the cast requires a
        // GPNetworkRequestSP.
        seq.setStat(map.get("seq_stat"));

        return true;
    }

//-------------------------------------------------------------------------------------- アイテムリスト 所持
    /**
     * アイテムリスト取得処理.
     * @param request リクエスト情報
     * @return 実行結果
     */
    private boolean _getItem(GPNetworkRequest request) {
        // Builds the carried-item list. A missing items key stores an empty list, and any
        // NullPointerException, ParseException or JSONException returns false with the previous
        // list left in place.
        LogUtil.i(GPNetworkSP.class.getSimpleName(), "アイテムリスト取得通信開始,");

        // 通信要求
        byte[] result = transmit(request.getUrl(), request.getPostData());

        // 結果情報を通信情報に格納
        request.setResponseData(result);

        // 通信失敗の場合
        if (!isIfResultOk(result)) {
            return false;
        }

        // 保存先ストレージ
        GPPlayStorage storage = GPPlayStorage.getIns();

        // 返信データ解析処理
        try {
            ArrayList<GPItem> items = new ArrayList<GPItem>();
            HashMap<String, String> map = getKVmapFromSrvRespdata(result);
            if (map.get("items") != null) {
                JSONArray array = new JSONArray(map.get("items"));
                int listlen = array.length();
                // Unlike the myreco handler, the loop bound is the array's own length, so a short
                // array cannot cause an index error.
                for (int i = 0; i < listlen; i++) {
                    // 取り出したJSONArrayの要素をさらにHashMapとして分割
                    HashMap<String, String> eachlist_map = getKVmapFromSrvRespdata(array.get(i).toString().getBytes());
                    // 詳細
                    String detail = eachlist_map.get("detail");
                    // 効果の強さ
                    int effect_n = Integer.parseInt(eachlist_map.get("e_n"));
                    // 効果の種類
                    String effect_type = eachlist_map.get("e_t");
                    // id
                    int id = Integer.parseInt(eachlist_map.get("id"));
                    // 期間
                    String limit = eachlist_map.get("limit_t");
                    // 所持数
                    int num = Integer.parseInt(eachlist_map.get("n"));
                    // 名称
                    String name = eachlist_map.get("name");
                    // アイテム表示タイプ
                    int type = Integer.parseInt(eachlist_map.get("type"));
                    // 使用可能タイミング
                    int used = Integer.parseInt(eachlist_map.get("used"));
                    // 朝リセット
                    String morning = eachlist_map.get("morning");
                    // 設定カット
                    String setting = eachlist_map.get("setting");

                    // 付帯効果
                    int adhere_effect = 0;
                    // An empty setting string gives adhere_effect 0; "12" gives 12. A null setting
                    // would throw NullPointerException and fail the whole list.
                    if (setting.length() > 0)
                        adhere_effect = Integer.parseInt(setting);
                    // 機種パラメータ
                    String param_s = eachlist_map.get("param_s");

                    // アイテムオブジェクトを生成し、所持数があればリストに追加
                    boolean own_f = (Integer.parseInt(eachlist_map.get("own_f")) == 0 ? false : true);
                    // own_f and only_f are numeric flags: "0" becomes false and any other integer
                    // becomes true.
                    boolean only_f = (Integer.parseInt(eachlist_map.get("only_f")) == 0 ? false : true);
                    // limit_t is parsed with the base-class _dtFormatter; an unparseable date
                    // makes the whole call fail with ParseException.
                    GPItem item = new GPItem(id, name, detail, type, num, effect_type, effect_n, 0, used, new GPMorningParam(morning), GPDateUtil.getDate(limit, _dtFormatter), adhere_effect, param_s,own_f, only_f);

                    // Items whose carry count is 0 or less are dropped, so the stored list holds
                    // only items actually owned.
                    if (item.getCarryCount() > 0)
                        items.add(item);
                }
            }

            // 新しいアイテム情報配列設定
            storage.setCarryItemList(items);
        } catch(NullPointerException e) {
            LogUtil.e(GPNetworkSP.class.getSimpleName(), "受信データ解析エラー発生", e);
            return false;
        } catch (ParseException e) {
            // 変換失敗
            LogUtil.e(GPNetworkSP.class.getSimpleName(), "受信データ解析エラー発生", e);
            return false;
        } catch (JSONException e) {
            LogUtil.e(GPNetworkSP.class.getSimpleName(), "受信データ解析エラー発生", e);
            return false;
        }

        return true;
    }


//-------------------------------------------------------------------------------------- アイテムリスト 使用
    /**
     * 使用中　アイテムリスト取得処理.
     * @param request リクエスト情報
     * @return 実行結果
     */
    private boolean _getUseItem(GPNetworkRequest request) {
        // Parses the in-use item list with the same field rules as _getItem, but keeps every item
        // regardless of count.
        LogUtil.i(GPNetworkSP.class.getSimpleName(), "使用中アイテムリスト取得通信開始");

        // 通信要求
        byte[] result = transmit(request.getUrl(), request.getPostData());

        // 結果情報を通信情報に格納
        request.setResponseData(result);

        // 通信失敗の場合
        if (!isIfResultOk(result)) {
            return false;
        }

        // 保存先ストレージ
        GPPlayStorage storage = GPPlayStorage.getIns();

        // 返信データ解析処理
        try {
            ArrayList<GPItem> items = new ArrayList<GPItem>();
            HashMap<String, String> map = getKVmapFromSrvRespdata(result);
            if (map.get("items") != null) {
                JSONArray array = new JSONArray(map.get("items"));
                int listlen = array.length();
                for (int i = 0; i < listlen; i++) {
                    // 取り出したJSONArrayの要素をさらにHashMapとして分割
                    HashMap<String, String> eachlist_map = getKVmapFromSrvRespdata(array.get(i).toString().getBytes());
                    // 詳細
                    String detail = eachlist_map.get("detail");
                    // 効果の強さ
                    int effect_n = Integer.parseInt(eachlist_map.get("e_n"));
                    // 効果の種類
                    String effect_type = eachlist_map.get("e_t");
                    // id
                    int id = Integer.parseInt(eachlist_map.get("id"));
                    // 期間
                    String limit = eachlist_map.get("limit_t");
                    // 所持数
                    int num = Integer.parseInt(eachlist_map.get("n"));
                    // 名称
                    String name = eachlist_map.get("name");
                    // アイテム表示タイプ
                    int type = Integer.parseInt(eachlist_map.get("type"));
                    // 使用可能タイミング
                    int used = Integer.parseInt(eachlist_map.get("used"));
                    // 朝リセット
                    String morning = eachlist_map.get("morning");
                    // 設定カット
                    String setting = eachlist_map.get("setting");

                    // 付帯効果
                    int adhere_effect = 0;
                    // An empty setting string gives adhere_effect 0; any other value must be an
                    // integer.
                    if (setting.length() > 0)
                        adhere_effect = Integer.parseInt(setting);
                    // 機種パラメータ
                    String param_s = eachlist_map.get("param_s");

                    boolean own_f = (Integer.parseInt(eachlist_map.get("own_f")) == 0 ? false : true);
                    boolean only_f = (Integer.parseInt(eachlist_map.get("only_f")) == 0 ? false : true);

                    GPItem item = new GPItem(
                            id,
                            name,
                            detail,
                            type,
                            num,
                            effect_type,
                            effect_n,
                            0,
                            used,
                            new GPMorningParam(morning),
                            GPDateUtil.getDate(limit, _dtFormatter),
                            adhere_effect,
                            param_s,
                            own_f, only_f
                    );

                    // No carry-count filter here: every parsed item is kept.
                    items.add(item);
                }
            }

            // 並び替えて使用中アイテムリスト設定
            Collections.sort(items, new GPItemComparator());
            // The list is stored only after every entry parsed, so a failure keeps the previous
            // list.
            storage.setUsingItemList(items);
        } catch(NullPointerException e) {
            LogUtil.e(GPNetworkSP.class.getSimpleName(), "受信データ解析エラー発生", e);
            return false;
        } catch (ParseException e) {
            // 変換失敗
            LogUtil.e(GPNetworkSP.class.getSimpleName(), "受信データ解析エラー発生", e);
            return false;
        } catch (JSONException e) {
            LogUtil.e(GPNetworkSP.class.getSimpleName(), "受信データ解析エラー発生", e);
            return false;
        }

        return true;
    }


//--------------------------------------------------------------------------------------アイテム使用
    /**
     * 　アイテム使用準備
     * @param request リクエスト情報
     * @return 実行結果
     */
    private boolean _useItem(GPNetworkRequest request) {
        // Item-use reservation: mirrors the sequence like the buy reservation and stores the
        // limit, morning, setting and param_s values the reply returns for the item.
        LogUtil.i(GPNetworkSP.class.getSimpleName(), "アイテム消費予約通信開始");

        // 通信要求
        byte[] result = transmit(request.getUrl(), request.getPostData());

        // 結果情報を通信情報に格納
        request.setResponseData(result);

        // 通信失敗の場合
        if (!isIfResultOk(result)) {
            return false;
        }

        // 返信データ解析処理
        HashMap<String, String> map = getKVmapFromSrvRespdata(result);

        // 保存先ストレージ
        GPPlayStorage storage = GPPlayStorage.getIns();

        storage.setStr(GPPlayS.SEQ_CODE, map.get("seq_code"));
        storage.setStr(GPPlayS.SEQ_TYPE, map.get("seq_type"));
        storage.setStr(GPPlayS.SEQ_VALUE, map.get("seq_value"));
        storage.setStr(GPPlayS.SEQ_STAT, map.get("seq_stat"));
        // リクエストのシーケンスも更新する
        GPSequence seq = ((GPNetworkRequestSP) request).getSequence();
        // Only seq_stat is copied onto the request's sequence; the cast requires a
        // GPNetworkRequestSP.
        seq.setStat(map.get("seq_stat"));

        storage.setStr(GPPlayS.ITEM_LIMIT_T, map.get("limit_t"));
        storage.setStr(GPPlayS.ITEM_MORNING, map.get("morning"));
        // An empty setting stores 0; "3" stores 3. The value is parsed outside any try block.
        storage.setInt(GPPlayI.ITEM_SETTING, map.get("setting").length() > 0 ? Integer.parseInt(map.get("setting")) : 0);
        storage.setStr(GPPlayS.ITEM_PARAM_S, map.get("param_s"));
        return true;
    }

    /**
     * Confirms the item use, mirrors the returned sequence and, when myreco is active, counts the
     * use locally.
     */
    private boolean _useItemFix(GPNetworkRequest request) {
        LogUtil.i(GPNetworkSP.class.getSimpleName(), "アイテム消費確定通信開始");

        // 通信要求
        byte[] result = transmit(request.getUrl(), request.getPostData());

        // 結果情報を通信情報に格納
        request.setResponseData(result);

        // 通信失敗の場合
        if (!isIfResultOk(result)) {
            return false;
        }

        // 返信データ解析処理
        HashMap<String, String> map = getKVmapFromSrvRespdata(result);

        // 保存先ストレージ
        GPPlayStorage storage = GPPlayStorage.getIns();

        storage.setStr(GPPlayS.SEQ_CODE, map.get("seq_code"));
        storage.setStr(GPPlayS.SEQ_TYPE, map.get("seq_type"));
        storage.setStr(GPPlayS.SEQ_VALUE, map.get("seq_value"));
        storage.setStr(GPPlayS.SEQ_STAT, map.get("seq_stat"));
        // リクエストのシーケンスも更新する
        GPSequence seq = ((GPNetworkRequestSP) request).getSequence();
        // The request's sequence takes the server's new status; its other fields are unchanged.
        seq.setStat(map.get("seq_stat"));


        // マイベストの場合はローカルでカウントを増やす
        if (GPInfoStorage.isUseMyreco && storage.getCustomList() != null) {
            // Index 0 of the custom list is the counter raised here: [3, 0, 5] becomes [4, 0, 5].
            // _caseInfo seeds [0] when the server sent no custom data, so get(0) has an element in
            // that case.
            int useCount = storage.getCustomList().get(0);
            useCount++;
            storage.getCustomList().set(0, useCount);
        }
        return true;
    }


    /**
     * Ends the item use. Only the transport result is checked; the reply is not parsed and storage
     * is not touched.
     */
    private boolean _useItemEnd(GPNetworkRequest request) {
        LogUtil.i(GPNetworkSP.class.getSimpleName(), "アイテム終了通信開始");

        // 通信要求
        byte[] result = transmit(request.getUrl(), request.getPostData());

        // 結果情報を通信情報に格納
        request.setResponseData(result);

        // 通信失敗の場合
        if (!isIfResultOk(result)) {
            return false;
        }

        return true;
    }

}
