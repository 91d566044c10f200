/*
 * Runs an HTTP GET on a new client for each call and returns the body decoded as UTF-8. Any status
 * other than 200 is raised as HttpResponseException after the client is shut down.
 */
package com.solrelix.web;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class EasyGet {
	
	public String doGet (String url) throws ClientProtocolException, IOException {
		return execute(new HttpGet(url));
	}

	protected String execute(HttpUriRequest mGet) throws ClientProtocolException, IOException {
		String mRet = "";
		HttpClient httpClient = new DefaultHttpClient();
		//设置网络连接超时与读取超时
		httpClient.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
		// Read timeout is 30000 ms; the connect timeout above is 5000 ms.
		httpClient.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 2000*15);
		HttpResponse httpResponse = httpClient.execute(mGet);
		//只有返回码为200时才读取返回内容
		int mHttpStatus = httpResponse.getStatusLine().getStatusCode();
		if (mHttpStatus == 200) {
			//第二参数表示编码方式，默认是ISO8859，汉字无法正确显示
			mRet = EntityUtils.toString(httpResponse.getEntity(), "utf-8");//utf-8
		}
		// Shutdown runs before the status check, so the connection is released on both the success
		// and error paths.
		httpClient.getConnectionManager().shutdown();
		if (mHttpStatus != 200) {
			// HttpResponseException extends ClientProtocolException, so callers catching that type
			// also receive non-200 statuses here.
			throw new HttpResponseException(mHttpStatus, httpResponse.getStatusLine().getReasonPhrase());
		}
		return mRet;			
	}

}
