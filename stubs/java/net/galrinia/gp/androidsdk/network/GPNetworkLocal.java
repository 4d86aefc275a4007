// Stand-in for the game server (server kind 5), answering the SDK's requests inside the app; details in the class comment.
package net.galrinia.gp.androidsdk.network;

import android.content.Context;
import android.util.Pair;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import net.galrinia.gp.androidsdk.util.GPDateUtil;
import net.galrinia.gp.androidsdk.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the game server (server kind 5): answers the SDK's requests inside the app.
 * POST: decrypts the body, answers its if_id from a small state that the requests change (Gドル, medals,
 * play counts, carried and used items, the current sequence, s_code) and returns the encrypted reply.
 * GET (postData null): the file below the folder named by the system property gp.local.dir
 * (default <filesDir>/gplocal), path = the URL's path; a missing file gives null, as a failed GET does.
 * The hall's machine command (bring_flg) is the system property gp.local.bring (default 0); for a command 6-9
 * the item it asks for may be used without being carried. An item's effect lasts gp.local.itemtime ms (default 30 min).
 * 16000 counts each mission from the stored custom data (usr_custom_data) under the key it names in check1;
 * 13201 adds 1 to key 0 (item uses), as the client does.
 * One instance serves the whole process (GPActivity keeps it), so a recreated activity finds its seat.
 * Error codes: 100 = Gドル or item not enough, 102 = bad request (s_code, sequence, unknown if_id).
 */
public class GPNetworkLocal {
	/** 返却するURLの基点(GETはこのクラスが応答する) */
	private static final String BASE = "http://localhost/";
	/** アイテム効果時間(ms、既定値。システムプロパティgp.local.itemtimeで変わる) */
	private static final long ITEM_TIME = 30 * 60 * 1000L;
	/** 12001の数値項目 */
	private static final String[] CASE_INT = {"dai_bns_rot", "dai_day_at", "dai_day_bb", "dai_day_in", "dai_day_out",
		"dai_day_rb", "dai_day_rot", "setting_n", "usr_coin", "usr_ply_at", "usr_ply_bb", "usr_ply_bns_rot", "usr_ply_coin",
		"usr_ply_rb", "usr_ply_rot", "usr_sum_at", "usr_sum_bb", "usr_sum_rb", "usr_sum_coin", "usr_sum_rot", "bring_flg",
		"gdol", "hall_id", "hall_pos", "adfree_num", "bonusquick_use"};
	/** マイベスト: タイトル, 数えるカスタムデータのキー(check1: 0 アイテム使用数, 2 BIG, 3 REG), 達成数, ランク */
	private static final String[][] MYRECO = {
		{"BIGボーナスを1回引く", "2", "1", "B"},
		{"REGボーナスを3回引く", "3", "3", "A"},
		{"BIGボーナスを10回引く", "2", "10", "S"},
		{"アイテムを5回使う", "0", "5", "SSS"}};

	private final File _dir;
	/** 数値の状態(無ければ0) */
	private final HashMap<String, Integer> _val = new HashMap<String, Integer>();
	/** 所持アイテム */
	private final JSONArray _carry = new JSONArray();
	/** 使用中アイテム */
	private final ArrayList<JSONObject> _using = new ArrayList<JSONObject>();
	/** 次の12003で流すメッセージ */
	private final ArrayList<String> _marquee = new ArrayList<String>();
	/** 現在のシーケンス */
	private JSONObject _seq = obj("seq_code", "0", "seq_type", "0", "seq_value", "0", "seq_stat", "0");
	/** 最後に返したs_code */
	private String _scode;
	private String _appData = "";
	private String _custom = "";
	private String _bnsHistory = "";
	private String _slump = "";
	private boolean _certified;
	/** 予約中アイテムの効果終了時刻 */
	private long _itemEnd;
	/** 予約中のアイテム */
	private JSONObject _resv;

