/*
 * Captures the generic type List<InvListingDTO> so that Gson can deserialize a page's content
 * array into that list.
 */
package app.sync;

import com.google.gson.reflect.TypeToken;
import com.rallalin.ireappro.model.InvListingDTO;

import java.util.List;

class InvListingTypeToken extends TypeToken<List<InvListingDTO>> {

	private final InvListingDownloadProcessor processor;
	
	InvListingTypeToken(InvListingDownloadProcessor processor) {
		super();
		this.processor = processor;
	}
}
