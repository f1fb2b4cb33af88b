package api;

import java.util.Map;

public class WelcomeHandler extends BaseNanolet {

    @Override
    public l6.a_2.o_2 d(m6.a_2.j_2 session, Map<String, String> headers, l6.a_2.m_2 request) {
        return jsonResponse(l6.a_2.o_2.d_2.NO_CONTENT, "text/plain", "iREAP POS PRO MultiDevice Server");
    }
}
