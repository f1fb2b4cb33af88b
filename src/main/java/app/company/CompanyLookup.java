package app.company;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.rallalin.ireappro.model.Company;

/**
 * SQLite access to the COMPANY table, which holds the one company this device belongs to.
 */
public class CompanyLookup {

    public SQLiteDatabase database;

    public CompanyLookup(SQLiteDatabase database) {
        this.database = database;
    }

    public Company findById(long id) {
        return queryOne("SELECT * FROM COMPANY WHERE id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * The device's company: the first row, or null before registration.
     */
    public Company getCompany() {
        return queryOne("SELECT * FROM COMPANY ORDER BY id LIMIT 1", null);
    }

    /**
     * Sets the new row's id on the company; -1 when the insert failed.
     */
    public void insert(Company company) {
        ContentValues values = company.getValue();
        if (company.getId() != 0) {
            values.put("id", company.getId());
        }
        company.setId(database.insert("COMPANY", null, values));
    }

    /**
     * Updates the row with the company's id, or inserts it when there is none.
     */
    public void save(Company company) {
        if (findById(company.getId()) == null) {
            insert(company);
        } else {
            database.update("COMPANY", company.getValue(), "id = ?", new String[]{String.valueOf(company.getId())});
        }
    }

    public void saveCompany(Company company) {
        save(company);
    }

    private Company queryOne(String sql, String[] args) {
        Cursor c = null;
        try {
            c = database.rawQuery(sql, args);
            if (!c.moveToFirst()) {
                return null;
            }
            Company company = new Company();
            company.setId(c.getLong(c.getColumnIndexOrThrow("id")));
            company.setName(c.getString(c.getColumnIndexOrThrow("name")));
            company.setAddress(c.getString(c.getColumnIndexOrThrow("address")));
            company.setCity(c.getString(c.getColumnIndexOrThrow("city")));
            company.setState(c.getString(c.getColumnIndexOrThrow("state")));
            company.setCountry(c.getString(c.getColumnIndexOrThrow("country")));
            company.setPostal(c.getString(c.getColumnIndexOrThrow("postal")));
            company.setPhone(c.getString(c.getColumnIndexOrThrow("phone")));
            company.setFax(c.getString(c.getColumnIndexOrThrow("fax")));
            company.setStatus(c.getString(c.getColumnIndexOrThrow("status")));
            return company;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
