/*
 * Sends a form-encoded POST. Each map entry becomes a name-value pair, the body is encoded as
 * UTF-8, and the request goes to execute from EasyGet, which sends it and returns the reply text.
 */
package com.solrelix.web;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * 表单POST，连接、超时与读取返回内容同 EasyGet
 */
public class EasyPost extends EasyGet {

	public String doPost(String url, HashMap<String, String> map)
			throws UnsupportedEncodingException, ClientProtocolException, IOException {
		HttpPost mPost = new HttpPost(url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Pairs follow the HashMap's iteration order, not the order in which the entries were put.
		for (Map.Entry<String, String> entry : map.entrySet()) {
			params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		mPost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
		return execute(mPost);
	}

}
