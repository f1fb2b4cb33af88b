/*
 * Gson type token whose generic superclass records List<Token>, so parseTokens deserializes typed
 * tokens.
 */
package app.sync;

import com.google.gson.reflect.TypeToken;
import com.rallalin.ireappro.model.Token;

import java.util.List;

class TokenListType extends TypeToken<List<Token>> {

    final TokenSyncProcessor owner;

    TokenListType(final TokenSyncProcessor owner){
        this.owner = owner;
    }

}
