package unnamed;

import android.content.Context;
import android.net.Uri;

import com.torvera.R;
import com.torvera.exceptions.ErrorException;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {

	private HttpClient httpClient;
	private Uri.Builder uriBuilder;
	private static String apiVersion;
	private static ApiClient instance = null;

	private ApiClient() {
		httpClient = createHttpClient();
	}

	private static synchronized void createInstance() {
		if (instance == null) {
			instance = new ApiClient();
		}
	}

	public static ApiClient getInstance() {
		if (instance == null) {
			createInstance();
		}
		return instance;
	}

	/**
	 * Sets the api version to use with this instance of the ApiClient
	 * 
	 * @param version
	 *            the version
	 */
	public void setApiVersion(String version) {
		ApiClient.apiVersion = version;
		uriBuilder = newBaseUriBuilder();
	}

	/**
	 * Adds a query parameter to the ApiClient's object base request uri.
	 * 
	 * 
	 * @param key
	 *            the name of the parameter
	 * @param value
	 *            the value of the parameter
	 */
	public void addQueryParameter(String key, String value) {
		uriBuilder.appendQueryParameter(key, value);
	}

	public String signParams(HashMap<String, String> params,
			HashMap<String, String> extraParams) {
		return signParams(params, extraParams, null);
	}

	/**
	 * Signs request of all get/post and other params. Adds api_key and
	 * api_sig to the API call.
	 * 
	 * @param params
	 *            get params
	 * @param extraParams
	 *            multi params for post
	 * @param jsonObjectParams
	 *            params sent as JSON body, also part of the signature
	 * @return MD5 signature
	 */
	public String signParams(HashMap<String, String> params,
			HashMap<String, String> extraParams,
			HashMap<String, Object> jsonObjectParams) {
		String paramString = "";
		// colection of all params that needs to be signed
		// TreeMap sorts all the elements automatically
		SortedMap<String, String> allParams = new TreeMap<String, String>();
		// add all get params to collection
		for (String key : params.keySet()) {
			addQueryParameter(key, params.get(key));
			allParams.put(key, params.get(key));
		}
		addQueryParameter("api_key", "YOUR_API_KEY");
		allParams.put("api_key", "YOUR_API_KEY");
		// add all multi params to collection
		if (extraParams != null) {
			for (String key : extraParams.keySet()) {
				allParams.put(key, extraParams.get(key));
			}
		}

		if (jsonObjectParams != null) {
			for (String key : jsonObjectParams.keySet()) {

				Object value = jsonObjectParams.get(key);
				if (value instanceof JSONArray) {
					JSONArray array = (JSONArray) value;
					String temp = "";

					for (int i = 0; i < array.length(); i++) {
						try {
							temp += array.getString(i);
						} catch (JSONException e) {

						}
					}
					if (temp.length() > 0) {
						allParams.put(key, temp);
					}

				} else {

					if (!key.equals("image")) {
						allParams.put(key, "" + value);
					}
				}

			}
		}
		// convert whole collection to one string will signature for signing
		Iterator<String> key = allParams.keySet().iterator();
		while (key.hasNext()) {
			String keyN = key.next();
			paramString += allParams.get(keyN);

		}
		// finally sign params with md5
		paramString = md5(paramString + "YOUR_API_SECRET");
		// add signature to get params
		addQueryParameter("api_sig", paramString);
		return paramString;
	}

	// Creates a new uri builder whose path points to the configured API
	// version.
	private static Uri.Builder newBaseUriBuilder() {
		Uri.Builder builder = new Uri.Builder();
		builder.path("/v3/" + apiVersion);
		return builder;
	}

	// Creates a new thread-safe HttpClient for plain http requests.
	public static HttpClient createHttpClient() {
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		ClientConnectionManager cm = new ThreadSafeClientConnManager(params,
				schemeRegistry);
		return new DefaultHttpClient(cm, params);
	}

	/**
	 * Builds the fully qualified uri for the request.
	 * 
	 * @param api
	 *            api function
	 * @param params
	 *            GET param
	 * @param auth
	 *            param for auth key, token and sig
	 * @param jsonObjectParams
	 *            params sent as JSON body, also part of the signature
	 * @return URL string
	 */
	public synchronized String buildUrl(String api, HashMap<String, String> params,
			HashMap<String, String> auth,
			HashMap<String, Object> jsonObjectParams) {
		setApiVersion(api);
		signParams(params, auth, jsonObjectParams);
		Uri uri = uriBuilder.build();
		String strURI = uri.toString();
		return strURI;
	}

	public String buildUrl(String api, HashMap<String, String> params,
			HashMap<String, String> auth) {
		return buildUrl(api, params, auth, null);
	}

	/**
	 * Execute another http method. (POST, PUT)
	 * 
	 * @param context
	 *            app context
	 * @param url
	 *            request url
	 * @param filePath
	 *            file path
	 * @param method
	 *            1 for PUT, anything else for POST
	 * @param noCache
	 *            no cache headers
	 * @return JSON string with response
	 * @throws ErrorException
	 */
	public synchronized String uploadFile(Context context, String url,
			String filePath, int method, boolean noCache) {

		if (!AppUtils.isNetworkAvailable(context)) {
			throw new ErrorException("", 3);
		}
		// set host
		HttpHost targ = new HttpHost(
				AppUtils.getApp(context).getApiHost(), -1, "http");
		HttpEntityEnclosingRequestBase request = null;

		try {
			if (method == 1) {
				request = new HttpPut(url);
			} else {
				request = new HttpPost(url);
			}

			File image = new File(filePath);
			if (filePath.substring(filePath.length() - 3, filePath.length())
					.equalsIgnoreCase("jpg")) {
				FileEntity reqEntity = new FileEntity(image, "image/jpeg");
				reqEntity.setChunked(false);
				request.setEntity(reqEntity);
			} else {
				FileEntity reqEntity = new FileEntity(image,
						"application/octet-stream");
				reqEntity.setChunked(false);
				request.setEntity(reqEntity);
			}

			request.addHeader("Content-Type", "image/jpeg;");
			request.addHeader("Content-Lenght", "" + image.length());
			// set headers for URL call
			if (noCache) {
				request.addHeader("Cache-Control", "no-cache");
			}
			HttpResponse response = httpClient.execute(targ, request);
			// get the response body
			String jsonString = StreamUtils.readResponseBody(response);
			// check if status code is ok
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				AppUtils.logEvent(context, "Errors",
						"NoCode200Returned", url);
				JSONObject json = new JSONObject(jsonString);
				ErrorException ex = new ErrorException(
						json.getString("message"), 1);
				LogUtils
						.logDebug("ApiRequest", "Error getting response: " + url
								+ " Code: "
								+ response.getStatusLine().getStatusCode()
								+ " Response: " + jsonString);
				throw ex;
			}
			// return json string from request
			return jsonString;
		} catch (ErrorException ex) {
			// re-throw any error exceptions to the caller
			throw ex;
		} catch (Exception e) {
			// catch other exceptions and "wrap" it into and error exception
			LogUtils.logError("ApiRequest", "---------Error-----"
					+ e.getMessage());
			ErrorException ex = new ErrorException("Error getting Response",
					1);
			LogUtils.logDebug("ApiRequest", "Error getting response");
			throw ex;
		}

	}

	/**
	 * Execute a signed PUT or POST request with the JSON params as body
	 * 
	 * @param context
	 *            app context
	 * @param api
	 *            api function
	 * @param params
	 *            GET param
	 * @param multiParams
	 *            param for auth key, token and params for Multipart request
	 * @param method
	 *            1 for PUT, anything else for POST
	 * @param noCache
	 *            no cache headers
	 * @param jsonParams
	 *            params sent as JSON body
	 * @return JSON string with response
	 * @throws ErrorException
	 */
	public synchronized String requestSigned(Context context, String api,
			HashMap<String, String> params,
			HashMap<String, String> multiParams, int method,
			boolean noCache, HashMap<String, Object> jsonParams) {
		setApiVersion(api);
		signParams(params, multiParams, jsonParams);
		Uri uri = uriBuilder.build();
		String strURI = uri.toString();
		LogUtils.logDebug("ApiRequest", strURI);
		JSONObject jsonObject = new JSONObject(jsonParams);
		return executeRequest(context, strURI, method, jsonObject.toString(), noCache);
	}

	/**
	 * Execute a POST request with custom BODY
	 * 
	 * @param context
	 *            app context
	 * @param url
	 *            request url
	 * @param method
	 *            1 for PUT, anything else for POST
	 * @param body
	 *            POST body
	 * @param noCache
	 *            no cache headers
	 * @return JSON string with response
	 * @throws ErrorException
	 */
	public synchronized String executeRequest(Context context, String url,
			int method, String body, boolean noCache) {

		if (!AppUtils.isNetworkAvailable(context)) {
			throw new ErrorException(
					context.getString(R.string.dialog_need_conn), 3);
		}
		// set host
		HttpHost targ = new HttpHost(
				AppUtils.getApp(context).getApiHost(), -1, "http");
		HttpEntityEnclosingRequestBase request = null;

		try {
			if (method == 1) {
				request = new HttpPut(url);
			} else {
				request = new HttpPost(url);
			}

			StringEntity reqEntity = new StringEntity(body, HTTP.UTF_8);
			request.setEntity(reqEntity);

			request.addHeader("Content-Type", "text/plain");
			request.addHeader("Content-Lenght", "" + body.length());
			// set headers for URL call
			if (noCache) {
				request.addHeader("Cache-Control", "no-cache");
			}
			HttpResponse response = httpClient.execute(targ, request);
			// get the response body
			String jsonString = StreamUtils.readResponseBody(response);
			// check if status code is ok
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				AppUtils.logEvent(context, "Errors",
						"NoCode200Returned", url);
				JSONObject json = new JSONObject(jsonString);
				ErrorException ex = new ErrorException(
						json.getString("message"), 1);
				LogUtils
						.logDebug("ApiRequest", "Error getting response: " + url
								+ " Code: "
								+ response.getStatusLine().getStatusCode()
								+ " Msg: " + jsonString);
				throw ex;
			}
			// return json string from request
			return jsonString;
		} catch (ErrorException ex) {
			// re-throw any error exceptions to the caller
			throw ex;
		} catch (Exception e) {
			// catch other exceptions and "wrap" it into and error exception
			LogUtils.logError("ApiRequest", "---------Error-----"
					+ e.getMessage());
			ErrorException ex = new ErrorException("Error getting Response",
					1);
			LogUtils.logDebug("ApiRequest", "Error getting response");
			throw ex;
		}

	}

	/**
	 * Execute a request to the given url with the given http method.
	 * 
	 * @param context
	 *            app context
	 * @param url
	 *            request url
	 * @param method
	 *            0 GET, 1 PUT, 2 POST, 3 DELETE
	 * @param noCache
	 *            no cache headers
	 * @return JSON string with response
	 * @throws ErrorException
	 */
	public synchronized String executeRequest(Context context, String url,
			int method, boolean noCache) {

		if (!AppUtils.isNetworkAvailable(context)) {
			throw new ErrorException("", 3);
		}

		// setup the send request
		HttpRequestBase request = null;
		switch (method) {
		case 0:
			request = new HttpGet(url);
			break;
		case 2:
			request = new HttpPost(url);
			break;
		case 3:
			request = new HttpDelete(url);
			break;
		case 1:
			request = new HttpPut(url);
			break;
		default:
			request = null;
			break;
		}
		// set headers for URL call
		if (noCache) {
			request.addHeader("Cache-Control", "no-cache");
		}
		// set host
		HttpHost host = new HttpHost(request.getURI().getAuthority(), -1, "http");
		HttpEntity entity = null;
		try {
			HttpResponse response = httpClient.execute(host, request);
			// get the response body
			String jsonString = StreamUtils.readResponseBody(response);
			// check if status code is ok
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				AppUtils.logEvent(context, "Errors",
						"NoCode200Returned", url);
				JSONObject json = new JSONObject(jsonString);
				ErrorException ex = new ErrorException(
						json.getString("message"), 1);
				LogUtils.logDebug("ApiRequest", "Error getting response Msg: "
						+ jsonString);
				throw ex;
			}
			// return json string from request
			return jsonString;
		} catch (ErrorException eTE) {
			// re-throw any error exceptions to the caller
			throw eTE;
		} catch (Exception e) {
			// catch other exceptions and "wrap" it into and error exception
			ErrorException eTE = new ErrorException("Error getting Response",
					1);
			eTE.initCause(e);
			LogUtils.logDebug("ApiRequest", e.getMessage());
			throw eTE;
		} finally {
			// if entity is not empty make sure it is consumed even if an
			// exception is thrown
			if (entity != null) {
				try {
					entity.consumeContent();
				} catch (IOException e) {
					ErrorException eTE = new ErrorException(
							"Error getting Content", 1);
					eTE.initCause(e);
					throw eTE;
				}
			}
		}
	}

	/**
	 * Execute a signed request with an api function and parameters
	 * 
	 * @param context
	 *            app context
	 * @param api
	 *            api function
	 * @param params
	 *            GET param
	 * @param multiParams
	 *            param for auth key, token and params for Multipart request
	 * @param method
	 *            0 GET, 1 PUT, 2 POST, 3 DELETE
	 * @param noCache
	 *            no cache headers
	 * @return JSON string with response
	 * @throws ErrorException
	 */
	public synchronized String executeSigned(Context context, String api,
			HashMap<String, String> params,
			HashMap<String, String> multiParams, int method,
			boolean noCache) {
		// check network before any call
		if (!AppUtils.isNetworkAvailable(context)) {
			throw new ErrorException("", 3);
		}
		setApiVersion(api);
		signParams(params, multiParams);
		Uri uri = uriBuilder.build();
		String strURI = uri.toString();
		LogUtils.logDebug("ApiRequest", strURI);
		// setup the send request
		HttpRequestBase request = null;
		switch (method) {
		case 0:
			request = new HttpGet(strURI);
			break;
		case 2:
			request = new HttpPost(strURI);
			break;
		case 3:
			request = new HttpDelete(strURI);
			break;
		case 1:
			request = new HttpPut(strURI);
			break;
		default:
			request = null;
			break;
		}
		// set headers for URL call
		if (noCache) {
			request.addHeader("Cache-Control", "no-cache");
		}
		// set host
		HttpHost targ = new HttpHost(
				AppUtils.getApp(context).getApiHost(), -1, "http");
		HttpEntity entity = null;
		String jsonString = "";

		try {
			// execute the request (can be any of get, put post etc)

			HttpResponse response = httpClient.execute(targ, request);
			// get the response body
			jsonString = StreamUtils.readResponseBody(response);
			// check if status code is ok
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				AppUtils.logEvent(context, "Errors",
						"NoCode200Returned", strURI);
				JSONObject json = new JSONObject(jsonString);
				ErrorException ex = new ErrorException(
						json.getString("message"), 1);
				LogUtils.logDebug("ApiRequest", "Error getting response Msg: "
						+ jsonString);
				throw ex;
			}
		} catch (OutOfMemoryError e) {
			ErrorException eTE = new ErrorException("Error Out Of Memory",
					1);
			eTE.initCause(e);
			LogUtils.logDebug("ApiRequest", e.getMessage());
			throw eTE;
		} catch (ErrorException eTE) {
			// re-throw any error exceptions to the caller
			throw eTE;
		} catch (Exception e) {
			// catch other exceptions and "wrap" it into and error exception
			ErrorException eTE = new ErrorException("Error getting Response",
					1);
			eTE.initCause(e);
			LogUtils.logDebug("ApiRequest", e.getMessage());
			throw eTE;
		} finally {
			// if entity is not empty make sure it is consumed even if an
			// exception is thrown
			if (entity != null) {
				try {
					entity.consumeContent();
				} catch (IOException e) {
					ErrorException eTE = new ErrorException(
							"Error getting Content", 1);
					eTE.initCause(e);
					throw eTE;
				}
			}
		}
		return jsonString;
	}

	// MD5 signing
	public static String md5(String s) {
		if (s == null || s.equals("")) {
			return s;
		}

        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        digest.reset();
		digest.update(s.getBytes());
		byte[] bytes = digest.digest();
		int len = bytes.length;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < len; i++) {
			String tmp = Integer.toHexString(bytes[i] & 0xFF);
			int digits = tmp.length() % 2;

			if (digits != 0) {
				tmp = "0" + tmp;
			}
			sb.append(tmp);
		}

		return sb.toString();
	}

}
