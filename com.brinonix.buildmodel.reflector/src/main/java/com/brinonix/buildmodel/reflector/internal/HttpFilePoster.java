/*
 * Sends files and collected string parameters to a server as one chunked multipart POST and
 * returns the response body. Parameters gathered by setParameter live in a map that persists
 * across calls. postFormData puts one file part per file first, under the form item name, and then
 * one UTF-8 string part per parameter. A missing file sets the error flag and returns an empty
 * string without sending, and a failed request also returns an empty string.
 */
package com.brinonix.buildmodel.reflector.internal;

import com.brinonix.buildmodel.core.internal.BrinoNixConnection;
import com.brinonix.buildmodel.core.internal.IConstants;
import com.brinonix.buildmodel.core.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;

public class HttpFilePoster extends BrinoNixConnection implements IConstants {
	
	private String formPath = API_URL_APPEND_STRING;
	private String formItemName = "zipfile[]";
	private boolean filePostError = false;
	
	/**
	 * Maps parameter name to String value; setting a name again replaces its value, and every
	 * entry is sent with each later post.
	 */
	private Map params;
	
	public HttpFilePoster(String userNm, String pass, String host){
		this.userName = userNm;
		this.password = pass;
		this.host = host;
		params = new HashMap();
	}
	public void setParameter(String name, String value){
		if("token".equals(name)){
			if(value != null){
				// Only a non-null token goes through the inherited decodeString; a null token is
				// stored unchanged.
				value = super.decodeString(value);
			}
		}
		
		params.put(name, value);
	}	
	
	public String postFormData(String resource, File[] files){
		String response = "";
		PostMethod post = new PostMethod(resource);
		post.setContentChunked(true);		
		
		// Sized for all parts at once: files fill the first slots and parameters follow, so 2
		// files and 3 parameters give 5 slots, with the parameters at 2 to 4.
		Part[] parts = new Part[files.length+params.size()];
		try {
			for(int i=0; i < files.length;i++){
				// FilePart throws FileNotFoundException for a file it cannot find, and that is the
				// only exception this block catches.
				parts[i] = new FilePart(formItemName, files[i].getName(), files[i]);
			}
			int j = files.length;
			// j starts right after the last file slot and advances once per key, so parameter
			// order follows the map's iteration order.
			for(Iterator i = params.keySet().iterator();i.hasNext();j++){
				String key = (String)i.next();
				String value = (String)params.get(key);
				parts[j] = new StringPart(key,value,"UTF-8");
			}
		} catch (FileNotFoundException e) {
			Log.trace("Problem posting Archived file.  Couldn't Find the archive. "+e.getMessage(), this.getClass().getName());
			// nothing is posted without all its parts
			filePostError = true;
			return response;
		}

		post.setRequestEntity(new MultipartRequestEntity(parts, post.getParams()));
		HttpClient client = new HttpClient();
		int status;
		try {
			status = client.executeMethod(post);
			// Only status 200 fills the response; any other code, including other 2xx codes,
			// leaves it empty.
			if(status == HttpStatus.SC_OK){
				response = post.getResponseBodyAsString();
				Log.trace("response="+post.getResponseBodyAsString(), this.getClass().getName());		
			} else{
				Log.trace("failed! response="+HttpStatus.getStatusText(status), this.getClass().getName());
			}
		} catch (IOException e) {
			Log.trace(e.getMessage(), this.getClass().getName());
		} finally {
			post.releaseConnection();
		}
		
		return response;
	}
	public String getFormItemName() {
		return formItemName;
	}
	public void setFormItemName(String formItemName) {
		this.formItemName = formItemName;
	}
	public String getFormPath() {
		return formPath;
	}
	public void setFormPath(String formPath) {
		this.formPath = formPath;
	}
	/**
	 * Set only by a missing file in postFormData; no later post clears it, so callers reset it
	 * through setFilePostError.
	 */
	public boolean isFilePostError() {
		return filePostError;
	}
	public void setFilePostError(boolean filePostError) {
		this.filePostError = filePostError;
	}
}
