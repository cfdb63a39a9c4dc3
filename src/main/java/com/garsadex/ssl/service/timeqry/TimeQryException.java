/*
 * A checked exception carrying only a message, with no cause.
 */
package com.garsadex.ssl.service.timeqry;

class TimeQryException extends Exception {
    TimeQryException(String msg) {
        super(msg);
    }
}
