/*
 * Lazily creates one shared factory and builds Documents, setting id and root folder before open
 * so that the database load can use the folder.
 */
package com.welderel.selrino.android.dom;

import android.database.sqlite.SQLiteDatabase;

/**
 * Singleton factory which creates {@link Document} objects.
 */
public class DocumentFactory {
	
	private static DocumentFactory mInstance;
	
	public static DocumentFactory getInstance() {
		if (mInstance == null) {
			mInstance = new DocumentFactory();
		}
		return mInstance;
	}

	public Document createDocument(SQLiteDatabase db, long id, String filename){
		Document doc = new Document();
		doc.mId = id;
		doc.mRootFolder = filename;		
		doc.open(db);
		return doc;
	}

}
