package api;

import java.io.ByteArrayInputStream;

public class BaseJsonHandler extends m6.a_2.c_2 {
    protected l6.a_2.o_2 jsonResponse(l6.a_2.o_2.c_2 statusCode, String mimeType, String json) {
        return l6.a_2.o(statusCode, mimeType, new ByteArrayInputStream(json.getBytes()), json.getBytes().length);
    }

    @Override
    public String g() {
        return "application/json";
    }

    @Override
    public l6.a_2.o_2.c_2 h() {
        return l6.a_2.o_2.d_2.OK;
    }

    @Override
    public String i() {
        return "not implemented";
    }

}
