/*
 * Reads and writes held documents in SQLite as a header row in HOLD plus line rows in HOLDLINE
 * linked by hold_id. The two finders build a Hold from a HOLD row, fetch its partner through
 * PartnerDao, then call loadLines, which resolves each line's article and price list through
 * ArticleDao and PriceListDao. Those three collaborators are set only through the setters, so they
 * must be injected before any finder or loadLines runs. Documents are keyed by docnum plus
 * docdate, with dates stored as yyyy-MM-dd text and create times as yyyy-MM-dd HH:mm:ss. insert
 * writes the header and its lines in one transaction, and replace deletes a matching hold and
 * inserts the new one inside an outer transaction.
 */
package hold;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.Hold;

import app.article.ArticleDao;
import app.data.partner.PartnerDao;
import app.pricelist.PriceListDao;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class HoldDao {
	
    private SQLiteDatabase database;
    
    /**
     * Both formatters are shared by every method; SimpleDateFormat keeps mutable state, so calls
     * on one HoldDao from several threads at once need outside synchronization. dateFormat drops
     * the time of day, so any moment within a day maps to the same docdate key.
     */
    @SuppressLint("SimpleDateFormat") private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    @SuppressLint("SimpleDateFormat") private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private ArticleDao articleDao;
    private PartnerDao partnerDao;
    private PriceListDao priceListDao;
    
    /**
     * Only the database is set here; the article, partner and price list DAOs stay null until
     * their setters are called.
     */
    public HoldDao(SQLiteDatabase database) {
		this.database = database;
	}
	
	/**
	 * Uses nothing but hold.getId(), so the Hold must carry its stored id. Lines go by hold_id,
	 * then the header by id. No transaction is opened here, so callers that need both deletes to
	 * be atomic wrap the call in one, as replace does.
	 */
	public void delete(Hold hold) {
		
        // delete each line
        database.delete("HOLDLINE",
        		        "hold_id=?",
                        new String [] {String.valueOf(hold.getId())});
        
        // delete header
        database.delete("HOLD",
        		        "id=?",
                        new String [] {String.valueOf(hold.getId())});;
	}
	
	public List<Hold> findHoldsByDate (Date date) {
        
		List<Hold> result = new ArrayList<Hold>();
        Cursor cursor = null; 
        
        try {
        	
            // Matches the docdate text against the formatted date, so only rows stored in the same
            // yyyy-MM-dd form are found.
            cursor = database.rawQuery("SELECT * FROM HOLD s WHERE s.docdate = ? ORDER BY s.docnum", new String[] {dateFormat.format(date)});

            int count = cursor.getCount();
            
            cursor.moveToFirst();
            
            // Walks count rows from the first one; with no rows the body never runs and an empty
            // list is returned.
            for (int i = 0; i < count; i++) {

                Hold hold = new Hold();

                hold.setId(cursor.getInt(cursor.getColumnIndex("id")));
                hold.setType(cursor.getString(cursor.getColumnIndex("type")));
                hold.setDocNum(cursor.getString(cursor.getColumnIndex("docnum")));
                hold.setNote(cursor.getString(cursor.getColumnIndex("note")));
                hold.setTotalQuantity(cursor.getDouble(cursor.getColumnIndex("totalquantity")));
                hold.setGrossAmount(cursor.getDouble(cursor.getColumnIndex("grossamount")));
                hold.setNetAmount(cursor.getDouble(cursor.getColumnIndex("netamount")));
                hold.setTax(cursor.getDouble(cursor.getColumnIndex("tax")));
                hold.setTotalAmount(cursor.getDouble(cursor.getColumnIndex("totalamount")));
                
                String sDocDate = cursor.getString(cursor.getColumnIndex("docdate"));
        		String sCreateDate = cursor.getString(cursor.getColumnIndex("createtime"));
                
        		// A docdate or createtime that fails to parse is logged and left unset on the
        		// Hold, and the row is still added to the result.
        		try {
					hold.setDocDate(dateFormat.parse(sDocDate));
				} catch (ParseException e1) {
	            	Log.e(getClass().getName(), "error parsing hold date " + sDocDate);
				}
        		try {
					hold.setCreateTime(dateTimeFormat.parse(sCreateDate));
				} catch (ParseException e1) {
					Log.e(getClass().getName(), "error parsing create time " + sCreateDate);
				}
        		   
                hold.setServiceCharge(cursor.getDouble(cursor.getColumnIndex("servicecharge")));
                hold.setServiceChargeTax(cursor.getDouble(cursor.getColumnIndex("servicechargetax")));
                
                int partnerId = cursor.getInt(cursor.getColumnIndex("partner_id"));
                // Each row triggers its own partner lookup, and loadLines below runs one more
                // HOLDLINE query per hold.
                hold.setPartner(partnerDao.findPartnerById(partnerId));
                
                hold.setLock(cursor.getInt(cursor.getColumnIndex("lock")));
                hold.setCurrentStage(cursor.getInt(cursor.getColumnIndex("currentstage")));
                hold.setDiscTotal(cursor.getDouble(cursor.getColumnIndex("disctotal")));  
                
                loadLines(hold);
                
                result.add(hold);

                cursor.moveToNext();

            }

        } finally {

            if (cursor != null)
                cursor.close();

        }
        
        return result;
        
	}
	
    public Hold findHold(Date date, String docnum) {
    	
    	Hold hold = null;
        Cursor cursor = null; 
    	
    	try {
        	
            cursor = database.rawQuery("SELECT * FROM HOLD s WHERE s.docnum = ? and s.docdate = ?", new String[] {docnum, dateFormat.format(date)});

            int count = cursor.getCount();
            
            // When several rows share docnum and docdate, only the first one the cursor returns is
            // built; with no match the method returns null.
            if (count > 0) {
            	   
                cursor.moveToFirst();

                hold = new Hold();
            	
                hold.setId(cursor.getInt(cursor.getColumnIndex("id")));
                hold.setType(cursor.getString(cursor.getColumnIndex("type")));
                hold.setDocNum(cursor.getString(cursor.getColumnIndex("docnum")));
                hold.setNote(cursor.getString(cursor.getColumnIndex("note")));
                hold.setTotalQuantity(cursor.getDouble(cursor.getColumnIndex("totalquantity")));
                hold.setGrossAmount(cursor.getDouble(cursor.getColumnIndex("grossamount")));
                hold.setNetAmount(cursor.getDouble(cursor.getColumnIndex("netamount")));
                hold.setTax(cursor.getDouble(cursor.getColumnIndex("tax")));
                hold.setTotalAmount(cursor.getDouble(cursor.getColumnIndex("totalamount")));
                
                String sDocDate = cursor.getString(cursor.getColumnIndex("docdate"));
        		String sCreateDate = cursor.getString(cursor.getColumnIndex("createtime"));
                
        		try {
					hold.setDocDate(dateFormat.parse(sDocDate));
				} catch (ParseException e1) {
	            	Log.e(getClass().getName(), "error parsing sales date " + sDocDate);
				}
        		try {
					hold.setCreateTime(dateTimeFormat.parse(sCreateDate));
				} catch (ParseException e1) {
					Log.e(getClass().getName(), "error parsing create time " + sCreateDate);
				}
        		   
                hold.setServiceCharge(cursor.getDouble(cursor.getColumnIndex("servicecharge")));
                hold.setServiceChargeTax(cursor.getDouble(cursor.getColumnIndex("servicechargetax")));
                
                int partnerId = cursor.getInt(cursor.getColumnIndex("partner_id"));
                hold.setPartner(partnerDao.findPartnerById(partnerId));
                
                hold.setLock(cursor.getInt(cursor.getColumnIndex("lock")));
                hold.setCurrentStage(cursor.getInt(cursor.getColumnIndex("currentstage")));
                hold.setDiscTotal(cursor.getDouble(cursor.getColumnIndex("disctotal")));  
                
                loadLines(hold);
                
            } 
            

        } finally {

            if (cursor != null)
                cursor.close();

        }
        
        return hold;
    }
	
	public void insert(Hold hold) {
		   
        // The header and all of its lines are committed or rolled back together.
        database.beginTransaction();
        
        try {

	        ContentValues values = hold.getValue();

	        // insertOrThrow raises on failure, so a rejected header skips setTransactionSuccessful
	        // and endTransaction rolls the transaction back.
	        long holdId = database.insertOrThrow("HOLD", null, values); 
	        
	        Log.v(getClass().getName(), "Hold row inserted, last ID: " + holdId);
	        
	        // The new rowid is narrowed to int, which is exact only while ids stay within int
	        // range; setting it lets the caller's Hold carry its stored id afterwards.
	        hold.setId((int) holdId);
	        
            // insert details 
	        
            Calendar lineCalDate = Calendar.getInstance();
	        
	        lineCalDate.setTime(hold.getDocDate());
	        
	        int hMonth = lineCalDate.get(Calendar.MONTH);
	        int hYear = lineCalDate.get(Calendar.YEAR);
	       
	        for (Hold.Line line : hold.getLines()) {

	            ContentValues lineValues = line.getValue();
	            // put replaces any hold_id that getValue may already hold, so every line is tied
	            // to the header just inserted.
	            lineValues.put("hold_id", holdId);

                database.insert("HOLDLINE", null, lineValues);

                Log.v(getClass().getName(), "line " + line.getLineNo() + " inserted");


	        }
	        
            // Reached only when every statement above returned normally; endTransaction then
            // commits, and on any thrown exception it rolls back instead.
            database.setTransactionSuccessful();

            Log.v(getClass().getName(), "Hold No: " + hold.getDocNum() + " saved successfully");

        } catch (Exception e) {
        	
            throw e;
            
        } finally {
        	
            database.endTransaction();
            
        }
		   
	}
	
	/**
	 * Runs the same query as findHold but only counts the rows, so no partner or line lookups
	 * happen; any count above zero gives true.
	 */
	public boolean exists(String docnum, Date docdate) {

        Cursor cursor = null;
        
        try {
	        cursor = database.rawQuery("SELECT * FROM HOLD s WHERE s.docnum = ? and s.docdate = ?", new String[] {docnum, dateFormat.format(docdate)});
	        
	        int count = cursor.getCount();
	
	        return count > 0;
	    } finally {

            if (cursor != null)
                cursor.close();

        }
        
	}
	
	/**
	 * Appends to hold.getLines() without clearing it, so calling this twice on the same Hold
	 * doubles its lines. The header's id must already be set, since it is the only filter.
	 */
	public void loadLines(Hold hold) {
		
        Cursor cursor = null; 
        
        try {
        	
            // Ordered by lineno so lines come back in their stored sequence.
            cursor = database.rawQuery("SELECT * FROM HOLDLINE WHERE hold_id = ? ORDER BY lineno", new String[] {String.valueOf(hold.getId())});

            int count = cursor.getCount();
            
            Log.v(getClass().getName(), count + " row(s) retrieved");

            cursor.moveToFirst();

            for (int i = 0; i < count; i++) {

                Hold.Line line = new Hold.Line();
                
                // Each line keeps a reference back to the header object it belongs to.
                line.setHeader(hold);
                
                line.setLineNo(cursor.getInt(cursor.getColumnIndex("lineno")));
                
                int articleId = cursor.getInt(cursor.getColumnIndex("article_id"));
                
                Article article = articleDao.findById(articleId);
                
                // lines whose article can no longer be found are skipped
                if (article == null) {
                	cursor.moveToNext();
                    continue;
                }
                    

                line.setArticle(article);
                
                line.setQuantity(cursor.getDouble(cursor.getColumnIndex("quantity")));
                line.setPrice(cursor.getDouble(cursor.getColumnIndex("price")));
                line.setPricetype(cursor.getInt(cursor.getColumnIndex("pricetype")));
                line.setDiscount(cursor.getDouble(cursor.getColumnIndex("discount")));
                line.setTax(cursor.getDouble(cursor.getColumnIndex("tax")));
                line.setAmount(cursor.getDouble(cursor.getColumnIndex("amount")));
                line.setNote(cursor.getString(cursor.getColumnIndex("note")));
                line.setDiscTotal(cursor.getDouble(cursor.getColumnIndex("disctotal")));
                line.setStage(cursor.getInt(cursor.getColumnIndex("stage")));
                
                long pricelistId = cursor.getLong(cursor.getColumnIndex("pricelist_id"));
                // Whatever PriceListDao returns for this id is stored on the line as is.
                line.setPriceList(priceListDao.findById(pricelistId));
                
                line.setDiscountLineType(cursor.getString(cursor.getColumnIndex("discountlinetype")));
                line.setDiscountVersion(cursor.getLong(cursor.getColumnIndex("discountversion")));
                
                hold.getLines().add(line);
                
                cursor.moveToNext();

            }

        } finally {
        
	        if (cursor != null)
	            cursor.close();
	        
        }
        
	}
	
	/**
	 * Any existing hold with this docnum on the given date is deleted before the new one is
	 * inserted. The lookup uses the date argument, while insert stores the hold's own docDate.
	 * Both run in one transaction: when the insert fails, the old hold stays and the error is
	 * thrown to the caller.
	 */
	public void replace(Date date, Hold hold) {

		// The lookup runs before the transaction opens and loads the whole hold, partner and lines
		// included, though delete needs only its id.
		Hold result = findHold(date, hold.getDocNum());
		
		// insert opens its own transaction inside this one; Android SQLite nests them, so the
		// outer endTransaction decides whether the delete and the insert commit together.
		database.beginTransaction();
		
		try {
			// With no matching hold nothing is deleted and the new hold is simply inserted.
			if (result != null) {
				delete(result);
			}
			
			insert(hold);
			database.setTransactionSuccessful();
		} catch (Exception e) {
			throw e;
		} finally {
			database.endTransaction();
		}
	}
	
	/**
	 * SQLite has no boolean type, so the flag is stored as 1 or 0 in the lock column of the row
	 * with this id.
	 */
	public void setLockById(int holdId, boolean flag) {
		
        ContentValues values = new ContentValues();
        
        if (flag)
        	values.put("lock", 1);
        else
        	values.put("lock", 0);
        
        // updating row
        database.update("HOLD", values, "id=?", new String[] {String.valueOf(holdId)});
        
        Log.v(getClass().getName(), "update lock success: " + holdId);

	}
	
/**
 * Sets the same 1 or 0 lock on every HOLD row whose docnum and formatted docdate match, which can
 * be no row, one row or several.
 */
public void setLockByDocNum(Date date, String docnum, boolean flag) {
		
        ContentValues values = new ContentValues();
        
        if (flag)
        	values.put("lock", 1);
        else
        	values.put("lock", 0);
        
        // updating row
        database.update("HOLD", values, "docnum=? and docdate=?", new String[] {docnum, dateFormat.format(date)});
        
        Log.v(getClass().getName(), "update lock success: " + docnum);

	}

	/**
	 * Must be called before loadLines or either finder, since each line's article is looked up
	 * through this DAO.
	 */
	public void setArticleDao(ArticleDao articleDao) {
		this.articleDao = articleDao;
	}

	/**
	 * Must be called before either finder, which looks up the partner of every hold it reads.
	 */
	public void setPartnerDao(PartnerDao partnerDao) {
		this.partnerDao = partnerDao;
	}

	/**
	 * Must be called before loadLines or either finder, since each line's price list is resolved
	 * through this DAO.
	 */
	public void setPriceListDao(PriceListDao priceListDao) {
		this.priceListDao = priceListDao;
	}
	
}
