package com.ab.uc.client.web.service;

import java.lang.reflect.Type;
import java.util.Date;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

/**
 * Reads a date sent as epoch milliseconds, the form the user center uses.
 */
public class DateDeserializer implements JsonDeserializer<Date> {

	@Override
	public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {
		// Example: 1500 gives 1.5 s after the epoch; a value that is not a number throws.
		return new Date(json.getAsLong());
	}

}
