/*
 * Callback that the category dialog invokes with the newly saved category.
 */
package app.ui.category;

import com.rallalin.ireappro.model.Category;

public interface CategoryAddedListener
{
    void onCategoryAdded(Category category);
}