	public GPNetworkLocal(Context context) {
		_dir = new File(System.getProperty("gp.local.dir", new File(context.getFilesDir(), "gplocal").getPath()));
		set("gdol", 10000, "setting_n", 1, "hall_id", 1, "hall_pos", 1, "bonusquick_use", 1);
		String[][] items = {{"1", "設定5確定チケット", "1000", "5"}, {"2", "設定アップ+1", "1006", "1"},
			{"3", "ボーナスカット", "105", "0"}, {"4", "ノンストップオート", "106", "0"}};
		String limit = fmt(System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000);
		for (String[] it : items) {
			_carry.put(item(it[0], it[1], it[2], it[3], 3, limit));
		}
	}

	public synchronized byte[] executeHTTP(String url, String method, byte[] postData, String fileName, Pair<String, String>[] headers) {
		// The method, fileName and headers arguments are never read, and no HTTP request is sent:
		// a null postData reads a file under _dir, and any other body is answered from this
		// object's state.
		if (postData == null) {
			try {
				return Files.readAllBytes(new File(_dir, new URL(url).getPath()).toPath());
			} catch (Exception e) {
				LogUtil.e(getClass().getSimpleName(), "GET失敗 " + url);
				return null;
			}
		}
		JSONObject r;
		try {
			r = answer(new JSONObject(GPNetworkCrypt.decrypt(postData)));
		} catch (Exception e) {
			r = error("102", "不正な要求です");
		}
		return GPNetworkCrypt.encrypt(r.toString());
	}

