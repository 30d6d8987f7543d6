/*
 * Serializable base type whose toString renders the runtime object's fields as pretty-printed
 * JSON, building a new Gson on each call.
 */
package app.model.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;

public class BaseData implements Serializable{
	private static final long serialVersionUID = -2970857551771694872L;

	@Override
	public String toString() {
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.setPrettyPrinting();
		Gson gson = gsonBuilder.create();
		return gson.toJson(this);
	}
	
	
}
