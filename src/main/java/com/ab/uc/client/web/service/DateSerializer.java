package com.ab.uc.client.web.service;

import java.lang.reflect.Type;
import java.util.Date;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

/**
 * Writes a date as epoch milliseconds, the form the user center uses.
 */
public class DateSerializer implements JsonSerializer<Date> {

	@Override
	public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
		// Writes a number, not a string, so DateDeserializer reads the same millisecond back.
		return new JsonPrimitive(src.getTime());
	}

}
