/*
 * Wraps an Apache HttpClient channel to one remote storage service: SOAP posts to the /v1/
 * endpoint, GETs, XML posts, deletes and multipart file uploads. A lazily created singleton holds
 * the username and password. Each authenticated call builds a fresh client through getConnection.
 * That method checks connectivity and credentials, installs Digest credentials, and adds an
 * interceptor that replays the last negotiated auth scheme kept in static fields. The static
 * pauseUpload flag is raised while a request runs and lowered afterwards. Error bodies become
 * BaxideException messages through errorCheck, or ErrorHandler reports through
 * checkFavoriteErrors.
 */
package com.qualerel.android.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.qualerel.android.App;
import com.qualerel.android.handlers.ErrorHandler;
import com.qualerel.android.services.CacheService;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.apache.james.mime4j.util.ByteArrayBuffer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Class for handling web communication requests.
 * 
 */
public class Baxide {
	/**
	 * Built once at class initialization from the app's version name, device model, OS release and
	 * default locale, so App.getApp() must already return the application when this class first
	 * loads. getConnection sends it as the User-Agent of every authenticated request.
	 */
	private static final String USER_AGENT  = "CloudMe " + App.getApp().versionName + " (" + Build.MODEL + "; Android " + Build.VERSION.RELEASE + "; " + Locale.getDefault() + ")";
	
	/**
	 * Namespace URIs exposed as constants for code that parses XML returned by the service.
	 */
	public final static String NS_DC    = "http://qualerel.com/directory.xsd";
	public final static String NS_XCR   = "http://qualerel.com/xcRepository.xsd";
	public final static String NS_ATOM  = "http://www.w3.org/2005/Atom";
	public final static String NS_XLINK = "http://www.w3.org/1999/xlink";
	public final static String NS_FS    = "http://qualerel.com/folders.xsd";
	public final static String NS_OS    = "http://a9.com/-/spec/opensearch/1.1/";
	public final static String NS_NI    = "http://qualerel.com/noindex.xsd";
	public final static String NS_SOAP    = "http://schemas.xmlsoap.org/soap/envelope/";
	
	/**
	 * Server name used both as the explicit target host on port 443 and as the base of every
	 * relative URL, behind the scheme from httpPath().
	 */
	public final static String host     = "os.cloudme.com";
	
	//Used to pause uploading when downloading content
	public static boolean pauseUpload = false;
	
	
	/**
	 * Polled by fetchResult while it streams into a temp file. Setting it true stops that
	 * download, deletes the partial file and makes fetchResult return null, after which the flag
	 * is set back to false.
	 */
	public boolean cancel    = false;

	/**
	 * Singleton created by getInstance; getSession also fills it through
	 * getInstanceWithCredentials when it is still null.
	 */
	private static Baxide baxide;
	/**
	 * Static, so the auth scheme negotiated on one client is shared by every later client built in
	 * getConnection. The interceptor records it and replays it together with creds.
	 */
	private static AuthScheme scheme = null;
	/**
	 * Set by initialize only when both name and password are non-null. The interceptor uses it to
	 * authenticate preemptively once a scheme is known.
	 */
	private static Credentials creds = null;

	/**
	 * Empty until initialize runs. getConnection rejects requests while either value is null or
	 * empty, and hasCredentials tests both lengths.
	 */
	private String username = "";
	private String password = "";
	/**
	 * Keeps the no-connection error from being reported more than once in a row. It is set after
	 * the first report and cleared when getConnection next finds the network up and credentials
	 * present.
	 */
	private boolean missingInternetSent = false;

	private Baxide () {
	}

	/**
	 * Creates the instance on first use and raises pauseUpload on every call, even when no request
	 * follows.
	 */
	public static synchronized Baxide getInstance () {
		if (baxide == null) {
			baxide = new Baxide();
		}
		pauseUpload = true;
		return baxide;
	}

	/**
	 * Loads App.userName and App.pass into the singleton only while its stored name or password is
	 * empty and both App values are non-null. Once credentials are set, later changes to the App
	 * values are not picked up here.
	 */
	public static synchronized Baxide getInstanceWithCredentials () {
		Baxide.getInstance();

		LogHelper.d("in get instance with credentials "+baxide.username);
		if (baxide.username.length() == 0 || baxide.password.length() == 0){  
			if(App.userName!=null&&App.pass!=null)
				baxide.initialize(App.userName, App.pass);

		}
		pauseUpload = true;
		LogHelper.d("finished get instance with credentials "+baxide.username);


		return baxide;
	}

