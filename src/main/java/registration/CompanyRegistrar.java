/*
 * Writes a new company, its store, its admin user and its device to SQLite in one transaction, so
 * either all four rows are kept or none. The four DAOs come in through setters, and all of them
 * must be set before register is called. Each insert is expected to set the entity's id, and -1
 * counts as failure.
 */
package registration;

import android.annotation.SuppressLint;
import android.database.sqlite.SQLiteDatabase;

import app.company.CompanyLookup;
import app.database.UserDao;
import app.device.db.SqliteDeviceRepository;
import app.store.data.SqliteStoreDao;

import com.rallalin.ireappro.model.Company;
import com.rallalin.ireappro.model.Device;
import com.rallalin.ireappro.model.RegisterCompany;
import com.rallalin.ireappro.model.Store;
import com.rallalin.ireappro.model.User;

import java.text.SimpleDateFormat;

public class CompanyRegistrar {
	private SqliteDeviceRepository deviceDao;
	private CompanyLookup companyDao;
	private SqliteStoreDao storeDao;
	private UserDao userDao;
	@SuppressLint("SimpleDateFormat")
	public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	@SuppressLint("SimpleDateFormat")
	public SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public SQLiteDatabase db;
	
	public CompanyRegistrar(SQLiteDatabase db) {
		this.db = db;
	}
	
	/**
	 * The company is inserted first so that store and device can reference it, and the store
	 * before the device for the same reason. A -1 id throws before setTransactionSuccessful, so
	 * endTransaction rolls back all earlier inserts and the exception reaches the caller; an
	 * exception from a DAO has the same effect.
	 */
	public void register(RegisterCompany comp) throws Exception {
		db.beginTransaction();
		try {
			Company company = comp.getCompany();
			company.dump();
			this.companyDao.insert(company);
			if(company.getId() == -1) throw new Exception("Error inserting company data");
			
			Store store = comp.getStore();
			store.setCompany(company);
			store.dump();
			storeDao.insert(store);
			if(store.getId() == -1) throw new Exception("Error inserting store data");
			
			User user = comp.getAdmin();
			// The admin is stored with status NEW whatever status it arrived with.
			user.setStatus("NEW");
			user.dump();
			userDao.insertUser(user);
			if(user.getId() == -1) throw new Exception("Error inserting user data");
			
			Device device = comp.getDevice();
			device.setStore(store);
			device.setCompany(company);
			device.dump();
			deviceDao.insert(device);
			if(device.getId() == -1) throw new Exception("Error inserting device data");
			
			db.setTransactionSuccessful();
		} 
		finally {
			db.endTransaction();			
		}
	}
	
	public void setDeviceDao(SqliteDeviceRepository deviceDao) {
		this.deviceDao = deviceDao;
	}
	
	public void setCompanyDao(CompanyLookup companyDao) {
		this.companyDao = companyDao;
	}
	
	public void setStoreDao(SqliteStoreDao storeDao) {
		this.storeDao = storeDao;
	}
	
	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}
}
