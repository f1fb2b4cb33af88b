// Stand-in for the Epson ePOS-Print SDK (not served by any registry): the printing code only
// catches it and reads its message.
package com.epson.eposprint;

public class EposException extends RuntimeException {
    public EposException(String message) {
        super(message);
    }
}
