/*
 * Request for the SP interfaces. The URL is the configured base URL with the interface id
 * appended. The body is a JSON object of if_id, the name/value parameter pairs, the four sequence
 * fields when a sequence is set, and s_code. Subclasses only choose the id, the sequence and the
 * parameters.
 */
package net.galrinia.gp.androidsdk.network;

import java.util.ArrayList;
import java.util.Collections;

import net.galrinia.gp.androidsdk.controller.GPController;
import net.galrinia.gp.androidsdk.controller.GPSequence;
import net.galrinia.gp.androidsdk.storage.GPIniStorage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SPリクエスト. URLはベースURL+IF-ID、本文はif_id・パラメータ・シーケンス・s_codeのJSON
 */
public class GPNetworkRequestSP extends GPNetworkRequest {
	private GPSequence _sequence;
	/** 項目名と値の組 */
	protected ArrayList<String> _params = new ArrayList<String>();

	GPNetworkRequestSP(int ifId, GPNetworkListenerIF listener, GPController controller, GPSequence seq, String... params) {
		// A new GPIniStorage reads the ini file for every request. A base of .../sp/ with id 12001
		// gives .../sp/12001.
		super(ifId, listener, controller, new GPIniStorage().getUrl() + ifId);
		_sequence = seq;
		Collections.addAll(_params, params);
	}

	public GPSequence getSequence() {
		return _sequence;
	}

	public void setSequence(GPSequence seq) {
		_sequence = seq;
	}

	@Override
	public String getPostData() {
		try {
			JSONObject json = new JSONObject();
			json.put("if_id", String.valueOf(_if_id));
			// Reads pairs starting at even positions, and a trailing name without a value is
			// skipped. For example, six entries yield three keys.
			for (int i = 0; i + 1 < _params.size(); i += 2) {
				json.put(_params.get(i), _params.get(i + 1));
			}
			if (_sequence != null) {
				json.put("seq_code", _sequence.getCode());
				json.put("seq_type", _sequence.getType());
				json.put("seq_value", _sequence.getValue());
				json.put("seq_stat", _sequence.getStat());
			}
			// Written last, so it replaces any parameter that used the name s_code.
			json.put("s_code", GPNetwork.TMP_SCODE);
			return json.toString();
		} catch (JSONException e) {
			return null;
		}
	}
}
