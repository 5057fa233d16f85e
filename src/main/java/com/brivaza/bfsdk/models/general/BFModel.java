/*
 * Gives every model a Parcelable form by serializing the object to JSON with Gson. It writes the
 * runtime class name followed by the JSON text, and the shared CREATOR reads those two strings
 * back in the same order to rebuild an instance of the named class. The same JSON text drives
 * equals and hashCode, so two models of one class are equal when their serialized fields match.
 * Nested adapters write Uri and TimeZone values as plain strings and read them back.
 */
package com.brivaza.bfsdk.models.general;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.TimeZone;

/**
 * BFModel is the base model. It enforces Parcelable
 */
public abstract class BFModel implements Parcelable {

    // Writes Uri and TimeZone fields as plain strings; the parcel, equals and hashCode share it.
    private static final Gson WRITER = new GsonBuilder().registerTypeAdapter(Uri.class, new UriSerializer())
            .registerTypeAdapter(TimeZone.class, new TimeZoneSerializer()).create();

    //region Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // The class name goes first because createFromParcel reads it first to choose the type
        // Gson should build.
        String type = getClass().getCanonicalName();

        String msg = WRITER.toJson(this);
        dest.writeString(type);
        dest.writeString(msg);
    }

    /**
     * One creator serves every subclass, since the concrete class comes from the parcel rather
     * than from the creator.
     */
    public static final Creator<BFModel> CREATOR = new Creator<BFModel>() {
        @Override
        public BFModel createFromParcel(Parcel in) {
            // A new Gson with the matching deserializers is built on each call, so it can read the
            // Uri and TimeZone strings that WRITER produced.
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(Uri.class, new UriDeserializer())
                    .registerTypeAdapter(TimeZone.class, new TimeZoneDeserializer())
                    .create();

            String cls = in.readString();
            String msg = in.readString();

            try {
                // An unknown class name yields null here instead of throwing.
                return (BFModel) gson.fromJson(msg, Class.forName(cls));
            } catch (ClassNotFoundException e) {
                return null;
            }
        }

        @Override
        public BFModel[] newArray(int size) {
            return new BFModel[size];
        }
    };
    //endregion

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }

        // Comparing exact runtime classes keeps a subclass instance from equalling a parent
        // instance, even when their JSON matches.
        if (object == null || object.getClass() != getClass()) {
            return false;
        }

        String us = WRITER.toJson(this);
        String them = WRITER.toJson(object);

        // Two instances of one model with the same field values serialize to identical text and
        // compare equal.
        return us.equals(them);
    }

    @Override
    public int hashCode() {
        // Hashes the same JSON text that equals compares, so equal models hash alike.
        return WRITER.toJson(this).hashCode();
    }

    //region Parcel resolvers
    private static class UriSerializer implements JsonSerializer<Uri> {
        @Override
        public JsonElement serialize(Uri src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.toString());
        }
    }

    private static class UriDeserializer implements JsonDeserializer<Uri> {
        @Override
        public Uri deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return Uri.parse(json.getAsString());
        }
    }

    private static class TimeZoneSerializer implements JsonSerializer<TimeZone> {
        @Override
        public JsonElement serialize(TimeZone src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.getID());
        }
    }

    private static class TimeZoneDeserializer implements JsonDeserializer<TimeZone> {
        @Override
        public TimeZone deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // TimeZone.getTimeZone falls back to GMT when the stored ID is not recognized.
            return TimeZone.getTimeZone(json.getAsString());
        }
    }
    //endregion
}