	private JSONObject answer(JSONObject q) throws Exception {
		String sc = q.optString("s_code");
		if (!sc.equals("null") && !sc.equals(_scode)) {
			return error("102", "セッションが無効です");
		}
		if (q.has("app_data")) {
			_appData = q.getString("app_data");
		}
		JSONObject r = new JSONObject();
		long now = System.currentTimeMillis();
		String id = q.optString("if_id");
		_val.put("bring_flg", Integer.getInteger("gp.local.bring", 0));
		long itemTime = Long.getLong("gp.local.itemtime", ITEM_TIME);
		switch (id) {
		case "11000":
			put(r, "site_url", BASE + "site/", "sys_url", BASE + "sys/", "hall_appli_url", BASE + "hall/", "sim_appli_url", BASE + "sim/",
					"app_spec", "", "beginner_f", _certified ? "0" : "1", "news_msg", "", "news_title", "", "sound_pack", "0");
			_certified = true;
			break;
		case "15000":
			put(r, "ad_image_url", new File(_dir, "ad.png").isFile() ? BASE + "ad.png" : "");
			break;
		case "15001":
		case "15004":
			put(r, "res_url", BASE);
			break;
		case "15005":
			put(r, "icon_url", BASE + "icon/", "regular_ver", "1", "unique_ver", "1");
			break;
		case "15002":
			put(r, "avatar1", BASE + "avatar/1.png", "avatar2", BASE + "avatar/2.png", "avatar3", BASE + "avatar/3.png",
					"typeid", "1", "haveeffect", "0", "level", "1", "rarity", "1");
			break;
		case "12001":
			for (String k : CASE_INT) {
				r.put(k, v(k));
			}
			put(r, "app_data", _appData, "close_limit", fmt(now + 24 * 60 * 60 * 1000L), "dai_bns_history_tmp", "",
					"dai_bns_historys", _bnsHistory, "morning", "0", "slump_datas", _slump, "area_name", "ローカル",
					"hall_name", "ローカルホール", "hall_time", "10:00-23:00", "hall_rate", "20", "usr_myreco", "",
					"ranking_url", BASE + "ranking/", "param_area", "", "chatuse", "0", "param_op", "0",
					"usr_custom_data", _custom);
			break;
		case "12002":
			put(r, "gdol", v("gdol"), "bring_flg", v("bring_flg"), "hall_id", v("hall_id"), "hall_pos", v("hall_pos"));
			break;
		case "12003":
			// 遊技回数の差を台・累計に加え(ボーナスはマーキーで知らせる)、この台のメダル(stock)の差を持ちメダルに加える
			for (String k : new String[] {"bb", "rb", "at"}) {
				int n = q.optInt("ply_" + k, 0);
				int d = n - v("usr_ply_" + k);
				if (d > 0) {
					set("dai_day_" + k, v("dai_day_" + k) + d, "usr_sum_" + k, v("usr_sum_" + k) + d);
					_marquee.add(k.toUpperCase() + " 本日" + v("dai_day_" + k) + "回目!");
				}
				_val.put("usr_ply_" + k, n);
			}
			int stock = q.optInt("stock", v("usr_ply_coin"));
			set("usr_coin", v("usr_coin") + stock - v("usr_ply_coin"), "usr_ply_coin", stock, "usr_sum_coin", q.optInt("sum_coin", v("usr_sum_coin")));
			_slump = join(_slump, q.optString("slump_condition"));
			_bnsHistory = join(_bnsHistory, q.optString("dai_bns_history"));
			if (q.optString("usr_custom_data").length() > 0) {
				_custom = q.getString("usr_custom_data");
			}
			put(r, "bring_flg", v("bring_flg"), "marquee_msgs", new JSONArray(_marquee), "name", "", "text", "", "color", "", "size", "");
			_marquee.clear();
			break;
		case "12000":
			// 離席: 持ちメダルを受け取り、この台の遊技分を清算
			set("usr_coin", q.optInt("total", v("usr_coin")), "usr_ply_bb", 0, "usr_ply_rb", 0, "usr_ply_at", 0,
					"usr_ply_coin", 0, "usr_ply_rot", 0, "usr_ply_bns_rot", 0);
			_appData = "";
			break;
		case "13000":
			// 購入予約: seq_value枚のメダルをseq_value Gドルで購入
			int lot = Integer.parseInt(q.getString("seq_value"));
			if (lot > v("gdol")) {
				return error("100", "Gドルが不足しています");
			}
			set("gdol", v("gdol") - lot, "usr_coin", v("usr_coin") + lot, "usr_ply_coin", v("usr_ply_coin") + lot);
			_seq = seq(q);
			put(r, "gdol", v("gdol"), "usr_coin", v("usr_coin"), "usr_ply_coin", v("usr_ply_coin"));
			break;
		case "13200":
			// アイテム使用予約: seq_valueのアイテムを所持していること
			JSONObject it = carried(q.getString("seq_value"));
			if (it == null && v("bring_flg") > 5) {
				// 台からのコマンドのアイテム(所持不要、1回分)
				it = item(q.getString("seq_value"), "連れ打ち", q.getString("seq_value"), "0", 1, fmt(now + itemTime));
			}
			if (it == null || it.getInt("n") <= 0) {
				return error("100", "アイテムを所持していません");
			}
			_seq = seq(q);
			_resv = it;
			// limit_tと同じ秒単位
			_itemEnd = (now + itemTime) / 1000 * 1000;
			// setting: 設定チケットならその値、他のアイテムなら使用中のチケットの値(効果中の設定)
			String setting = it.getString("setting");
			for (JSONObject u : _using) {
				if (!ticket(it) && ticket(u)) {
					setting = u.getString("setting");
				}
			}
			put(r, "limit_t", fmt(_itemEnd), "morning", it.getString("morning"), "setting", setting, "param_s", it.getString("param_s"));
			break;
		case "13001":
		case "13201":
			// 確定: 同じコードの予約済み(stat 1)シーケンスであること
			if (!q.optString("seq_code").equals(_seq.getString("seq_code")) || !_seq.getString("seq_stat").equals("1")
					|| !_seq.getString("seq_type").equals(String.valueOf(Integer.parseInt(id) - 1))) {
				return error("102", "予約がありません");
			}
			if (id.equals("13201")) {
				JSONObject c = _resv;
				c.put("n", c.getInt("n") - 1);
				_using.add(put(new JSONObject(c.toString()), "limit_t", fmt(_itemEnd), "end", _itemEnd));
				// アイテム使用数(カスタムデータのキー0、クライアントも同じく数える)
				String[] cd = (_custom.length() == 0 ? "0" : _custom).split(",", 2);
				_custom = (Integer.parseInt(cd[0]) + 1) + (cd.length > 1 ? "," + cd[1] : "");
			}
			_seq.put("seq_stat", "2");
			break;
		case "13202":
			// 使用終了: 効果時間の過ぎたアイテムを外す(無ければヒットで終わるアイテム: 朝一, 1302, 1303)
			int n = _using.size();
			_using.removeIf(u -> u.optLong("end") <= now);
			if (n == _using.size()) {
				_using.removeIf(u -> (u.optInt("morning") & 7) != 0 || u.optInt("type") == 1302 || u.optInt("type") == 1303);
			}
			break;
		case "13100":
			put(r, "items", _carry);
			break;
		case "13101":
			put(r, "items", new JSONArray(_using));
			break;
		case "16000":
			JSONArray a = new JSONArray();
			String[] cd = _custom.split(",");
			for (int i = 0; i < MYRECO.length; i++) {
				int key = Integer.parseInt(MYRECO[i][1]);
				int num = key < cd.length && cd[key].length() > 0 ? Integer.parseInt(cd[key]) : 0;
				int cond = Integer.parseInt(MYRECO[i][2]);
				a.put(obj("no", i + 1, "title", MYRECO[i][0], "detail", MYRECO[i][0] + "と達成", "kind", 0, "check1", key, "check2", 0,
						"condition1", cond, "condition2", 0, "hidden", 0, "rank", MYRECO[i][3], "reward", "なし",
						"num", Math.min(num, cond), "clear", num >= cond ? 1 : 0));
			}
			put(r, "myreco_list_len", a.length(), "myreco", a);
			break;
		default:
			return error("102", "不明な要求です " + id);
		}
		_scode = UUID.randomUUID().toString();
		return put(r, "header", obj("if_result", "000", "s_code", _scode), "sequence", _seq, "server_dt", fmt(now));
	}

