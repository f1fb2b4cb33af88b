/*
 * A Gson TypeToken for List<User>; UserSync calls getType on it to parse the user list.
 */
package app.sync;

import com.google.gson.reflect.TypeToken;
import com.rallalin.ireappro.model.User;

import java.util.List;

class UserListType extends TypeToken<List<User>> {

    final UserSync userSync;

    UserListType(UserSync userSync) {
        this.userSync = userSync;
    }

}
