/*
 * Answers the app's contact, data and contact-photo queries from an in-memory SQLite database that
 * onCreate builds; addContact fills it through insert, with the phone row typed as mobile and the
 * photo stored as PNG.
 */
package com.bh.android.grandma_phone_dialer;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

import java.io.ByteArrayOutputStream;

/**
 * STAND-IN for the phone's contacts provider (authority ContactsContract.AUTHORITY), which
 * Robolectric does not supply; for tests and the start only. Contacts and their data rows live in
 * an in-memory SQLite database, filled through insert, and the queries that the app makes are
 * answered with the caller's projection, selection and arguments.
 */
public class StubContactsProvider extends ContentProvider {
	//============================================================================
	// Constants & Variables Definition 
	//============================================================================
	private static final int CONTACTS = 1;
	private static final int CONTACT_PHOTO = 2;
	private static final int DATA = 3;
	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sMatcher.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
		sMatcher.addURI(ContactsContract.AUTHORITY, "contacts/#/" + Contacts.Photo.CONTENT_DIRECTORY, CONTACT_PHOTO);
		sMatcher.addURI(ContactsContract.AUTHORITY, "data", DATA);
	}
	
	private SQLiteDatabase mDb;
	
	//============================================================================
	// Functional method 
	//============================================================================
	/**
	 * Adds a contact through the provider's insert: a phone row when number is not null, and a
	 * photo row holding the photo as PNG when photo is not null.
	 */
	public static long addContact(ContentResolver resolver, String name, String number, Bitmap photo) {
		ContentValues contact = new ContentValues();
		contact.put(Contacts.DISPLAY_NAME, name);
		long id = ContentUris.parseId(resolver.insert(Contacts.CONTENT_URI, contact));
		if (number != null) {
			ContentValues phone = new ContentValues();
			phone.put(Data.CONTACT_ID, id);
			phone.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			phone.put(Phone.NUMBER, number);
			phone.put(Phone.TYPE, Phone.TYPE_MOBILE);
			resolver.insert(Data.CONTENT_URI, phone);
		}
		if (photo != null) {
			ContentValues picture = new ContentValues();
			picture.put(Data.CONTACT_ID, id);
			picture.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			photo.compress(Bitmap.CompressFormat.PNG, 100, png);
			picture.put(Photo.PHOTO, png.toByteArray());
			resolver.insert(Data.CONTENT_URI, picture);
		}
		return id;
	}
	
	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)");
		mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT,"
				+ " data1 TEXT, data2 INTEGER, data3 TEXT, data15 BLOB)");
		// Data rows carry their contact's name, as the real provider's do.
		mDb.execSQL("CREATE VIEW data_view AS SELECT data.*, display_name FROM data"
				+ " JOIN contacts ON contacts._id = data.contact_id");
		return true;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		switch (sMatcher.match(uri)) {
		case CONTACTS:
			return mDb.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
		case DATA:
			return mDb.query("data_view", projection, selection, selectionArgs, null, null, sortOrder);
		case CONTACT_PHOTO:
			return mDb.query("data", projection, Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
					new String[] { uri.getPathSegments().get(1), Photo.CONTENT_ITEM_TYPE }, null, null, null);
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		switch (sMatcher.match(uri)) {
		case CONTACTS:
			return ContentUris.withAppendedId(uri, mDb.insert("contacts", null, values));
		case DATA:
			return ContentUris.withAppendedId(uri, mDb.insert("data", null, values));
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}
	
	/**
	 * This throws in this stub, unlike the Android contacts provider, which returns a MIME type
	 * for its URIs.
	 */
	@Override
	public String getType(Uri uri) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Delete and update both throw here, while the Android contacts provider supports them.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