	private int v(String key) {
		Integer i = _val.get(key);
		return i == null ? 0 : i;
	}

	/** 空でなければカンマ区切りで追加 */
	private static String join(String list, String s) {
		return s.length() == 0 ? list : list.length() == 0 ? s : list + "," + s;
	}

	private static JSONObject item(String id, String name, String type, String setting, int n, String limit) {
		return obj("id", id, "name", name, "detail", name, "type", type, "n", n, "e_t", type, "e_n", 1,
				"limit_t", limit, "used", 0, "morning", "0", "setting", setting, "param_s", "0", "own_f", 1, "only_f", 0);
	}

	/** 設定チケット(1000-1005) */
	private static boolean ticket(JSONObject item) {
		int type = item.optInt("type");
		return 1000 <= type && type <= 1005;
	}

	private JSONObject carried(String id) throws JSONException {
		for (int i = 0; i < _carry.length(); i++) {
			if (_carry.getJSONObject(i).getString("id").equals(id)) {
				return _carry.getJSONObject(i);
			}
		}
		return null;
	}

	/** 要求のシーケンスを予約済み(stat 1)として保持する */
	private static JSONObject seq(JSONObject q) {
		return obj("seq_code", q.optString("seq_code"), "seq_type", q.optString("seq_type"), "seq_value", q.optString("seq_value"), "seq_stat", "1");
	}

	private static String fmt(long time) {
		return GPDateUtil.getDateFormatter().format(new Date(time));
	}

	private JSONObject error(String code, String msg) {
		LogUtil.d(getClass().getSimpleName(), "エラー応答 " + code + " " + msg);
		return obj("header", obj("if_result", code), "error", obj("err_title", "エラー", "err_msg", msg, "err_url", ""));
	}

	private static JSONObject obj(Object... kv) {
		return put(new JSONObject(), kv);
	}

	/** キーと値の組を順に入れる */
	private static JSONObject put(JSONObject o, Object... kv) {
		try {
			for (int i = 0; i < kv.length; i += 2) {
				o.put((String) kv[i], kv[i + 1]);
			}
		} catch (JSONException e) {
			LogUtil.e(GPNetworkLocal.class.getSimpleName(), "JSON作成失敗", e);
		}
		return o;
	}

	/** 数値の状態をキーと値の組で更新する */
	private void set(Object... kv) {
		for (int i = 0; i < kv.length; i += 2) {
			_val.put((String) kv[i], (Integer) kv[i + 1]);
		}
	}
}