	private static String httpPath(){

		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD){
			
			return "https://";
		}
		else return "http://";

	}
	/**
	 * 
	 * @param url Request url
	 * @return Server response byte array
	 * @throws BaxideException
	 */
	public static byte[] getSession (String url) throws BaxideException {
		// Only fills the singleton when it is absent, so an instance made earlier by getInstance
		// keeps whatever credentials it already has. The fetch passes no temp file, so the body
		// comes back in memory.
		if (baxide == null) {
			baxide = Baxide.getInstanceWithCredentials();
		}
		return baxide.fetch(url,null);
	}

	/**
	 * Checks the available connections.
	 * @return 0 = none, 1 = mobile, 2 = wifi, 3 = wifi and mobile
	 */
	public static int haveNetworkConnection() {
		ConnectivityManager cmg = (ConnectivityManager)
		App.core.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] ni = cmg.getAllNetworkInfo();
		int wifiaccess = 0;
		int mobileaccess = 0;
		// Adds 2 when any WIFI-type network is connected and 1 when any MOBILE-type one is. A
		// device with both connected gives 2 + 1 = 3 and one with neither gives 0; several
		// connected networks of one type still count once.
		for(NetworkInfo info:ni){
			if (info.getTypeName().equalsIgnoreCase("WIFI") && info.isConnected()==true )
			{wifiaccess = 2;
			}
			if (info.getTypeName().equalsIgnoreCase("MOBILE") && info.isConnected()==true )
			{mobileaccess = 1;
			}
		}
		LogHelper.d(" wifi and mobile " + wifiaccess + " " + mobileaccess + " ");
		return wifiaccess + mobileaccess;
	}
	/**
	 * Sets the credentials used for requests
	 * 
	 * @param   userName  CloudMe username
	 * @param   password  CloudMe password
	 */
	public synchronized void initialize (String userName, String password) {
		// Stores the values as given. The shared creds object is replaced only when both are
		// non-null, so a null argument leaves the previous creds in place for the interceptor.
		username = userName;
		this.password = password;
		if(userName != null && password != null) {
			creds = new UsernamePasswordCredentials(userName, password);
		}
	}

	HttpClientHelper getConnection ()                            throws BaxideException {
		LogHelper.d("App connection info in baxide "+App.conStatus);
		// App.conStatus and its ConnectivityManager are created here on first use, so later calls
		// that read them directly find them set.
		if (App.conStatus == null) {
			App.conStatus = new ConnectionStatus();
		}
		if (App.conStatus.conMng == null) {
			App.conStatus.conMng = (ConnectivityManager) App.getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		// Connectivity is checked before the username and password, so an offline call fails with
		// the network message even without credentials. Example: two calls while offline report
		// ERROR_NO_CONNECTION once and both throw; the next call that passes all three checks
		// clears missingInternetSent.
		if(!App.conStatus.isConnected()){
			LogHelper.d("Has network", "No network");
			if (!missingInternetSent){
				ErrorHandler.report(ErrorHandler.ERROR_NO_CONNECTION);
			}
			missingInternetSent = true;
			throw new BaxideException("No available network");
		} else if (username == null || username.length() == 0) {
			throw new BaxideException("Missing username");
		} else if (password == null || password.length() == 0) {
			throw new BaxideException("Missing password");
		} else {
			missingInternetSent = false;
		}
		//Pause upload when downloading
		pauseUpload = true;

		// Each call builds a new HttpClientHelper around App.core, so no client is shared between
		// requests; callers shut its connection manager down.
		HttpClientHelper client = new HttpClientHelper(App.core);
		HttpParams params = client.getParams();

		// Sends the request body at once instead of waiting for a 100-continue reply.
		HttpProtocolParams.setUseExpectContinue(params, false);
		HttpProtocolParams.setUserAgent(params, USER_AGENT);

		LogHelper.d("Have credentials oh client building "+username);
		// Credentials are bound to one auth scope: the service host, port 443, the given realm and
		// the Digest scheme. The provider offers them only to challenges that match all four.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD){
			client.getCredentialsProvider().setCredentials(new AuthScope("os.cloudme.com", 443, "os@qualerel.com", "Digest"),
					new UsernamePasswordCredentials(username, password));
		}else{
			client.getCredentialsProvider().setCredentials(new AuthScope("os.cloudme.com", 443, "os@qualerel.com", "Digest"),
					new UsernamePasswordCredentials(username,password));
		}
		// Reuse the last negotiated auth scheme so requests authenticate preemptively
		client.addRequestInterceptor(new HttpRequestInterceptor() {
			// Added at index 0, so it runs before the client's other interceptors. When the target
			// AuthState has no scheme yet, it copies in the recorded scheme and the static creds,
			// provided both exist. When a scheme is already present, it records that scheme for
			// later clients.
			public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
				AuthState authState = (AuthState)context.getAttribute("http.auth.target-scope");

				if (authState.getAuthScheme() == null) {
					if (creds != null && scheme != null) {
						authState.setAuthScheme(scheme);
						authState.setCredentials(creds);
					}
				} else {
					scheme = authState.getAuthScheme();
				}
			}

		},0);
		// Lowered once the client is ready; the request methods raise it again themselves.
		pauseUpload = false;
		LogHelper.d("Have credentials oh client done "+username);
		return client;
	}

	/**
	 * Plain client: no connectivity or credential checks, and no User-Agent, interceptor or
	 * credentials set.
	 */
	DefaultHttpClient getHttpConnection () {
		return new HttpClientHelper(App.core);
	}
	/**
	 * Same as getHttpConnection, but with the helper's check field set to false.
	 */
	DefaultHttpClient getHttpConnectionNoCheck (){
		HttpClientHelper helper = new HttpClientHelper(App.core);
		helper.check = false;
		return helper;
	}

	/**
	 * Reads the body line by line and joins the lines with no separator, so line breaks are lost.
	 * An IOException is returned as text starting with "IOException:" rather than thrown.
	 */
	private String getResponse (HttpResponse response) {
		StringBuilder builder = new StringBuilder();
		DataInputStream inStream;

		try {
			inStream = new DataInputStream(response.getEntity().getContent());
			while (true) {
				String result = inStream.readLine();

				if (result == null){
					break;
				} else {
					builder.append(result);
				}
			}
			inStream.close();
		} catch (IOException ex) {
			return "IOException: " + ex.getMessage();
		}
		return builder.toString();
	}

	/**
	 * Posts a SOAP request to the /v1/ endpoint, with the action as the soapaction header and as
	 * the element wrapping the body. Returns the body on 200. A 401, or a 500 whose text mentions
	 * an invalid password or an unknown user, throws the unauthorized message; any other 500
	 * throws a server error, and other statuses return null.
	 */
	public synchronized byte[] callServer (String action, String body) throws BaxideException {
		byte[]          receivedData    = null;
		DataInputStream inStream        = null;
		HttpPost        httpPost        = null;
		DefaultHttpClient httpClient    = getConnection();
		

		LogHelper.d("call server action and body " + action + " " + body + " path " + httpPath() + host + "/v1/ info "+username);
		httpPost = new HttpPost(httpPath() + Baxide.host + "/v1/");
		httpPost.setHeader("soapaction", action);
		httpPost.setHeader("Content-Type", "text/xml; charset=utf-8");

		StringBuilder sb = new StringBuilder();
		sb.append(SOAP_HEADER);
		// Example: action getFolder and body <id>1</id> give SOAP_HEADER +
		// <getFolder><id>1</id></getFolder> + SOAP_FOOTER. With a null action the body goes in
		// unwrapped.
		if(action!=null) { sb.append("<");sb.append(action);sb.append(">"); }
		sb.append(body);
		if(action!=null) { sb.append("</"); sb.append(action);sb.append(">"); }
		sb.append(SOAP_FOOTER);
		LogHelper.d("calling server with soap body "+sb);
		Log.i("cloudme", "PlaylistHandler create playlist with "+sb);

		try {
			httpPost.setEntity(new StringEntity(sb.toString(), "UTF-8"));
			Object info = null;
			for (HeaderIterator hi=httpPost.headerIterator(); hi.hasNext(); ) {
				LogHelper.d("httpPost info"+info);
				info=hi.next();
			}
			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity r_entity = response.getEntity();
			if (response.getStatusLine().getStatusCode() == 200 && r_entity != null) {
				// A streamed body of known length is read by one readFully into an array of
				// exactly that size. A chunked body of unknown length is gathered in a growing
				// buffer that starts at 1024 bytes.
				if (r_entity.isStreaming() && r_entity.getContentLength()!=-1) {
					receivedData = new byte[(int) r_entity.getContentLength()];

					inStream     = new DataInputStream(r_entity.getContent());
					inStream.readFully(receivedData);
				} else if (r_entity.isChunked()) {
					ByteArrayBuffer receivedBytes = new ByteArrayBuffer((int) (r_entity.getContentLength() != -1 ? r_entity.getContentLength() : 1024));
					inStream      = new DataInputStream(r_entity.getContent());

					byte[] buffer      = new byte[8192];
					int bytesRead      = -1;
					while ((bytesRead = inStream.read(buffer, 0, 32)) != -1) {
						receivedBytes.append(buffer, 0, bytesRead);
					}
					inStream.close();
					receivedData = receivedBytes.toByteArray();
				}
				LogHelper.d("callserver response " + response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase()+" "+new String(receivedData));
			} else {
				if (response.getStatusLine().getStatusCode() == 401) {
					LogHelper.d("Setting error to unauthorized");
					LogHelper.d("response unauth error for "+httpPath()+host+"/v1/"+" body "+body+" response " + response.getStatusLine().toString());
					throw new BaxideException("Unauthorized: Wrong username or password");
				} else if (response.getStatusLine().getStatusCode() == 500) {
					LogHelper.e("callBaxide::callServer", response.getStatusLine().getReasonPhrase() + " (" + response.getStatusLine().getStatusCode() + ")");

					LogHelper.e("callServer", "Request: " + sb.toString());
					String result = getResponse(response);
					LogHelper.e("callServer", "Response: " + result);

					if(result.contains("Invalid password") || result.contains("User not found")) {
						throw new BaxideException("Unauthorized: Wrong username or password");
					} else {
						throw new BaxideException("Server error, service might be unavailable at the moment");
					}
				}
			}
		} catch (ClientProtocolException ex) {
			throw new BaxideException(ex);
		} catch (UnsupportedEncodingException ex) {
			throw new BaxideException(ex);
		} catch (IllegalStateException ex) {
			throw new BaxideException(ex);
		} catch (IOException ex) {
			throw new BaxideException(ex);
		} catch (Exception e) {
			Log.i("cloudme", "callserver error "+e);
			e.printStackTrace();
			throw new BaxideException(e);
		}
		httpClient.getConnectionManager().shutdown();

		return receivedData;
	}

	/**
	 * Same as callServer, except the body sits directly inside the SOAP Body with no element named
	 * after the action; callers supply the full operation element themselves. Example: body
	 * <x><id>1</id></x> is sent unchanged between header and footer, while the action still goes
	 * in the soapaction header.
	 */
	public synchronized byte[] callServerNoActionAdded (String action, String body) throws BaxideException {
		byte[]          receivedData    = null;
		DataInputStream inStream        = null;
		HttpPost        httpPost        = null;
		DefaultHttpClient httpClient    = getConnection();
		

		LogHelper.d("call server action and body " + action + " " + body + " path " + httpPath() + host + "/v1/ info "+username);
		httpPost = new HttpPost(httpPath() + Baxide.host + "/v1/");
		httpPost.setHeader("soapaction", action );
		httpPost.setHeader("Content-Type", "text/xml; charset=utf-8");

		System.out.println("executing request" + httpPost.getRequestLine());
		StringBuilder sb = new StringBuilder();
		sb.append(SOAP_HEADER);
		sb.append(body);
		sb.append(SOAP_FOOTER);
		LogHelper.d("calling server with soap body "+sb);
		Log.i("cloudme", "PlaylistHandler create playlist with "+sb);

		try {
			httpPost.setEntity(new StringEntity(sb.toString(), "UTF-8"));
			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity r_entity = response.getEntity();
			if (response.getStatusLine().getStatusCode() == 200 && r_entity != null) {
				if (r_entity.isStreaming() && r_entity.getContentLength()!=-1) {
					receivedData = new byte[(int) r_entity.getContentLength()];

					inStream     = new DataInputStream(r_entity.getContent());
					inStream.readFully(receivedData);
				} else if (r_entity.isChunked()) {
					ByteArrayBuffer receivedBytes = new ByteArrayBuffer((int) (r_entity.getContentLength() != -1 ? r_entity.getContentLength() : 1024));
					inStream      = new DataInputStream(r_entity.getContent());

					byte[] buffer      = new byte[8192];
					int bytesRead      = -1;
					while ((bytesRead = inStream.read(buffer, 0, 32)) != -1) {
						receivedBytes.append(buffer, 0, bytesRead);
					}
					inStream.close();
					receivedData = receivedBytes.toByteArray();
				}
				LogHelper.d("callserver response " + response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase()+" "+new String(receivedData));
			} else {
				if (response.getStatusLine().getStatusCode() == 401) {
					LogHelper.d("Setting error to unauthorized");
					LogHelper.d("response unauth error for "+httpPath()+host+"/v1/"+" body "+body+" response " + response.getStatusLine().toString());
					throw new BaxideException("Unauthorized: Wrong username or password");
				} else if (response.getStatusLine().getStatusCode() == 500) {
					LogHelper.e("callBaxide::callServer", response.getStatusLine().getReasonPhrase() + " (" + response.getStatusLine().getStatusCode() + ")");

					LogHelper.e("callServer", "Request: " + sb.toString());
					String result = getResponse(response);
					LogHelper.e("callServer", "Response: " + result);

					if(result.contains("Invalid password") || result.contains("User not found")) {
						throw new BaxideException("Unauthorized: Wrong username or password");
					} else {
						throw new BaxideException("Server error, service might be unavailable at the moment");
					}
				}
			}
		} catch (ClientProtocolException ex) {
			throw new BaxideException(ex);
		} catch (UnsupportedEncodingException ex) {
			throw new BaxideException(ex);
		} catch (IllegalStateException ex) {
			throw new BaxideException(ex);
		} catch (IOException ex) {
			throw new BaxideException(ex);
		} catch (Exception e) {
			throw new BaxideException(e);
		}
		httpClient.getConnectionManager().shutdown();

		return receivedData;
	}
	/**
	 *  Fetch file from a byte array or save to tmpfile if that is supplied
	 */
	public synchronized byte[] fetch(String url, File tmpfile)         throws BaxideException {
		// Authenticated GET without the favorite error check. With tmpfile null the body is
		// returned; otherwise it is written to the file and null is returned.
		return fetchResult(url, tmpfile, false,false);
	}
	/**
	 *  Fetch favoritefile from a byte array and check if any errors occurred
	 */
	public synchronized byte[] fetchWithErrors(String url, File tmpfile)         throws BaxideException {
		// Reads the body into memory, with no temp file, and passes it through
		// checkFavoriteErrors. For status 400 and above, that check reports the error and returns
		// an empty array.
		return fetchResult(url, null, true,false);
	}
	
	/**
	 *  Fetch public file from a byte array or save to tmpfile if that is supplied
	 */
	public synchronized byte[] fetchWithoutCredentials(String url, File tmpfile)         throws BaxideException {
		// Unauthenticated GET. It skips getConnection, so neither connectivity nor credentials are
		// checked, and no fixed target host is given.
		return fetchResult(url, tmpfile, false,true);
	}
	/**
	 * Shared GET behind the fetch methods. The body lands in results only when the entity streams
	 * and no tmpfile is given. A file download, an absent or non-streaming entity, or a cancel
	 * leaves results null, and any exception during the request returns null. A BaxideException
	 * from getConnection is not caught, since it is raised before the try block.
	 */
	synchronized byte[] fetchResult(String url, File tmpfile, boolean tryFollow, boolean withoutCredentials) throws BaxideException {
		HttpEntity      r_entity        = null;
		DataInputStream inStream        = null;
		HttpGet         httpGet         = null;
		byte[]          results         = null;
		HttpHost host = new HttpHost(Baxide.host, 443, "https");
		DefaultHttpClient httpClient = null;
		pauseUpload = true;
		
		LogHelper.d("fetching 0" + url);
		LogHelper.d("fetching with "+username);

		// Spaces are removed, not encoded: files/my doc.txt becomes files/mydoc.txt.
		url = url.replace(" ", "");

		if(!withoutCredentials){
			httpClient= getConnection();
		}
		else{
			// Unauthenticated requests use the helper with check turned off on Gingerbread and
			// older, and the default helper on newer releases.
			if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.GINGERBREAD){
				httpClient =  getHttpConnectionNoCheck();
			}
			else{
				httpClient = getHttpConnection();
			}
		}

		if (url.startsWith("http://") || url.startsWith("https://")) {
			url = url.replace("http:", "https:");
			httpGet = new HttpGet(url);
		} else {
			httpGet = new HttpGet((httpPath() + Baxide.host + "/").concat(url));
		}

		LogHelper.d("fetching " + url + " or " + (httpPath() + Baxide.host + "/").concat(url));

		HttpResponse response = null;
		try {
			// Authenticated requests name the service host on port 443 as the explicit target;
			// unauthenticated ones let the client take the target from the URL.
			if(withoutCredentials){
				response = httpClient.execute(httpGet);
			}
			else{
				response = httpClient.execute(host,httpGet);
			}
			r_entity = response.getEntity();
			LogHelper.d("response " + response.getStatusLine().getStatusCode() + " " + response.getParams() + " " + response.getStatusLine() + " " + url + " " + httpGet.getURI().toURL());
			if (r_entity != null) {

				if (r_entity.isStreaming()) {
					if (tmpfile != null) {
						tmpfile.createNewFile();
						FileOutputStream outStream = new FileOutputStream(tmpfile);
						inStream = new DataInputStream(r_entity.getContent());
						byte[] buffer      = new byte[8192];
						int bytesRead      = -1;
						// The cancel flag is checked after each chunk is written, so a cancel
						// takes effect at the next read.
						while ((bytesRead = inStream.read(buffer, 0, 32)) != -1) {
							outStream.write(buffer, 0, bytesRead);
							if(cancel) break;
						}
						outStream.close();

						inStream.close();
						// After a cancel, the flag is cleared for the next download, the partial
						// file is deleted and null is returned without the favorite check.
						if(cancel){
							cancel=false;
							LogHelper.d("Canceling loading for file "+url+ " "+tmpfile);
							if(tmpfile!=null) tmpfile.delete();
							return null;
						}
					} else {
						LogHelper.d("response "+r_entity);
						LogHelper.d("response "+r_entity.getContentLength());
						// A known content length allows one readFully into an exact-size array;
						// otherwise IOUtils reads to the end of the stream.
						if(r_entity.getContentLength()>-1){
							results = new byte[(int) r_entity.getContentLength()];
							inStream = new DataInputStream(r_entity.getContent());
							inStream.readFully(results);
							inStream.close();
						}

						else{
							results = IOUtils.toByteArray(new DataInputStream(r_entity.getContent()));
						}
					}
				}
			} else {
				LogHelper.d("null result");
			}
		} catch(Exception e) {
			LogHelper.d("Exception " +e);
			e.printStackTrace();
			pauseUpload=false;
			return null;
		}

		httpClient.getConnectionManager().shutdown();

		LogHelper.d("finished fetch for " + url);
		pauseUpload=false;
		// With tryFollow set, a status of 400 or more becomes an empty array after the error
		// reports; lower statuses return results unchanged.
		if(tryFollow) return checkFavoriteErrors(response,results);
		return results;
	}
	/**
	 *  Fetch file with error checking, saving to tmpfile if that is supplied
	 */
	public synchronized byte[] fetchWithErrorsAsync(String url, File tmpfile)         throws BaxideException {
		// Passes tmpfile through, so on a file download the error check gets a null body. It then
		// returns an empty array for statuses of 400 and above without reporting, and null
		// otherwise.
		return fetchResult(url, tmpfile, true,false);
	}

	/**
	 * Authenticated variant of fetchResult without space removal, cancel support or the
	 * exact-length read. A streamed body goes to tmpfile when one is given; otherwise IOUtils
	 * reads it fully. Exceptions during the request return null, and tryFollow applies
	 * checkFavoriteErrors as in fetchResult.
	 */
	public synchronized byte[] fetchResultAsync(String url,  File tmpfile, boolean tryFollow)        throws BaxideException {
		HttpEntity      r_entity        = null;
		DataInputStream inStream        = null;
		HttpGet         httpGet         = null;
		byte[]          results         = null;
		HttpHost host = new HttpHost(Baxide.host, 443, "https");
		DefaultHttpClient httpClient = null;
		pauseUpload = true;
		LogHelper.d("fetching " + url);

		httpClient= getConnection();

		if (url.startsWith("http://") || url.startsWith("https://")) {
			url = url.replace("http:", "https:");
			httpGet = new HttpGet(url);
		} else {
			httpGet = new HttpGet((httpPath() + Baxide.host + "/").concat(url));
		}

		LogHelper.d("fetching " + url + "or " + (httpPath() + Baxide.host + "/").concat(url));

		HttpResponse response = null;
		try {
			response = httpClient.execute(host,httpGet);

			if ((r_entity = response.getEntity()) != null) {

				if (r_entity.isStreaming()) {
					if (tmpfile != null) {
						tmpfile.createNewFile();
						FileOutputStream outStream = new FileOutputStream(tmpfile);
						inStream = new DataInputStream(r_entity.getContent());
						byte[] buffer      = new byte[8192];
						int bytesRead      = -1;
						while ((bytesRead = inStream.read(buffer, 0, 32)) != -1) {
							outStream.write(buffer, 0, bytesRead);
						}
						outStream.close();
						inStream.close();
					} else {
						inStream = new DataInputStream(r_entity.getContent());
						results = IOUtils.toByteArray(inStream);
						inStream.close();
					}
				}
			} else {
				LogHelper.d("null result");
			}
		} catch(Exception e) {
			LogHelper.d("Exception " +e);
			pauseUpload = false;
			return null;
		}

		httpClient.getConnectionManager().shutdown();
		LogHelper.d("finished fetch for " + url);
		
		pauseUpload = false;
		if(tryFollow) return checkFavoriteErrors(response,results);
		return results;
	}


	public synchronized byte[] post(String url, File file, String data) throws BaxideException {
		LogHelper.d("first baxide post");
		// Posts to the service host over HTTPS on port 443 without error checking; postSend
		// describes the results.
		return post("https", host, 443, url, file, data);
	}
	public synchronized byte[] postErrorCheck(String url, File file, String data) throws BaxideException {
		LogHelper.d("first baxide post");
		// Same target as post, but error bodies are turned into BaxideException by errorCheck.
		return postErrorCheck("https", host, 443, url, file, data);
	}
	
	synchronized byte[] post(String protocol, String host, int port, String url, File file, String data) throws BaxideException {
		return postSend(protocol, host, port, url, file, data, false);
	}
	synchronized byte[] postErrorCheck(String protocol, String host, int port, String url, File file, String data) throws BaxideException {
		return postSend(protocol, host, port, url, file, data, true);
	}
	/**
	 * Posts data as UTF-8 application/xml, asking for text/xml back. A streamed reply is read into
	 * memory, or into file when one is given, in which case the returned data stays null. A
	 * non-2xx status other than 401 returns null, as does any exception other than
	 * BaxideException. With checkErrors set, errorCheck throws for status 400 and above whenever a
	 * body was read into memory.
	 */
	synchronized byte[] postSend(String protocol, String host, int port, String url, File file, String data, boolean checkErrors) throws BaxideException {
		pauseUpload=true;
		DefaultHttpClient httpClient  = null;
		HttpPost         httpPost     = null;
		byte[]           receivedData = null;
		int              statusCode;
		LogHelper.d("baxide request " + (httpPath() + host + "/").concat(url) + " " + data);
		HttpHost         targetHost   = new HttpHost(host, port, protocol);

		httpClient = getConnection();

		if (url.startsWith("http://") || url.startsWith("https://")) {
			httpPost = new HttpPost(url.replace("http:", "https:"));
		} else {
			httpPost =  new HttpPost((httpPath() + host + "/").concat(url));
		}
 
		try {
			httpPost.addHeader("Accept", "text/xml");
			httpPost.addHeader("Content-Type", "application/xml");

			StringEntity entity = new StringEntity(data, "UTF-8");
			entity.setContentType("application/xml");
			httpPost.setEntity(entity);

			HttpResponse response = httpClient.execute(targetHost, httpPost);
			HttpEntity r_entity   = response.getEntity();
			statusCode          = response.getStatusLine().getStatusCode();

			LogHelper.d("code: " + statusCode + " " + response.getStatusLine().getReasonPhrase() + " for " + url);

			if (r_entity != null) {
				DataInputStream inStream = null;

				if (r_entity.isStreaming()) {
					if (file == null) {
						inStream = new DataInputStream(r_entity.getContent());
						receivedData = IOUtils.toByteArray(inStream);

						inStream.close();
					} else {
						file.createNewFile();

						FileOutputStream outStream = new FileOutputStream(file);
						inStream = new DataInputStream(r_entity.getContent());

						byte[] buffer      = new byte[8192];
						int bytesRead      = -1;
						while ((bytesRead = inStream.read(buffer, 0, 32)) != -1) {
							outStream.write(buffer, 0, bytesRead);
						}
						outStream.close();

						inStream.close();
					}
				}

				if (receivedData != null) {
					LogHelper.d("post result: " + new String(receivedData));
				} else {
					LogHelper.d("post result is null");
				}

				if (checkErrors) {
					errorCheck(response, receivedData);
				}

				// 401 is excluded, so an unauthorized reply returns whatever body was read instead
				// of being cut short here.
				if ( (statusCode < 200 || statusCode >= 300) && statusCode != 401) {
					httpClient.getConnectionManager().shutdown();
					LogHelper.d("code: " + statusCode + " " + response.getStatusLine().getReasonPhrase());
					pauseUpload = false;
					return null;
				}
			}
		} catch (BaxideException be) {
			throw be;
		} catch (Exception e) {
			LogHelper.d("Exception:", e + "");
			httpClient.getConnectionManager().shutdown();
			pauseUpload = false;
			return null;
		}

		httpClient.getConnectionManager().shutdown();
		// A 204 with no body becomes an empty array, so callers can tell success from the null
		// failure result. For example, 204 gives byte[0], while 404 with an entity gives null.
		if (receivedData == null && statusCode == 204) {
			return new byte[0];
		}
		pauseUpload = false;
		return receivedData;
	}
	/**
	 * Sends an authenticated DELETE and returns the streamed reply body, or null when the body was
	 * written to file. A status of 400 or more throws BaxideException with the reason phrase, but
	 * only when the reply carries a streaming entity. Other exceptions return null.
	 */
	public synchronized byte[] delete(String url, File file)        throws BaxideException {
		HttpHost targetHost   = null;
		DataInputStream inStream        = null;
		byte[]          results         = null;
			pauseUpload = true;
			targetHost = new HttpHost(Baxide.host, 443, "https");
			DefaultHttpClient httpClient = getConnection();
			HttpDelete      httpDelete  = null;
			if (url.startsWith("http://") || url.startsWith("https://")) {
				httpDelete =  new HttpDelete(url.replace("http:", "https:"));
			} else {
				httpDelete =  new HttpDelete( (httpPath() + Baxide.host + "/").concat(url));
			}

			LogHelper.d("delete url " + (httpPath() + Baxide.host + "/").concat(url));

			try {
				HttpResponse response = httpClient.execute(targetHost, httpDelete);
				HttpEntity   r_entity = response.getEntity();

				if (r_entity != null) {
					if (r_entity.isStreaming()) {
						if (file != null) {
							file.createNewFile();

							FileOutputStream outStream = new FileOutputStream(file);
							inStream = new DataInputStream(r_entity.getContent());
							byte[] buffer      = new byte[8192];
							int bytesRead      = -1;
							while ((bytesRead = inStream.read(buffer, 0, 32)) != -1) {
								outStream.write(buffer, 0, bytesRead);
							}
							outStream.close();
							inStream.close();
						} else {
							inStream = new DataInputStream(r_entity.getContent());
							results = IOUtils.toByteArray(inStream);
							inStream.close();
						}

						if (response.getStatusLine().getStatusCode() >= 400) {
							throw new BaxideException("Failed to delete " + response.getStatusLine().getReasonPhrase());
						}
					}
				}
			} catch (BaxideException be) {
				// The client is shut down before the failure is passed on.
				httpClient.getConnectionManager().shutdown();
				pauseUpload = false;
				throw be;
			} catch(Exception e) {
				pauseUpload = false;
				return null;
			}

			httpClient.getConnectionManager().shutdown();
			pauseUpload = false;
			return results;
	}
	public synchronized byte[] uploadFile(File file, long folderId) throws BaxideException {
		// Uploads without a Created-Date header.
		return uploadFile(file, folderId, null);
	}
	public synchronized byte[] uploadFile(File file, long folderId, String createdDate) throws BaxideException {
		// Sends file as the multipart part document_path to /v1/documents/<folderId>/; folderId 42
		// posts to .../v1/documents/42/. Created-Date is added only when a date is given. A 200
		// returns the streamed reply, 401 and 500 throw fixed messages, and other statuses throw
		// the write-lock message when the body mentions it, or a generic failure otherwise.
		DefaultHttpClient httpClient    = getConnection();

		HttpPost httpPost =
				new HttpPost(httpPath() + Baxide.host + "/v1/documents/" + folderId + "/");

		MultipartEntity multpartEntity = new MultipartEntity();
		multpartEntity.addPart("document_path", new FileBody(file));
		LogHelper.d("uploading File with created Date "+file.getAbsolutePath()+" " + createdDate);
		if(createdDate!=null){
			httpPost.addHeader("Created-Date", createdDate);
		}
		httpPost.setEntity(multpartEntity);

		try {
			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity   r_entity = response.getEntity();

			if (response.getStatusLine().getStatusCode() == 200 && r_entity != null) {
				byte[] responseData = null;

				if (r_entity.isStreaming()) {
					DataInputStream inStream = new DataInputStream(r_entity.getContent());
					responseData = IOUtils.toByteArray(inStream);
				}
				return responseData;
			} else {
				if (response.getStatusLine().getStatusCode() == 401) {
					throw new BaxideException("Unauthorized: Wrong username or password");
				} else if (response.getStatusLine().getStatusCode() == 500) {
					if (r_entity != null) {
						DataInputStream inStream = new DataInputStream(r_entity.getContent());
						byte[] responseData = IOUtils.toByteArray(inStream);
						LogHelper.d("Internal Server Error", new String(responseData));
					}
					throw new BaxideException("Internal Server Error");
				} else {
					String error = null;
					// Reading the error body can fail on its own; that failure is only printed, so
					// the generic upload error is still thrown.
					try{
						LogHelper.d("Error in upload " + response.getStatusLine().getReasonPhrase() + " " + response.getStatusLine().getStatusCode() + " " + response.getStatusLine().toString() + " "+response.getEntity().getContentLength());
						
						DataInputStream inStream = new DataInputStream(r_entity.getContent());
						byte[] responseData = IOUtils.toByteArray(inStream);
						error = new String(responseData);
						LogHelper.d("Error in uploading gives "+error+ " "+ error.contains("Drive is write-locked") );
					}catch(Exception e){
						e.printStackTrace();
					}
					if(error!=null && error.contains("Drive is write-locked")){
						LogHelper.d("Error in uploading throws "+error+ " "+ error.contains("Drive is write-locked") );
						throw new BaxideException("Drive is write-locked");
					}
					throw new BaxideException("File upload failed.");
				}
			}
		} catch (ClientProtocolException ex) {
			throw new BaxideException(ex);
		} catch (IOException ex) {
			throw new BaxideException(ex);
		}
	}
	public synchronized byte[] uploadFileFavorite(File file, String urlSource, long folderId) throws BaxideException {
		// Uploads into a folder of a followed share; the share type comes from urlSource and the
		// user id from CacheService.
		DefaultHttpClient httpClient    = getConnection();

		String[] parts = urlSource.split("/");
		String userId = ""+CacheService.getUserIdFromDB();

		String shareType;
		// Index 8 is used when the split gives at least nine pieces, else index 1. Example:
		// urlSource /a/b splits into "", a and b, giving shareType a.
		if(parts.length>8) shareType=parts[8];
		else shareType = parts[1];

		// Example: user 7, shareType a and folderId 42 give /v1/users/7/favorites/a/42/.
		String toPartUrl = "/v1/users/" + userId+"/favorites/"+shareType+"/"+folderId+ "/";
		HttpPost httpPost = new HttpPost(httpPath() + Baxide.host + toPartUrl);

		LogHelper.d("uploadFileFavorite url "+httpPath() + Baxide.host + toPartUrl);
		
		MultipartEntity multpartEntity = new MultipartEntity();
		multpartEntity.addPart("document_path", new FileBody(file));
		httpPost.setEntity(multpartEntity);

		try {
			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity   r_entity = response.getEntity();

			// Same status handling as uploadFile, except that every other failure throws the
			// generic upload message.
			if (response.getStatusLine().getStatusCode() == 200 && r_entity != null) {
				byte[] responseData = null;

				if (r_entity.isStreaming()) {
					DataInputStream inStream = new DataInputStream(r_entity.getContent());
					responseData = IOUtils.toByteArray(inStream);
				}

				return responseData;
			} else {
				if (response.getStatusLine().getStatusCode() == 401) {
					throw new BaxideException("Unauthorized: Wrong username or password");
				} else if (response.getStatusLine().getStatusCode() == 500) {
					if (r_entity != null) {
						DataInputStream inStream = new DataInputStream(r_entity.getContent());
						byte[] responseData = IOUtils.toByteArray(inStream);
						LogHelper.d("Internal Server Error", new String(responseData));
					}
					throw new BaxideException("Internal Server Error");
				} else {
					LogHelper.d("Error in upload "+ response.getStatusLine().getReasonPhrase());
					throw new BaxideException("File upload failed.");
				}
			}
		} catch (ClientProtocolException ex) {
			throw new BaxideException(ex);
		} catch (IOException ex) {
			throw new BaxideException(ex);
		}
	}

	public synchronized byte[] sFetch(String url)                  throws BaxideException {
		// Unauthenticated GET of a path relative to the service host, with only network state
		// checked. App.conStatus must already exist, since this method does not create it as
		// getConnection does. It returns the streamed body, null for an absent or non-streaming
		// entity, and null on any request failure.
		LogHelper.d("sFetch: " + url);

		byte[] content = null;

		if(!App.conStatus.isConnected()) {
			throw new BaxideException("No network available");
		}

		HttpHost targetHost = new HttpHost(Baxide.host, 443, "https");

		DefaultHttpClient httpClient = getHttpConnection();
		HttpGet    httpGet    = new HttpGet( (httpPath() + Baxide.host + "/").concat(url));

		try {
			HttpResponse response = httpClient.execute(targetHost, httpGet);
			HttpEntity   r_entity = response.getEntity();

			if (r_entity != null) {

				if (r_entity.isStreaming()) {
					DataInputStream inStream = new DataInputStream(r_entity.getContent());
					content = IOUtils.toByteArray(inStream);
				}
			}
		} catch(Exception e) {
			return null;
		}

		httpClient.getConnectionManager().shutdown();
		return content;
	}

	/**
	 * 		Post with http 
	 */
	@SuppressWarnings("deprecation")
	public synchronized byte[] httpPost(String url, List<NameValuePair> params) throws BaxideException {
		// Posts params form-encoded in UTF-8 to an absolute url with a plain client and no
		// credentials. Returns the body when its length is known or it is chunked. Throws
		// NO_RESPONSE when there is no entity and EMPTY_RESPONSE when neither case holds.
		pauseUpload=false;
		DefaultHttpClient httpClient = null;
		if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.FROYO&&url=="https://www.cloudme.com/en/register/remote"){
			httpClient = getHttpConnectionNoCheck();
		}
		else httpClient = getHttpConnection();

		LogHelper.d("should not check ? "+(Build.VERSION.SDK_INT<=Build.VERSION_CODES.FROYO&&url=="https://www.cloudme.com/en/register/remote")+" "+Build.VERSION.SDK_INT);
		HttpPost httpPost = new HttpPost(url);

		HttpResponse r_response;
		HttpEntity   r_entity;
		DataInputStream inStream;
		ByteArrayBuffer receivedBytes = null;
		byte[] receivedData = null;

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

			r_response  = httpClient.execute(httpPost);
			r_entity    = r_response.getEntity();
			if (r_entity == null) {
				pauseUpload=false;	
				throw new BaxideException("NO_RESPONSE");
			}
			LogHelper.d("httpPost url: " + url);
			LogHelper.d("httpPost status: " + r_response.getStatusLine().getStatusCode());
			LogHelper.d("httpPost ContentType: " + r_entity.getContentType().getName());
			LogHelper.d("httpPost r_entity.getContentLength(): " + r_entity.getContentLength());
			LogHelper.d("httpPost r_entity.isStreaming(): " + r_entity.isStreaming());
			LogHelper.d("httpPost r_entity.isChunked(): " + r_entity.isChunked());

			if (r_entity.isStreaming() && r_entity.getContentLength()!=-1) {
				receivedData = new byte[(int) r_entity.getContentLength()];
				inStream = new DataInputStream(r_entity.getContent());
				inStream.readFully(receivedData);
			} else if (r_entity.isChunked()) {
				receivedBytes = new ByteArrayBuffer((int) (r_entity.getContentLength() != -1 ? r_entity.getContentLength() : 1024));
				inStream      = new DataInputStream(r_entity.getContent());

				byte[] buffer      = new byte[8192];
				int bytesRead      = -1;
				while ((bytesRead = inStream.read(buffer, 0, 32)) != -1) {
					receivedBytes.append(buffer, 0, bytesRead);
				}
				inStream.close();
				receivedData = receivedBytes.toByteArray();
			} else {
				pauseUpload=false;	
				throw new BaxideException("EMPTY_RESPONSE");
			}

		} catch (ClientProtocolException e) {
			pauseUpload=false;	
			throw new BaxideException("ClientProtocolException", e);
		} catch (IOException e) {
			pauseUpload=false;	
			throw new BaxideException("IOException", e);
		}
		pauseUpload=false;	

		return receivedData;
	}

	/**
	 * For status 400 and above, scans every text node of the XML body and reports each matching
	 * known phrase to ErrorHandler. With no match, it reports not found for 404, else the last
	 * text node, else an unknown error. A null body returns an empty array before any report.
	 * Example: a 404 body <e>Item missing</e> reports ERROR_NOT_FOUND, while a 403 with the same
	 * body reports "Item missing".
	 */
	byte[] checkFavoriteErrors(HttpResponse response, byte[] result) {
		if (response.getStatusLine().getStatusCode() >= 400) {
			LogHelper.d("entered error check "+response.getStatusLine().toString()+" ");
			if(result != null){
				LogHelper.d("entered error check "+new String(result));
			}
			String latest = null;
			XmlPullParserFactory factory;
			XmlPullParser        parser;
			boolean found = false;

			try {
				factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				parser = factory.newPullParser();
				if(result == null){
					return new byte[0];
				}
				parser.setInput(new InputStreamReader(new ByteArrayInputStream(result)));
				int eventType = parser.getEventType();
				// Several phrases can match in one document, each producing its own report; latest
				// keeps the last text node seen.
				while(eventType != XmlPullParser.END_DOCUMENT) {
					if(eventType == XmlPullParser.TEXT) {
						if (parser.getText().contains("provide a valid password to access this webshare")) {
							ErrorHandler.report(ErrorHandler.ERROR_FAVORITE_FAILED_PASSWORD);
							found = true;
						}
						if (parser.getText().contains("Wrong password")) {
							ErrorHandler.report(ErrorHandler.ERROR_FAVORITE_FAILED_PASSWORD);
							found = true;
						}
						if (parser.getText().contains("already added")){
							ErrorHandler.report(ErrorHandler.ERROR_FAVORITE_FAILED_EXISTS);
							found = true;
						}
						if (parser.getText().contains("user not")){
							ErrorHandler.report(ErrorHandler.ERROR_FAVORITE_FAILED_USER);
							found = true;
						}
						if (parser.getText().contains("WebShare not")){
							ErrorHandler.report(ErrorHandler.ERROR_FAVORITE_FAILED_WEBSHARE);
							found = true;
						}
						latest = parser.getText();
					}

					eventType = parser.next();
				}
			} catch (XmlPullParserException ex) {
				ex.printStackTrace();
			} catch (IOException ex) {
				ex.printStackTrace();
			}

			if (!found) {
				if (response.getStatusLine().getStatusCode() == 404) {
					ErrorHandler.report(ErrorHandler.ERROR_NOT_FOUND);
				} else if (latest == null) {
					ErrorHandler.report(ErrorHandler.ERROR_UNKNOWN_ERROR_OCCURED);
				} else {
					ErrorHandler.report(latest);
				}
			}
			return new byte[0];
		} else {
			return result;
		}
	}
	
	/**
	 * Throwing counterpart of checkFavoriteErrors, used by postSend. Below 400 the result is
	 * returned unchanged; for 400 and above a null body gives an empty array. Otherwise the first
	 * matching phrase picks a fixed message, and any other body throws its own text. Example: a
	 * 403 body containing "already added" throws the following message.
	 */
	byte[] errorCheck(HttpResponse response, byte[] result) throws BaxideException {
		if (response.getStatusLine().getStatusCode() >= 400) {
			LogHelper.d("entered error check "+response.getStatusLine().toString()+" ");
			if(result == null){
				return new byte[0];
			}
			else {
				LogHelper.d("entered error check "+new String(result));
				String str = new String(result);
				LogHelper.d("entered error check "+str);
				if (str.contains("provide a valid password to access this webshare")) {
					throw new BaxideException("Please provide the WebShare's password.");
				} else if (str.contains("Wrong password")) {
					throw new BaxideException(" Please provide the WebShare's password.");
				} else if(str.contains("already added")) {
					throw new BaxideException("You are already following the WebShare.");
				} else if(str.contains("user not")) {
					throw new BaxideException("Sharing user not found.");
				} else if(str.contains("WebShare not")){
                    throw new BaxideException("Webshare not found");
                }
				else if(response.getStatusLine().getStatusCode() == 404){
					
					throw new BaxideException(str);
				}
				else{
					throw new BaxideException(str);
				}
			}
		} else {
			return result;
		}
	}
	public boolean hasCredentials() {
			
			// True only when both stored values are non-empty; it does not check them against the
			// server.
			return this.username.length() >= 1 && this.password.length() >= 1;
			
		}
	/**
	 * Opens the SOAP envelope and its Body element; callServer and callServerNoActionAdded place
	 * the request between this and SOAP_FOOTER.
	 */
	private static final String SOAP_HEADER = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" SOAP-ENV:encodingStyle=\"\" " +
			"xmlns:xsi=\"http://www.w3.org/1999/XMLSchema-instance\" " +
			"xmlns:xsd=\"http://www.w3.org/1999/XMLSchema\"><SOAP-ENV:Body>";

	private static final String SOAP_FOOTER = "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
}
