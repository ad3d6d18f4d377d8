/*
 * Reads rows from SQLite files into menu items or into generic maps. getConfigItemsFromSqliteDB
 * opens a path it is given. queryMenuConfigItems and querySqlite first find a core menu entry by
 * title and take its detail URL as the database name. They resolve that name under the app's files
 * directory, choosing the content or core folder by the "@content@" marker. Each method opens its
 * own database, walks one cursor and closes both before returning, so nothing stays open between
 * calls.
 */
package de.sytalin.basicapp.helpers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.torsafen.renoapp.R;
import de.sytalin.basicapp.model.MenuConfigItem;
import de.sytalin.basicapp.model.MenuConfigItemDetail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SQLiteHelper {

	/**
	 * Projection for the two item-building queries; they read each row by column name, so the
	 * order here does not affect them.
	 */
	public static String[] SQLITECOLUMNS = new String[] { "item", "detail", "detailpur", "image" };
	public static String TABLENAME = "list";
	
	// using ArrayLists
	public static ArrayList<MenuConfigItem> getConfigItemsFromSqliteDB(String pathToSQLite, String cstdetailheadhtml, String cstdetailfoothtml, boolean isCore) {
		// Each row becomes one item whose detail is HTML content built from "detail" and
		// "detailpur", and the head and foot HTML passed in is copied onto every item. An empty
		// table yields an empty list.
		ArrayList<MenuConfigItem> configItems = new ArrayList<MenuConfigItem>();

		SQLiteDatabase sqlitedb;
		sqlitedb = SQLiteDatabase.openDatabase(pathToSQLite, null, SQLiteDatabase.OPEN_READWRITE);
		Cursor cursor = sqlitedb.query(TABLENAME, SQLITECOLUMNS, null, null, null, null, null);
		
		while(cursor.moveToNext())
		{
			String itemTittle = cursor.getString(cursor.getColumnIndex("item"));
			String itemDetail = cursor.getString(cursor.getColumnIndex("detail"));
			String itemDetailPlaintext = cursor.getString(cursor.getColumnIndex("detailpur"));
			String item_image;
			// For content databases the "@content@" prefix is added to the stored image name to
			// mark it as a content image; core images are kept as stored.
			if(isCore) { 
				item_image = cursor.getString(cursor.getColumnIndex("image"));			
			} else {
				item_image = "@content@" + cursor.getString(cursor.getColumnIndex("image"));
			}
			MenuConfigItem tmp = new MenuConfigItem(itemTittle, item_image, "", cstdetailheadhtml, cstdetailfoothtml, null);
			MenuConfigItemDetail detail = new MenuConfigItemDetail("HtmlContent", "", null, itemDetail, itemDetailPlaintext, isCore);
			tmp.setDetail(detail);
			
			configItems.add(tmp);
		}
		
		// The cursor is closed before the database that owns it.
		cursor.close();
		sqlitedb.close();	
		
		return configItems;
	}
	
	// using ArrayLists
	public static ArrayList<MenuConfigItem> queryMenuConfigItems(Context context, String itemTitle, String sort, int count){
		//load Core menuconfig
		NavigationHelper navihelper = NavigationHelper.getInstance(context, context.getString(R.string.VBM_Core_Name));
		ArrayList<MenuConfigItem> menuConfigItems = navihelper.getConfigList();
		ArrayList<MenuConfigItem> resultList = new ArrayList<MenuConfigItem>();
		
		MenuConfigItem sqliteItem = null;
		
		// The first item whose title equals itemTitle wins; if none matches, the method returns
		// the empty resultList.
		for(MenuConfigItem configItem : menuConfigItems){
			if(configItem.getTitle().equals(itemTitle)){
				sqliteItem = configItem;
				break;
			}
		}
		
		if(sqliteItem != null){
			String sqliteUrl = sqliteItem.getDetail().getUrl();
			String nameSQLiteDB = "";
			// Only entries whose URL ends in ".sqlite" are treated as databases; any other URL is
			// logged and yields an empty list.
			if(sqliteUrl.endsWith(".sqlite"))
			{
				String sqlitePath;
				boolean isCore;
				if(sqliteUrl.contains("@content@")){
					nameSQLiteDB = sqliteUrl.replace("@content@", "");
					sqlitePath = "/VBM_config/VBMAppContent/VBMSQLite/";
					isCore = false;
				} else {
					nameSQLiteDB = sqliteUrl;
					sqlitePath = "/VBM_config/VBMAppCore/VBMSQLite/";
					isCore = true;
				}
				
				String pathToSQLiteDB = context.getFilesDir().getAbsolutePath() + sqlitePath + nameSQLiteDB;
				SQLiteDatabase sqlitedb = SQLiteDatabase.openDatabase(pathToSQLiteDB,	null, SQLiteDatabase.OPEN_READWRITE);
				
				String selection = null;
				// A null or blank sort falls back to SQLite's random ordering, so such calls
				// return a random sample. count becomes the LIMIT clause, for example 5 gives "5".
				if(sort == null || sort.trim().length() == 0){
					sort = "Random()";
				}
				Cursor cursor = sqlitedb.query(TABLENAME, SQLITECOLUMNS, selection, null, null, null, sort, Integer.toString(count));
				
				while(cursor.moveToNext())
				{
					String itemTittle = cursor.getString(cursor.getColumnIndex("item"));
					String itemDetail = cursor.getString(cursor.getColumnIndex("detail"));
					String itemDetailPlaintext = cursor.getString(cursor.getColumnIndex("detailpur"));
					String item_image;
					if(isCore) { 
						item_image = cursor.getString(cursor.getColumnIndex("image"));			
					} else {
						item_image = "@content@" + cursor.getString(cursor.getColumnIndex("image"));
					}
					// Head and foot HTML come from the matched source entry rather than from
					// parameters.
					MenuConfigItem tmp = new MenuConfigItem(itemTittle, item_image, "", sqliteItem.getCstdetailheadhtml(), sqliteItem.getCstdetailfoothtml(), null);
					MenuConfigItemDetail detail = new MenuConfigItemDetail("HtmlContent", "", null, itemDetail, itemDetailPlaintext, isCore);
					tmp.setDetail(detail);
					
					resultList.add(tmp);
				}
				
				cursor.close();
				sqlitedb.close();	
			} else 
			{
				Log.e("SQLITEHELPER", "Item ist nicht vom Typ SQLite");
			}
		}
		
		return resultList;
	}
	
	
	// using column arrays
	public static List<HashMap<String, String>> querySqlite(Context context, String target, String tablename, String[] columns, String whereClause, 
			String groupBy, String having, String orderBy, String limit){
		
		//load Core menuconfig
		NavigationHelper navihelper = NavigationHelper.getInstance(context, context.getString(R.string.VBM_Core_Name));
		ArrayList<MenuConfigItem> menuConfigItems = navihelper.getConfigList();
		List<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		
		
		MenuConfigItem sqliteItem = null;
		
		for(MenuConfigItem configItem : menuConfigItems){
			if(configItem.getTitle().equals(target)){
				sqliteItem = configItem;
				break;
			}
		}
		
		if(sqliteItem != null){
			String sqliteUrl = sqliteItem.getDetail().getUrl();
			String nameSQLiteDB = "";
			if(sqliteUrl.endsWith(".sqlite"))
			{
				String sqlitePath;
				if(sqliteUrl.contains("@content@")){
					nameSQLiteDB = sqliteUrl.replace("@content@", "");
					sqlitePath = "/VBM_config/VBMAppContent/VBMSQLite/";
				} else {
					nameSQLiteDB = sqliteUrl;
					sqlitePath = "/VBM_config/VBMAppCore/VBMSQLite/";
				}
				
				String pathToSQLiteDB = context.getFilesDir().getAbsolutePath() + sqlitePath + nameSQLiteDB;
				SQLiteDatabase sqlitedb = SQLiteDatabase.openDatabase(pathToSQLiteDB,	null, SQLiteDatabase.OPEN_READWRITE);
				
				// The word "random" in any letter case is mapped to Random(); every other orderBy,
				// null included, is passed through unchanged.
				Cursor cursor = sqlitedb.query(tablename, columns, whereClause, 
						null, groupBy, having, "random".equalsIgnoreCase(orderBy) ? "Random()" : orderBy, limit);
				
				Log.d("RESULT", "" + cursor.getCount());
				// A null projection makes the cursor return all columns, so their names are taken
				// from the cursor to key the maps.
				if (columns == null) columns = cursor.getColumnNames();
				while(cursor.moveToNext())
				{
					HashMap<String, String> data_tmp = new HashMap<String, String>();
					
					// Values are read by position, so columns[i] must name the i-th cursor column;
					// columns {"item","image"} gives {item=row[0], image=row[1]}.
					for(int i = 0; i < columns.length; i++){
						data_tmp.put(columns[i], cursor.getString(i));
					}
					
					data.add(data_tmp);
				}
				cursor.close();
				sqlitedb.close();
					
			} else
			{
				Log.e("SQLITEHELPER", "Item ist nicht vom Typ SQLite");
			}
		}
		
		return data;
	}
	
}
