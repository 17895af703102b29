/*
 * Lists, reads, creates, edits and deletes the current user's webshares through one static Baxide
 * instance shared by all handlers, and keeps the results in memory. The top-level listing is
 * fetched once, either by blocking or through BaxideAsyncTask, and stored in listing; create,
 * delete and edit then change that list in place. Async tasks report back through fetchResult and
 * fetchError, which choose a branch by the function tag and read the ln, listItemId and shareType
 * saved by the call that started the task. A second call made before the first completes
 * overwrites those fields. The contents of a single webshare are cached per id.
 */
package com.qualerel.android.handlers;

import android.app.Activity;
import android.app.Application;
import android.os.AsyncTask;
import android.os.Build;

import com.qualerel.android.App;
import com.qualerel.android.R;
import com.qualerel.android.asynctask.BaxideAsyncTask;
import com.qualerel.android.helpers.Baxide;
import com.qualerel.android.helpers.BaxideException;
import com.qualerel.android.helpers.LogHelper;
import com.qualerel.android.interfaces.BaxideCaller;
import com.qualerel.android.interfaces.ListNavigation;
import com.qualerel.android.objects.CloudFile;
import com.qualerel.android.objects.ListItem;
import com.qualerel.android.objects.WebShare;
import com.qualerel.android.services.CacheService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ListIterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class WebshareHandler implements BaxideCaller {
	
	/**
	 * Stays null until a listing is parsed, so loadWebshareListingAsync returns null on its first
	 * call.
	 */
	private ArrayList<WebShare> listing = null;
	/**
	 * Static, so every handler shares one connection; each method that calls it directly creates
	 * it on first use.
	 */
	private static Baxide baxide;
    private XmlPullParser  xpp;
    private Application app;
    private ListNavigation ln;
	/**
	 * listItemId is the position in listing saved by deleteShareAsync. shareType is -1 when no
	 * create is pending and is passed back unchanged to ln.createWebShareResult.
	 */
	private int listItemId, shareType;
	
	/**
	 * Used only to post showWebsharesResult to the UI thread, so setContext must be called before
	 * an async listing completes.
	 */
	Activity context;
	/**
	 * These tags travel with the task and come back as the function argument; any other value is
	 * handled as the listing result.
	 */
	private final String REMOVEWEBSHARE = "removeWebshare";
	private final String CREATEWEBSHARE = "createWebshare";
	/**
	 * Set after the first parse, even one that produced an empty list, so later loads return that
	 * list without fetching again.
	 */
	private boolean mainListLoaded = false;
    /**
     * Keyed by webshare id; this class only adds entries, so each webshare's contents are built
     * once per handler.
     */
    private final Hashtable<Long, ArrayList> cache = new Hashtable<Long, ArrayList>();
	
	public WebshareHandler(Application app){
		this.app=app;
		shareType =-1;
	}
	
	public void setContext(Activity context){
		this.context=context;
	}
	
	// escapes a value for use inside a double-quoted XML attribute
	private static String escapeAttribute(String value){
		if(value==null)
			return null;
		// The & is replaced first; otherwise the & inside &lt; and the others would be escaped
		// again. For example, a"b&c becomes a&quot;b&amp;c.
		return value.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;");
	}
	
	/**
	 * Blocking fetch of the full listing, sorted by name in ascending order and including
	 * resources. A BaxideException yields null, which formatMainWebshareListing turns into an
	 * empty list.
	 */
	byte[] getMainWebshareListing(){
		String path = "v1/users/"+CacheService.getUserIdFromDB()+"/webshares/?order=name&desc=false&resources=true";
		byte[] tmp = null;
		try {
			LogHelper.d( "gooing to get backside for webshare handler" +baxide);
			if(baxide == null)
				baxide = Baxide.getInstanceWithCredentials();
			
			LogHelper.d( "got baxide");
			tmp = baxide.fetch(path,null);
		} catch (BaxideException e) {
			e.printStackTrace();
		}
        
		return tmp;
	}
	
	void getMainWebshareListingAsync(){
		String path = "v1/users/"+CacheService.getUserIdFromDB()+"/webshares/?order=name&desc=false&resources=true";
		
		BaxideAsyncTask task = new BaxideAsyncTask();
		task.setBaxideCaller(this);
		// From Honeycomb on, execute() runs tasks one at a time, so the thread pool lets this
		// fetch run alongside other tasks.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"fetch",path);
		else
			task.execute("fetch",path);
		    	
	}
	
	
	/**
	 * Builds one WebShare per webshare element, filling it at the start tag and adding it at the
	 * matching end tag. A parse error is printed, and the entries finished so far are returned.
	 */
	ArrayList<WebShare> formatMainWebshareListing(byte[] result){
		
   	 int event;
		WebShare ws = new WebShare();
		ArrayList<WebShare> as= new ArrayList<WebShare>();
		if(result==null)
			return as;
			
        try{
			XmlPullParserFactory factory  = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			xpp = factory.newPullParser();
			xpp.setInput(new InputStreamReader(new ByteArrayInputStream(result)));
	        event = xpp.getEventType();
			
			while (event != XmlPullParser.END_DOCUMENT) {

			 switch (event) {

			     case XmlPullParser.START_TAG:
			    	    if(xpp.getName().equals("webshare")){
			    	    	// A missing or non-numeric id throws NumberFormatException, which the
			    	    	// catch blocks below do not handle, so it reaches the caller.
			    	    	ws.id = Long.parseLong(xpp.getAttributeValue(null, "id"));
			    	    	ws.h1= xpp.getAttributeValue(null, "name");
			    	    	ws.h2= xpp.getAttributeValue(null, "visibility");
			    	    	ws.h3= xpp.getAttributeValue(null, "description");	 
			    	    	ws.h4= xpp.getAttributeValue(null, "password");	
			    	    	ws.access = xpp.getAttributeValue(null, "access");
                            
			    	    	// The icon depends on access only for password-protected shares. For
			    	    	// example, password "abc" with access "update" gives the collaborate
			    	    	// icon and h4 "Password: abc". An empty password always gives the
			    	    	// plain webshare icon.
			    	    	if(!ws.h4.equals("")){
                                LogHelper.d( "got access for webshare " + ws.h1 + " = "+ ws.access);
			                    if(ws.access==null || ws.access.equals("read")){
				    	    		ws.icon = app.getResources().getDrawable(R.drawable.folder_webshare);
				    	    	}else if(ws.access.equals("update")){
				    	    		ws.icon = app.getResources().getDrawable(R.drawable.folder_collaborate);
				    	    	}else{
				    	    		ws.icon = app.getResources().getDrawable(R.drawable.folder_webshare_plus);
				    	    	}
			                    ws.h4="Password: "+ws.h4;
			    	    	}else{
			    	    		ws.icon = app.getResources().getDrawable(R.drawable.folder_webshare);
			    	    	}
			    	    }
			    	    // Only the first folder child's id is kept; a second folder child marks
			    	    // the share as "invalid". For example, children 5 then 9 leave ws.folder
			    	    // as "invalid", not "5".
			    	    if(xpp.getName().equals("folder")){
			    	    	if(ws.folder==null){
			    	    		ws.folder =xpp.getAttributeValue(null, "id");
			    	    	}else{
			    	    		ws.folder ="invalid";
			    	    	}	
			    	    	
                            LogHelper.d( "folder set for "+ws.h1 +" "+ ws.folder);
			    	    }		   	    
			        	
			         break;

			    case XmlPullParser.END_TAG:
			        if(xpp.getName().equals("webshare")){
			        	as.add(ws);
			        	// A fresh object is needed because the previous one is now held by the
			        	// returned list.
			        	ws = new WebShare();
			        }
			          break;
			      }
			 event = xpp.next();
			}

	    } catch (XmlPullParserException e) {
		   e.printStackTrace();
		   
	    } catch (IOException e) {
			e.printStackTrace();
	    }
		
		return as;
	}
	
	public ArrayList<WebShare> loadWebshareListing(){
		
    	// The first call blocks on the network; after that the same list object is returned, and
    	// create, delete and edit change it in place.
    	if(!mainListLoaded){
    		listing = formatMainWebshareListing(getMainWebshareListing());
            LogHelper.d( "length: "+ listing.size());
    		mainListLoaded=true;
    	}

		return listing;
    	
	}
	
	/**
	 * Does not wait. The parsed list arrives later through fetchResult and ln.showWebsharesResult,
	 * and every call made before that starts another fetch.
	 */
	public ArrayList<WebShare> loadWebshareListingAsync(ListNavigation ln){

    	if(!mainListLoaded){
    		this.ln=ln ;
    		getMainWebshareListingAsync();
    	}

		return listing;
    	
	}
	
    /**
     * Returns the cached contents if present. Otherwise it parses the webshare and passes the list
     * to cacheMng.loadDocument. If that returns bytes, every type-2 (document) entry is replaced
     * by the files parsed from them. The result, even an empty one, is cached.
     */
    public ArrayList<ListItem> loadWebshare(long id){
		
    	ArrayList<ListItem> as = cache.get(id);
    	if(as==null){
    		as= formatWebshare(getWebshare(id));
    		byte[] res = App.cacheMng.loadDocument(CacheService.SEARCHQUERY_EVENT, null, null, null, 0, false, null, "", as);
    		if(res!=null){
    			
    			// replace the documents with the files from the loaded listing
    			ArrayList<CloudFile> c = new FileListHandler().extractFilesFromXML(res,false);
    			ListIterator<ListItem> li = as.listIterator();
    			while (li.hasNext()) {
    			    // Removing through the iterator avoids a ConcurrentModificationException while
    			    // looping over the list.
    			    if(li.next().type==2){
    			    	li.remove();
    			    }
    			}
    			for(CloudFile cc : c){
    				// Gives each file the same path form as folders: id 42 and name report.pdf
    				// give "../42/report.pdf/".
    				cc.path = "../"+id+"/"+cc.name+"/";
    				as.add(cc);
    			}
    			
    		}
    		
    		cache.put(id, as);
    	}
    	
		return as;
    	
	}
	
	byte[] getWebshare(long id){
		
		String path = "/v1/users/"+CacheService.getUserIdFromDB()+"/webshares/"+id;
		byte[] tmp = null;
		try {
			if(baxide == null)
				baxide = Baxide.getInstanceWithCredentials();
			
			tmp = baxide.fetch(path,null);
		} catch (BaxideException e) {
			e.printStackTrace();
		}
        
		return tmp;
	}
	
	/**
	 * Builds folder entries as type 1 and document entries as type 2. Each entry carries the share
	 * password in h3. webshareId and password come from the enclosing webshare tag, so that tag
	 * has to come before its children in the XML.
	 */
	ArrayList<ListItem> formatWebshare(byte[] result){
				
    	int event;
    	// Folders and documents use separate builders, so a document element nested inside a
    	// folder element does not overwrite the folder being built.
    	ListItem ws = new ListItem();
        CloudFile iws = new CloudFile();
		ArrayList<ListItem> as= new ArrayList<ListItem>();
			
		if(result==null)
			return as;
			
        try{
			XmlPullParserFactory factory  = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			xpp = factory.newPullParser();

            LogHelper.d( "formatWebshare "+xpp + " "+result);
			xpp.setInput(new InputStreamReader(new ByteArrayInputStream(result)));
	        event = xpp.getEventType();
	        // Start empty and are set by the webshare tag; children read before that tag get an
	        // empty password and a path starting "../".
	        String password = "";
	    	String webshareId = "";
			
			while (event != XmlPullParser.END_DOCUMENT) {

             LogHelper.d( "xml nodes: "+xpp.getName());

			 switch (event) {

			     case XmlPullParser.START_TAG:
                         
			    	    if(xpp.getName().equals("webshare")){
			    	    	webshareId = xpp.getAttributeValue(null, "id");
			    	    	password = xpp.getAttributeValue(null, "password");
			    	    	
                            LogHelper.d( "found webshare id "+webshareId);
			    	    }
			    	    
			    	    if(xpp.getName().equals("document")){
			    	    	iws.id = Long.parseLong(xpp.getAttributeValue(null, "id"));
			    	    	iws.folder = Long.parseLong(xpp.getAttributeValue(null, "folder"));
			    	    	iws.h1= xpp.getAttributeValue(null, "name");
			    	    	iws.h3=password;
			    	    	iws.type=2;
			    	    }else if(xpp.getName().equals("folder")){
			    	    	ws.id = Long.parseLong(xpp.getAttributeValue(null, "id"));
			    	    	ws.h1= xpp.getAttributeValue(null, "name");
			    	    	ws.h2= "Folder";
			    	    	ws.h3=password;
			    	    	ws.type=1;
				    	    // For example, webshareId "7" and folder name "Docs" give the path
				    	    // "../7/Docs/".
				    	    ws.path = "../"+webshareId+"/"+ws.h1+"/";
				    	    ws.icon = app.getResources().getDrawable(R.drawable.folder);
			    	    }		   	    
			        	
			         break;

			    case XmlPullParser.END_TAG:
			        if(xpp.getName().equals("folder")){
			        	as.add(ws);
			        	ws = new ListItem();
			        }else if(xpp.getName().equals("document")){
			        	as.add(iws);
			        	iws = new CloudFile();
			        }
			          break;
			    }
			 event = xpp.next();
			}

	    } catch (XmlPullParserException e) {
		   e.printStackTrace();
	    } catch (IOException e) {
			e.printStackTrace();
	    }
		
		return as;
	}
	
	
    /**
     * Expects name already lower-cased and compares it with each existing name lower-cased, so the
     * check ignores case. The three reserved words are always refused.
     */
    private boolean testName(String name, ArrayList<WebShare> as){

		
		if(name.equals("ws") || name.equals("webshare") || name.equals("about")){
			return false;
		}
		
		Iterator<WebShare> iterator = as.iterator();
		while(iterator.hasNext()) {
			String fd = iterator.next().h1.toLowerCase();
			if(fd.equals(name)){
				return false;
			}

		}
    	return true;
    }
    
    /**
     * Appends -1, -2 and so on until the name is free. For example, if "Photos" and "photos-1"
     * exist, it returns "Photos-2". The listing may be fetched synchronously here.
     */
    public String testShareName(String name){
    	ArrayList<WebShare> as = loadWebshareListing();
    	boolean res = false;
    	String test = name;
    	int i=0;
    	
    	while(res==false){
    		res = testName(test.toLowerCase(),as);
    		if(res==false){
    			i++;
    			test = name + "-"+i;
    		}
    	}
    	
		return test;
    	
    }
    
	/**
	 * Builds the webshare XML body with one child: a folder when item.type is 1, otherwise a
	 * document, in which case item must be a CloudFile for the cast to succeed. It sends no access
	 * attribute.
	 */
	public ListItem createShare(ListItem item,String name,String description,boolean privat, String pass) {
		byte[] res;
		
        LogHelper.d( "user id "+CacheService.getUserIdFromDB());
		String path =  "v1/users/"+CacheService.getUserIdFromDB()+"/webshares/";
		StringBuilder as = new StringBuilder();
		as.append("<webshare");
		as.append(" name=\""+escapeAttribute(name)+"\"");
		as.append(" description=\""+escapeAttribute(description)+"\"");
		as.append(" visibility=\""+((privat==true) ? "private" : "public" )+"\"");
		as.append(" password=\""+escapeAttribute(pass)+"\"");
		as.append(">");
		if(item.type==1){      
				as.append("<folder name=\""+escapeAttribute(item.h1)+"\" id=\""+item.id+"\"/>");
		}else{
			CloudFile cf = (CloudFile)item;
			as.append("<document name=\""+escapeAttribute(item.h1)+"\" id=\""+item.id+"\" folder=\""+cf.folder+"\"/>");
		}  

		as.append("</webshare>");
		
		try {
			if(baxide == null)
				baxide = Baxide.getInstanceWithCredentials();
			
			// The response is parsed like a listing; its first entry is taken to be the new share
			// and is appended to listing.
			res = baxide.post(path,null,as.toString());
		} catch (BaxideException e) {
            LogHelper.d( "WebshareHandler.createShare -> Could Not post Share");
			e.printStackTrace();
			return null;
		}
		
		if(res==null)return null;
		
		ArrayList<WebShare> w;

		try{

           w = formatMainWebshareListing(res);

		} catch (Exception e) {
            LogHelper.d( "WebshareHandler.createShare -> Could not post Share");
		   e.printStackTrace();
			return null;
		}
		
		listing.add(w.get(0));
		return w.get(0);
	}
	
	/**
	 * Saves ln and type for the callbacks, then posts on the default serial executor. The response
	 * comes back under CREATEWEBSHARE and goes to createShareResult, or to fetchError on failure.
	 */
	public void createShareAsync(ListItem item,String name,String description,boolean privat, String pass, String perm, int type, ListNavigation ln) {
		this.ln = ln;
		this.shareType=type;		
        LogHelper.d( "user id "+CacheService.getUserIdFromDB());
		String path =  "v1/users/"+CacheService.getUserIdFromDB()+"/webshares/";
		StringBuilder as = new StringBuilder();
		as.append("<webshare");
		as.append(" name=\""+escapeAttribute(name)+"\"");
		as.append(" description=\""+escapeAttribute(description)+"\"");
		as.append(" visibility=\""+((privat==true) ? "private" : "public" )+"\"");
		as.append(" password=\""+escapeAttribute(pass)+"\"");
		as.append(" access=\""+escapeAttribute(perm)+"\"");
		as.append(">");
        LogHelper.d( "creating share "+name);
		if(item.type==1){      
				as.append("<folder name=\""+escapeAttribute(item.h1)+"\" id=\""+item.id+"\"/>");
		}else{
			CloudFile cf = (CloudFile)item;
			as.append("<document name=\""+escapeAttribute(item.h1)+"\" id=\""+item.id+"\" folder=\""+cf.folder+"\"/>");
		}  

		as.append("</webshare>");
		
		BaxideAsyncTask task = new BaxideAsyncTask();
		task.setBaxideCaller(this);
		task.execute("post",CREATEWEBSHARE,path,as.toString());
		
	}
	
	/**
	 * A null response and a parse failure both go to createShareError, so ln always gets exactly
	 * one createWebShareResult call. shareType is reset to -1 afterwards.
	 */
	void createShareResult(byte[] res){
        LogHelper.d( "completed create webshare in handler"+res);
		if(res==null){
			createShareError();
			return;
		}
		
		ArrayList<WebShare> w;

		
		try{
           
           w = formatMainWebshareListing(res);

		} catch (Exception e) {
            LogHelper.d( "WebshareHandler.createShare -> Could not post Share");
			e.printStackTrace();
			createShareError();
			return;
		}
		
		listing.add(w.get(0));
		
		ln.createWebShareResult(w.get(0),shareType);
		shareType=-1;
       
	}
	
	void createShareError(){
		ln.createWebShareResult(null,shareType);
		shareType=-1;
	}
	
	/**
	 * Same as the five-argument createShare, except that it also sends the access permission.
	 */
	public ListItem createShare(ListItem item,String name,String description,boolean privat, String pass, String perm) {
		byte[] res;
		
        LogHelper.d( "user id "+CacheService.getUserIdFromDB());
		String path =  "v1/users/"+CacheService.getUserIdFromDB()+"/webshares/";
		StringBuilder as = new StringBuilder();
		as.append("<webshare");
		as.append(" name=\""+escapeAttribute(name)+"\"");
		as.append(" description=\""+escapeAttribute(description)+"\"");
		as.append(" visibility=\""+((privat==true) ? "private" : "public" )+"\"");
		as.append(" password=\""+escapeAttribute(pass)+"\"");
		as.append(" access=\""+escapeAttribute(perm)+"\"");
		as.append(">");
        LogHelper.d( "creating share "+name);
		if(item.type==1){      
				as.append("<folder name=\""+escapeAttribute(item.h1)+"\" id=\""+item.id+"\"/>");
		}else{
			CloudFile cf = (CloudFile)item;
			as.append("<document name=\""+escapeAttribute(item.h1)+"\" id=\""+item.id+"\" folder=\""+cf.folder+"\"/>");
		}  

		as.append("</webshare>");
		
		try {
			if(baxide == null)
				baxide = Baxide.getInstanceWithCredentials();
			
			res = baxide.post(path,null,as.toString());
		} catch (BaxideException e) {
            LogHelper.d( "WebshareHandler.createShare -> Could Not post Share");
			e.printStackTrace();
			return null;
		}
		
		if(res==null)return null;
		
		ArrayList<WebShare> w;

		
		try{
           
           w = formatMainWebshareListing(res);

		} catch (Exception e) {
            LogHelper.d( "WebshareHandler.createShare -> Could not post Share");
			e.printStackTrace();
			return null;
		}
		
		listing.add(w.get(0));
		return w.get(0);
	}
	
	/**
	 * Removes the first entry with this id from listing only after the delete call returns without
	 * an exception; any exception leaves listing unchanged and returns false.
	 */
	public boolean deleteShare(long id) {
	
		String pat =  "v1/users/"+CacheService.getUserIdFromDB()+"/webshares/"+id;
		
		try {
			if(baxide == null)
				baxide = Baxide.getInstanceWithCredentials();
			
			baxide.delete(pat,null);
		} catch (Exception e) {
            LogHelper.d( "WebshareHandler.deleteShare -> Could not delete Share");
			e.printStackTrace();
			return false;
		}
		
		ListIterator<WebShare> iterator = listing.listIterator();
		while (iterator.hasNext()) {
		    if(iterator.next().id==id){
		    	iterator.remove();
		    	break;
		    }
		}
		
		return true;
	}
	
	/**
	 * li must be the share's index in listing, because fetchResult removes by that index rather
	 * than by id.
	 */
	public void deleteShareAsync(long id, ListNavigation ln, int li) {
	
		String pat =  "v1/users/"+CacheService.getUserIdFromDB()+"/webshares/"+id;
        LogHelper.d( "deleteShareAsync called " + this.ln + " " + id);
		this.ln = ln;
		this.listItemId=li;
		BaxideAsyncTask task = new BaxideAsyncTask();
		task.setBaxideCaller(this);
		task.execute("delete",REMOVEWEBSHARE,pat);

	}
	
	
	/**
	 * Posts a self-closing webshare element to the share's own path, so the shared folder or
	 * document is not sent. On success it updates the matching in-memory entry with the same icon
	 * rules as formatMainWebshareListing, and it returns the raw response.
	 */
	public byte[] editShare(ListItem item,String name,String description,boolean privat, String pass, long id, String perm) {
		
		byte[] res = null;
		
		String path =  "v1/users/"+CacheService.getUserIdFromDB()+"/webshares/"+id;
		StringBuilder as = new StringBuilder();
		as.append("<webshare");
		as.append(" name=\""+escapeAttribute(name)+"\"");
		as.append(" description=\""+escapeAttribute(description)+"\"");
		as.append(" visibility=\""+((privat==true) ? "private" : "public" )+"\"");
		as.append(" password=\""+escapeAttribute(pass)+"\"");
		as.append(" access=\""+escapeAttribute(perm)+"\"");
		as.append( "/>");
		
        LogHelper.d( "posting webshare " + id);
		
		try {
			if(baxide == null)
				baxide = Baxide.getInstanceWithCredentials();
			
			res = baxide.post(path,null,as.toString());
		} catch (BaxideException e) {
            LogHelper.d( "WebshareHandler.createShare -> Could Not post Share");
			e.printStackTrace();
			return null;
		}
		
		if(res==null)return null;
		
		
		
		try{

			// Loads the listing first if it has not been loaded yet, which may block on the
			// network.
			ArrayList<WebShare> as1 = loadWebshareListing();
			
			
			Iterator<WebShare> iterator = as1.iterator();
			while(iterator.hasNext()) {
				WebShare fd = iterator.next();

				if(fd.id==id){
                    LogHelper.d( "Found update item");
					fd.h1=name;
					if(privat){
						fd.h2="private";
					}else{
						fd.h2="public";
					}

					fd.h3 = description;
					
					// Unlike parsing, a missing permission is stored as "read", so the entry then
					// shows the read icon.
					if(perm!=null){
						fd.access=perm;
					}else{
						fd.access="read";
					}
					
			        if(!pass.equals("")){
			        	fd.h4="Password: "+pass;
				    	    	
		    	    	if(fd.access==null || fd.access.equals("read")){
	    	    			fd.icon = app.getResources().getDrawable(R.drawable.folder_webshare);
				    	}else if(fd.access.equals("update")){
				    		fd.icon = app.getResources().getDrawable(R.drawable.folder_collaborate);
				    	}else{
				    		fd.icon = app.getResources().getDrawable(R.drawable.folder_webshare_plus);
				    	}
			        }else{
		    	    	fd.h4="";
		    	    	
	    	    		fd.icon = app.getResources().getDrawable(R.drawable.folder_webshare);
		    	    	
			        }
			        break;
				}
			}
			

		} catch (Exception e) {
            LogHelper.d( "WebshareHandler.createShare -> Could not post Share");
			e.printStackTrace();
			return null;
		}
		
		
		
		
		return res;
		
	}
	
    /**
     * Linear scan of listing by id; returns null when no entry matches.
     */
    public ListItem getWebshareAsListItem(long id){
    	LogHelper.d( "getwebsharer "+id + " "+listing.size());
    	for(int i=0;listing.size()>i;i++){
    		ListItem web = listing.get(i);
    		 LogHelper.d( "web id "+web.id);
    		if(web.id==id){
    			return web;
    		}
    	}
		return null;
    	
	}
    
    /**
     * Same scan as getWebshareAsListItem, but typed as WebShare so callers can read its fields
     * without a cast.
     */
    public WebShare getWebshareById(long id){
    	LogHelper.d( "getwebsharer "+id + " "+listing.size());
    	for(int i=0;listing.size()>i;i++){
    		WebShare web = listing.get(i);
    		LogHelper.d( "web id "+web.id);
    		if(web.id==id){
    			return  web;
    		}
    	}
		return null;
    	
	}
    
	@Override
	public void fetchResult(String function, byte[] result) {
		LogHelper.d( "fetchResult in webshareHandler for " + function);
		
	    // Removal is done by the saved position, not by id.
	    if(function.equalsIgnoreCase(REMOVEWEBSHARE)){
	    	// listItemId is an int, so this calls ArrayList.remove(int index), not remove(Object).
	    	listing.remove(listItemId);
	    	ln.deleteResult(1, true, listItemId);
	    }else if(function.equalsIgnoreCase(CREATEWEBSHARE)){
            LogHelper.d( "Created webshare "+result);
	    	createShareResult(result);
	    }else{
    		// The new list replaces listing instead of being merged into it, so entries added by
    		// earlier creates are dropped if they are not in the response.
    		listing = formatMainWebshareListing(result);
            LogHelper.d( "favorite listing length: "+listing.size());
    		mainListLoaded=true;
    		
    		// ln is notified through context.runOnUiThread, so its listener code runs on the UI
    		// thread.
    		context.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					ln.showWebsharesResult();
				}
    		});
	    }

	}

	@Override
	public void fetchError(BaxideException e) {
        LogHelper.d( "fetchError in webshareHandler for ");
        e.printStackTrace();
	}

	@Override
	public void fetchError(String function, BaxideException e) {
	    if(function.equalsIgnoreCase(REMOVEWEBSHARE)){
	    	ln.deleteResult(1, false, listItemId);
	    }else if(function.equalsIgnoreCase(CREATEWEBSHARE)){
            LogHelper.d( "Failed to create share "+e);
	    	e.printStackTrace();
	    	ln.createWebShareResult(null,shareType);
			shareType=-1;
	    }else{
            LogHelper.d( "fetchError in webshareHandler for ");
            e.printStackTrace();
	    }
		
	}
}
