/*
 * Reads and writes COMPLINE rows, each linking a parent article to a component article with a
 * quantity, a list position and a deleted flag, and maps them to ComponentLine objects. Article
 * ids are resolved through an ArticleDao that the constructor does not receive, so setArticleDao
 * must be called before either find method. Inserts write the new row id back onto the object, and
 * updates match rows by that id. Each query closes its cursor in a finally block, even when
 * reading a row throws.
 */
package app.db.component;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.article.ArticleDao;

import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.ComponentLine;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ComponentLineDao {
    private SQLiteDatabase database;
    @SuppressLint("SimpleDateFormat")
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    @SuppressLint("SimpleDateFormat")
	private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    /**
     * Stays null until setArticleDao is called; both find methods dereference it.
     */
    private ArticleDao articleDao;

    public ComponentLineDao(SQLiteDatabase database) {
        this.database = database;
    }
    
    /**
     * Returns null when no row has the id; otherwise runs two extra queries, one for each
     * referenced article.
     */
    public ComponentLine findComponentLine(int id) {
    	Log.v(getClass().getName(), "find component by id: " + id);

        Cursor c = null;
        ComponentLine compline = null;
        try {
        	c = database.rawQuery("SELECT * FROM COMPLINE WHERE id = ?",
        			new String[] {String.valueOf(id)});
        	int total = c.getCount();
        	new StringBuilder().append(total).append(" row(s) retrieved");
        	if (total > 0) {
        		c.moveToFirst();
        		
        		compline = new ComponentLine();
        		compline.setId(c.getInt(c.getColumnIndex("id")));
        		
        		// parent_id and component_id both hold article ids, each loaded as a full Article.
        		int articleId = c.getInt(c.getColumnIndex("parent_id"));
        		compline.setParent(articleDao.findById(articleId));
        		
        		articleId = c.getInt(c.getColumnIndex("component_id"));
        		compline.setComponent(articleDao.findById(articleId));
        		
        		compline.setQuantity(c.getDouble(c.getColumnIndex("quantity")));
        		compline.setListindex(c.getInt(c.getColumnIndex("listindex")));
        		
        		// Any nonzero integer counts as deleted, so both 1 and 2 give true and only 0
        		// gives false.
        		int intBoolean = c.getInt(c.getColumnIndex("deleted"));
        		if (intBoolean != 0) 
        			compline.setDeleted(true);
        		else
        			compline.setDeleted(false);
        	}
        } finally {
        	if (c != null)
        		c.close();
        }
        
        return compline;
    }
    
    /**
     * parent must be non-null because getItemCode is called on it. Rows come back in listindex
     * order, and with no rows the result is an empty list, never null.
     */
    public List<ComponentLine> findComponentLinesByParent(Article parent) {
    	new StringBuilder().append("retrieved components for parent: ")
    		.append(parent.getItemCode());

        Cursor c = null;
        ArrayList<ComponentLine> items = new ArrayList<ComponentLine>();
        try {
        	c = database.rawQuery("SELECT t1.* FROM COMPLINE t1 WHERE t1.parent_id = ? ORDER BY t1.listindex",
        			new String[] {String.valueOf(parent.getId())});
        	
        	int total = c.getCount();
        	new StringBuilder().append(total).append(" row(s) retrieved");
        	// The loop runs exactly getCount times and advances with moveToNext, so with zero rows
        	// the body is skipped.
        	c.moveToFirst();
        	for (int i = 0; i < total; i++) {
        		ComponentLine compline = new ComponentLine();
        		compline.setId(c.getInt(c.getColumnIndex("id")));
        		// The caller's parent instance is reused instead of being reloaded, so every
        		// returned line shares it.
        		compline.setParent(parent);
        		
        		int articleId = c.getInt(c.getColumnIndex("component_id"));
        		compline.setComponent(articleDao.findById(articleId));
        		
        		compline.setQuantity(c.getDouble(c.getColumnIndex("quantity")));
        		compline.setListindex(c.getInt(c.getColumnIndex("listindex")));
        		
        		int intBoolean = c.getInt(c.getColumnIndex("deleted"));
        		if (intBoolean != 0) 
        			compline.setDeleted(true);
        		else
        			compline.setDeleted(false);
        		
        		items.add(compline);
        		c.moveToNext();
        	}
        	
        } finally {
        	if (c != null)
        		c.close();
        }
        
        return items;
    }

    public void insertComponentLine(ComponentLine compline) {

        ContentValues values = compline.getValue();
        
        // An id of 0 is left out, so SQLite assigns one; a nonzero id is written as given.
        if (compline.getId() != 0)
        	values.put("id", compline.getId());
        
        long rowInserted = database.insert("COMPLINE", null, values);

        new StringBuilder().append("ComponentLine row inserted, last ID: ")
        	.append(rowInserted);
        // SQLiteDatabase.insert returns -1 on failure, so the id becomes -1 in that case; the long
        // row id is narrowed to int.
        compline.setId((int) rowInserted);
    }
    
    public void updateComponentLine(ComponentLine compline) {
    	ContentValues values = compline.getValue();

    	// Rows are matched only by id; if no row has this id, rowAffected is 0 and nothing else
    	// happens.
    	int rowAffected = database.update("COMPLINE", values, "id=?", new String[]{String.valueOf(compline.getId())});

    	Log.v(getClass().getName(), "num of row affected: " + rowAffected);
    }


	public void setArticleDao(ArticleDao articleDao) {
		this.articleDao = articleDao;
	}
}
