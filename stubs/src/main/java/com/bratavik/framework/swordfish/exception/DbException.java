/* Stand-in for the maker's framework (not served by any registry): the checked error of its DbUtils. */
package com.bratavik.framework.swordfish.exception;

public class DbException extends Exception {
    public DbException(Throwable cause) {
        super(cause);
    }
}
