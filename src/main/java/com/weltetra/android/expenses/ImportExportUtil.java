/*
 * Moves the expenses database to and from files in the external storage root, each job on its own
 * worker thread. There are three jobs: an XML export of categories and expenses, an XML import
 * that merges such a file back in, and a semicolon-separated CSV export. Each thread works on the
 * SQLiteDatabase it is given and then calls OnCompleteListener once, with success and null or with
 * failure and the exception message. ImportThread parses the XML layout that ExportXMLThread
 * writes, so both depend on the tag and attribute constants below. Listeners run on the worker
 * thread, not the UI thread.
 */
package com.weltetra.android.expenses;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class ImportExportUtil {

    private final static String LOG_TAG = "ImportExportUtil";

	/**
	 * Element names of the XML file: expenses_data is the root, wrapping optional categories and
	 * expenses groups that hold category and expense elements.
	 */
	private static final String TAG_EXPENSES_DATA = "expenses_data";
    private static final String TAG_EXPENSES = "expenses";
    private static final String TAG_EXPENSE = "expense";
    private static final String TAG_CATEGORIES = "categories";
    private static final String TAG_CATEGORY = "category";

    /**
     * id and category_id carry row ids from the exporting database, which import maps to its own
     * rows rather than reusing.
     */
    private static final String ATTR_ID = "id";
    private static final String ATTR_NAME = "name";
    private static final String ATTR_COLOR = "color";
    private static final String ATTR_ITEM = "item";
    private static final String ATTR_TIME = "time";
    private static final String ATTR_CATEGORY_ID = "category_id";

    private static final String ATTR_PRICE = "price";
	
	/**
	 * Exception message used when an imported file has no usable category; listeners receive it as
	 * msg, so callers can compare against it.
	 */
	public static final String FORMAT_ERROR = "format_error";
	
	/**
	 * msg is null on success and the exception message on failure, which may itself be null.
	 */
	public static interface OnCompleteListener {
		public void onComplete(boolean success, String msg);
	}
	
	/**
	 * Writes every category and expense row as attributes in the XML layout above, replacing any
	 * existing file of that name.
	 */
	public static class ExportXMLThread extends Thread {
		private final SQLiteDatabase mDb;
		private final String mFileName;
		private final OnCompleteListener mListener;
		private final Context mContext;
		
		ExportXMLThread(Context context, SQLiteDatabase db, String fileName, OnCompleteListener listener) {
			mDb = db;
			mFileName = fileName;
			mListener = listener;
			mContext = context;
		}
		
		@Override
		public void run() {
			// mFileName is resolved against the external storage root, so any subfolder it names
			// must already exist or FileOutputStream throws.
			File path = Environment.getExternalStorageDirectory();
			File file = new File(path, mFileName);
			XmlSerializer serializer = Xml.newSerializer();
	        try {
	            OutputStream os = new FileOutputStream(file);
	            serializer.setOutput(os, "utf-8");
	            // true marks the document as standalone in the XML declaration.
	            serializer.startDocument("utf-8", true);
	            serializer.startTag(null, TAG_EXPENSES_DATA);
	            // Tags for Category
                Cursor c = mDb.query("categories", new String[] {
                        "_id", "name", "color" }, null, null, null, null, null);
                if (c != null) {
                    // The categories wrapper is written only when at least one row exists, so an
                    // empty table leaves no category elements at all, and import then rejects the
                    // file with FORMAT_ERROR.
                    if (c.moveToFirst()) {
                        serializer.startTag(null, TAG_CATEGORIES);
                        do {
                            serializer.startTag(null, TAG_CATEGORY);
                            // Values are written in the cursor's string form, e.g. an integer
                            // color -16777216 becomes "-16777216", which import reads back with
                            // Integer.parseInt.
                            serializer.attribute(null, ATTR_ID, c.getString(c.getColumnIndex("_id")));
                            serializer.attribute(null, ATTR_NAME, c.getString(c.getColumnIndex("name")));
                            serializer.attribute(null, ATTR_COLOR, c.getString(c.getColumnIndex("color")));
                            serializer.endTag(null, TAG_CATEGORY);
                        } while (c.moveToNext());
                        serializer.endTag(null, TAG_CATEGORIES);
                    }
                    
                    c.close();
                }
	            c = mDb.query("expenses", 
	                    new String[] {
	                    "_id", 
	                    "item", 
	                    "price", 
	                    "time",
	                    "_category_id"
	                    },
	                    null, null, null, null, null);
	            if (c != null) {
	            	if (c.moveToFirst()) {
	            		serializer.startTag(null, TAG_EXPENSES);
	            		do {
	            			serializer.startTag(null, TAG_EXPENSE);
                            serializer.attribute(null, ATTR_ID, c.getString(c.getColumnIndex("_id")));
	            			serializer.attribute(null, ATTR_ITEM, c.getString(c.getColumnIndex("item")));
	            			serializer.attribute(null, ATTR_PRICE, c.getString(c.getColumnIndex("price")));
	            			serializer.attribute(null, ATTR_TIME, c.getString(c.getColumnIndex("time")));
	            			// The _category_id column is written as category_id and holds this
	            			// database's category row id, matched on import against the id
	            			// attributes of the categories above.
	            			serializer.attribute(null, ATTR_CATEGORY_ID, c.getString(c.getColumnIndex("_category_id")));
	            			serializer.endTag(null, TAG_EXPENSE);
	            		} while (c.moveToNext());
	            		serializer.endTag(null, TAG_EXPENSES);
	            	}
	            	
	            	c.close();
	            }
	            
	            serializer.endTag(null, TAG_EXPENSES_DATA);
	            serializer.endDocument();

	            os.flush();
	            os.close();
	        } 
	        catch (Exception e) {
	            e.printStackTrace();
	            mListener.onComplete(false, e.getMessage());
	            return;
	        }
	        
	        
	        // Reached only when every step above succeeded; any exception reports failure and
	        // returns early.
	        mListener.onComplete(true, null);
		}
	}
	
	/**
	 * Merges a file written by ExportXMLThread into the database: categories are matched by name
	 * or inserted, then expenses are inserted unless a row with the same item, time and price
	 * already exists.
	 */
	public static class ImportThread extends Thread {
		private final SQLiteDatabase mDb;
		private final String mFileName;
		private final OnCompleteListener mListener;
		
		ImportThread(SQLiteDatabase db, String fileName, OnCompleteListener listener) {
			mDb = db;
			mFileName = fileName;
			mListener = listener;
		}
		
		@Override
		public void run() {
			 File path = Environment.getExternalStorageDirectory();
		     File file = new File(path, mFileName);
		     
		     try {
		    	 // The whole file is parsed into a DOM before any write, so a malformed file fails
		    	 // here without touching the database.
		    	 DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		    	 Document doc = docBuilder.parse(file);
		    	 // Maps category ids found in the file to row ids in this database; expenses are
		    	 // linked through it, so all categories must be handled before any expense.
		    	 Map<Long, Long> categoryMap = new HashMap<Long, Long>();
		    	 
		    	 // getElementsByTagName searches the whole document, so category elements are
		    	 // found whether or not they sit inside a categories wrapper.
		    	 NodeList categories = doc.getElementsByTagName(TAG_CATEGORY);
		    	 if (categories == null || categories.getLength() == 0) {
		    		 throw new Exception(FORMAT_ERROR);
		    	 }
		    	 
		    	 int categoriesCount = categories.getLength();
		    	 for (int i = 0; i < categoriesCount; i++) {
		    		 Node currentCategory = categories.item(i);
		    		 
		    		 NamedNodeMap attrMap = currentCategory.getAttributes();
		    		 
		    		 if (attrMap == null || attrMap.getLength() == 0) {
		    			 continue;
		    		 }
		    		 
		    		 Node currentAttr = attrMap.getNamedItem(ATTR_NAME);
                     Node currentColorAttr = attrMap.getNamedItem(ATTR_COLOR);
                     Node currentIdAttr = attrMap.getNamedItem(ATTR_ID);
                     String name = currentAttr != null ? currentAttr.getNodeValue() : null;
                     String color = currentColorAttr != null ? currentColorAttr.getNodeValue() : null;
                     String id = currentIdAttr != null ? currentIdAttr.getNodeValue() : null;
                     
                     // Incomplete categories are skipped; expenses pointing at their id are later
                     // dropped as category not found.
                     if (name == null || color == null || id == null) {
                    	 continue;
                     }
                     
                     // A non-numeric color or id throws NumberFormatException, which ends the
                     // import as a failure; rows inserted before that point stay, since no
                     // transaction wraps the loops.
                     int c = Integer.parseInt(color);
                     long fileId = Long.parseLong(id);
                     
                     
                     // check if the category with the same name exists (assume name can be used to distinguish the category)
                     long existingId = categoryExists(mDb, name);
                     
                     // categoryExists returns -1 when there is no match. Two file categories with
                     // the same name therefore both map to one row: the first is inserted and the
                     // second finds it. A repeated file id keeps its last mapping.
                     if (existingId > 0) {
                    	 // new id stores in categoryMap is existing id
                    	 categoryMap.put(fileId, existingId);
                     }
                     else {
                    	 long newId = addCategory(mDb, name, c);
                    	 // new id stores in categoryMap is newly added category id
                    	 categoryMap.put(fileId, newId);
                     }
                     
                     Log.d(LOG_TAG, "n: " + name + ", c: #" + Integer.toHexString(c)  + ", id: " + fileId + ", new? " + (existingId < 0)); 
		    	 }
		    	 
		    	 for (Map.Entry<Long, Long> e : categoryMap.entrySet()) {
		    		 Log.d(LOG_TAG, e.getKey() + " => " + e.getValue());
		    	 }
		    	 
		    	 // Reached when every category element was skipped, e.g. all lacked a color; the
		    	 // import then fails without reading any expenses.
		    	 if (categoryMap.isEmpty()) {
		    		 throw new Exception(FORMAT_ERROR);
		    	 }
		    	 
		    	 NodeList expenses = doc.getElementsByTagName(TAG_EXPENSE);
		    	 
		    	 // A file with categories but no expenses still reports success.
		    	 if (expenses == null || expenses.getLength() == 0) {
		    		 Log.d(LOG_TAG, "no expenses");
		    	 }
		    	 else {
		    	 int expensesCount = expenses.getLength();
		    	 for (int i = 0; i < expensesCount; i++) {
		    		 Node currentExpense = expenses.item(i);
		    		 NamedNodeMap attrMap = currentExpense.getAttributes();
		    		 
		    		 if (attrMap == null || attrMap.getLength() == 0) {
		    			 continue;
		    		 }
		    		 
		    		 Node currentItemAttr = attrMap.getNamedItem(ATTR_ITEM);
		    		 Node currentTimeAttr = attrMap.getNamedItem(ATTR_TIME);
                     Node currentPriceAttr = attrMap.getNamedItem(ATTR_PRICE);
                     Node currentCategoryIdAttr = attrMap.getNamedItem(ATTR_CATEGORY_ID);
                     String item = currentItemAttr != null ? currentItemAttr.getNodeValue() : null;
                     String time = currentTimeAttr != null ? currentTimeAttr.getNodeValue() : null;
                     String price = currentPriceAttr != null ? currentPriceAttr.getNodeValue() : null;
                     String categoryId = currentCategoryIdAttr != null ? currentCategoryIdAttr.getNodeValue() : null;
                     
                     if (item == null || time == null || price == null || categoryId == null) {
                    	 continue;
                     }
                     
                     // Bad numbers in time, price or category_id abort the import in the same way
                     // as for categories.
                     long t = Long.parseLong(time);
                     double p = Double.parseDouble(price);
                     long fileCategoryId = Long.parseLong(categoryId);
                     
                     // The duplicate check runs before the category lookup, so importing the same
                     // file twice adds nothing the second time: each expense matches itself by
                     // item, time and price, whatever its category.
                     boolean duplicate = expenseExists(mDb, item, t, p);
                     
                     if (duplicate) {
                    	 Log.d(LOG_TAG, item + " exists");
                     }
                     else {
                    	 Long existingCategoryId = categoryMap.get(fileCategoryId);
                    	 
                    	 // Happens when the expense's category was skipped or is absent from the
                    	 // file; only this expense is dropped.
                    	 if (existingCategoryId == null) {
                    		 // not found in the category map, can't be imported
                    		 Log.w(LOG_TAG, "category not found: " + fileCategoryId);
                    		 
                    		 continue;
                    	 }
                    	 
                    	 long newId = addExpense(mDb, item, p, t, existingCategoryId);
                    	 
                    	 
                    	 Log.d(LOG_TAG, item + " added, id: " + newId);
                     }
		    	 }
		    	 }
		     }
		     catch (Exception e) {
		    	 e.printStackTrace();
		    	 mListener.onComplete(false, e.getMessage());
		    	 return;
		     }
			
			
			mListener.onComplete(true, null);
		}
		
		/**
		 * @return the existing id of the category with the name, or -1 if the category does not exist
		 */
		private long categoryExists(SQLiteDatabase db, String name) {
			// Names must be exactly equal in SQL, so a difference in case or spacing creates a new
			// category; with several matches, the first row returned is used.
			Cursor c = db.query("categories", new String[] {"_id"}, 
					"name = ?", new String[] {name}, null, null, null);
			
			if (c != null) {
				if (c.moveToFirst()) {
					long existingId = c.getLong(c.getColumnIndex("_id"));
					c.close();
					return existingId;
				}
				
				c.close();
			}
			
			return -1;
		}
		
		/**
		 * @return new category id
		 */
		private long addCategory(SQLiteDatabase db, String name, int color) {
			ContentValues values = new ContentValues();
			values.put("name", name);
			values.put("color", color);
			
			// insert returns the new row id, or -1 if the insert failed; "_id" is the
			// nullColumnHack, used only when values is empty.
			return db.insert("categories", "_id", values);
		}
		
		/**
		 * @param item name of the expense
		 * @param time time in long
		 * @param price price of the expense
		 * @return true if the expense exists, false otherwise
		 */
		private boolean expenseExists(SQLiteDatabase db, String item, long time, double price) {
			boolean duplicate = false;
	    	
	    	// Time and price are bound as their Java string forms, e.g. 1500000000000 and 3.5
	    	// become "1500000000000" and "3.5"; any number of matching rows counts as a duplicate.
	    	Cursor c = db.query("expenses", new String[] {"_id"},
	    			"item = ? AND time = ? AND price = ?",
	    			new String[] {item, Long.toString(time), Double.toString(price)},
	    			null, null, null);
	    	
	    	if (c != null) {
	    		if (c.getCount() > 0) {
	    			duplicate = true;
	    		}
	    		
	    		c.close();
	    	}
	    	
	    	return duplicate;
		}
		
		/**
		 * Inserts one expense linked to a category row id of this database and returns the new row
		 * id, or -1 if the insert failed.
		 */
		private long addExpense(SQLiteDatabase db, String item, double price, long time, long categoryId) {
			
			ContentValues values = new ContentValues();
			values.put("item", item);
			values.put("price", price);
			values.put("time", time);
			values.put("_category_id", categoryId);
			
			return db.insert("expenses", "_id", values);
		}
	}
	
	/**
	 * Writes a header row, then one row per expense with category name, item, price and a long
	 * date from Utils.getLongDate; every field is quoted and fields are separated by semicolons.
	 */
	public static class ExportCSVThread extends Thread {
		private final SQLiteDatabase mDb;
		private final String mFileName;
		private final OnCompleteListener mListener;
		private final Context mContext;
		
		ExportCSVThread(Context context, SQLiteDatabase db, String fileName, OnCompleteListener listener) {
			mDb = db;
			mFileName = fileName;
			mListener = listener;
			mContext = context;
		}
		
		@Override
		public void run() {
			File path = Environment.getExternalStorageDirectory();
			File file = new File(path, mFileName);
	        try {
	            OutputStream os = new FileOutputStream(file);
	            // With no charset given, OutputStreamWriter uses the platform default encoding.
	            OutputStreamWriter oSWriter = new OutputStreamWriter(os);
	            
	            // Category names are loaded into a map first, so each expense row finds its name
	            // without another query.
	            Map<Long, String> categoryNames = new HashMap<Long, String>();
	            Cursor c = mDb.query("categories", new String[] {
                        "_id", "name", "color" }, null, null, null, null, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        do {
                        	long catId = c.getLong(c.getColumnIndex("_id"));
                        	String name = c.getString(c.getColumnIndex("name"));
                        	categoryNames.put(catId, name);
                        } while (c.moveToNext());
                    }
                    c.close();
                }
                
                oSWriter.write("\"Category\";");
                oSWriter.write("\"Item\";");
                oSWriter.write("\"Price\";");
                oSWriter.write("\"Time\"");
                oSWriter.write("\n");
                            	
	            c = mDb.query("expenses", 
	                    new String[] {
	                    "_id", 
	                    "item", 
	                    "price", 
	                    "time",
	                    "_category_id"
	                    },
	                    null, null, null, null, null);
	            // One Calendar serves every row; setTimeInMillis resets it before each date is
	            // formatted.
	            Calendar cal = Calendar.getInstance();
	            if (c != null) {
	            	if (c.moveToFirst()) {
	            		do {
		            		String item = c.getString(c.getColumnIndex("item"));
		            		double price = c.getDouble(c.getColumnIndex("price"));
		            		long time = c.getLong(c.getColumnIndex("time"));
		            		long catId = c.getLong(c.getColumnIndex("_category_id"));
		            		cal.setTimeInMillis(time);
		            		
		            		String timeString = Utils.getLongDate(mContext, cal);
		            		String catString = categoryNames.get(catId);
		            		
			            	// Embedded quotes are doubled, so an item Tea "green" is written as
			            	// "Tea ""green""".
			            	oSWriter.write("\"" + catString.replace("\"", "\"\"") + "\";");
			                oSWriter.write("\"" + item.replace("\"", "\"\"") + "\";");
			                // price uses Java double formatting, e.g. 3.5 gives "3.5" and 10000000
			                // gives "1.0E7".
			                oSWriter.write("\"" + price + "\";");
			                oSWriter.write("\"" + timeString.replace("\"", "\"\"") + "\"");
			                oSWriter.write("\n");
	            		} while (c.moveToNext());
	            	}
	            	
	            	c.close();
	            }
	            
	            // Closing the writer flushes it and closes the underlying file stream.
	            oSWriter.close();
	        } 
	        catch (Exception e) {
	            e.printStackTrace();
	            mListener.onComplete(false, e.getMessage());
	            return;
	        }
	        
	        
	        mListener.onComplete(true, null);
		}
	}
}
