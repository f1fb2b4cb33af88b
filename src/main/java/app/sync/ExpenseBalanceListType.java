/*
 * Gson type token that captures List<ExpenseBalance>, so a JSON array can be read into that
 * generic list.
 */
package app.sync;

import com.google.gson.reflect.TypeToken;
import com.rallalin.ireappro.model.ExpenseBalance;

import java.util.List;

class ExpenseBalanceListType extends TypeToken<List<ExpenseBalance>> {

	final ExpenseBalanceSyncProcessor outer;

	ExpenseBalanceListType(ExpenseBalanceSyncProcessor outerIn) {
		super();
		this.outer = outerIn;
	}

}
